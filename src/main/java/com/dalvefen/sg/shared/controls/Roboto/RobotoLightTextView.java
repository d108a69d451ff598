/*
 * A TextView that replaces any typeface set on it at runtime with a Roboto face loaded from the
 * assets. In the layout editor (isInEditMode) the given typeface passes through unchanged.
 */
package com.dalvefen.sg.shared.controls.Roboto;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoLightTextView extends TextView {

    public RobotoLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RobotoLightTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RobotoLightTextView(Context context) {
        this(context, null, 0);
    }

    @Override
    public void setTypeface(Typeface tf) {
        // use the given typeface in the layout editor
        if (isInEditMode()) {
            super.setTypeface(tf);
        }
        else {
            // Outside edit mode the argument is ignored and the standard regular face is loaded.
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
            // The style picks a light file. If loading failed and returned null, the requested tf
            // and style are applied instead, so the view still gets a face.
            Typeface newType = RobotoConstants.getLightTypeface(am, style);

            if (newType != null) {
                super.setTypeface(newType);
            }
            else {
                super.setTypeface(tf, style);
            }
        }
    }
}
