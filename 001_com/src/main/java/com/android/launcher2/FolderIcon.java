/*
 * Shows a folder as a text view whose top drawable is a square preview, drawn anew on each change.
 * The preview is a rounded backdrop with up to four of the folder's shortcut icons in a 2 by 2
 * grid.
 */
package com.android.launcher2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A folder on the home screen: its title under a preview of the first four shortcuts' icons.
 */
public class FolderIcon extends TextView {

    private final FolderInfo mInfo;

    public FolderIcon(Context context, FolderInfo info) {
        super(context);
        mInfo = info;
        setTag(info);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setTextColor(0xffffffff);
        setShadowLayer(2, 0, 1, 0xff000000);
        setSingleLine();
        update();
    }

    public FolderInfo getFolderInfo() {
        return mInfo;
    }

    public void addItem(ShortcutInfo item) {
        mInfo.add(item);
        update();
    }

    private void update() {
        setText(mInfo.title);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        Bitmap preview = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(preview);
        Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
        back.setColor(0xccdde3e8);
        canvas.drawRoundRect(new RectF(0, 0, size, size), size / 6f, size / 6f, back);
        int half = size / 2;
        for (int i = 0; i < Math.min(4, mInfo.contents.size()); i++) {
            Bitmap icon = mInfo.contents.get(i).icon;
            // A shortcut without an icon leaves its slot empty.
            if (icon != null) {
                // Slots go left to right, then down. Example: density 2 gives size 96 and half 48;
                // each icon is 36 px square with a 6 px margin, so slot 1 starts at 54, 6 and slot
                // 3 at 54, 54.
                float left = (i % 2) * half + size / 16f;
                float top = (i / 2) * half + size / 16f;
                canvas.drawBitmap(icon, null, new RectF(left, top, left + half - size / 8f, top + half - size / 8f), null);
            }
        }
        setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), preview), null, null);
    }
}
