package com.garmevel.horizon;

import android.app.Activity;

public class MediaGalleryActivity extends Activity {
}
