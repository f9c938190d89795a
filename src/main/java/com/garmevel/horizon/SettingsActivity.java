package com.garmevel.horizon;

import android.app.Activity;

public class SettingsActivity extends Activity {
}
