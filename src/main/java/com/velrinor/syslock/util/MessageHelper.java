/*
 * Puts short Toast messages on screen from any thread by posting each one to the main looper's
 * queue.
 */
package com.velrinor.syslock.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class MessageHelper {
    /**
     * Shows the message as a Toast; safe to call from any thread, since it is posted to the main
     * looper.
     */
    public static void showMessage(final Context context, final String message) {
        // The context and message are captured and held until the main thread runs the post, so
        // the Toast appears after this method has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
