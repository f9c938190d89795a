package com.garmevel.horizon;

import android.app.Activity;

public class CalibrationActivity extends Activity {
}
