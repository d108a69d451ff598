/*
 * Loads Roboto typefaces from the app's assets for the text views in this package. It also holds
 * the ratios that RobotoTextView multiplies by the text size to get its negative padding. Both
 * loaders map a Typeface style constant to a font file under fonts/. When loading fails they
 * return null instead of throwing, so callers must check for null before using the result.
 */
package com.dalvefen.sg.shared.controls.Roboto;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.dalvefen.sg.shared.utilities.Logger;

class RobotoConstants {
    /**
     * Top padding ratios for each weight; RobotoTextView negates them and multiplies them by
     * getTextSize().
     */
    protected static final float NORMAL_FONT_PADDING_RATIO = (float) .328;
    protected static final float BOLD_FONT_PADDING_RATIO = (float) .208;
	
	/**
	 * Bottom padding ratios, used the same way as the top ratios above.
	 */
	protected static final float NORMAL_FONT_BOTTOM_PADDING_RATIO = (float) .25;
    protected static final float BOLD_FONT_BOTTOM_PADDING_RATIO = (float) .208;

    
    /**
     * Any style outside the four Typeface constants falls to the regular file, so an unknown value
     * still yields a typeface.
     */
    protected static Typeface getStandardTypeface(AssetManager am, int style) {
        Typeface typeface;
        try {
            switch (style) {
                case Typeface.BOLD:
                    typeface = Typeface.createFromAsset(am, "fonts/RobotoBold.ttf");
                    break;

                case Typeface.ITALIC:
                    typeface = Typeface.createFromAsset(am, "fonts/RobotoItalic.ttf");
                    break;

                case Typeface.BOLD_ITALIC:
                    // Bold italic has no file of its own: BOLD_ITALIC is applied to the italic
                    // file through Typeface.create.
                    typeface = Typeface.create(Typeface.createFromAsset(am, "fonts/RobotoItalic.ttf"), Typeface.BOLD_ITALIC);
                    break;

                case Typeface.NORMAL:
                    typeface = Typeface.createFromAsset(am, "fonts/RobotoRegular.ttf");
                    break;

                default:
                    typeface = Typeface.createFromAsset(am, "fonts/RobotoRegular.ttf");
                    break;
            }
        } catch (Exception e) {
            Logger.e("Roboto", "Could not create asset.");
            return null;
        }
        return typeface;
    }

    /**
     * Only ITALIC picks a separate file; BOLD and BOLD_ITALIC fall to the default case and get the
     * plain light face.
     */
    protected static Typeface getLightTypeface(AssetManager am, int style) {
        Typeface typeface;

        try {
            switch (style) {
                case Typeface.ITALIC:
                    typeface = Typeface.createFromAsset(am, "fonts/RobotoLightItalic.ttf");
                    break;

                case Typeface.NORMAL:
                    typeface = Typeface.createFromAsset(am, "fonts/RobotoLight.ttf");
                    break;

                default:
                    typeface = Typeface.createFromAsset(am, "fonts/RobotoLight.ttf");
                    break;
            }
        } catch (Exception e) {
            Logger.e("Roboto", "Do not have access to the font.");
            return null;
        }

        return typeface;
    }
}
