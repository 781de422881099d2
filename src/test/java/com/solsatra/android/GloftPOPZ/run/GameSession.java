/*
 * Drives a running game from a script on standard input. Each line is trimmed and split on
 * whitespace, and its first word picks a GameHost call; blank lines and lines starting with # are
 * skipped, and quit or end of input stops the loop. A command that throws a RuntimeException is
 * echoed to standard error with the exception, and reading continues. The host field is replaced
 * on restart, so every later command goes to the new host.
 */
package com.solsatra.android.GloftPOPZ.run;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import com.solsatra.android.GloftPOPZ.GameHost;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the game as a program: starts it through GameHost and turns the commands read from
 * standard input into key events, touches and lifecycle changes, and restarts the app when asked.
 * Between commands no time passes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameSession {
    /**
     * Intermediate steps passed to host.drag for drag; tap passes 0, so the press and release both
     * fall on one point.
     */
    private static final int DRAG_STEPS = 5;
    /**
     * Screenshot directory: the game.out system property, or target/run relative to the working
     * directory.
     */
    private final File out = new File(System.getProperty("game.out", "target/run"));
    private GameHost host;

    @Test
    public void play() throws Exception {
        host = new GameHost();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            // A blank line still splits to a single empty word, which this test skips.
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            if (w[0].equals("quit")) break;
            // Only RuntimeExceptions are caught: a missing argument, a non-number or an unknown
            // command is reported, but a checked exception such as a write error in shot ends the
            // run.
            try {
                command(w);
            } catch (RuntimeException e) {
                System.err.println("? " + line.trim() + ": " + e);
            }
        }
    }

    private void command(String[] w) throws Exception {
        switch (w[0]) {
            case "up": case "down": case "left": case "right": case "fire":
            case "softleft": case "softright": case "zero": case "menu": host.key(code(w[0])); break;
            case "key": host.key(Integer.parseInt(w[1])); break;
            // The key may be a name or a raw code, since code falls back to parseInt; for example,
            // hold fire 10.
            case "hold": host.hold(code(w[1]), Integer.parseInt(w[2])); break;
            case "tap": host.drag(num(w, 1), num(w, 2), num(w, 1), num(w, 2), 0); break;
            case "drag": host.drag(num(w, 1), num(w, 2), num(w, 3), num(w, 4), DRAG_STEPS); break;
            case "hide": host.hide(); break;
            case "show": host.show(); break;
            // restart returns a new host, which replaces the field.
            case "restart": host = host.restart(); break;
            case "wait": host.frames(Integer.parseInt(w[1])); break;
            case "shot": shot(w[1]); break;
            default: throw new IllegalArgumentException("unknown command");
        }
    }

    /** A key's name in the command table, or its code. */
    private static int code(String name) {
        switch (name) {
            case "up": return KeyEvent.KEYCODE_DPAD_UP;
            case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "fire": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "softleft": return 4;
            case "softright": return -6;
            case "zero": return 48;
            case "menu": return KeyEvent.KEYCODE_MENU;
            // A word that is neither a name nor an integer throws NumberFormatException, which
            // play reports.
            default: return Integer.parseInt(name);
        }
    }

    private static float num(String[] w, int i) {
        return Float.parseFloat(w[i]);
    }

    private void shot(String name) throws Exception {
        out.mkdirs();
        File file = new File(out, name + ".png");
        try (OutputStream o = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect; an existing file of
            // the same name is overwritten.
            host.window.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // The path is printed on standard output so the caller can find the image.
        System.out.println(file);
    }
}
