/*
 * Shows a swipeable gallery of audio recordings and keeps it in step with a paired device through
 * commands sent on the bound `mInstance`. The recording list arrives as JSON in the starting
 * intent. Swiping sends a move command to the device. Tapping sends a play command. Delete sends a
 * delete command and then refetches the list. A broadcast receiver moves the gallery when the
 * device side scrolls, and `isMovedFromSG` stops that move from being echoed back as a new
 * command. Save-copy requests the current recording and shows its progress. `finish()` hands the
 * refreshed list back to the caller when a delete happened.
 */
package com.dalvefen.sg.partner.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.ApiResponseCallbackCompat;
import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.requests.AudioRecordingListResponse;
import com.dalvefen.sg.partner.sdk.requests.AudioRecordingResponse;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;
import com.dalvefen.sg.shared.controls.Roboto.RobotoTextView;
import com.dalvefen.sg.shared.models.AudioRecordInfo;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.List;

public class AudioRecordingDetailActivity extends BaseFragmentActivity {

	/**
	 * Parsed from the "AudioRecords" extra in onCreate and replaced wholesale by
	 * fetchAudioRecordings; the adapter and checkSaveCopyStatus index into it with `currentIndex`.
	 */
	private List<AudioRecordInfo> audioRecordings;
	private Gallery gallery;
	private Button btnSaveCopy;
	private Button btnDeleteRecording;
	private AlertDialogFragment mConfirmDeleteDialog;
	/**
	 * Set after a successful delete; makes finish() return the current list as the activity
	 * result.
	 */
	private boolean isDeleted;
	private TextView lblSaveCopy;
	/**
	 * Position shown in the gallery; used to look up the recording to save and sent as the index
	 * of the delete command.
	 */
	private int currentIndex;
	/**
	 * Own flag set in finish(), checked together with Activity.isFinishing() so late callbacks do
	 * not toast or finish a second time.
	 */
	private boolean isFinishing;
	/**
	 * True until the first onItemSelected; that first callback comes from the initial selection,
	 * not the user, so it sends no move command.
	 */
	private boolean isCreate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		isCreate = true;
		setContentView(R.layout.activity_audio_recording_details);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(chooseAudioRecordingReceiver, new IntentFilter(
				"com.dalvefen.message.move_audio_recordings_detail"));

		// Generic types are erased at runtime, so Gson needs this TypeToken to build
		// AudioRecordInfo elements rather than maps.
		Type listOfAudioInfoObject = new TypeToken<List<AudioRecordInfo>>() {
		}.getType();
		audioRecordings = new Gson().fromJson(
				getIntent().getStringExtra("AudioRecords"),
				listOfAudioInfoObject);
		// Falls back to position 0 when "SelectedPosition" is absent.
		currentIndex = startPos = getIntent().getIntExtra(
				"SelectedPosition", 0);

		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(baseAdapter);
		gallery.setSelection(startPos);
		// With this off, selection callbacks fire only once a fling settles, so one move command
		// goes out per swipe rather than one per item passed.
		gallery.setCallbackDuringFling(false);

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				currentIndex = position;
				checkSaveCopyStatus();

				// Only user-driven selections are forwarded: the initial one (isCreate) and one
				// caused by the receiver (isMovedFromSG) are skipped, so the device is not told to
				// move where it just moved.
				if (!isCreate && mInstance != null && mInstance.isBound()
						&& !isMovedFromSG) {
					// Payload is the action, six dashes and the position, e.g. position 3 gives
					// "...move_audio_recordings_detail------3".
					mInstance
							.getInstance()
							.sendCommand(
									"com.dalvefen.sg.device.app.audiorecorder.audiorecorder_commands",
									"com.dalvefen.message.move_audio_recordings_detail------"
											+ String.valueOf(position),
									new ApiResponseCallbacks<MessageResponse>() {

										@Override
										public void onStart() {
										}

										@Override
										public void onSuccess(
												MessageResponse messageResponse) {

										}

										@Override
										public void onFailure(int errorCode) {
											// Only DEVICE_COMMAND_ERROR closes the screen; other
											// error codes are ignored.
											if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														if (!isFinishing()
																&& !isFinishing) {
															Toast.makeText(
																	AudioRecordingDetailActivity.this,
																	getString(R.string.app_unavailable),
																	Toast.LENGTH_SHORT)
																	.show();
															finish();
														}
													}
												});
											}
										}
									});
				}
				// Both flags are cleared after every selection, so a receiver-driven move
				// suppresses just the one selection it causes.
				isMovedFromSG = false;
				isCreate = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Play recording on Glass
				if (mInstance != null && mInstance.getInstance() != null && mInstance.isBound()) {
					// Same payload format as the move command, carrying the tapped position.
					mInstance
							.getInstance()
							.sendCommand(
									"com.dalvefen.sg.device.app.audiorecorder.audiorecorder_commands",
									"com.dalvefen.message.play_audio_recording------"
											+ String.valueOf(position),
									new ApiResponseCallbacks<MessageResponse>() {

										@Override
										public void onStart() {
										}

										@Override
										public void onSuccess(
												MessageResponse messageResponse) {

										}

										@Override
										public void onFailure(int errorCode) {
											if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														if (!isFinishing()
																&& !isFinishing) {
															Toast.makeText(
																	AudioRecordingDetailActivity.this,
																	getString(R.string.app_unavailable),
																	Toast.LENGTH_SHORT)
																	.show();
															finish();
														}
													}
												});
											}
										}
									});
				}
			}
		});

		lblSaveCopy = (TextView) findViewById(R.id.lblSaveCopy);
		btnSaveCopy = (Button) findViewById(R.id.btnSaveACopy);
		btnSaveCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the service is not bound, the tap does nothing.
				if (mInstance != null && mInstance.isBound()) {
					// The progress panel replaces the bottom bar until onSuccess or onFailure
					// swaps them back.
					findViewById(R.id.pnlBottombar).setVisibility(View.GONE);
					findViewById(R.id.pnlProgressbar).setVisibility(
							View.VISIBLE);
					((TextView) findViewById(R.id.lblSavingCopy))
							.setText(getString(
									R.string.copying_image,
									new File(audioRecordings.get(currentIndex)
											.getTitle()),
									getLocalBluetoothName()));
					mInstance
							.getInstance()
							.getAudioRecording(
									audioRecordings.get(currentIndex).getPath(),
									new ApiResponseCallbackCompat<AudioRecordingResponse>() {

										@Override
										public void onStart() {
											// Remembers which item is being copied, so Delete
											// stays disabled on that item even if the user swipes
											// away and back.
											savingIndex = currentIndex;
											checkSaveCopyStatus();
										}

										@Override
										public void onSuccess(
												AudioRecordingResponse audioRecordingResponse) {
											// Reset to -1 before the UI update, so
											// checkSaveCopyStatus re-enables Delete.
											savingIndex = -1;
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(
															AudioRecordingDetailActivity.this,
															getString(R.string.save_recording_copied),
															Toast.LENGTH_SHORT)
															.show();
													checkSaveCopyStatus();
													findViewById(
															R.id.pnlBottombar)
															.setVisibility(
																	View.VISIBLE);
													findViewById(
															R.id.pnlProgressbar)
															.setVisibility(
																	View.GONE);
												}
											});
										}

										@Override
										public void onFailure(int errorCode) {
											savingIndex = -1;
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													// Unlike the success path, the failure UI is skipped
													// once the activity is finishing.
													if (!isFinishing()
															&& !isFinishing) {
														Toast.makeText(
																AudioRecordingDetailActivity.this,
																getString(R.string.unable_to_save_recording),
																Toast.LENGTH_SHORT)
																.show();
														findViewById(
																R.id.pnlBottombar)
																.setVisibility(
																		View.VISIBLE);
														findViewById(
																R.id.pnlProgressbar)
																.setVisibility(
																		View.GONE);
														checkSaveCopyStatus();
													}
												}
											});
										}

										@Override
										public void onBusy(
												AudioRecordingResponse response) {
											// A negative value means the progress is unknown, so
											// the bar becomes indeterminate; otherwise it is
											// treated as a fraction, e.g. 0.42 becomes 42.
											float progress = response
													.getProgress();
											ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
											if (progress < 0) {
												progressBar
														.setIndeterminate(true);
											} else {
												progressBar
														.setIndeterminate(false);
												progressBar
														.setProgress((int) (progress * 100));
											}
										}
									});
				}
			}
		});

		btnDeleteRecording = (Button) findViewById(R.id.btnDeleteRecording);
		btnDeleteRecording.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteRecording();
			}
		});
	}

	private boolean isMovedFromSG;
	private int startPos = 0;
	/**
	 * Formats each row's date as hour:minute followed by day/month/two-digit year.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yy");

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy(), matching the registration in onCreate.
		unregisterReceiver(chooseAudioRecordingReceiver);
		super.onDestroy();
	}

	// Choose Audio Recording when scroll from Dalvefen SG app
	private final BroadcastReceiver chooseAudioRecordingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (gallery != null) {
				String position = intent.getStringExtra("app");
				if (intent.getAction().equals(
						"com.dalvefen.message.move_audio_recordings_detail")) {
					int target = Integer.valueOf(position);
					// Flag is set only when the position really changes; for the same position it
					// stays false, so the next user swipe is not suppressed.
					isMovedFromSG = target != gallery.getSelectedItemPosition();
					gallery.setSelection(target);
				}
			}
		}
	};

	/**
	 * Rows are built straight from audioRecordings; getItem returns null and item ids equal
	 * positions.
	 */
	private BaseAdapter baseAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return (audioRecordings == null) ? 0 : audioRecordings.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			// Reuses recycled row views and inflates only when none is offered.
			if (convertView == null) {
				view = getLayoutInflater().inflate(
						R.layout.row_audio_recording, null);
			} else {
				view = convertView;
			}

			((RobotoTextView) view.findViewById(R.id.txtRecordingName))
					.setText(audioRecordings.get(position).getTitle());
			((RobotoTextView) view.findViewById(R.id.txtRecordingDate))
					.setText(sdf.format(audioRecordings.get(position).getDate()));

			return view;
		}
	};

	/**
	 * -1 means no copy is running; it can never equal a valid index.
	 */
	private int savingIndex = -1;

	/**
	 * Returns the local adapter's name, falling back to its hardware address when the name is
	 * null; the default adapter is looked up on each call.
	 */
	public String getLocalBluetoothName() {
		BluetoothAdapter mBluetoothAdapter = null;
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		String name = mBluetoothAdapter.getName();
		if (name == null) {
			name = mBluetoothAdapter.getAddress();
		}
		return name;
	}

	/**
	 * Save is disabled when a file with the current title already exists under
	 * Music/Dalvefen/Recordings. Delete is disabled while that recording is being copied. Disabled
	 * buttons are drawn at alpha 128 of 255.
	 */
	private void checkSaveCopyStatus() {
		// Path is the public Music folder plus Dalvefen/Recordings plus the title, e.g. title
		// "memo.wav" gives .../Music/Dalvefen/Recordings/memo.wav.
		File dir = new File(
				(Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC))
						+ File.separator
						+ "Dalvefen"
						+ File.separator
						+ "Recordings"
						+ File.separator
						+ new File(audioRecordings.get(currentIndex).getTitle()));
		if (dir.exists()) {
			btnSaveCopy.setEnabled(false);
			btnSaveCopy.getBackground().setAlpha(128);
			btnSaveCopy.setTextColor(btnSaveCopy.getTextColors().withAlpha(128));
			lblSaveCopy.setText(getString(R.string.save_recording_copied));
		} else {
			btnSaveCopy.setEnabled(true);
			btnSaveCopy.getBackground().setAlpha(255);
			btnSaveCopy.setTextColor(btnSaveCopy.getTextColors()
					.withAlpha(255));
			lblSaveCopy.setText(getString(R.string.save_recording_in_phone));
		}

		// Delete is disabled only while the shown item is the one being copied.
		if (savingIndex == currentIndex) {
			btnDeleteRecording.setEnabled(false);
			btnDeleteRecording.getBackground().setAlpha(128);
			btnDeleteRecording.setTextColor(btnSaveCopy.getTextColors()
					.withAlpha(128));
		} else {
			btnDeleteRecording.setEnabled(true);
			btnDeleteRecording.getBackground().setAlpha(255);
			btnDeleteRecording.setTextColor(btnSaveCopy.getTextColors()
					.withAlpha(255));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen and counts as handled; other items go to the superclass.
		boolean isBackItem = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			isBackItem = true;
			break;
		default:
			isBackItem = super.onOptionsItemSelected(item);
		}
		return isBackItem;
	}

	private void deleteRecording() {
		mConfirmDeleteDialog = new AlertDialogFragment.AlertFragmentBuilder()
				.setIconId(R.drawable.alert_icon)
				.setTitleId(R.string.delete_recording_title)
				.setMessageId(R.string.delete_recording_msg)
				.setPositiveLabelId(R.string.yes)
				.setNegativeLabelId(R.string.no)
				.setOnClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Without a bound service the dialog just closes and nothing is
							// deleted.
							if (mInstance == null || mInstance.getInstance() == null || !mInstance.isBound()) break;
							mInstance
									.getInstance()
									.sendCommand(
											"com.dalvefen.sg.device.app.audiorecorder.audiorecorder_commands",
											"com.dalvefen.sg.device.app.audiorecorder.command.delete_audiorecording------"
													+ currentIndex,
											new ApiResponseCallbacks<MessageResponse>() {

												@Override
												public void onStart() {
												}

												@Override
												public void onSuccess(
														MessageResponse messageResponse) {
													runOnUiThread(new Runnable() {

															@Override
															public void run() {
																// Set before refetching so finish() reports the new
																// list, including when the list comes back empty.
																isDeleted = true;
																fetchAudioRecordings();
															}
														});
												}

												@Override
												public void onFailure(
														int errorCode) {
													if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
														runOnUiThread(new Runnable() {

															@Override
															public void run() {
																if (!isFinishing()
																		&& !isFinishing) {
																	Toast.makeText(
																			AudioRecordingDetailActivity.this,
																			getString(R.string.app_unavailable),
																			Toast.LENGTH_SHORT)
																			.show();
																	finish();
																}
															}
														});
													}
												}
											});
							break;
						}
					}
				}).build();
		mConfirmDeleteDialog.show(getSupportFragmentManager(),
				"ComfirmDialog");
	}

	/**
	 * Replaces audioRecordings with the device's current list. An empty list sets a result and
	 * closes the screen; otherwise the gallery is redrawn on the UI thread. Nothing happens on
	 * failure.
	 */
	public void fetchAudioRecordings() {
		if (mInstance != null && mInstance.getInstance() != null) {
			mInstance.getInstance().getAudioRecordingsCount(
					new ApiResponseCallbacks<AudioRecordingListResponse>() {

						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(
								AudioRecordingListResponse audioRecordingListResponse) {
							audioRecordings = audioRecordingListResponse
									.getAudioRecordingsList();
							
							// finish() sets the result again whenever isDeleted is true, so on the
							// delete path the extra put here is replaced by the Gson-serialised
							// empty list.
							if (audioRecordings.size() == 0) {
								Intent returnIntent = new Intent();
								returnIntent.putExtra("audio_list", audioRecordingListResponse.getResponse());
								setResult(RESULT_OK, returnIntent);
								finish();
							} else {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										baseAdapter.notifyDataSetChanged();
									}
								});
							}
						}

						@Override
						public void onFailure(int errorCode) {
							
						}
					});
		}
		// Runs right after the request is issued, not after the response, so it checks the list
		// held at that moment.
		checkSaveCopyStatus();
	}

	@Override
	public void finish() {
		// Set before super.finish() so callbacks still pending see the activity as closing.
		isFinishing = true;
		if (isDeleted) {
			Type listOfAudioInfoObject = new TypeToken<List<AudioRecordInfo>>() {
			}.getType();
			
			Intent returnIntent = new Intent();
			// Serialised with the same element type used to parse the incoming extra, so the
			// caller can read it back the same way.
			returnIntent.putExtra("audio_list", new Gson().toJson(audioRecordings, listOfAudioInfoObject));
			setResult(RESULT_OK, returnIntent);
		}
		super.finish();
	}
}
