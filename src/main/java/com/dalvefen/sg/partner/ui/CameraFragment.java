/*
 * Turns touch gestures on a camera tile into device camera actions. onCreateView picks the label
 * from the constructor's type and sends all touches on the view through a GestureDetector to the
 * inner GestureListener. A single tap asks a hosting CameraActivity to take a picture, or calls
 * launchApp when the host is MainActivity. A long, fast rightward fling launches the gallery app.
 * launchApp is guarded by the inherited isStarted flag, which its request's onStart sets and
 * setStartedFalse clears.
 */
package com.dalvefen.sg.partner.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;

/**
 * The framework recreates fragments through the no-argument constructor, so after recreation type
 * is 0 and the default label shows.
 */
@SuppressLint( "ValidFragment" )
public class CameraFragment extends GeneralAppFragment {

	public final static int TAKE_PICTURE = 1;
	
	/**
	 * Fling thresholds: horizontal travel in pixels and horizontal speed in pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MIN_VELOCITY = 200;

	private int type = 0;
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;

	public CameraFragment(){}
	
	public CameraFragment( int type ) {
		this.type = type;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState ) {
		View v = inflater.inflate( R.layout.fragment_camera, container, false );

		// Only TAKE_PICTURE swaps in the take-photo text; any other type keeps the layout's label.
		if( this.type == TAKE_PICTURE ) {
			TextView tv = ( TextView )v.findViewById( R.id.lblCamera );
			tv.setText( this.getString( R.string.camera_take_photo ) );
		}

		gestureDetector = new GestureDetector( getActivity(), new GestureListener() );

		gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				return gestureDetector.onTouchEvent( event );
			}
		};

		v.setOnTouchListener( gestureListener );

		return v;
	}

	/**
	 * Works only after onCreateView, where gestureDetector is created.
	 */
	public boolean dispatchTouchEvent( MotionEvent ev ) {
		return this.gestureDetector.onTouchEvent( ev );
	}
	
	@Override
	public void launchApp() {
		final SGPartnerSDK instance = getInstance();

		if( ( instance != null ) && !isStarted ) {
			final ApiResponseCallbacks<MessageResponse> cb =new ApiResponseCallbacks<MessageResponse>() {

				@Override
				public void onStart() {
					isStarted = true;
				}

				@Override
				public void onSuccess( MessageResponse data ) {
				}


				@Override
				public void onFailure( int code ) {
				}

			};

			instance.launchApplication( "com.dalvefen.sg.device.app.camera", cb );
		}
	}

	public void setStartedFalse(){
		isStarted = false;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown( MotionEvent e ) {
			// Returning true on the down event makes GestureDetector keep reporting the gesture,
			// so onFling and onSingleTapUp can fire.
			return true;
		}

		@Override
		public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY ) {
			float p1 = e1.getX();
			float p2 = e2.getX();

			// Example: moving from x=100 to x=260 (160 px) at 500 px/s opens the gallery, while a
			// leftward or 100 px swipe does nothing; this path skips the isStarted check and
			// passes no callback.
			if( p2 > p1 && Math.abs( p2 - p1 ) > SWIPE_MIN_DISTANCE
					&& Math.abs( velocityX ) > SWIPE_MIN_VELOCITY ) {
					mInstance.getInstance()
					.launchApplication( 
							"com.dalvefen.sg.device.app.gallery", null );
			} 

			return true;
		}

		@Override
		public boolean onSingleTapUp( MotionEvent e ) {
			if(getActivity() instanceof CameraActivity){
				((CameraActivity)getActivity()).takePicture();
			}else if(getActivity() instanceof MainActivity){
				launchApp();
			}
			return super.onSingleTapUp( e );
		}
	}
}
