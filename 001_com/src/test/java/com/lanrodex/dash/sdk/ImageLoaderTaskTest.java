/*
 * Checks that an ImageLoaderTask fetches the image an HTML text names and swaps it into the
 * TextView's span. Native graphics mode decodes the fetched bytes, so the drawable's width is the
 * image's real one.
 */
package com.lanrodex.dash.sdk;

import android.app.Activity;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTaskTest {

    private static ImageSpan image(TextView view) {
        ImageSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.getText().length(), ImageSpan.class);
        // Only the first ImageSpan counts; null when the text has none.
        return spans.length == 0 ? null : spans[0];
    }

    @Test
    public void anHtmlTextsImageIsFetchedFromTheImageHostAndShown() throws Exception {
        TestSupport.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = new TextView(activity);
        SpannableStringBuilder html = new SpannableStringBuilder(Html.fromHtml("<p>Today <img src=\"sun.png\"></p>"));
        view.setText(html);

        // Html.fromHtml without an image getter already leaves a placeholder span; keeping it lets
        // the wait below end only once a new span replaces it.
        ImageSpan placeholder = image(view);
        new ImageLoaderTask(activity, html, view).execute();
        TestSupport.await(() -> image(view) != placeholder);
        assertEquals("sun.png", image(view).getSource());
        assertEquals(64, image(view).getDrawable().getIntrinsicWidth());
    }
}
