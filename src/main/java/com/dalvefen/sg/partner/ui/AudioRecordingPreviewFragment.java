/*
 * Shows a preview card for the audio recorder. Once the SDK connection is reported, it fetches the
 * recording list and writes its size into a label, and a tap anywhere on the card launches the
 * recorder app. The isStarted flag lets repeated taps send only one launch request until
 * setStartedFalse clears it.
 */
package com.dalvefen.sg.partner.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.AudioRecordingListResponse;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;

public class AudioRecordingPreviewFragment extends GeneralAppFragment {
	private TextView lblAudioRecordingCount;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_audio_rec_preview, container, false);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 launchApp();
			}
		});

		setServiceConnectionListener(this);
		lblAudioRecordingCount = (TextView) v.findViewById(R.id.lblAudioRecordingCount);
		return v;
	}

	@Override
	public void onConnected(SGPartnerSDK instance) {
		super.onConnected(instance);
		// No request is made when the connection hands over a null instance, so the label keeps
		// its layout text.
		if(instance != null){
			instance.getAudioRecordingsCount(new ApiResponseCallbacks<AudioRecordingListResponse>() {
				
				@Override
				public void onStart() {}
				
				@Override
				public void onSuccess(AudioRecordingListResponse response){
					Activity activity = getActivity();
					if (activity != null) {
						// The count is the list size; a failed request is ignored in onFailure,
						// which leaves the label unchanged.
						final int recCount = response.getAudioRecordingsList().size();
						if(getActivity()!= null){
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// singular form: drop the trailing plural character
									if(recCount == 1){
										// The resource is formatted twice and its last character
										// is cut off, so this relies on the resource ending in
										// that character. Any other count, zero included, uses the
										// full text.
										lblAudioRecordingCount.setText(getString(R.string.rec_count, recCount).substring(0, getString(R.string.rec_count, recCount).length() -1));
									}else{
										lblAudioRecordingCount.setText(getString(R.string.rec_count, recCount));
									}
								}
							});
						}
					}
				}
				
				@Override
				public void onFailure(int errorCode) {}
			});
		}
	}

	@Override
	public void launchApp() {
		SGPartnerSDK instance = getInstance();
		if(instance != null){
			// isStarted is set in onStart, before any reply, so a failed launch still blocks
			// further taps until setStartedFalse runs.
			if(!isStarted){
			instance.launchApplication("com.dalvefen.sg.device.app.audiorecorder", new ApiResponseCallbacks<MessageResponse>() {
				
				@Override
				public void onStart() {
					isStarted = true;
				}
				
				@Override
				public void onSuccess(MessageResponse response) {
				}
				
				@Override
				public void onFailure(int errorCode) {
				}
			});
		}
		}
	}
	/**
	 * Clearing the flag lets the next tap on the card send a launch request again.
	 */
	public void setStartedFalse(){
		isStarted = false;
	}
}
