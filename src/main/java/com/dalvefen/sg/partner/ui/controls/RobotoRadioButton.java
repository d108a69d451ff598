package com.dalvefen.sg.partner.ui.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * RadioButton in the Roboto face from the app's assets, like the Roboto text views; the layout
 * editor keeps its own face.
 */
public class RobotoRadioButton extends RadioButton {

	public RobotoRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/RobotoRegular.ttf"));
		}
	}
}
