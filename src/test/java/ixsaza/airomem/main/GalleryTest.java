/*
 * Checks that the gallery pager shows three pages, each with its caption, image and hidden loading
 * view, and that the CirclePageIndicator follows the pager in both directions. NATIVE graphics
 * mode makes drawing into a Bitmap produce real pixels, which both tests read. markedCircle scans
 * the middle row of the drawn indicator, takes the colour at the start of each opaque run, and
 * returns the index of the one colour that appears only once, which is the current page's dot.
 */
package ixsaza.airomem.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ixsaza.airomem.Launch;
import ixsaza.airomem.R;
import ixsaza.airomem.galery.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    private MainActivity activity;
    private ViewPager pager;

    @Before
    public void start() {
        activity = Launch.start().get();
        pager = activity.findViewById(R.id.pagerGaleria);
    }

    @Test
    public void showsThreePagesWithTheirCaptionsAndImages() {
        assertFalse(activity.mProgressDialog.isShowing());
        assertEquals(3, pager.getAdapter().getCount());
        // From page 1, the pager's default offscreen limit of one keeps pages 0, 1 and 2 as
        // children, and the wait lets any newly created page finish loading its image.
        pager.setCurrentItem(1);
        Launch.waitFor(() -> Launch.imagesShown(pager));
        // The colours of the placeholder images in src/main/assets.
        Map<String, Integer> colours = new HashMap<>();
        colours.put(activity.getString(R.string.paso1), Color.rgb(229, 57, 53));
        colours.put(activity.getString(R.string.paso2), Color.rgb(67, 160, 71));
        colours.put(activity.getString(R.string.paso3), Color.rgb(30, 136, 229));
        assertEquals(3, pager.getChildCount());
        for (int i = 0; i < 3; i++) {
            View page = pager.getChildAt(i);
            String caption = ((TextView) page.findViewById(R.id.texto)).getText().toString();
            Bitmap image = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.image)).getDrawable()).getBitmap();
            // remove pairs each caption with its colour only once, so a repeated or unknown
            // caption gets null and fails, with the caption as the message.
            assertEquals(caption, colours.remove(caption), (Integer) image.getPixel(0, 0));
            assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());
        }
    }

    @Test
    public void indicatorFollowsThePagerAndHandsPageChangesOn() {
        CirclePageIndicator indicator = activity.findViewById(R.id.indicatorGaleria);
        assertEquals(0, markedCircle(indicator));
        pager.setCurrentItem(2);
        // The page change is expected to reach activity.listener through the indicator's
        // onPageSelected.
        assertEquals(2, activity.listener.getCurrentPage());
        assertEquals(2, markedCircle(indicator));
        // Moving the indicator moves the pager, which then reports the selection back.
        indicator.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, activity.listener.getCurrentPage());
        // Rebinding with an initial position moves the pager to page 0 and marks the first dot.
        indicator.setViewPager(pager, 0);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, markedCircle(indicator));
    }

    /**
     * Draws the indicator and, after checking that it shows three circles, returns the index of
     * the one in a colour of its own.
     */
    private static int markedCircle(View indicator) {
        // Sized to the laid-out view, so the indicator must already have a nonzero width and
        // height.
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        List<Integer> circles = new ArrayList<>();
        boolean inside = false;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // This row crosses every circle, and with equal top and bottom padding it is the
            // centre row.
            int pixel = bitmap.getPixel(x, bitmap.getHeight() / 2);
            // Anti-aliased edges have alpha below 255, so only interior pixels count, and a run
            // starts at an opaque pixel that follows a non-opaque one, giving one entry per
            // circle.
            if (Color.alpha(pixel) == 255 && !inside) {
                circles.add(pixel);
            }
            inside = Color.alpha(pixel) == 255;
        }
        assertEquals(3, circles.size());
        for (int i = 0; i < 3; i++) {
            // The current dot's colour occurs once, while the other two share pageFill's colour.
            if (Collections.frequency(circles, circles.get(i)) == 1) {
                return i;
            }
        }
        // Reached when no colour is unique, for example when currentPage matches no drawn dot.
        return -1;
    }
}
