/*
 * Base for screens that draw through the abstract draw callback and turn Android touch, focus and
 * key events into overridable hooks. When buffering is on, construction allocates a 320x480 and a
 * 480x320 RGB_565 surface, and onDraw picks one by comparing the view's width with its height,
 * draws into it, then copies it to the real canvas at the origin. While
 * javax_microedition_midlet_MIDlet.drawingSuspended is false, each frame ends by running
 * GameRuntime.pendingTask if one is set. Touch coordinates are divided by static scale factors
 * before reaching the pointer hooks, and focus changes keep
 * javax_microedition_midlet_MIDlet.paused in step with the onShow and onHide hooks.
 */
package com.solsatra.android.GloftPOPZ;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class BaseGameScreen extends GameScreen {
    protected abstract void draw(CanvasGraphics g);

    /**
     * All of these are static, so every screen instance shares them. Both scale factors are
     * private and never reassigned here, so touch coordinates stay unscaled; lastTouchX and
     * lastTouchY hold the last down or move position, which ACTION_UP reports.
     */
    private static float lastTouchX = -1f, lastTouchY = -1f, scaleX = 1.0f, scaleY = 1.0f;
    private static BitmapSurface portraitBuffer, landscapeBuffer;
    private static int lastAction = -1;
    // When set, frames are drawn into an offscreen buffer matching the screen orientation.
    private static boolean drawBuffered = true;

    /**
     * Each construction allocates a fresh pair of buffers and replaces the static ones, so all
     * screens draw into the most recently created pair.
     */
    public BaseGameScreen() {
        if (drawBuffered) {
            portraitBuffer = new BitmapSurface(Bitmap.createBitmap(320, 480, Bitmap.Config.RGB_565));
            landscapeBuffer = new BitmapSurface(Bitmap.createBitmap(480, 320, Bitmap.Config.RGB_565));
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        if (!javax_microedition_midlet_MIDlet.drawingSuspended) {
            if (!drawBuffered) draw(new CanvasGraphics(canvas));
            else {
                // A square or landscape view uses the 480x320 buffer; for example a 480x320 view
                // fails width < height and takes the else branch.
                if (view.getWidth() < view.getHeight()) {
                    final CanvasGraphics g = portraitBuffer.beginDraw();
                    draw(g);
                    canvas.drawBitmap(portraitBuffer.bitmap, 0f, 0f, null);
                } else {
                    final CanvasGraphics g = landscapeBuffer.beginDraw();
                    draw(g);
                    canvas.drawBitmap(landscapeBuffer.bitmap, 0f, 0f, null);
                }
            }
            // onDraw does not clear the task, so it runs again after every drawn frame for as long
            // as it stays set.
            if (GameRuntime.pendingTask != null) GameRuntime.pendingTask.run();
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // Multiplying by the reciprocal divides by the scale; with scaleX 2, an event at x 300
        // becomes 150.
        float touchX = ev.getX() * (1.0f / scaleX), touchY = ev.getY() * (1.0f / scaleY);
        lastAction = ev.getAction();
        switch (lastAction) {
            case MotionEvent.ACTION_DOWN:
                onPointerDown((int) touchX, (int) touchY);
                lastTouchX = touchX;
                lastTouchY = touchY;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with pressure below 0.1 is consumed without updating the stored position
                // or calling onPointerMove.
                if (ev.getPressure() < 0.1f) return true;
                lastTouchX = touchX;
                lastTouchY = touchY;
                onPointerMove((int) touchX, (int) touchY);
                break;
            case MotionEvent.ACTION_UP:
                // Up reports the last down or move position instead of the event's own
                // coordinates.
                onPointerUp((int) lastTouchX, (int) lastTouchY);
                break;
            default:
                break;
        }
        // Every action, including the ones ignored above, is reported as consumed.
        return true;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus always calls onShow and clears paused; losing focus calls onHide only
        // while not already paused, so repeated focus losses produce a single onHide.
        if (hasFocus) {
            onShow();
            javax_microedition_midlet_MIDlet.paused = false;
            view.postInvalidate();
        } else if (!javax_microedition_midlet_MIDlet.paused) {
            javax_microedition_midlet_MIDlet.paused = true;
            onHide();
        }
    }

    protected void onHide() {
    }

    protected void onShow() {
    }

    protected void onPointerDown(int x, int y) {
    }

    protected void onPointerMove(int x, int y) {
    }

    protected void onPointerUp(int x, int y) {
    }

    public final void requestRedraw() {
        view.postInvalidate();
    }

    public final void keyDown(int keyCode) {
        onKeyDown(keyCode);
    }

    public final void keyUp(int keyCode) {
        onKeyUp(keyCode);
    }

    protected void onKeyDown(int keyCode) {
    }

    protected void onKeyUp(int keyCode) {
    }


}
