/*
 * Measures AspectRatioImageView under Robolectric with a 200 by 100 image. The tests check that
 * each aspect ratio mode derives the missing side from the image's 2:1 proportions. They also
 * check that a ratioParent ancestor bounds the size, while an id found on no ancestor has no
 * effect.
 */
package com.callevio.khotablharamayinaqwa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * A set-up activity gives the views a context with resources and, in the second test, a window
     * to be shown in.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // 200 x 100 image: twice as wide as high
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * Builds a view whose width is limited to half that of the view named by ratioParent, with its
     * height derived from that width.
     */
    private AspectRatioImageView halfAsWideAs(String ratioParent) {
        return view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "heightFromWidth")
                .addAttribute(R.attr.ratioParent, ratioParent)
                .addAttribute(R.attr.widthRatio, "0.5").build());
    }

    /**
     * AT_MOST lets the view choose any size up to the given bounds, so the asserted sizes come
     * from its own rules.
     */
    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void eachModeKeepsTheImageProportions() {
        AspectRatioImageView heightFromWidth = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "heightFromWidth").build());
        measure(heightFromWidth, 400, 1000);
        // A width of 400 at the 2:1 ratio gives a height of 400 / 2 = 200.
        assertEquals(200, heightFromWidth.getMeasuredHeight());

        AspectRatioImageView widthFromHeight = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "widthFromHeight").build());
        measure(widthFromHeight, 1000, 300);
        // A height of 300 gives a width of 300 * 2 = 600, within the 1000 allowed.
        assertEquals(600, widthFromHeight.getMeasuredWidth());

        AspectRatioImageView both = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "heightFromWidth|widthFromHeight").build());
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        // With both modes in a 300 by 300 box, the full width of 300 and a height of 150 fit; a
        // height of 300 would need a width of 600.
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void ratioParentBoundsTheSizeAndOneNotAmongTheAncestorsIsPassedOver() {
        FrameLayout parent = new FrameLayout(activity);
        // The id lets the ratioParent reference "@android:id/content" find this parent.
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(500, 400));
        AspectRatioImageView child = halfAsWideAs("@android:id/content");
        parent.addView(child);
        // Half of 500 is 250, and a 2:1 image 250 wide is 125 high.
        measure(child, 1000, 1000);
        // the width is bounded to half the parent's 500, and the height follows the image
        assertEquals(125, child.getMeasuredHeight());

        // on a screen, the search ends at the window's root
        AspectRatioImageView shown = halfAsWideAs("@id/recycler");
        activity.setContentView(shown);
        measure(shown, 1000, 1000);
        // No ancestor carries that id, so no bound applies: the full width of 1000 gives a height
        // of 500.
        assertEquals(500, shown.getMeasuredHeight());
    }
}
