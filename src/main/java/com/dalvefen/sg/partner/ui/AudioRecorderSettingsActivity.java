/*
 * Lets the user change two recorder settings, the maximum file size and the file name prefix
 * format, and sends each choice to the device through sendCommand. A choice is shown and saved as
 * an int in the "audio_settings" preferences only after the device reports success, on the UI
 * thread. Nothing is saved when the command fails or when the SDK is not bound. On open, the saved
 * values are read with defaults of 1 for size and 0 for the format.
 */
package com.dalvefen.sg.partner.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;

public class AudioRecorderSettingsActivity extends BaseFragmentActivity implements View.OnClickListener
{

	private LinearLayout pnlMaxFileSize = null;
	private TextView lblMaxFileSize = null;
	private TextView lblFileNamePrefix = null;
	private LinearLayout pnlFileNamePrefix = null;
	/**
	 * Both the saved FILE_PREFIX_FORMAT value and the dialog's which argument index this array, so
	 * they must stay within its two entries.
	 */
	private String[] formatoptions;
	public static final String PREFERENCE_NAME = "audio_settings";
	/**
	 * Preference key for the maximum recording file size. Defaults to 1.
	 */
	public static final String MAX_FILE_SIZE = "max_file_size";
	/**
	 * The stored int is an index into formatoptions, not the label text.
	 */
	public static final String FILE_PREFIX_FORMAT = "file_prefix_format";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_recoder_settings);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The order fixes the meaning of each index: 0 is the first label and 1 the second, and
		// these indices are sent and saved.
		formatoptions = new String[]
		{ getString(R.string.ddmmyyhhmmss), getString(R.string.hhmmssddmmyy) };
		pnlMaxFileSize = (LinearLayout) findViewById(R.id.pnlMaxFileSize);
		pnlMaxFileSize.setOnClickListener(this);

		pnlFileNamePrefix = (LinearLayout) findViewById(R.id.pnlFileNamePrefix);
		pnlFileNamePrefix.setOnClickListener(this);

		lblMaxFileSize = (TextView) findViewById(R.id.lblMaxFileSize);
		lblFileNamePrefix = (TextView) findViewById(R.id.lblFileNamePrefix);
		// Must run after the labels and formatoptions are set, since it writes to both.
		fetchAudioRecoderSettings();

	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.pnlMaxFileSize)
		{
			final NumberPickerDialogFragment dialogFragment = new NumberPickerDialogFragment();
			// The picker starts at the saved size; on OK the entered number is sent as a decimal
			// string.
			dialogFragment.show("OK", null, null, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (mInstance != null && mInstance.isBound())
					{
						mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.audiorecorder.audio_settings_max_file_size", String.valueOf(dialogFragment.getEnteredNumber()), new ApiResponseCallbacks<MessageResponse>()
						{

							@Override
							public void onStart()
							{
							}

							@Override
							public void onSuccess(MessageResponse response)
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// Reads the picker's number again here, after success, so
										// the label and the saved value match what was sent.
										lblMaxFileSize.setText(String.valueOf(dialogFragment.getEnteredNumber()));
										saveAudioRecoderSettings(MAX_FILE_SIZE, dialogFragment.getEnteredNumber());
									}
								});
							}

							@Override
							public void onFailure(int errorCode)
							{

							}
						});
					}
				}
			}, getMaxFileSie(), getSupportFragmentManager());
		}
		else if (v.getId() == R.id.pnlFileNamePrefix)
		{
			final OptionsDialogFragment optiondialogFragment = new OptionsDialogFragment();
			optiondialogFragment.show(getSupportFragmentManager(), "Audio Settings", R.string.file_name_prefix, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, final int which)
				{
					if (mInstance != null && mInstance.isBound())
					{
						// Sends the chosen option's index, so picking the second option sends "1".
						mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.audiorecorder.audio_settings_file_name_prefix", String.valueOf(which), new ApiResponseCallbacks<MessageResponse>()
						{

							@Override
							public void onSuccess(MessageResponse response)
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										lblFileNamePrefix.setText(formatoptions[which]);
										saveAudioRecoderSettings(FILE_PREFIX_FORMAT, which);
									}
								});
							}

							@Override
							public void onStart()
							{

							}

							@Override
							public void onFailure(int errorCode)
							{

							}
						});
					}
				}
			}, formatoptions, null);
		}
	}

	/**
	 * commit writes synchronously, so the value is on disk before the call returns.
	 */
	private void saveAudioRecoderSettings(String key, int value)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private void fetchAudioRecoderSettings()
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Uses the same default of 1 as getMaxFileSie, so the label and the picker agree before
		// anything is saved.
		int max_file_size = sharedPreferences.getInt(MAX_FILE_SIZE, 1);
		lblMaxFileSize.setText(String.valueOf(max_file_size));
		lblFileNamePrefix.setText(formatoptions[sharedPreferences.getInt(FILE_PREFIX_FORMAT, 0)]);
	}

	private int getMaxFileSie()
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Supplies the number picker's starting value.
		return sharedPreferences.getInt(MAX_FILE_SIZE, 1);
	}

}
