package com.solsatra.android.GloftPOPZ.run;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.solsatra.android.GloftPOPZ.GloftPOPZ;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The host's part of running the game: starts the launcher activity, lets frames run (each frame
 * advances the main looper 16 ms and draws the window, and drawing runs the game loop) and turns
 * the commands read from standard input into key events, touches and lifecycle changes. Between
 * commands no time passes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameSession {
    private static final Duration FRAME = Duration.ofMillis(16);
    private static final int DRAG_STEPS = 5;
    private final File out = new File(System.getProperty("game.out", "target/run"));
    private ActivityController<GloftPOPZ> controller;
    private Bitmap window;
    private boolean hidden;
    private long downTime;

    @Test
    public void play() throws Exception {
        // A game loop that posts itself again would keep setup() from returning (the Choreographer
        // runs callbacks inline unless paused).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(FRAME);
        controller = Robolectric.buildActivity(GloftPOPZ.class).setup();
        frames(1);
        // setup() leaves the window without focus; a shown window has it (after its first layout).
        controller.windowFocusChanged(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            if (w[0].equals("quit")) break;
            try {
                command(w);
            } catch (RuntimeException e) {
                System.err.println("? " + line.trim() + ": " + e);
            }
        }
    }

    private void command(String[] w) throws Exception {
        switch (w[0]) {
            case "up": key(KeyEvent.KEYCODE_DPAD_UP); break;
            case "down": key(KeyEvent.KEYCODE_DPAD_DOWN); break;
            case "left": key(KeyEvent.KEYCODE_DPAD_LEFT); break;
            case "right": key(KeyEvent.KEYCODE_DPAD_RIGHT); break;
            case "fire": key(KeyEvent.KEYCODE_DPAD_CENTER); break;
            case "softleft": key(4); break;
            case "softright": key(-6); break;
            case "zero": key(48); break;
            case "menu": key(KeyEvent.KEYCODE_MENU); break;
            case "key": key(Integer.parseInt(w[1])); break;
            case "tap": drag(num(w, 1), num(w, 2), num(w, 1), num(w, 2), 0); break;
            case "drag": drag(num(w, 1), num(w, 2), num(w, 3), num(w, 4), DRAG_STEPS); break;
            case "hide":
                controller.pause().windowFocusChanged(false);
                hidden = true;
                break;
            case "show":
                controller.resume().windowFocusChanged(true);
                hidden = false;
                break;
            case "wait": frames(Integer.parseInt(w[1])); break;
            case "shot": shot(w[1]); break;
            default: throw new IllegalArgumentException("unknown command");
        }
    }

    private static float num(String[] w, int i) {
        return Float.parseFloat(w[i]);
    }

    /**
     * One frame: the main looper runs for 16 ms, then the window is drawn unless it is hidden. A
     * frame also lasts at least 16 ms of real time, as on a device's display, since the game reads
     * the wall clock (System.currentTimeMillis) too.
     */
    private void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            long start = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            if (!hidden) {
                View decor = controller.get().getWindow().getDecorView();
                if (window == null || window.getWidth() != decor.getWidth() || window.getHeight() != decor.getHeight()) {
                    window = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                }
                decor.draw(new Canvas(window));
            }
            long rest = FRAME.toNanos() - (System.nanoTime() - start);
            if (rest > 0) Thread.sleep(rest / 1_000_000, (int) (rest % 1_000_000));
        }
    }

    /** A key is pressed for one frame. */
    private void key(int code) throws InterruptedException {
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(1);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Down at x1,y1, one frame, then steps moves each followed by a frame, up at x2,y2. */
    private void drag(float x1, float y1, float x2, float y2, int steps) throws InterruptedException {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frames(1);
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        controller.get().dispatchTouchEvent(event);
        event.recycle();
    }

    private void shot(String name) throws Exception {
        out.mkdirs();
        File file = new File(out, name + ".png");
        try (OutputStream o = new FileOutputStream(file)) {
            window.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println(file);
    }
}
