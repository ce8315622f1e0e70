package com.milatix.hotspotinfoforjio.activities;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities. Subclasses set up their logging in initializeLogging, which is
 * called as the activity starts.
 */
public class SampleActivityBase extends FragmentActivity {

    @Override
    protected void onStart() {
        super.onStart();
        initializeLogging();
    }

    /** Set up targets to receive log data. */
    public void initializeLogging() {
    }
}
