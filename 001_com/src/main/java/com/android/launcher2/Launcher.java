package com.android.launcher2;

import android.support.v4.app.FragmentActivity;

/**
 * The home screen's base Activity.
 */
public class Launcher extends FragmentActivity {
}
