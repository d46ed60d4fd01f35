/*
 * Adds no behaviour to ProgressBar; the two constructors let it be created in code or inflated
 * from a layout with attributes.
 */
package com.velrinor.syslock.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinner shown while the partition is being locked or unlocked.
 */
public class MaterialLoadingView extends ProgressBar {
    public MaterialLoadingView(Context context) {
        super(context);
    }

    public MaterialLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
