/*
 * A switch preference with only a Context constructor, so it can only be created from Java code,
 * not inflated from XML.
 */
package com.torvorio;

import android.content.Context;
import android.preference.SwitchPreference;

/**
 * A switch of the settings screen made in code, as the "under the hood" editors are.
 */
public class MySwitchPreference extends SwitchPreference {
    public MySwitchPreference(Context context) {
        super(context);
    }
}
