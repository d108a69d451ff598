/*
 * Lets the user change the device camera's photo resolution and video quality, and also holds the
 * handlers for the seek-bar and white-balance dialogs. onCreate reads the saved values from the
 * private "cam_settings" preferences. Tapping a row first sends the setting's name to the device
 * camera app through the partner SDK, and the matching dialog opens only when that request
 * succeeds. A dialog pick or a seek-bar release is sent as a one-key JSON object, and the value is
 * shown and saved only on success. The setting field carries the chosen name from the row tap
 * through to the seek-bar release; a DEVICE_COMMAND_ERROR on any request shows a toast and leaves
 * the screen.
 */
package com.dalvefen.sg.partner.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraSettingsActivity extends BaseFragmentActivity implements
View.OnClickListener, DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener,
SeekbarDialogFragment.DialogCancelListener, OptionsDialogFragment.DialogCancelListener {

	/**
	 * Index into camOptions for the saved photo resolution; it is 0 ("Very High") when nothing has
	 * been saved.
	 */
	protected int photoSelectedOption = 0;
	protected int vidSelectedOption = 0;

	/**
	 * Labels listed by the white-balance options dialog, one per position.
	 */
	public static final String wbOptions[] = { "Auto", "Daylight",
		"Cloudy-Daylight", "Tungsten", "Fluorescent", "Incandescent",
		"Horizon", "Sunset", "Shade", "Twilight", "Warm-Fluorescent" };
	/**
	 * Shared by the photo and video dialogs; saved values are indices into this array, so
	 * reordering it changes what stored values mean.
	 */
	private static final String camOptions[] = { "Very High", "High", "Medium", "Low" };

	/**
	 * Hard-coded camera setting names
	 */
	public static final String PREFERENCE_NAME = "cam_settings";
	/**
	 * These strings are the preference keys, and the seek-bar path also uses them as JSON keys and
	 * compares setting against them on success.
	 */
	public static final String PICTURE_RESOLUTION_SETTING = "picture_resolution";
	public static final String CAMERA_FOCUS_SETTING = "focus";
	public static final String CAMERA_WHITE_BALANCE_SETTING = "white balance";
	public static final String CAMERA_BRIGHTNESS_SETTING = "brightness";
	public static final String CAMERA_ZOOM_SETTING = "zoom";
	public static final String CAMERA_SHARPNESS_SETTING = "sharpness";
	public static final String CAMERA_CONTRAST_SETTING = "contrast";
	public static final String CAMERA_SATURATION_SETTING = "saturation";
	public static final String CAMERA_EXPOSURE_SETTING = "exposure";
	public static final String CAMERA_COLOR_FILTER_SETTING = "color filter";
	/**
	 * The video choice is stored under this key, while the command sends it under "video_fps".
	 */
	public static final String VIDEO_FPS_SETTING = "video_resolution";
	
	
	private SeekbarDialogFragment seekSettingsDialog;
	private OptionsDialogFragment camResDialog;
	private OptionsDialogFragment wbDialog;
	private OptionsDialogFragment vidQualityDialog;

	/**
	 * Set by the row tap and reused to pick the dialog and as the JSON key on seek-bar release;
	 * row taps store "picture resolution" with a space, unlike the underscore preference key.
	 */
	private String setting;
	/**
	 * Seek-bar values last accepted by the device and mirrored in preferences; currentExposure
	 * holds the device value -30..30, not the bar position.
	 */
	private int currentBrightness;
	private int currentSaturation;
    private int currentContrast;
    private int currentSharpness;
    private int currentWhiteBalance;
    private int currentExposure;
    
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.activity_camera_settings );
		this.getActionBar().setDisplayHomeAsUpEnabled( true );

		findViewById( R.id.rowPhotoRes ).setOnClickListener( this );
		findViewById( R.id.rowVideoQuality ).setOnClickListener( this );
		// This has to run before the two labels below, which index camOptions with the loaded
		// values.
		fetchCameraSettings();
		
		((TextView)findViewById( R.id.lblPhotoRes )).setText( camOptions[photoSelectedOption] );
		((TextView)findViewById( R.id.lblVideoQuality )).setText( camOptions[vidSelectedOption] );
	}

	private void fetchCameraSettings(){
		SharedPreferences mPrefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		photoSelectedOption = mPrefs.getInt(PICTURE_RESOLUTION_SETTING, 0);
		vidSelectedOption = mPrefs.getInt(VIDEO_FPS_SETTING, 0);
		
		// Defaults when nothing is stored: brightness 50; sharpness, saturation and contrast 100;
		// exposure and white balance 0.
		currentBrightness =  mPrefs.getInt(CAMERA_BRIGHTNESS_SETTING, 50);
	    currentSharpness =  mPrefs.getInt(CAMERA_SHARPNESS_SETTING, 100);
	    currentSaturation =  mPrefs.getInt(CAMERA_SATURATION_SETTING, 100);
	    currentContrast =  mPrefs.getInt(CAMERA_CONTRAST_SETTING, 100);
	    currentExposure =  mPrefs.getInt(CAMERA_EXPOSURE_SETTING, 0);
	    currentWhiteBalance =  mPrefs.getInt(CAMERA_WHITE_BALANCE_SETTING, 0);
	}
	
	@Override
	public void onClick( final View v ) {
		if( v.getId() == R.id.rowPhotoRes ) {
			// A click from any other view leaves setting at its previous value and still sends the
			// command.
			setting = "picture resolution";
		} else if( v.getId() == R.id.rowVideoQuality ) {
			setting = "video quality";
		} 

		// While the SDK service is unbound nothing is sent, so the tap has no effect.
		if( this.mInstance != null && this.mInstance.isBound() ) {
			this.mInstance.getInstance().sendCommand(
					"com.dalvefen.sg.device.app.camera.camera_settings", setting,
					new ApiResponseCallbacks<MessageResponse>() {

						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess( MessageResponse data ) {
							// The dialog is chosen by the same setting name that was sent with the
							// request, and this activity is passed in to receive the dialog's
							// callbacks.
							if( setting.equals("picture resolution")){
								camResDialog = new OptionsDialogFragment();
								camResDialog.show( getSupportFragmentManager(),
										"Camera Settings", R.string.photo_res,
										CameraSettingsActivity.this, camOptions, CameraSettingsActivity.this );
							} else if ( setting.equals( "video quality" ) ){
								vidQualityDialog = new OptionsDialogFragment();
								vidQualityDialog.show( getSupportFragmentManager(),
										"Camera Settings", R.string.video_quality,
										CameraSettingsActivity.this, camOptions, CameraSettingsActivity.this );
							} else if ( setting.equals( "brightness" ) ){
								seekSettingsDialog = new SeekbarDialogFragment();
								seekSettingsDialog.show( R.drawable.brightness_icon,
										currentBrightness, 100,
										CameraSettingsActivity.this, getSupportFragmentManager(), CameraSettingsActivity.this );
							} else if ( setting.equals( "contrast" ) ) {
								seekSettingsDialog = new SeekbarDialogFragment();
								seekSettingsDialog.show( R.drawable.contrast_icon,
										currentContrast, 100,
										CameraSettingsActivity.this, getSupportFragmentManager(), CameraSettingsActivity.this );
							} else if ( setting.equals( "sharpness" ) ) {
								seekSettingsDialog = new SeekbarDialogFragment();
								seekSettingsDialog.show( R.drawable.sharpness_icon,
										currentSharpness, 100,
										CameraSettingsActivity.this, getSupportFragmentManager(), CameraSettingsActivity.this );
							} else if ( setting.equals( "saturation" ) ){
								seekSettingsDialog = new SeekbarDialogFragment();
								seekSettingsDialog.show( R.drawable.saturation_icon,
										currentSaturation, 100,
										CameraSettingsActivity.this, getSupportFragmentManager(), CameraSettingsActivity.this );
							} else if ( setting.equals( "exposure" ) ){
								// exposure -30..30 is shown on a 0..60 seek bar
								seekSettingsDialog = new SeekbarDialogFragment();
								// Example: a saved exposure of -10 opens the bar at 20 out of 60.
								seekSettingsDialog.show( R.drawable.exposure_icon,
										currentExposure + 30, 60,
										CameraSettingsActivity.this, getSupportFragmentManager(), CameraSettingsActivity.this );
							} else if ( setting.equals("white balance")){
								wbDialog = new OptionsDialogFragment();
								wbDialog.show( getSupportFragmentManager(),
										"Camera Settings", R.string.white_balance,
										CameraSettingsActivity.this, wbOptions, CameraSettingsActivity.this );
							}
						}

						@Override
						public void onFailure( int code ) {
							// Other failure codes are ignored and the screen stays open.
							if(code == ApiResponse.DEVICE_COMMAND_ERROR){
								// The toast and onBackPressed touch the UI, so they are posted to
								// the UI thread.
								runOnUiThread( new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText( CameraSettingsActivity.this, getString( R.string.app_unavailable ), Toast.LENGTH_SHORT ).show();
										onBackPressed();
									}
								});
							}
						}

					} );
		}
	}

	@Override
	public void onClick( DialogInterface dialog, final int which ) {
		// The source is found by comparing against each fragment's current Dialog, so only photo
		// and video selections are handled; which is the chosen index into camOptions.
		if( camResDialog != null && camResDialog.getDialog() == dialog ) {
			if( this.mInstance != null && this.mInstance.isBound() ) {
				try {
					// Example: picking "Medium" (index 2) sends {"picture_resolution":"2"}, with
					// the index as a string rather than a number.
					this.mInstance.getInstance().sendCommand(
							"com.dalvefen.sg.device.app.camera.camera_settings",
							new JSONObject().put(PICTURE_RESOLUTION_SETTING, String.valueOf( which )).toString(),
							new ApiResponseCallbacks<MessageResponse>() {

								@Override
								public void onStart() {
								}

								@Override
								public void onSuccess( MessageResponse data ) {
									((TextView)findViewById( R.id.lblPhotoRes )).setText( camOptions[which] );
									// The label and the stored index change only after the device
									// accepts the value, so the screen keeps matching the last
									// confirmed setting.
									saveCameraSettings(PICTURE_RESOLUTION_SETTING,which);
								}

								@Override
								public void onFailure( int code ) {
									if(code == ApiResponse.DEVICE_COMMAND_ERROR){
										runOnUiThread( new Runnable() {
											
											@Override
											public void run() {
												Toast.makeText( CameraSettingsActivity.this, getString( R.string.app_unavailable ), Toast.LENGTH_SHORT ).show();
												onBackPressed();
											}
										});
									}
								}

							} );
				} catch( JSONException e ) {
					e.printStackTrace();
				}
			}
		} else if(vidQualityDialog != null && vidQualityDialog.getDialog() == dialog){
			if( this.mInstance != null && this.mInstance.isBound() ) {
				try {
					// This follows the same flow as the photo branch, except that the JSON key is
					// "video_fps" and the index is stored under VIDEO_FPS_SETTING.
					this.mInstance.getInstance().sendCommand(
							"com.dalvefen.sg.device.app.camera.camera_settings",
							new JSONObject().put("video_fps", String.valueOf( which )).toString(),
							new ApiResponseCallbacks<MessageResponse>() {

								@Override
								public void onStart() {
								}

								@Override
								public void onSuccess( MessageResponse data ) {
									((TextView)findViewById( R.id.lblVideoQuality )).setText( camOptions[which] );
									saveCameraSettings(VIDEO_FPS_SETTING,which);
								}

								@Override
								public void onFailure( int code ) {
									if(code == ApiResponse.DEVICE_COMMAND_ERROR){
										runOnUiThread( new Runnable() {
											
											@Override
											public void run() {
												Toast.makeText( CameraSettingsActivity.this, getString( R.string.app_unavailable ), Toast.LENGTH_SHORT ).show();
												onBackPressed();
											}
										});
									}
								}

							} );
				} catch( JSONException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes one int into the "cam_settings" store, where fetchCameraSettings reads it the next
	 * time the activity is created; commit() writes synchronously on the calling thread.
	 */
	private void saveCameraSettings( String setting, int value ) {
		SharedPreferences mPrefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putInt( setting, value );
		ed.commit();
	}

	/**
	 * Positions reached while dragging are ignored; the value is sent only once, in
	 * onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		
		// The bar's final position is sent under setting as the key. Exposure is shifted down by
		// 30 and sent as a string, and the others go as plain numbers: a bar at 45 sends
		// {"exposure":"15"} or {"brightness":45}.
		if( this.mInstance != null && this.mInstance.isBound() ) {
			try {
				this.mInstance.getInstance().sendCommand(
						"com.dalvefen.sg.device.app.camera.camera_settings",
						new JSONObject().put(setting,setting.equals( "exposure" )?String.valueOf( seekBar.getProgress() - 30 ):seekBar.getProgress() ).toString(),
						new ApiResponseCallbacks<MessageResponse>() {

							@Override
							public void onStart() {
							}

							@Override
							public void onSuccess( MessageResponse data ) {
								// Comparing against the preference-key constants makes the stored
								// key match the JSON key just sent; any other name is sent but not
								// saved.
								if( setting.equals(CAMERA_BRIGHTNESS_SETTING )){
									currentBrightness = seekBar.getProgress();
									saveCameraSettings(CAMERA_BRIGHTNESS_SETTING,currentBrightness);
								} else if ( setting.equals( CAMERA_SHARPNESS_SETTING ) ){
									currentSharpness = seekBar.getProgress();
									saveCameraSettings(CAMERA_SHARPNESS_SETTING,currentSharpness);
								} else if ( setting.equals( CAMERA_SATURATION_SETTING ) ){
									currentSaturation = seekBar.getProgress();
									saveCameraSettings(CAMERA_SATURATION_SETTING,currentSaturation);
								} else if ( setting.equals( CAMERA_CONTRAST_SETTING ) ){
									currentContrast = seekBar.getProgress();
									saveCameraSettings(CAMERA_CONTRAST_SETTING,currentContrast);
								} else if ( setting.equals( CAMERA_EXPOSURE_SETTING ) ){
									// Stored back in the -30..30 range, which onClick shifts up by
									// 30 when it reopens the bar.
									currentExposure = seekBar.getProgress() - 30 ;
									saveCameraSettings(CAMERA_EXPOSURE_SETTING,currentExposure);
								}	
							}

							@Override
							public void onFailure( int code ) {
								if(code == ApiResponse.DEVICE_COMMAND_ERROR){
									runOnUiThread( new Runnable() {
										
										@Override
										public void run() {
											Toast.makeText( CameraSettingsActivity.this, getString( R.string.app_unavailable ), Toast.LENGTH_SHORT ).show();
											onBackPressed();
										}
									});
								}
							}

						} );
			} catch( JSONException e ) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCancel() {
		
		// Runs when a seek-bar or options dialog is cancelled; with no bound service it returns
		// without sending anything.
		if( this.mInstance == null || !this.mInstance.isBound() ) return;
		// Sends an empty payload; success needs no handling, and only DEVICE_COMMAND_ERROR leads
		// out of the screen.
		this.mInstance.getInstance().sendCommand(
				"com.dalvefen.sg.device.app.camera.camera_settings", "",
				new ApiResponseCallbacks<MessageResponse>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess( MessageResponse data ) {
					}

					@Override
					public void onFailure( int code ) {
						if(code == ApiResponse.DEVICE_COMMAND_ERROR){
							runOnUiThread( new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText( CameraSettingsActivity.this, getString( R.string.app_unavailable ), Toast.LENGTH_SHORT ).show();
									onBackPressed();
								}
							});
						}
					}

				} );
	}

}
