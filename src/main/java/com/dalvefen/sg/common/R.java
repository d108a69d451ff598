package com.dalvefen.sg.common;

public final class R {
    public static final class attr {
        public static final int has_zero_padding=0x7f010000;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020096;
    }
    public static final class string {
        public static final int app_name=0x7f060003;
        public static final int null_str=0x7f060004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class styleable {
        /** Attributes that can be used with a ZeroPaddingText.
           @see #ZeroPaddingText_has_zero_padding
         */
        public static final int[] ZeroPaddingText={
            0x7f010000
        };
        /**
          <p>This symbol is the offset where the {@link com.dalvefen.sg.common.R.attr#has_zero_padding}
          attribute's value can be found in the {@link #ZeroPaddingText} array.
        */
        public static final int ZeroPaddingText_has_zero_padding=0;
    };
}
