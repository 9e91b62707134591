package com.belnolio.mycloudplayer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs {@link LaunchApp} in Robolectric (through JUnitCore, its only public entry) and
 * exits, since Robolectric leaves a non-daemon thread behind.
 */
public class AppLauncher {
    public static void main(String[] args) {
        // Runs the Robolectric test class and prints each failure's trace to stderr.
        Result result = JUnitCore.runClasses(LaunchApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Exit code 0 on success, 1 when any test failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
