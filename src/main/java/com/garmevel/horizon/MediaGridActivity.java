package com.garmevel.horizon;

import android.app.Activity;

public class MediaGridActivity extends Activity {
}
