package com.bralevio.pasrah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that resizes itself based upon the dimensions of the drawable it is
 * being set to display in relation to the size of a containing view.
 */
public class AspectRatioImageView
    extends ImageView {
    /**
     * matchWidth and matchHeight come from two bits of one integer attribute: bit 1 selects width,
     * bit 2 selects height. A value of 3 sets both, and the image then fits inside both bounds.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * A value of -1 means no ancestor id was given, and no ancestor bound is applied.
     */
    private final int parentId;
    /**
     * These scale the ancestor's width and height before they are used as upper bounds. Both
     * default to 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Constructor that modifies the default ImageView widget view
     * attributes based on any aspect ratio-related settings in the
     * attribute set.
     */
    public AspectRatioImageView(final Context context,
                                final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor that modifies the default ImageView widget view
     * attributes based on any aspect ratio-related settings in the
     * attribute set and the default style.
     */
    public AspectRatioImageView(final Context context,
                                final AttributeSet attrs,
                                final int defStyle) {
        super(context,
              attrs,
              defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                                                            R.styleable.AspectRatioImageView,
                                                            defStyle,
                                                            0);
        this.matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_dimensionsToMatch, 0) & 1) == 1);
        this.matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_dimensionsToMatch, 0) & 2) == 2);
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // The TypedArray is returned to the system here, so every attribute must be read before
        // this call.
        a.recycle();
    }

    /**
     * This method scales the image drawable to match either the width or the height
     * of the view, or both, so that the image fits within the desired or imposed
     * width/height constraints.
     *
     * @param widthMeasureSpec A measurement specification that encapsulates a mode
     *                         and a size for the width of the view.
     * @param heightMeasureSpec A measurement specification that encapsulates a mode
     *                          and a size for the height of the view.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        // Get the measurement constraints for the width and height.
        final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        // The padding is subtracted from the available size.
        final int pHorizontal = getPaddingLeft() + getPaddingRight();
        final int pVertical = getPaddingTop() + getPaddingBottom();
        // This is the content size that padding leaves. It can be negative when the padding
        // exceeds the spec size, or start from 0 under an UNSPECIFIED spec.
        double widthF = widthSize - pHorizontal;
        double heightF = heightSize - pVertical;
        // The ancestor is only consulted when an id is set and at least one ratio differs from 1.
        // With both ratios at 1, the id is ignored.
        if (this.parentId != View.NO_ID &&
            (this.widthRatio != 1f ||
             this.heightRatio != 1f)) {
            // Search for the view with the given id among the view's containing views
            // and use its dimensions, scaled by the ratios, as upper bounds.
            ViewParent parent = getParent();
            View parentView = (parent instanceof View) ? (View) parent : null;
            // The walk stops at the first ancestor whose id matches. It ends with null when it
            // reaches a parent that is not a View, and then no bound is applied.
            while (parentView != null &&
                   parentView.getId() != this.parentId) {
                parent = parentView.getParent();
                parentView = (parent instanceof View) ? (View) parent : null;
            }
            if (parentView != null) {
                final ViewGroup.LayoutParams params = parentView.getLayoutParams();
                if (params != null) {
                    double newWidthF = 0;
                    // Only a fixed positive layout size is taken as is. MATCH_PARENT and
                    // WRAP_CONTENT are negative, so they fall back to the measured size, which is
                    // 0 until that ancestor has been measured.
                    if (params.width > 0) {
                        newWidthF = params.width;
                    } else {
                        newWidthF = parentView.getMeasuredWidth();
                    }
                    // Example: an ancestor 1000 px wide, a ratio of 0.5 and 20 px of horizontal
                    // padding give a bound of 480.
                    newWidthF = (newWidthF * this.widthRatio) - pHorizontal;
                    double newHeightF = 0;
                    if (params.height > 0) {
                        newHeightF = params.height;
                    } else {
                        newHeightF = parentView.getMeasuredHeight();
                    }
                    newHeightF = (newHeightF * this.heightRatio) - pVertical;
                    // The bounds only ever shrink the available size. A bound of 0 or less, such
                    // as one from an unmeasured ancestor, is skipped.
                    if (newWidthF > 0 &&
                        widthF > newWidthF) {
                        widthF = newWidthF;
                    }
                    if (newHeightF > 0 &&
                        heightF > newHeightF) {
                        heightF = newHeightF;
                    }
                }
            }
        }

        // Process only if the ImageView's image is set.
        final Drawable d = getDrawable();
        // With no drawable, measuring is left entirely to ImageView.
        if (d != null) {
            // Both flags: scale the drawable to fit within both bounds. One flag only: the other
            // spec is passed on unchanged and this dimension follows the aspect ratio. Example:
            // widthF 300 with a 150x100 drawable gives a height of 200 plus the vertical padding.
            if (this.matchWidth &&
                this.matchHeight) {
                // Use the width and height of the drawable for determining the
                // aspect ratio: The aspect ratio of an image is width / height.
                final double width = d.getIntrinsicWidth();
                final double height = d.getIntrinsicHeight();

                // Avoid division by zero.
                if (width > 0 && height > 0) {
                    // The smaller factor keeps the image inside both bounds. Example: 400x300
                    // content with a 200x100 drawable gives min(2, 3) = 2, so the result is
                    // 400x200 plus padding.
                    double factor = Math.min(Math.abs(widthF / width),
                                             Math.abs(heightF / height));
                    // Adding 0.5 rounds to the nearest pixel before the int cast. The padding is
                    // added back, and EXACTLY makes ImageView take these sizes as given.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) ((factor * width) + 0.5) + pHorizontal, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec((int) ((factor * height) + 0.5) + pVertical, View.MeasureSpec.EXACTLY));
                } else {
                    // Either the width or the height of the drawable is not
                    // positive, so we keep the current measurements.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.matchWidth) {
                // Use the width of the drawable for determining the
                // aspect ratio: The aspect ratio of an image is width / height.
                final double width = d.getIntrinsicWidth();

                // Avoid division by zero.
                if (width > 0) {
                    // Set the height to adjust it to the correct aspect ratio.
                    super.onMeasure(widthMeasureSpec,
                                    View.MeasureSpec.makeMeasureSpec((int) ((widthF * d.getIntrinsicHeight() / width) + 0.5) + pVertical, View.MeasureSpec.EXACTLY));
                } else {
                    // The width of the drawable is not positive, so we
                    // keep the current measurements.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.matchHeight) {
                // Use the height of the drawable for determining the
                // aspect ratio: The aspect ratio of an image is width / height.
                final double height = d.getIntrinsicHeight();

                // Avoid division by zero.
                if (height > 0) {
                    // Set the width to adjust it to the correct aspect ratio.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) ((heightF * d.getIntrinsicWidth() / height) + 0.5) + pHorizontal, View.MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                } else {
                    // The height of the drawable is not positive, so we
                    // keep the current measurements.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Neither flag is set, so the ancestor bound computed above has no effect.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Make no modifications to the view's measurements.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
