/*
 * Error callback for one-shot players: it releases the failed player, deletes the cached sound
 * file named at construction and clears the owner's isPlaying flag. Returning false reports the
 * error to MediaPlayer as unhandled.
 */
package com.solsatra.android.GloftPOPZ;

import android.media.MediaPlayer;
import android.util.Log;

final class SoundErrorListener implements MediaPlayer.OnErrorListener {
    private SoundPlayer owner;
    private String fileName;

    SoundErrorListener(SoundPlayer sp, String name) {
        owner = sp;
        fileName = name;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        mp.release();
        SoundPlayer.deleteFile(fileName);
        Log.d("MEDIADEBUG", "onError");
        owner.isPlaying = false;
        return false;
    }
}
