/*
 * Reads and switches the dm-verity state through avbctl run as root, always going through
 * RootChecker.runCommand. lock and unlock return at once and report through Callback from a new
 * worker thread, so a caller that updates views must move to the main thread itself. isLocked runs
 * on the calling thread and blocks it until the command ends.
 */
package com.velrinor.syslock.util;

/**
 * Locks or unlocks /system by turning dm-verity on or off with avbctl in a root shell.
 */
public final class PartitionLocker {
    public interface Callback {
        void onSuccess();

        void onFailure(String msg);
    }

    /**
     * Locked means avbctl reports verity enabled; any failure to ask counts as unlocked.
     */
    public static boolean isLocked() {
        RootChecker.CommandResult result = RootChecker.runCommand("avbctl get-verity", true);
        return result.exitCode == 0 && result.output.contains("verity is enabled");
    }

    public static void lock(Callback callback) {
        runInBackground("avbctl enable-verity", callback);
    }

    public static void unlock(Callback callback) {
        runInBackground("avbctl disable-verity", callback);
    }

    /**
     * Runs the command as root on a worker thread and calls back from that thread: onSuccess on
     * exit code 0, else onFailure with what the command printed.
     */
    private static void runInBackground(final String command, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // On failure the output is the command's combined text, or the exception message
                // with exit code -1 when su cannot be started.
                RootChecker.CommandResult result = RootChecker.runCommand(command, true);
                if (result.exitCode == 0)
                    callback.onSuccess();
                else
                    callback.onFailure(result.output);
            }
        }).start();
    }
}
