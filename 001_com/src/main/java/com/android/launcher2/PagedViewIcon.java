/*
 * Shows an app's badged icon above its title in the all-apps panel and reports each press to a
 * PressedCallback. setPressed and the lock flag work together: lockDrawableState freezes the
 * pressed look, resetDrawableState clears it, and the callback hears every press either way.
 */
package com.android.launcher2;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanrodex.terrain.services.TerrainBadgeHelper;

/**
 * An app's cell in the all-apps panel: its icon over its title, tagged with its ApplicationInfo.
 */
public class PagedViewIcon extends TextView {

    /** Told when an icon is pressed, to release the one pressed before. */
    public interface PressedCallback {
        void iconPressed(PagedViewIcon icon);
    }

    private PressedCallback mPressedCallback;
    /**
     * While true, setPressed leaves the view's pressed look as it is; only resetDrawableState
     * clears it.
     */
    private boolean mLockDrawableState;

    public PagedViewIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void applyFromApplicationInfo(ApplicationInfo info, boolean scaleUp, PressedCallback cb) {
        mPressedCallback = cb;
        // The badged bitmap goes in the top drawable slot, so the icon sits above the title text;
        // the tag lets click handlers get the ApplicationInfo back.
        setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(),
                TerrainBadgeHelper.withBadge(getContext(), info.iconBitmap, info.getPackageName())), null, null);
        setText(info.title);
        setTag(info);
    }

    /** Keeps the pressed look while the app starts. */
    public void lockDrawableState() {
        mLockDrawableState = true;
    }

    public void resetDrawableState() {
        // The lock must be cleared first, or the setPressed(false) below would be ignored.
        mLockDrawableState = false;
        setPressed(false);
        refreshDrawableState();
    }

    @Override
    public void setPressed(boolean pressed) {
        if (!mLockDrawableState) {
            super.setPressed(pressed);
        }
        // The callback fires on every press even while the look is locked, so the icon pressed
        // before is still released.
        if (pressed && mPressedCallback != null) {
            mPressedCallback.iconPressed(this);
        }
    }
}
