/*
 * Shared listener whose onClick does nothing, so a button given this instance only closes its
 * dialog.
 */
package com.velrinor.syslock;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {
    public static final NoOpDialogListener instance = new NoOpDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // No Operation
    }
}
