package com.solsatra.android.GloftPOPZ;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The MIDlet of the J2ME API carried to Android: the Activity that hosts the game. Its lifecycle
 * calls startApp and pauseApp, it shows the current game's view and passes key presses and
 * releases to that screen.
 */
public abstract class javax_microedition_midlet_MIDlet extends Activity {
    static boolean paused;
    static boolean drawingSuspended;

    protected abstract void startApp();

    protected abstract void pauseApp();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourceLoader.setContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startApp();
        if (GameRuntime.getGame().view.getParent() == null) {
            setContentView(GameRuntime.getGame().view);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseApp();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ((BaseGameScreen) GameRuntime.getGame()).keyDown(keyCode);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        ((BaseGameScreen) GameRuntime.getGame()).keyUp(keyCode);
        return true;
    }

    public final void notifyDestroyed() {
        finish();
    }

    /** "MIDlet-Version" is the manifest's version name; no other property is set. */
    public final String getAppProperty(String key) {
        if (!"MIDlet-Version".equals(key)) {
            return null;
        }
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }
}
