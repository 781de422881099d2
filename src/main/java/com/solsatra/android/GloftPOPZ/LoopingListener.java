/*
 * Completion listener that rewinds a finished MediaPlayer to its start; it does not restart
 * playback.
 */
package com.solsatra.android.GloftPOPZ;

import android.media.MediaPlayer;

final class LoopingListener implements MediaPlayer.OnCompletionListener {
    LoopingListener() {
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        mp.seekTo(0);
    }
}
