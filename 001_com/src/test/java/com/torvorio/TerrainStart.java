/*
 * One Robolectric test drives the launcher from the HOME intent to the cards drawer, idling the
 * main looper by hand at each step so that posted work runs before anything is printed.
 * TestSupport supplies the backend replacement and installs the apps, and printTexts prints each
 * visible screen as a tree of its texts.
 */
package com.torvorio;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrodex.terrain.data.card.UserCardDal;
import com.lanrodex.terrain.data.card.UserCardModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start. It does the host's part under Robolectric: the backend replacement on
 * loopback with the settings that point the app at it, a few installed apps, and Android's HOME
 * intent. It lets the launcher's main looper run and prints the texts on the screen; on this
 * first run the onboarding is over the home screen, so it then goes through it as a person would
 * and writes a picture of the home screen to target/terrain-start.png, then opens the cards drawer
 * and prints the cards it loaded. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerrainStart {

    @Test
    public void start() throws Exception {
        System.out.println("Backend replacement on " + TestSupport.server().getUrl());
        Application app = RuntimeEnvironment.getApplication();
        // Each app is installed with an intent filter, so that DIAL, https VIEW and IMAGE_CAPTURE
        // intents resolve to something.
        TestSupport.installApp(app, "com.example.phone", "com.example.phone.Dial", "Phone", new IntentFilter(Intent.ACTION_DIAL));
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        TestSupport.installApp(app, "com.example.web", "com.example.web.Browse", "Web", web);
        TestSupport.installApp(app, "com.example.camera", "com.example.camera.Shoot", "Camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // visible() attaches the window so the views get a size; without it the width and height
        // printed, and the bitmap below, would have nothing to measure.
        ActivityController<TerrainLauncher> controller = Robolectric.buildActivity(TerrainLauncher.class, home).setup().visible();
        TerrainLauncher launcher = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = launcher.getWindow().getDecorView();
        System.out.println("Terrain started: " + root.getWidth() + "x" + root.getHeight());
        printTexts(root, "");

        ViewPager onboarding = (ViewPager) launcher.findViewById(R.id.onboarding_viewpager);
        // The loop ends once the onboarding removes its pager from the view tree.
        while (onboarding != null && onboarding.getParent() != null) {
            View page = onboarding.getChildAt(0);
            for (int i = 0; i < onboarding.getChildCount(); i++) {
                // The current page is the child whose left edge equals the current item times the
                // pager width, e.g. item 2 at width 1080 is the child at 2160; child 0 is the
                // fallback.
                if (onboarding.getChildAt(i).getLeft() == onboarding.getCurrentItem() * onboarding.getWidth())
                    page = onboarding.getChildAt(i);
            }
            page.findViewWithTag("next_button").performClick();
            // One second of looper time lets the page change and its posted work finish before the
            // next click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (shadowOf(app).getNextStartedActivity() != null) {
                // A page that starts another activity leaves the launcher in the background, so
                // pause and resume bring it back in front.
                controller.pause().resume();
            }
        }

        System.out.println("Home screen, picture in target/terrain-start.png");
        printTexts(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/terrain-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The cards drawer: its first opening loads the cards the onboarding chose.
        launcher.findViewById(R.id.hotseat_drawer_button).performClick();
        TestSupport.await(() -> UserCardDal.getAllUserCards(app).size() > 0);
        // Waits for every card to have data, for at most 50 rounds of 100 ms of looper time plus
        // 100 ms of real time; cards still empty afterwards print as "(nothing yet)".
        for (int i = 0; i < 50 && UserCardDal.getAllUserCards(app).stream().anyMatch(c -> c.getData() == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("Cards drawer:");
        for (UserCardModel card : UserCardDal.getAllUserCards(app)) {
            String html = card.getData() == null ? "(nothing yet)" : card.getData();
            // Style blocks are removed first, with (?s) letting .*? span lines, so their CSS
            // doesn't end up in the text; whitespace runs are then joined into one space.
            String text = Html.fromHtml(html.replaceAll("(?s)<style.*?</style>", "")).toString().trim();
            System.out.println("  " + card.getTitle() + ": " + text.replaceAll("\\s+", " "));
        }
    }

    private static void printTexts(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
