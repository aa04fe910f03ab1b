/*
 * Makes an EditTextPreference store its text as an int. Reading turns the stored int into text,
 * and writing parses the text, falling back to the default set through setDefaultValue when
 * parsing fails.
 */
package com.torvorio;

import android.content.Context;
import android.preference.EditTextPreference;

/**
 * A subclass of EditTextPreference which provides saving and loading of Integer values
 * instead of the default String values.
 *
 */
class IntegerPreference
      extends EditTextPreference{
   private int mDefaultValue = 0;

   public IntegerPreference(Context context) {
      super(context);
   }

   @Override
   protected String getPersistedString(String defaultReturnValue) {
      return String.valueOf(getPersistedInt(mDefaultValue));
   }
   
   @Override
   protected boolean persistString(String value) {
      boolean persisted = false;
      try{
         persisted = persistInt(Integer.valueOf(value));
      }
      catch(NumberFormatException e)
      {
         // Input such as "abc" stores mDefaultValue rather than failing.
         persisted = persistInt(mDefaultValue);
      }
      return persisted;
   }

   @Override
   public void setDefaultValue(Object obj) {
      super.setDefaultValue(obj);
      // The default must be an Integer; any other type makes the cast throw ClassCastException.
      mDefaultValue = Integer.class.cast(obj).intValue();
   }
}
