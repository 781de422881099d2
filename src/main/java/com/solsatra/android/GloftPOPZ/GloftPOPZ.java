/*
 * MIDlet entry point that stores itself in instance and keeps a single GameCore in a static field
 * across restarts. The first startApp creates the game, registers it with GameRuntime and runs it
 * on a new thread. Later calls re-register it and call onShow. pauseApp calls onHide on that game,
 * so it relies on startApp having run.
 */
package com.solsatra.android.GloftPOPZ;

public class GloftPOPZ extends javax_microedition_midlet_MIDlet {
    static GloftPOPZ instance;
    static GameCore game = null;
    private static GameRuntime platform = null;

    public GloftPOPZ() {
        instance = this;
    }

    @Override
    public final void startApp() {
        if (platform == null) {
            platform = GameRuntime.getInstance();
        }
        if (game == null) {
            game = new GameCore();
            GameRuntime.setGame(game);
            new Thread(game).start();
            return;
        }
        GameRuntime.setGame(game);
        game.onShow();
    }

    @Override
    public final void pauseApp() {
        game.onHide();
    }

    public final void quit() {
        if (game != null) {
            GameCore.shutdown(true);
        }
        notifyDestroyed();
        System.exit(0);
    }
}
