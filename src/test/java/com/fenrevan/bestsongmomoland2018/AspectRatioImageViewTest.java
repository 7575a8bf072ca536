/*
 * Checks how AspectRatioImageView measures a 200x100 image, a 2:1 ratio, under AT_MOST specs. The
 * aspect attribute selects which side the view derives from the other. The second test adds a 0.5
 * widthRatio inside a 200x400 ancestor carrying the recycler id. Each expected size is worked out
 * from the image ratio and the space offered.
 */
package com.fenrevan.bestsongmomoland2018;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** A view with a 200x100 image, sized by the layout's attributes. */
    private static AspectRatioImageView view(String aspect, String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, aspect)
                        .addAttribute(R.attr.widthRatio, widthRatio)
                        .addAttribute(R.attr.referenceView, "@+id/recycler").build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    private static String measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesItselfFromTheImageRatio() {
        // Width-driven: a width of 300 at 2:1 gives a height of 150.
        assertEquals(150, Integer.parseInt(measure(view("width", "1"), 300, 1000).split("x")[1]));
        // Height-driven: a height of 50 at 2:1 gives a width of 100.
        assertEquals(100, Integer.parseInt(measure(view("height", "1"), 1000, 50).split("x")[0]));
        // With both sides allowed, 300x300 of space is filled as 300x150.
        assertEquals("300x150", measure(view("width|height", "1"), 300, 300));
    }

    @Test
    public void aReferenceAncestorCapsTheSpace() {
        AspectRatioImageView view = view("width|height", "0.5");
        FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        reference.addView(view);
        // 100x50 is half the reference's 200 width at the image's 2:1 ratio, even though 300x300
        // was offered.
        assertEquals("100x50", measure(view, 300, 300));
    }
}
