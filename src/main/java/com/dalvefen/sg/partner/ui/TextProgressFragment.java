/*
 * Shows a blocking progress screen with a message, a rotating image and a text button. The message
 * and button label travel as fragment arguments built by getArgsBundle. The click listener is kept
 * in a field instead, passed through setAction. setAction works either before or after the view
 * exists.
 */
package com.dalvefen.sg.partner.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;

public class TextProgressFragment extends Fragment {
    public static final String TAG = TextProgressFragment.class.getSimpleName();


    protected static final String EXTRA_TEXT_STRING = "text";
    protected static final String EXTRA_BTN_STRING = "btn";

    /**
     * Either value may be null; onCreateView's getString with a default then shows an empty
     * string.
     */
    protected static Bundle getArgsBundle(String text, String btn) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TEXT_STRING, text);
        bundle.putString(EXTRA_BTN_STRING, btn);
        return bundle;
    }

    /**
     * setAction runs before any view exists here, so it only stores the listener; onCreateView
     * attaches it later.
     */
    public static TextProgressFragment getInstance(String text, String btn, View.OnClickListener onClickListener) {
        TextProgressFragment myFragment = new TextProgressFragment();
        myFragment.setArguments(TextProgressFragment.getArgsBundle(text, btn));
        myFragment.setAction(onClickListener);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle fragmentArgs = null;
        // With no arguments an empty bundle is used, so both the message and the button label show
        // as empty text.
        if (getArguments() == null) {
            fragmentArgs = new Bundle();
        } else {
            fragmentArgs = getArguments();
        }

        View myView = inflater.inflate(R.layout.fragment_text_progress, container, false);
        // Swallow touches so they don't reach views underneath
        myView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every touch, keeping taps from reaching views underneath
                // this overlay.
                return true;
            }
        });
        TextView messageTxtView = (TextView) myView.findViewById(R.id.lblMessage);
        messageTxtView.setText(fragmentArgs.getString(EXTRA_TEXT_STRING, ""));

        // Connect to whatever action process you wish to perform
        TextView actionBtn = (TextView) myView.findViewById(R.id.lblButton);
        actionBtn.setOnClickListener(action);
        actionBtn.setText(fragmentArgs.getString(EXTRA_BTN_STRING, ""));

        Animation mRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_around_center_point);
        myView.findViewById(R.id.imgProgress).startAnimation(mRotate);

        return myView;
    }

    /**
     * Stays null until setAction is called; the button then has no click handler.
     */
    private View.OnClickListener action = null;

    /**
     * When the view already exists, the listener is rebound at once; otherwise onCreateView picks
     * up the stored value.
     */
    void setAction(View.OnClickListener onClickListener) {
        this.action = onClickListener;
        View view = getView();
        if (view != null) {
            View actionBtn = view.findViewById(R.id.lblButton);
            actionBtn.setOnClickListener(action);
        }
    }
}
