/*
 * Abstracts the screen hosting the cards drawer, so drawer logic can use its UI thread, loader
 * manager, adapter, spinner, footer and empty or error states without knowing the concrete
 * activity.
 */
package com.lanrodex.terrain.sidebar;

import android.support.v4.app.LoaderManager;

import com.lanrodex.terrain.cards.DashDrawerCursorAdapter;

/**
 * The screen that shows the cards drawer, as SidebarManager drives it: the cards' list and its
 * loading, no-cards and connection-problem states.
 */
public interface Sidebar {
    void runOnUiThread(Runnable action);

    LoaderManager getSupportLoaderManager();

    boolean isSpinnerDisplayed();

    void hideSpinner();

    void setAdapter(DashDrawerCursorAdapter adapter);

    void setFooterVisibile(boolean visible);

    void showConnectionProblem();

    void showZeroCards();
}
