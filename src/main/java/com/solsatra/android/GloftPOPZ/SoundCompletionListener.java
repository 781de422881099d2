/*
 * Completion callback for one-shot players: when playback ends it releases the player and clears
 * the owning SoundPlayer's isPlaying flag, so start can play again.
 */
package com.solsatra.android.GloftPOPZ;

import android.media.MediaPlayer;
import android.util.Log;

final class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
    private SoundPlayer owner;

    SoundCompletionListener(SoundPlayer sp) { owner = sp; }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        mp.release();
        Log.d("MEDIADEBUG", "onCompletion");
        owner.isPlaying = false;
    }
}
