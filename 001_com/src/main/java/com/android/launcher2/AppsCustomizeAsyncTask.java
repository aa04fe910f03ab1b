package com.android.launcher2;

import android.os.AsyncTask;

/**
 * Background work of the apps and widgets panel.
 */
abstract class AppsCustomizeAsyncTask extends AsyncTask<Void, Void, Void> {
}
