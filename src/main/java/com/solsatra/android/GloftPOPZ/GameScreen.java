/*
 * Base for screens. Each instance builds a GameView on the ResourceLoader context, which needs
 * setContext called first. The view then forwards draw, touch and focus events to these
 * overridable no-op hooks.
 */
package com.solsatra.android.GloftPOPZ;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public abstract class GameScreen {
    public View view = new GameView(ResourceLoader.getContext(), this);

    protected void onDraw(Canvas canvas) {
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }
}
