package com.bralevio.pasrah;

/**
 * Attribute arrays for the app's custom views, each in the index order that its view reads.
 */
final class Styleables {

    private Styleables() {
    }

    static final class Attrs {

        private Attrs() {
        }

        /**
         * 0 the width/height flags, 1 heightRatio, 2 the ancestor's id, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = {
            R.attr.dimensionsToMatch,
            R.attr.heightRatio,
            R.attr.parentId,
            R.attr.widthRatio
        };
    }

}
