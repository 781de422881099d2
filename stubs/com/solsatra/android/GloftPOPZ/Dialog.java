package com.solsatra.android.GloftPOPZ;

/**
 * A stand-in for the in-game promotion service ("more games", IGP), which is not rebuilt. It holds
 * only the members GameCore calls and always reports the service unavailable: loadGameData drops
 * item 28 from menus 0 and 3, the menus never open it, and touches pass straight through to the
 * game. It draws nothing.
 */
final class Dialog {
    private Dialog() {
    }

    static void init(javax_microedition_midlet_MIDlet midlet, GameScreen screen) {
    }

    static boolean isAvailable() {
        return false;
    }

    static boolean isOptionEnabled() {
        return false;
    }

    static boolean canOpen() {
        return false;
    }

    static boolean isShowing() {
        return false;
    }

    static boolean isDialogOpen() {
        return false;
    }

    /**
     * Read only for item 28 or while isDialogOpen is true, so never in this stand-in.
     */
    static int getDialogState() {
        return 0;
    }

    static void show(String title, int language) {
    }

    /**
     * True tells GameCore the promotion has ended, so state 7 returns to the menu at once.
     */
    static boolean handleInput(int code) {
        return true;
    }

    static void draw(CanvasGraphics g) {
    }

    static void drawDialogImage(CanvasGraphics g, BitmapSurface image, int y) {
    }

    static void onPress(int x, int y) {
    }

    static void onDrag(int x, int y) {
    }

    static void onRelease(int x, int y) {
    }
}
