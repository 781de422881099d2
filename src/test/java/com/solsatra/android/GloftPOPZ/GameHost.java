package com.solsatra.android.GloftPOPZ;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The host's part of running the game under Robolectric, for the start command and the tests:
 * starts the launcher activity, lets frames run (each frame advances the main looper 16 ms and
 * draws the window, and drawing runs the game loop) and delivers keys, touches and lifecycle
 * changes.
 */
public final class GameHost {
    private static final Duration FRAME = Duration.ofMillis(16);
    public final ActivityController<GloftPOPZ> controller;
    public Bitmap window;
    private boolean hidden;
    private long downTime;

    /** Starts a new game: the previous one, if this JVM ran one, is dropped first. */
    public GameHost() throws InterruptedException {
        GloftPOPZ.game = null;
        resetStatics();
        // A game loop that posts itself again would keep setup() from returning (the Choreographer
        // runs callbacks inline unless paused).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(FRAME);
        controller = Robolectric.buildActivity(GloftPOPZ.class).setup();
        frames(1);
        // setup() leaves the window without focus; a shown window has it (after its first layout).
        controller.windowFocusChanged(true);
    }

    /** Boots to the main menu: the language (first run only) and the title are confirmed with FIRE. */
    public static GameHost mainMenu() throws InterruptedException {
        GameHost host = new GameHost();
        for (int i = 0; GameCore.gameState != 2; i++) {
            if (i == 2000) throw new AssertionError("boot stuck in state " + GameCore.gameState);
            if ((GameCore.gameState == 28 || GameCore.gameState == 18) && GameCore.frameCounter > 5) {
                host.key(KeyEvent.KEYCODE_DPAD_CENTER);
                host.frames(3);
            } else {
                host.frames(1);
            }
        }
        host.frames(5);
        return host;
    }

    /**
     * Robolectric gives each test new app files, but the game's statics outlive an earlier game in
     * this JVM (one sandbox for every test): without this a later game would start with that game's
     * save block, menu stack, music track and so on. They are set back to the values the classes
     * had before the first game ran, as in a new process.
     */
    private static void resetStatics() {
        try {
            if (initialStatics == null) {
                initialStatics = new HashMap<>();
                for (Class<?> type : new Class<?>[] {GameCore.class, GameActor.class}) {
                    for (Field field : type.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                            field.setAccessible(true);
                            initialStatics.put(field, copy(field.get(null)));
                        }
                    }
                }
            }
            for (Map.Entry<Field, Object> entry : initialStatics.entrySet()) {
                entry.getKey().set(null, copy(entry.getValue()));
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Map<Field, Object> initialStatics;

    /** Arrays (nested too) and vectors are copied, other values are kept. */
    private static Object copy(Object value) {
        if (value instanceof Vector) return new Vector<>((Vector<?>) value);
        if (value == null || !value.getClass().isArray()) return value;
        int length = Array.getLength(value);
        Object copy = Array.newInstance(value.getClass().getComponentType(), length);
        if (value.getClass().getComponentType().isPrimitive()) System.arraycopy(value, 0, copy, 0, length);
        else for (int i = 0; i < length; i++) Array.set(copy, i, copy(Array.get(value, i)));
        return copy;
    }

    /**
     * The main looper runs for 16 ms, then the window is drawn unless it is hidden. A frame also
     * lasts at least 16 ms of real time, as on a device's display, since the game reads the wall
     * clock (System.currentTimeMillis) too.
     */
    public void frames(int n) throws InterruptedException {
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

    /** Runs frames until the game is in the given state; fails after max frames. */
    public void untilState(int state, int max) throws InterruptedException {
        for (int i = 0; GameCore.gameState != state; i++) {
            if (i == max) throw new AssertionError("state " + GameCore.gameState + ", not " + state + ", after " + max + " frames");
            frames(1);
        }
    }

    /** A key is pressed for one frame. */
    public void key(int code) throws InterruptedException {
        hold(code, 1);
    }

    /** The key goes down, n frames run, the key goes up. */
    public void hold(int code, int n) throws InterruptedException {
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(n);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Down at x1,y1, one frame, then steps moves each followed by a frame, up at x2,y2. */
    public void drag(float x1, float y1, float x2, float y2, int steps) throws InterruptedException {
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

    public void hide() {
        controller.pause().windowFocusChanged(false);
        hidden = true;
    }

    public void show() {
        controller.resume().windowFocusChanged(true);
        hidden = false;
    }

    /** The activity is closed and the launcher activity started again, the app's files kept. */
    public GameHost restart() throws InterruptedException {
        if (!hidden) controller.pause();
        controller.stop().destroy();
        return new GameHost();
    }
}
