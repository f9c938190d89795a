/*
 * Runs the tutorial: a ViewPager of TutorialPageFragm pages whose background gradient follows the
 * selected page, and a hand-off to MainActivity that closes the tutorial. Activity results go to
 * BillingHelper first. Only results it does not handle reach the default handling.
 */
package com.garmevel.horizon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.garmevel.horizon.helpers.BillingHelper;

/**
 * Hosts the four TutorialPageFragm pages in a ViewPager; the pager takes the gradient of the page
 * shown. Moving on starts the camera screen and closes the tutorial.
 */
public class TutorialActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        final ViewPager pager = (ViewPager) findViewById(R.id.tutorial_pager);
        // The adapter builds a page from its position only. The count comes from
        // TutorialPageFragm, so pages and gradients share one index range.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return new TutorialPageFragm(position);
            }

            @Override
            public int getCount() {
                return TutorialPageFragm.TUTORIAL_NUM_PAGES;
            }
        });
        // The listener fires only when the page changes, so the gradient of the page shown at
        // start is set here by hand.
        pager.setBackgroundResource(TutorialPageFragm.getGradientBackgroundId(pager.getCurrentItem()));
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pager.setBackgroundResource(TutorialPageFragm.getGradientBackgroundId(position));
            }
        });
    }

    public void startNextActivity() {
        // Finishing right after starting MainActivity takes the tutorial off the back stack, so
        // Back from MainActivity does not return to it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /** The purchase flow of page 3 returns here (request 12043): billing gets the result first. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A true result means billing consumed the result. Anything else goes to the base class,
        // which passes it on as usual.
        if (!BillingHelper.my().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
