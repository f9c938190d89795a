/*
 * Hooks into the list preference's change step so the previous storage location is saved before
 * the new one takes effect. setActivityInstance must be called before the user can change the
 * value, because the hook reads the stored location through that activity.
 */
package com.garmevel.horizon.view;

import android.app.Activity;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.garmevel.horizon.helpers.SettingsHelper;
import com.garmevel.horizon.helpers.StorageHelper;

/**
 * The storage location list. Before a new location is stored it records the one in use, so that
 * StorageHelper.FallBackToLastStrgSelection can restore it when the custom folder picker is
 * cancelled or the folder cannot be written.
 */
public class AListPreference extends ListPreference {

    private Activity mActivity;

    public AListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivityInstance(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected boolean callChangeListener(Object newValue) {
        // Runs before the change listener and before the new value is saved, so getStorageLocation
        // still returns the old location here. mActivity must already be set, or the preferences
        // cannot be read.
        StorageHelper.setLastStrgLocation(SettingsHelper.getStorageLocation(mActivity));
        return super.callChangeListener(newValue);
    }
}
