package com.torvorio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import com.lanrodex.dash.sdk.GlobalPreferences;

/**
 * A {@link Preference} that displays two NumberPickers as a dialog and stores
 * two integer values. If the parameters min and max are given in the constructor
 * then these will be valid for the number pickers even if they need to be
 * changed at some point
 * 
 */
public class
GridSizeDialogPreference extends DialogPreference {

    /** The constant that defines how to access shared preferences for this dialog box. */
    private static final String KEY_GRID_COLS =
            "pref_grid_cols";

    /** The default range and value of the pickers */
    private static final int DEFAULT_MAX_VALUE = 8;
    private static final int DEFAULT_MIN_VALUE = 1;
    private static final int DEFAULT_VALUE = 4;

    /** The two number pickers of the dialog view */
    private NumberPicker mNumberPicker1;
    private NumberPicker mNumberPicker2;

    /** The minimum and maximum values that are valid for the two numbers */
    private int mMinValue;
    private int mMaxValue = DEFAULT_MAX_VALUE;

    /** The actual values of the grid sizes. Default = 4 x 4 */
    private int mValue1;
    private int mValue2;

    /**
     * Constructor with min and max, if created with this constructor, default
     * max and min are overwritten.
     * 
     * @param context
     * @param minValue
     * @param maxValue
     */
    public GridSizeDialogPreference
            (Context context, int minValue, int maxValue) {
        // Delegates with null attributes, so the styled defaults of 1 and 8 are applied first; the
        // given range then replaces them without re-clamping the current values.
        this(context, null);
        mMinValue = minValue;
        mMaxValue = maxValue;
    }

    /**
     * Constructs a new GridSizeDialogPreference with the same context as
     * its parent and sets all attribute values to default
     * 
     * @param context The parent {@link Context}
     */
    public GridSizeDialogPreference (Context context) {
        this(context, null);
    }

    /**
     * Constructs a new GridSizeDialogPreference with the same context as
     * its parent and sets specified attribute values
     * 
     * @param context The parent {@link Context}
     * @param attrs Attributes
     */
    public GridSizeDialogPreference (Context context, AttributeSet attrs) {

        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes
                (attrs, R.styleable.GridSizeDialogPreference, 0, 0);

        // Load the stored second value so the range setters below compare against it.
        getValue2();

        try {
            // Min is set before max so the current values are clamped against the lower bound
            // first; both setters may persist a clamped value.
            setMinValue(a.getInteger
                    (R.styleable.GridSizeDialogPreference_minlen,
                     1));
            setMaxValue(a.getInteger
                    (R.styleable.GridSizeDialogPreference_maxlen,
                     8));
        } finally {
            a.recycle();
        }

        setDialogLayoutResource(R.layout.preference_number_picker_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    @Override
    protected void onSetInitialValue
        (boolean restoreValue, Object defaultValue) {
        // The first value starts from this preference's own key, which holds only the first
        // value. The second value is kept under KEY_GRID_COLS.
        setValue1(restoreValue ?
                  getPersistedInt(DEFAULT_VALUE) : (Integer) defaultValue);
        setValue2(restoreValue ?
                  getValue2() : (Integer) defaultValue);
    }

    @Override
    protected Object onGetDefaultValue
        (TypedArray a, int index) {
        // A missing default attribute yields 4, which onSetInitialValue later casts to Integer.
        return a.getInt(index, DEFAULT_VALUE);
    }

    /**
     * @see android.preference.DialogPreference#onBindDialogView(android.view.View)
     */
    @Override
    protected void onBindDialogView
        (View view) {
        super.onBindDialogView(view);

        // Initiate first number picker
        //
        mNumberPicker1 = (NumberPicker) view.findViewById(R.id.number_picker1);
        // The range must be applied before setValue, since NumberPicker clamps a value to its
        // current range.
        mNumberPicker1.setMinValue(mMinValue);
        mNumberPicker1.setMaxValue(mMaxValue);
        mNumberPicker1.setValue(mValue1);

        // Initiate second number picker
        //
        mNumberPicker2 = (NumberPicker) view.findViewById(R.id.number_picker2);
        mNumberPicker2.setMinValue(mMinValue);
        mNumberPicker2.setMaxValue(mMaxValue);
        mNumberPicker2.setValue(mValue2);
    }

    /**
     * @return the minimum value of the picker
     */
    public int getMinValue () {
        return mMinValue;
    }

    /**
     * @param minVal the minimum value of the picker
     */
    public void setMinValue (int minVal) {
        mMinValue = minVal;
        // Raising the minimum pulls both values up to it, for example a minimum of 3 turns a value
        // of 1 into 3.
        setValue1(Math.max(mValue1, mMinValue));
        setValue2(Math.max(mValue2, mMinValue));
    }

    /**
     * @return the maximum value of the picker
     */
    public int getMaxValue () {
        return mMaxValue;
    }

    /**
     * @param maxVal the maximum value of the picker
     */
    public void setMaxValue (int maxVal) {
        mMaxValue = maxVal;
        setValue1(Math.min(mValue1, mMaxValue));
        setValue2(Math.min(mValue2, mMaxValue));
    }

    /**
     * @return the first value of the picker
     */
    public int getValue1 () {
        return mValue1;
    }

    /**
     * The second value is stored in the global shared preferences rather than
     * in this preference, so it is read from there each time.
     * @return the second value of the picker
     */
    public int getValue2 () {
        // A stored -1 is treated as absent, so -1 can never be a real column count; this also
        // overwrites mValue2 with the stored number.
        int val2 = GlobalPreferences.getSharedPreferencesInstance().
                getInt(KEY_GRID_COLS, -1);
        if (val2 == -1) {
            val2 = DEFAULT_VALUE;
        }
        mValue2 = val2;
        return mValue2;
    }

    /**
     * @param val1 the first value of the picker
     */
    public void setValue1 (int val1) {
        // The value is clamped to the range, then persisted and the listeners notified only when
        // it changed. Setting the current value again does nothing.
        val1 = Math.max(Math.min(val1, mMaxValue), mMinValue);
        if (val1 != mValue1) {
            mValue1 = val1;
            persistInt(val1);
            notifyChanged();
        }
    }

    /**
     * @param val2 the second value of the picker
     */
    public void setValue2 (int val2) {
        // Unlike setValue1, this writes to the global preferences under KEY_GRID_COLS and does not
        // call notifyChanged.
        val2 = Math.max(Math.min(val2, mMaxValue), mMinValue);
        if (val2 != mValue2) {
            mValue2 = val2;
            persistValue2(val2);
        }
    }

    private void persistValue2(int val2) {
        SharedPreferences.Editor ed =
                GlobalPreferences.getSharedPreferencesInstance().edit();
        ed.putInt(KEY_GRID_COLS, val2);
        // commit writes synchronously and returns only when the write finishes.
        ed.commit();
    }

    /**
     * @see android.preference.DialogPreference#onDialogClosed(boolean)
     */
    @Override
    protected void onDialogClosed
        (boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Save the values if positive result was received
        //
        if (positiveResult) {
            int v1 = mNumberPicker1.getValue();
            // Only the first value goes through the change listener; the second is stored whatever
            // the listener returns.
            if (callChangeListener(v1)) {
                setValue1(v1);
            }
            int v2 = mNumberPicker2.getValue();
            setValue2(v2);
            GlobalPreferences.setString(getContext().getString(R.string.prefs_key_base_grid), mValue1 + "|" + mValue2);
        }
    }

    /**
     * @see android.preference.Preference#onSaveInstanceState()
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        final SavedState myState = new SavedState(superState);
        myState.minValue = getMinValue();
        myState.maxValue = getMaxValue();
        myState.value1 = getValue1();
        // getValue2 reads the global preferences, so the saved state holds the stored second value
        // rather than the picker's current one.
        myState.value2 = getValue2();

        return myState;
    }

    /**
     * @see android.preference.Preference#onRestoreInstanceState(android.os.Parcelable)
     */
    @Override
    protected void onRestoreInstanceState
        (Parcelable state) {
        // An exact class match is required; any other state is passed up untouched.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        // Restoring the range before the values keeps them from being clamped against a stale
        // range.
        setMinValue(myState.minValue);
        setMaxValue(myState.maxValue);
        setValue1(myState.value1);
        setValue2(myState.value2);

        super.onRestoreInstanceState(myState.getSuperState());
    }

    /**
     * A simple saved state to preserve the component state such as
     * minValue and maxValue
     */
    private static class SavedState extends BaseSavedState {
        int minValue;
        int maxValue;
        int value1;
        int value2;

        public SavedState (Parcelable superState) {
            super(superState);
        }

        public SavedState (Parcel source) {
            super(source);
            minValue = source.readInt();
            maxValue = source.readInt();
            value1 = source.readInt();
            value2 = source.readInt();
        }

        @Override
        public void writeToParcel
            (Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The read order in the Parcel constructor must match this write order exactly.
            dest.writeInt(minValue);
            dest.writeInt(maxValue);
            dest.writeInt(value1);
            dest.writeInt(value2);
        }

        /**
         * The Parcelable creator
         */
        @SuppressWarnings(value = { "UnusedDeclaration" })
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel
                        (Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray
                        (int size) {
                        return new SavedState[size];
                    }
                };
    }
}
