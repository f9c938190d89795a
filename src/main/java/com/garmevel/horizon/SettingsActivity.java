/*
 * Shows SettingsFragment as the whole content of a plain Activity.
 */
package com.garmevel.horizon;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts SettingsFragment, which receives its own activity results.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself, so adding one here
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
