/*
 * Makes an EditTextPreference store its text as a long. Reading turns the stored long into text,
 * and writing parses the text, falling back to the default set through setDefaultValue when
 * parsing fails.
 */
package com.torvorio;

import android.content.Context;
import android.preference.EditTextPreference;

/**
 * A subclass of EditTextPreference which provides saving and loading of Long values
 * instead of the default String values.
 *
 */
class LongPreference
      extends EditTextPreference{
   private long mDefaultValue = 0;

   public LongPreference(Context context) {
      super(context);
   }

   @Override
   protected String getPersistedString(String defaultReturnValue) {
      return String.valueOf(getPersistedLong(mDefaultValue));
   }
   
   @Override
   protected boolean persistString(String value) {
      boolean persisted = false;
      try{
         persisted = persistLong(Long.valueOf(value));
      }
      catch(NumberFormatException e)
      {
         // Text that is not a valid long stores mDefaultValue instead.
         persisted = persistLong(mDefaultValue);
      }
      return persisted;
   }

   @Override
   public void setDefaultValue(Object obj) {
      super.setDefaultValue(obj);
      // The default must be a Long; an Integer or String makes the cast throw ClassCastException.
      mDefaultValue = Long.class.cast(obj).longValue();
   }
}
