package com.garmevel.horizon.view;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A plain ListPreference with a nested click listener that returns false, so a click does not
 * count as handled and the preference goes on to open its list dialog.
 */
public class CustomDividerListPref extends ListPreference {

    public CustomDividerListPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A click listener that lets the list dialog open: subclasses return what this returns.
     */
    public static class OnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            return false;
        }
    }
}
