/*
 * Android View that passes onDraw, onTouchEvent and onWindowFocusChanged to the GameScreen given
 * at construction, so a screen handles these events without subclassing View. The static pause and
 * resume helpers only call onHide or onShow on the screen they are given.
 */
package com.solsatra.android.GloftPOPZ;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public final class GameView extends View {
    private GameScreen screen;

    public GameView(Context context, GameScreen screen) {
        super(context);
        this.screen = screen;
    }

    public static void pause(BaseGameScreen gameScreen) {
        gameScreen.onHide();
    }

    public static void resume(BaseGameScreen gameScreen) {
        gameScreen.onShow();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        this.screen.onDraw(canvas);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        return this.screen.onTouchEvent(event);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        this.screen.onWindowFocusChanged(hasFocus);
    }
}
