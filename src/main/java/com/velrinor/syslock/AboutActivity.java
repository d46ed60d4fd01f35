/*
 * Shows the about screen by inflating activity_about; it keeps no state and handles no input.
 */
package com.velrinor.syslock;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain screen with the app's name, version and what it does.
 */
public final class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
