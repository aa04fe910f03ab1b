package com.torvorio;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TerrainLauncherTest {

    @Test
    public void homeIntentOpensTheLauncherWindow() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        TerrainLauncher launcher = Robolectric.buildActivity(TerrainLauncher.class, home).setup().get();
        assertNotNull(launcher.findViewById(R.id.launcher));
        assertSame(launcher.getContentResolver(), TerrainLauncher.getTheContentResolver());
    }
}
