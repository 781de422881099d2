/*
 * Thread whose run method hands control straight to GameCore.runThread.
 */
package com.solsatra.android.GloftPOPZ;

final class LoaderThread extends Thread {
    @Override
    public final void run() {
        GameCore.runThread();
    }
}
