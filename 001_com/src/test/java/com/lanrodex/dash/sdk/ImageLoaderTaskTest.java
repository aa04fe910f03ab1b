/*
 * Checks that an ImageLoaderTask replaces the placeholder image spans of an HTML text shown in a
 * TextView with pictures fetched from the test server, with native graphics so real bitmaps can be
 * read. The image helper finds a span by the src value kept from its img tag, so the test can tell
 * a loaded span from its placeholder by identity. The colour helper reads one pixel to tell apart
 * two pictures that share a file name in different paths.
 */
package com.lanrodex.dash.sdk;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.torvorio.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTaskTest {

    /** The text's image of that source, the placeholder until it is loaded. */
    private static ImageSpan image(TextView view, String source) {
        // Searches the whole text for ImageSpan objects and returns the first whose source equals
        // the given src, or null when none matches.
        for (ImageSpan span : ((Spanned) view.getText()).getSpans(0, view.getText().length(), ImageSpan.class))
            if (source.equals(span.getSource()))
                return span;
        return null;
    }

    private static int colour(ImageSpan span) {
        // The cast throws ClassCastException for any drawable that is not a BitmapDrawable, and
        // the pixel read needs a bitmap of at least one by one.
        return ((BitmapDrawable) span.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void anHtmlTextsImageIsFetchedFromTheImageHostAndShown() throws Exception {
        TestSupport.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = new TextView(activity);
        // A SpannableStringBuilder is mutable, unlike the Spanned that fromHtml returns; the same
        // instance is set on the view and handed to the task.
        SpannableStringBuilder html = new SpannableStringBuilder(Html.fromHtml("<p>Today <img src=\"sun.png\"> at noon <img src=\"noon/sun.png\"></p>"));
        view.setText(html);

        // The placeholders are captured before execute, because the wait below detects loading
        // only by each span no longer being the same object.
        ImageSpan placeholder = image(view, "sun.png");
        ImageSpan noonPlaceholder = image(view, "noon/sun.png");
        new ImageLoaderTask(activity, html, view).execute();
        // Both spans must change before the assertions run, not just the first one.
        TestSupport.await(() -> image(view, "sun.png") != placeholder && image(view, "noon/sun.png") != noonPlaceholder);
        // 64 is the intrinsic width the test expects of the served sun.png picture.
        assertEquals(64, image(view, "sun.png").getDrawable().getIntrinsicWidth());
        // An image of the same name in another path is its own picture.
        assertNotEquals(colour(image(view, "sun.png")), colour(image(view, "noon/sun.png")));
    }
}
