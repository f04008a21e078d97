package com.TelneTia;

/**
 * Attribute sets that views read with obtainStyledAttributes.
 */
public class ViewAttrs {

    public static class Styleable {
        /**
         * flags, relative-to id, width ratio, height ratio: indices 0 to 3.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
