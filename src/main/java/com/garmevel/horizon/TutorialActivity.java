package com.garmevel.horizon;

import android.support.v4.app.FragmentActivity;

public class TutorialActivity extends FragmentActivity {

    public void startNextActivity() {
    }
}
