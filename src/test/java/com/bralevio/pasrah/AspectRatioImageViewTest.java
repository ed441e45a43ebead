/*
 * Measures an AspectRatioImageView that holds a 200x100 drawable under different measure specs and
 * attributes, and checks the size it reports. The first test covers the dimensionsToMatch values
 * 1, 2 and 3; the second covers bounding the size by a named ancestor scaled by widthRatio and
 * heightRatio. Each call builds a new view hierarchy, so no test depends on another.
 */
package com.bralevio.pasrah;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Measures a view with a 200x100 drawable inside a 1000x600 ancestor; returns its size. */
    private String measure(AttributeSetBuilder attrs, int width, int widthMode, int height, int heightMode) {
        FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor gets the content id so that a parentId of "@android:id/content" can find
        // it.
        ancestor.setId(android.R.id.content);
        // These layout params are the 1000x600 size that the second test scales by its ratios.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 600));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        parent.addView(view);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Measures the view directly with the given specs; no layout pass runs.
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static AttributeSetBuilder match(String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.dimensionsToMatch, flags);
    }

    @Test
    public void matchesWidthHeightOrBoth() {
        // With value 1 the exact width of 300 is kept and the height follows the drawable's 2:1
        // shape, giving 150.
        assertEquals("300x150", measure(match("1"), 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST));
        // With value 2 the exact height of 50 is kept, and the width is twice that, 100.
        assertEquals("100x50", measure(match("2"), 1000, MeasureSpec.AT_MOST, 50, MeasureSpec.EXACTLY));
        // With value 3 and a 400x300 space, the test expects the largest 2:1 size that fits: 400
        // wide limits the height to 200.
        assertEquals("400x200", measure(match("3"), 400, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY));
    }

    @Test
    public void namedAncestorScaledByItsRatiosBoundsTheSize() {
        AttributeSetBuilder attrs = match("3")
            .addAttribute(R.attr.parentId, "@android:id/content")
            .addAttribute(R.attr.widthRatio, "0.1")
            .addAttribute(R.attr.heightRatio, "0.5");
        // The ancestor's 1000x600 scaled by 0.1 and 0.5 gives a 100x300 bound, so although 800x800
        // is offered, the 2:1 shape fits as 100x50.
        assertEquals("100x50", measure(attrs, 800, MeasureSpec.EXACTLY, 800, MeasureSpec.EXACTLY));
    }
}
