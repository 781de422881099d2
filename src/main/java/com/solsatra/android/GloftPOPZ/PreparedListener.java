/*
 * Starts a MediaPlayer as soon as its asynchronous preparation completes, logging a debug line
 * first.
 */
package com.solsatra.android.GloftPOPZ;

import android.media.MediaPlayer;
import android.util.Log;

final class PreparedListener implements MediaPlayer.OnPreparedListener {
    PreparedListener() {
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        Log.d("MEDIADEBUG", "onPrepared");
        mp.start();
    }
}
