/*
 * Builds a ListPreference whose labels and values come from two integer ranges, and stores the
 * selection as an int instead of a string. Reads and writes convert between the string form
 * ListPreference works with and the persisted int, and mDefaultValue serves as the fallback in
 * both directions.
 */
package com.torvorio;

import android.content.Context;
import android.preference.ListPreference;

class IntegerListPreference
      extends ListPreference{
   private int mDefaultValue = 0;

   public
      IntegerListPreference(
            Context context,
            int minval,
            int maxval,
            int valmin,
            int valmax)
   {
      super(context);
      // One label per integer from minval to maxval inclusive; for example, minval 2 and maxval 4
      // give "2", "3" and "4".
      String[] entries = new String[maxval-minval+1];
      for (int i=minval;i<=maxval;i++) {
         entries[i-minval] = String.valueOf(i);
      }
      super.setEntries(entries);

      // Sized by the label count and filled from valmin upward, so the entry at index i pairs with
      // the value valmin + i.
      String[] vals = new String[entries.length];
      for (int i=valmin;i<=valmax;i++) {
         vals[i-valmin] = String.valueOf(i);
      }
      super.setEntryValues(vals);
   }

   @Override
   protected String
      getPersistedString(String defaultReturnValue)
   {
      // Converts the stored int back to the string ListPreference expects; when nothing is stored,
      // mDefaultValue is used.
      return String.valueOf(getPersistedInt(mDefaultValue));
   }
   
   @Override
   public void onSetInitialValue(boolean restoreValue, Object defaultValue)
   {
      // A null default is replaced by mDefaultValue, and either value is passed on as a string.
      super.onSetInitialValue(restoreValue, ((defaultValue==null) ? Integer.valueOf(mDefaultValue) : defaultValue).toString());
   }

   @Override
   protected boolean
   persistString(String value)
   {
      boolean persisted = false;
      try{
         persisted = persistInt(Integer.valueOf(value));
      }
      catch(NumberFormatException e)
      {
         // Text that is not an integer stores mDefaultValue instead.
         persisted = persistInt(mDefaultValue);
      }
      return persisted;
   }

   @Override
   public void setDefaultValue(Object obj) {
      Integer objInt = 0;
      try{
         // Any object whose text is not an integer becomes 0, and mDefaultValue is kept equal to
         // what the superclass receives.
         objInt = Integer.valueOf(obj.toString());
      }
      catch(NumberFormatException e)
      {
         objInt = 0;
      }
      super.setDefaultValue(objInt);
      mDefaultValue = objInt;
   }
}
