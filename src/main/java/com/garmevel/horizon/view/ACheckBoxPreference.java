/*
 * A check box preference that can be dimmed to 40% opacity while it stays enabled and keeps taking
 * taps. setEnabledAppearance records the look and rebinds the row, and onBindView applies the
 * alpha.
 */
package com.garmevel.horizon.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A check box that can look disabled while it still takes taps, so a tap can explain why it is
 * locked.
 */
public class ACheckBoxPreference extends CheckBoxPreference {

    private boolean mEnabledAppearance = true;

    public ACheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnabledAppearance(boolean enabled) {
        mEnabledAppearance = enabled;
        // notifyChanged makes the list bind the row view again, which is how the new alpha reaches
        // a row already on screen.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        view.setAlpha(mEnabledAppearance ? 1f : 0.4f);
    }
}
