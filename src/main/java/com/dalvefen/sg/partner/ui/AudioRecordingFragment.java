/*
 * Controls a remote audio recorder from one screen by sending named commands through mInstance and
 * updating the views from the replies. The start button toggles between the start and pause
 * commands according to the static mState. The delete button asks for confirmation first. The
 * public saveRecording asks for a name and sends it with the save command. State and view changes
 * happen only in success callbacks, and a DEVICE_COMMAND_ERROR reply shows a toast and calls
 * onBackPressed.
 */
package com.dalvefen.sg.partner.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecordingFragment extends GeneralAppFragment implements View.OnClickListener {
	private TextView txtInstructions;

	private Button btnDeleteRecording;
	private Button btnStartRecorder;
	private AlertDialogFragment mConfirmDeleteDialog;

	/**
	 * Static, so the value is shared by every instance of this fragment, and onCreateView puts it
	 * back to RECORDING_RESET each time a view is built. It changes only when a command reply
	 * succeeds, so a second click before the reply arrives sees the old state and sends the same
	 * command again.
	 */
	static private int mState;
	/**
	 * Public so other classes can compare it against getState(); the other two values stay
	 * private.
	 */
	public static final int RECORDING_RESET = 0;
	private static final int RECORDING_RUNNING = 1;
	private static final int RECORDING_PAUSED = 2;

	/**
	 * Date patterns for the suggested recording name, picked by index from the stored
	 * file_prefix_format setting: index 0 puts the day first and index 1 puts the time first.
	 */
	private String formatoptions[];
	private SharedPreferences sharedPreferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_audio_recording, container, false);
		btnStartRecorder = (Button) v.findViewById(R.id.btnStartRecording);
		txtInstructions = (TextView) v.findViewById(R.id.txtInstruction);
		btnDeleteRecording = (Button) v.findViewById(R.id.btnDeleteRecording);
		mState = RECORDING_RESET;
		btnStartRecorder.setOnClickListener(this);
		btnDeleteRecording.setOnClickListener(this);
		// Registers for connection events; onConnected below only passes the call on to the
		// superclass.
		setServiceConnectionListener(this);
		formatoptions = new String[] { "ddMMyyHHmmss", "HHmmssddMMyy" };
		return v;
	}

	/**
	 * Sends the start command, which serves both a fresh start and a resume, since onClick picks
	 * it for RESET and for PAUSED. On success the state becomes RUNNING, the delete button hides
	 * and the host's save action is enabled.
	 */
	private void startRecording() {
		mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.audiorecorder.audiorecorder_commands",
				"com.dalvefen.sg.device.app.audiorecorder.command.start_audiorecorder",
				new ApiResponseCallbacks<MessageResponse>() {
					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(MessageResponse response) {
						// mState is set before the activity check, so the state advances even when
						// the screen is gone and the view update is skipped.
						mState = RECORDING_RUNNING;
						if (getActivity() != null && !getActivity().isFinishing()) {
							// runOnUiThread applies the view changes on the UI thread, whatever
							// thread delivers the callback.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The enableSave cast below requires the host to be an
									// AudioRecordingActivity; any other host throws
									// ClassCastException.
									btnDeleteRecording.setVisibility(View.GONE);
									btnStartRecorder.setText(getString(R.string.recorder_pause));
									btnStartRecorder.setBackgroundResource(R.drawable.button_resume_timer);
									txtInstructions.setText(R.string.recorder_state_running);
									((AudioRecordingActivity) getActivity()).enableSave(true);
								}
							});
						}
					}

					@Override
					public void onFailure(int errorCode) {
						// Only DEVICE_COMMAND_ERROR is handled; any other error code is ignored,
						// and the state and views stay as they were.
						if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
							if (getActivity() != null && !getActivity().isFinishing()) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Checked again inside the Runnable because the activity
										// may start finishing between posting and running.
										if (!getActivity().isFinishing()) {
											Toast.makeText(getActivity(), getString(R.string.app_unavailable),
													Toast.LENGTH_SHORT).show();
											getActivity().onBackPressed();
										}
									}
								});
							}
						}
					}
				});
	}

	/**
	 * Sends the reset command and, on success, returns the state and views to the same stopped
	 * layout that resetViews sets, with saving disabled.
	 */
	private void stopRecording() {
		mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.audiorecorder.audiorecorder_commands",
				"com.dalvefen.sg.device.app.audiorecorder.command.reset_audiorecorder",
				new ApiResponseCallbacks<MessageResponse>() {
					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(MessageResponse response) {
						mState = RECORDING_RESET;
						if (getActivity() != null && !getActivity().isFinishing()) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									btnDeleteRecording.setVisibility(View.GONE);
									btnStartRecorder.setText(getString(R.string.recorder_start));
									btnStartRecorder.setBackgroundResource(R.drawable.button_pause_timer);
									txtInstructions.setText(R.string.recorder_state_stopped);
									((AudioRecordingActivity) getActivity()).enableSave(false);
								}
							});
						}
					}

					@Override
					public void onFailure(int errorCode) {
						if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (getActivity() != null && !getActivity().isFinishing()) {
											Toast.makeText(getActivity(), getString(R.string.app_unavailable),
													Toast.LENGTH_SHORT).show();
											getActivity().onBackPressed();
										}
									}
								});
							}
						}
					}
				});
	}

	/**
	 * Sends the pause command. On success the state becomes PAUSED and the delete button appears,
	 * which is the only place in this class that shows it. The save action keeps whatever setting
	 * start gave it.
	 */
	private void pauseRecording() {
		mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.audiorecorder.audiorecorder_commands",
				"com.dalvefen.sg.device.app.audiorecorder.command.pause_audiorecorder",
				new ApiResponseCallbacks<MessageResponse>() {
					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(MessageResponse response) {
						mState = RECORDING_PAUSED;
						if (getActivity() != null && !getActivity().isFinishing()) {

							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									btnDeleteRecording.setVisibility(View.VISIBLE);
									btnStartRecorder.setText(getString(R.string.recorder_resume));
									btnStartRecorder.setBackgroundResource(R.drawable.button_pause_timer);
									txtInstructions.setText(R.string.recorder_state_paused);
								}
							});
						}
					}

					@Override
					public void onFailure(int errorCode) {
						if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
							if (getActivity() != null && !getActivity().isFinishing()) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (getActivity() != null && !getActivity().isFinishing()) {
											Toast.makeText(getActivity(), getString(R.string.app_unavailable),
													Toast.LENGTH_SHORT).show();
											getActivity().onBackPressed();
										}
									}
								});
							}
						}
					}
				});
	}

	/**
	 * Shows a yes/no dialog. The delete command goes out only when the positive button is pressed
	 * and mInstance is bound; otherwise nothing is sent.
	 */
	private void deleteRecording() {
		mConfirmDeleteDialog = new AlertDialogFragment.AlertFragmentBuilder().setIconId(R.drawable.alert_icon)
				.setTitleId(R.string.delete_recording_title).setMessageId(R.string.delete_recording_msg)
				.setPositiveLabelId(R.string.yes).setNegativeLabelId(R.string.no)
				.setOnClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE && mInstance != null && mInstance.isBound()) {
							mInstance.getInstance().sendCommand(
									"com.dalvefen.sg.device.app.audiorecorder.audiorecorder_commands",
									"com.dalvefen.sg.device.app.audiorecorder.command.delete_audiorecording",
									new ApiResponseCallbacks<MessageResponse>() {
										@Override
										public void onStart() {

										}

										@Override
										public void onSuccess(MessageResponse response) {
											// A successful delete leaves the same stopped state as
											// a reset, so the next press on the start button sends
											// the start command.
											mState = RECORDING_RESET;
											if (getActivity() != null && !getActivity().isFinishing()) {
												getActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														btnDeleteRecording.setVisibility(View.GONE);
														btnStartRecorder.setText(getString(R.string.recorder_start));
														btnStartRecorder.setBackgroundResource(
																R.drawable.button_pause_timer);
														txtInstructions.setText(R.string.recorder_state_stopped);
														((AudioRecordingActivity) getActivity()).enableSave(false);
													}
												});
											}
										}

										@Override
										public void onFailure(int errorCode) {
											if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
												if (getActivity() != null && !getActivity().isFinishing()) {
													getActivity().runOnUiThread(new Runnable() {
														@Override
														public void run() {
															if (!getActivity().isFinishing()) {
																Toast.makeText(getActivity(),
																		getString(R.string.app_unavailable),
																		Toast.LENGTH_SHORT).show();
																getActivity().onBackPressed();
															}
														}
													});
												}
											}
										}
									});
						}
					}
				}).build();
		// Needs an attached activity; if getActivity() returns null here, the call throws before
		// the dialog shows.
		mConfirmDeleteDialog.show(getActivity().getSupportFragmentManager(), "ConfirmDialog");

	}

	@Override
	public void onClick(View v) {
		// The start button goes by mState: RESET or PAUSED sends start, RUNNING sends pause, and
		// any other value does nothing.
		if (v.getId() == R.id.btnStartRecording) {
			if (mState == RECORDING_RESET || mState == RECORDING_PAUSED) {
				startRecording();
			} else if (mState == RECORDING_RUNNING) {
				pauseRecording();
			}
		} else if (v.getId() == R.id.btnDeleteRecording) {
			deleteRecording();
		}

	}

	/**
	 * Does nothing while mState is RESET. Otherwise it opens a dialog prefilled with "V" plus the
	 * current time in the chosen pattern. With index 0 this gives V followed by day, month, year,
	 * hour, minute and second, two digits each.
	 */
	public void saveRecording() {
		if (mState != RECORDING_RESET) {
			EditTextDialogFragment saveDialog = new EditTextDialogFragment.EditTextDialogBuilder()
					.setIconId(android.R.drawable.ic_dialog_info)
					.setTitleId(R.string.save_recording).setPositiveLabelId(R.string.save)
					.setNegativeLabelId(R.string.cancle).setLabelString(getString(R.string.name_recording))
					.setTextString("V" + new SimpleDateFormat(getPrefixFromSettings()).format(new Date()))
					.setOnClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								String recordingName = EditTextDialogFragment.getDeviceNameFromInterface(dialogInterface);
								// A name that is empty after trimming only shows a toast and sends
								// nothing; otherwise the trimmed name is the one sent.
								if (recordingName.trim().length() == 0) {
									Toast.makeText(getActivity(), getString(R.string.alert_empty_name_audio),
											Toast.LENGTH_LONG).show();
								} else {
									if (mInstance != null && mInstance.isBound()) {
										// the recording name is appended to the save command after the separator
										mInstance.getInstance().sendCommand(
												"com.dalvefen.sg.device.app.audiorecorder.audiorecorder_commands",
												"com.dalvefen.sg.device.app.audiorecorder.command.save_audiorecording------"
														+ recordingName.trim(),
												new ApiResponseCallbacks<MessageResponse>() {
													@Override
													public void onStart() {

													}

													@Override
													public void onSuccess(MessageResponse response) {
														// Success resets the state and views through
														// resetViews, so the next press on the start button
														// sends start from RESET.
														if (getActivity() != null && !getActivity().isFinishing()) {
															getActivity().runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	resetViews();
																}
															});
														}
													}

													@Override
													public void onFailure(int errorCode) {
														if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
															if (getActivity() != null) {
																getActivity().runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		if (getActivity() != null
																				&& !getActivity().isFinishing()) {
																			Toast.makeText(getActivity(),
																					getString(R.string.app_unavailable),
																					Toast.LENGTH_SHORT).show();
																			getActivity().onBackPressed();
																		}
																	}
																});
															}
														}
													}
												});
									}
								}
							}
						}
					}).build();
			// The pause command is sent right after the dialog is shown, before the user answers,
			// whether the state was RUNNING or PAUSED. Cancelling the dialog therefore leaves the
			// state PAUSED once the pause reply succeeds.
			saveDialog.show(getActivity().getSupportFragmentManager(), "SaveRecordingDialog");
			pauseRecording();
		}
	}

	/**
	 * Touches views directly, so it must run on the UI thread after the view exists; the save
	 * success path reaches it through runOnUiThread.
	 */
	public void resetViews() {
		mState = RECORDING_RESET;
		btnDeleteRecording.setVisibility(View.GONE);
		btnStartRecorder.setText(getString(R.string.recorder_start));
		btnStartRecorder.setBackgroundResource(R.drawable.button_pause_timer);
		txtInstructions.setText(R.string.recorder_state_stopped);
		((AudioRecordingActivity) getActivity()).enableSave(false);
	}

	/**
	 * Reads the pattern index from the audio_settings preferences, defaulting to 0. formatoptions
	 * is filled in onCreateView, so this must run after the view exists. A stored index other than
	 * 0 or 1 throws ArrayIndexOutOfBoundsException.
	 */
	private String getPrefixFromSettings() {
		sharedPreferences = getActivity().getSharedPreferences("audio_settings", Context.MODE_PRIVATE);
		return formatoptions[sharedPreferences.getInt("file_prefix_format", 0)];
	}

	/**
	 * Returns the static state shared by all instances, not a per-fragment value.
	 */
	public int getState() {
		return mState;
	}

	/**
	 * Only forwards to the superclass; this fragment sends no command when the connection is made.
	 */
	@Override
	public void onConnected(SGPartnerSDK instance) {
		super.onConnected(instance);
	}
}
