/*
 * Holds process-wide static state: the current game screen, a lazily created singleton, and a
 * Runnable that BaseGameScreen runs after each frame. setGame ignores null, so it never clears a
 * screen once set.
 */
package com.solsatra.android.GloftPOPZ;

public final class GameRuntime {
    private static GameScreen currentGame = null;
    private static GameRuntime instance = null;
    public static Runnable pendingTask = null;

    public static void setGame(GameScreen game) {
        if (game != null) currentGame = game;
    }

    public static void setTask(Runnable task) {
        pendingTask = task;
    }

    public static GameRuntime getInstance() {
        if (instance == null) instance = new GameRuntime();
        return instance;
    }

    public static GameScreen getGame() {
        return currentGame;
    }
}
