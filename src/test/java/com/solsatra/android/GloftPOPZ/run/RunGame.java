package com.solsatra.android.GloftPOPZ.run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the game as a program: runs GameSession under Robolectric, which reads commands from
 * standard input. Exits by itself, since Robolectric leaves its main thread running.
 */
public final class RunGame {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
