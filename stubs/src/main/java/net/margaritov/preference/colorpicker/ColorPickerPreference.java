package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;

/**
 * Stand-in for the colour-picker preference library, which no registry serves: a tap offers a
 * set of colours; the one picked is persisted as the preference's int, then handed to its change
 * listener.
 */
public class ColorPickerPreference extends Preference {

    private static final int[] COLORS = {0xff3333ff, 0xff2e7d32, 0xffc62828, 0xffef6c00, 0xff6a1b9a,
            0xff00838f, 0xff37474f, 0xff000000};
    private static final String[] NAMES = {"Blue", "Green", "Red", "Orange", "Purple", "Teal", "Slate", "Black"};

    public ColorPickerPreference(Context context) {
        super(context);
    }

    @Override
    protected void onClick() {
        // Offers eight fixed colours, where the library opens a free colour-picker dialog.
        new AlertDialog.Builder(getContext()).setTitle(getTitle()).setItems(NAMES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                persistInt(COLORS[which]);
                setSummary(String.format("#%06X", COLORS[which] & 0xffffff));
                if (getOnPreferenceChangeListener() != null) {
                    getOnPreferenceChangeListener().onPreferenceChange(ColorPickerPreference.this, COLORS[which]);
                }
            }
        }).show();
    }
}
