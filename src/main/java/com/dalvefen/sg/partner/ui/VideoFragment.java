/*
 * Shows a record button and an instruction line whose wording follows a recording state kept in a
 * static field, so every instance and each recreated view see the same state. A tap on the button
 * is passed to the hosting CameraActivity's record(). Code that changes recording status calls
 * setState, which repaints the views at once if they exist, and onResume repaints them after a
 * view is rebuilt.
 */
package com.dalvefen.sg.partner.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;

/**
 * Video screen fragment
 */
public class VideoFragment extends GeneralAppFragment {
    public static final int STATE_READY = 0, STATE_RECORDING = 1;
    /**
     * Static, so the state outlives any single fragment instance and is not reset when the
     * fragment is recreated.
     */
    private static int mCurrentState = STATE_READY;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        // The host activity must be a CameraActivity, or the cast in the click handler fails when
        // the button is tapped.
        view.findViewById(R.id.btnRecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CameraActivity) getActivity()).record();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setStateViews();
    }

    public int getState() {
        return mCurrentState;
    }

    public void setState(int state) {
        mCurrentState = state;
        setStateViews();
    }

    private void setStateViews() {
        // getView() is null before onCreateView and after the view is destroyed; setState then
        // only stores the value, and onResume applies it later.
        if (getView() != null) {
            if (mCurrentState == STATE_RECORDING) {
                ((Button) getView().findViewById(R.id.btnRecord)).setText(getString(R.string.video_stop));
                ((TextView) getView().findViewById(R.id.txtInstruction)).setText(getString(R.string.video_stop_recording));
            } else {
                ((Button) getView().findViewById(R.id.btnRecord)).setText(getString(R.string.video_record));
                ((TextView) getView().findViewById(R.id.txtInstruction)).setText(getString(R.string.video_start_recording));
            }
        }
    }
}
