package com.callevio.khotablharamayinaqwa;

/**
 * The styleable attribute arrays the custom views read, taken from the generated R.
 */
public final class StyleableResources {
    public static final class AspectRatioStyleable {
        /** aspectRatioMode, ratioParent, widthRatio, heightRatio: sorted by attribute id. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
