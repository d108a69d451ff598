package com.dalvefen.sg.smartglassesshared;

public final class R {
	/**
	 * Attribute declarations
	 */
    public static final class attr {
    	/**
    	 * has_zero_padding attribute of ZeroPaddingText
    	 */
    	public static final int has_zero_padding = 0x7f010000;
    }
    /**
     * String declarations
     */
    public static final class string {
        public static final int app_name = 0x7f060003;
        public static final int null_str = 0x7f060004;
    }
    /**
     * Style declarations
     */
    public static final class style {
        public static final int AppBaseTheme = 0x7f070000;
        public static final int AppTheme = 0x7f070001;
    }
    /**
     * Custom Attributes applied to objects
     */
    public static final class styleable {
        /** Attributes that can be used with a ZeroPaddingText object.
         <p>Includes the following attributes:</p>
          Label Attribute
          &lt;attr&gt;com.dalvefen.sg.smartglassesshared:has_zero_padding&lt;/attr&gt;
         */
        public static final int[] ZeroPaddingText = {
            0x7f010000
        };
        /**
         * <p>This symbol is the offset where the {@link com.dalvefen.sg.smartglassesshared.R.attr#has_zero_padding}
         * attribute's value can be found in the {@link #ZeroPaddingText} array.
         *
         * @attr name com.dalvefen.sg.smartglassesshared:has_zero_padding
         */
        public static final int ZeroPaddingText_has_zero_padding = 0;
    };
}
