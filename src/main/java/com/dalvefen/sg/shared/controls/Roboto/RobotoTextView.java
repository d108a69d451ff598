/*
 * A TextView that swaps in Roboto faces from the assets at runtime, like RobotoLightTextView. It
 * can also pull its text up with negative top and bottom padding that scales with the text size.
 * The has_zero_padding attribute, read once during construction, turns that padding on.
 * updatePadding recomputes it, including whenever setPaddingRight changes the right inset.
 */
package com.dalvefen.sg.shared.controls.Roboto;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalvefen.sg.smartglassesshared.R;

public class RobotoTextView extends TextView {

    private int mPaddingRight = 0;
    /**
     * Shared by every instance and reassigned by each one built with has_zero_padding outside edit
     * mode. Until then it stays null, and updatePadding then uses the normal ratios.
     */
    private static Typeface ROBOTO_BOLD;

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        filterAttrs(context, attrs, 0);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        filterAttrs(context, attrs, defStyle);
    }

    public RobotoTextView(Context context) {
        this(context, null, 0);
    }

    private void filterAttrs(Context ctx, AttributeSet attrs, int defStyle){
        TypedArray attrArray = ctx.obtainStyledAttributes(attrs, R.styleable.ZeroPaddingText, defStyle, 0);
        if (attrArray != null) {
            boolean hasZeroPAdding = attrArray.getBoolean(R.styleable.ZeroPaddingText_has_zero_padding, false);
            if(hasZeroPAdding){
                if (isInEditMode() == false) {
                    ROBOTO_BOLD = Typeface.createFromAsset(ctx.getAssets(), "fonts/RobotoBold.ttf");
                }
                updatePadding();
            }
            // recycle hands the TypedArray back to the framework, so it must not be read after
            // this.
            attrArray.recycle();
        }
    }
    
    
    @Override
    public void setTypeface(Typeface tf) {
        // use the given typeface in the layout editor
        if (isInEditMode()) {
            super.setTypeface(tf);
        }
        else {
            super.setTypeface(RobotoConstants.getStandardTypeface(getContext().getAssets(), Typeface.NORMAL));
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // use the given typeface in the layout editor
        if (isInEditMode()) {
            super.setTypeface(tf, style);
        }
        else {
            AssetManager am = getContext().getAssets();
            Typeface newType = RobotoConstants.getStandardTypeface(am, style);

            if (newType != null) {
                super.setTypeface(newType);
            }
            else {
                super.setTypeface(tf, style);
            }
        }
    }
    
	private void updatePadding() {
		float paddingRatio = RobotoConstants.NORMAL_FONT_PADDING_RATIO;
		float bottomPaddingRatio = RobotoConstants.NORMAL_FONT_BOTTOM_PADDING_RATIO;

		if (getTypeface().equals(ROBOTO_BOLD)) {
			paddingRatio = RobotoConstants.BOLD_FONT_PADDING_RATIO;
			bottomPaddingRatio = RobotoConstants.BOLD_FONT_BOTTOM_PADDING_RATIO;
		}
		
		// Left padding is forced to 0, and the int cast truncates toward zero. With a 40px normal
		// face, top = (int)(-0.328*40) = -13 and bottom = (int)(-0.25*40) = -10.
		setPadding(0, (int)(-paddingRatio * getTextSize()), mPaddingRight, (int)(-bottomPaddingRatio * getTextSize()));
	}
	
	public void setPaddingRight(int padding) {
		// Calling this applies the negative padding even on views built without has_zero_padding.
		mPaddingRight = padding;
		updatePadding();
	}

}
