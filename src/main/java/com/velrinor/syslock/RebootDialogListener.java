/*
 * Shared dialog listener for the reboot prompt; a click passes the reboot command to
 * RootChecker.runCommand with true as its second argument.
 */
package com.velrinor.syslock;

import android.content.DialogInterface;

import com.velrinor.syslock.util.RootChecker;

final class RebootDialogListener implements DialogInterface.OnClickListener {
    public static final RebootDialogListener instance = new RebootDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RootChecker.runCommand("reboot", true);
    }
}
