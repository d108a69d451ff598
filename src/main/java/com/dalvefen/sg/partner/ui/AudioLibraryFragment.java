/*
 * Shows the device's audio recordings in a horizontal Gallery backed by an in-memory list, and
 * keeps the selected item in step with the remote device in both directions. Local selections and
 * clicks go out through sendCommand as an action string plus "------" plus the position.
 * Broadcasts carrying the same actions and a position move the gallery or open the detail screen.
 * The list is filled by fetchAudioRecordings, once onConnected has stored the SDK instance, and is
 * replaced by the JSON list the detail activity returns. The isCreate and isMovedFromSG flags stop
 * a selection from being echoed back to the device.
 */
package com.dalvefen.sg.partner.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.AudioRecordingListResponse;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;
import com.dalvefen.sg.shared.controls.Roboto.RobotoTextView;
import com.dalvefen.sg.shared.models.AudioRecordInfo;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.List;

public class AudioLibraryFragment extends GeneralAppFragment
{

	/**
	 * Null until a fetch or an activity result fills it; the adapter reports zero items while it
	 * is null.
	 */
	private List<AudioRecordInfo> audioRecordings;
	private Gallery gallery;
	private TextView lblEmptyView;
	/**
	 * True only while a broadcast-driven setSelection is pending, so the selection callback it
	 * causes sends no move command back to the device.
	 */
	private boolean isMovedFromSG;
	public static final String AUDIO_LIST = "audio_list";
	public static final int REQUEST_AUDIO_LIST_CODE = 1;
	private SGPartnerSDK instance;
	/**
	 * True from onCreateView until the first selection callback, so that first callback sends no
	 * command.
	 */
	private boolean isCreate;
	/**
	 * One receiver handles both actions registered in onCreateView and tells them apart by action;
	 * a position that is malformed or out of range is dropped before either branch runs.
	 */
	private final BroadcastReceiver chooseAudioRecordingReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (gallery != null)
			{
				int position = parsePosition(intent.getStringExtra("app"));
				if (position < 0)
				{
					return;
				}
				if ("com.dalvefen.message.move_audio_recordings_library".equals(intent.getAction()))
				{
					// Set only when the position differs from the current selection, since only
					// then should a selection callback follow and clear the flag again.
					isMovedFromSG = gallery.getSelectedItemPosition() != position;
					gallery.setSelection(position);
				}
				else if ("com.dalvefen.sg.device.app.audiorecorder.command.launch_audio_preview".equals(intent.getAction()))
				{
					launchAudioPreview(position);
				}
			}
		}
	};

	/**
	 * Returns -1 for null, non-numeric, negative or too-large input; with 5 recordings "2" gives
	 * 2, while "5" and "x" give -1.
	 */
	private int parsePosition(String value)
	{
		if (value == null)
		{
			return -1;
		}
		try
		{
			int position = Integer.parseInt(value);
			return (position >= 0 && position < baseAdapter.getCount()) ? position : -1;
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	private void launchAudioPreview(int position)
	{
		// The whole current list goes along as JSON with the chosen index; the activity's result
		// comes back to onActivityResult under REQUEST_AUDIO_LIST_CODE.
		startActivityForResult(new Intent(getActivity(), AudioRecordingDetailActivity.class).putExtra("SelectedPosition", position).putExtra("AudioRecords", new Gson().toJson(AudioLibraryFragment.this.audioRecordings, listOfAudioInfoObject)), REQUEST_AUDIO_LIST_CODE);
	}

	/**
	 * Keeps the generic element type so Gson can write and read List<AudioRecordInfo>; a plain
	 * List.class would lose AudioRecordInfo.
	 */
	private final Type listOfAudioInfoObject = new TypeToken<List<AudioRecordInfo>>()
	{}.getType();

	/**
	 * 24-hour time followed by day, month and two-digit year, used for each row's date label.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yy");

	/**
	 * Reads audioRecordings directly, so any code that replaces the list must call
	 * notifyDataSetChanged for the Gallery to redraw.
	 */
	private BaseAdapter baseAdapter = new BaseAdapter()
	{

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				// Inflates only when no recycled row is passed in; recycled rows are just
				// relabelled below.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.row_audio_recording, null);
			}

			RobotoTextView txtRecordingName = (RobotoTextView) convertView.findViewById(R.id.txtRecordingName);
			txtRecordingName.setText(audioRecordings.get(position).getTitle());

			RobotoTextView txtRecordingDate = (RobotoTextView) convertView.findViewById(R.id.txtRecordingDate);
			txtRecordingDate.setText(sdf.format(audioRecordings.get(position).getDate()));

			return convertView;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns null for every position; rows are built from audioRecordings by position
			// instead.
			return null;
		}

		@Override
		public int getCount()
		{
			return audioRecordings == null ? 0 : audioRecordings.size();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		isCreate = true;
		View view = inflater.inflate(R.layout.fragment_audio_library, container, false);

		lblEmptyView = (TextView) view.findViewById(R.id.lblEmptyView);

		gallery = (Gallery) view.findViewById(R.id.galleryAudioRecordings);
		gallery.setCallbackDuringFling(false);
		gallery.setAdapter(baseAdapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
			{
				// Reports the new position to the device only for user-driven selections: not the
				// first one after creation and not one caused by a broadcast.
				if ((!isCreate) && mInstance != null && mInstance.isBound() && !isMovedFromSG)
				{
					// The payload is the action, then "------", then the position, so position 4
					// ends in "------4".
					mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.audiorecorder.audiorecorder_commands", "com.dalvefen.message.move_audio_recordings_library" + "------" + String.valueOf(position), new ApiResponseCallbacks<MessageResponse>()
					{

						@Override
						public void onStart()
						{

						}

						@Override
						public void onSuccess(MessageResponse response)
						{

						}

						@Override
						public void onFailure(final int errorCode)
						{
							// Only DEVICE_COMMAND_ERROR closes the screen; the toast and back
							// navigation are posted to the UI thread because they touch the UI.
							if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR && getActivity() != null)
							{
								getActivity().runOnUiThread(new Runnable()
								{

									@Override
									public void run()
									{
										if (!getActivity().isFinishing())
										{
											Toast.makeText(getActivity(), getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
											getActivity().onBackPressed();
										}
									}
								});

							}
						}
					});
				}
				// Both flags are cleared after every selection, whether or not a command was sent.
				isMovedFromSG = false;
				isCreate = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// Blocks further launch commands while one is in flight; it is cleared in both
			// onSuccess and onFailure.
			private boolean isLaunching;

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				if (mInstance != null && mInstance.isBound() && !isLaunching)
				{
					isLaunching = true;
					mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.audiorecorder.audiorecorder_commands", "com.dalvefen.sg.device.app.audiorecorder.command.launch_audio_preview" + "------" + String.valueOf(position), new ApiResponseCallbacks<MessageResponse>()
					{

						@Override
						public void onStart()
						{

						}

						@Override
						public void onSuccess(MessageResponse response)
						{
							if (getActivity() != null)
							{
								// The preview opens locally only after the device has accepted the
								// launch command.
								launchAudioPreview(position);
							}
							isLaunching = false;
						}

						@Override
						public void onFailure(final int errorCode)
						{
							isLaunching = false;
							if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR && getActivity() != null)
							{
								getActivity().runOnUiThread(new Runnable()
								{

									@Override
									public void run()
									{
										if (!getActivity().isFinishing())
										{
											Toast.makeText(getActivity(), getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
											getActivity().onBackPressed();
										}
									}
								});

							}
						}
					});
				}
			}
		});

		// Registers this fragment for connection callbacks so that onConnected can store the SDK
		// instance.
		setServiceConnectionListener(this);

		// The same receiver is registered once per action; the single unregisterReceiver call in
		// onDestroyView removes both registrations.
		getActivity().registerReceiver(chooseAudioRecordingReceiver, new IntentFilter("com.dalvefen.message.move_audio_recordings_library"));
		getActivity().registerReceiver(chooseAudioRecordingReceiver, new IntentFilter("com.dalvefen.sg.device.app.audiorecorder.command.launch_audio_preview"));
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		getActivity().unregisterReceiver(chooseAudioRecordingReceiver);
	}

	@Override
	public void onConnected(SGPartnerSDK instance)
	{
		super.onConnected(instance);
		// Kept for fetchAudioRecordings, which does nothing until this has been set.
		this.instance = instance;
	}

	public void fetchAudioRecordings()
	{
		// Without a stored SDK instance the fetch is skipped silently and the list keeps its old
		// contents.
		if (instance != null)
		{
			instance.getAudioRecordingsCount(new ApiResponseCallbacks<AudioRecordingListResponse>()
			{

				@Override
				public void onStart()
				{

				}

				@Override
				public void onSuccess(AudioRecordingListResponse response)
				{
					// The list is replaced on the callback's thread before the UI update is
					// posted; an empty list shows the empty label and hides the gallery.
					audioRecordings = response.getAudioRecordingsList();
					if (audioRecordings.isEmpty() && getActivity() != null)
					{

						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								lblEmptyView.setVisibility(View.VISIBLE);
								gallery.setVisibility(View.GONE);
							}
						});
						return;
					}
					if (getActivity() != null)
					{
						getActivity().runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								lblEmptyView.setVisibility(View.GONE);
								gallery.setVisibility(View.VISIBLE);
								baseAdapter.notifyDataSetChanged();
							}
						});

					}
				}

				@Override
				public void onFailure(int errorCode)
				{
					if (getActivity() != null)
					{
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(getActivity(), getActivity().getString(R.string.unable_fetch_audio_rec), Toast.LENGTH_SHORT).show();
							}
						});
					}

				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only an OK result from the detail activity replaces the list, which is read back from
		// the JSON under AUDIO_LIST.
		if (requestCode == REQUEST_AUDIO_LIST_CODE && resultCode == Activity.RESULT_OK)
		{
			String list = data.getStringExtra(AUDIO_LIST);
			audioRecordings = new Gson().fromJson(list, listOfAudioInfoObject);
			if (audioRecordings.isEmpty())
			{
				lblEmptyView.setVisibility(View.VISIBLE);
				gallery.setVisibility(View.GONE);
			}
			else
			{
				baseAdapter.notifyDataSetChanged();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
