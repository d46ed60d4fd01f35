/*
 * Starts one shell process per command and reads all of its merged output to end of stream. It
 * then waits for the exit code and wraps both in CommandResult. isRooted and the calls in
 * PartitionLocker all go through runCommand, which blocks, so it belongs off the main thread.
 */
package com.velrinor.syslock.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs shell commands, as root through su or plainly through sh.
 */
public final class RootChecker {
    /** A finished command's exit code and what it printed (standard output and error together). */
    public static final class CommandResult {
        public final int exitCode;
        public final String output;

        CommandResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /**
     * True when su runs a command and it exits with 0; a missing or refusing su means false.
     */
    public static boolean isRooted() {
        // id serves only as a command that succeeds wherever su does; its output is ignored.
        return runCommand("id", true).exitCode == 0;
    }

    /**
     * Runs the command in su (root) or sh and waits for it. A shell that can't be started gives
     * exit code -1 and the reason as output.
     */
    public static CommandResult runCommand(String command, boolean root) {
        try {
            Process process = new ProcessBuilder(root ? "su" : "sh", "-c", command)
                    .redirectErrorStream(true)
                    .start();
            // Closing stdin first means a command that reads input sees end of file instead of
            // waiting forever.
            process.getOutputStream().close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Draining the pipe to -1 before waitFor keeps the child from stalling on a full pipe;
            // merging stderr leaves a single stream to drain.
            while ((n = in.read(buffer)) != -1)
                output.write(buffer, 0, n);
            int exitCode = process.waitFor();
            // trim drops the trailing newline, so callers can match or show the text as printed.
            return new CommandResult(exitCode, output.toString(StandardCharsets.UTF_8.name()).trim());
        } catch (IOException e) {
            // String.valueOf turns a null message into the text "null", so output is never null.
            return new CommandResult(-1, String.valueOf(e.getMessage()));
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets code further up this thread still see the
            // interruption.
            Thread.currentThread().interrupt();
            return new CommandResult(-1, String.valueOf(e.getMessage()));
        }
    }
}
