/*
 * Builds a SoundPlayer from a stream and caches it under a file name made from the stream's hash
 * code; a stream reporting no available bytes yields null.
 */
package com.solsatra.android.GloftPOPZ;

import java.io.IOException;
import java.io.InputStream;

public final class SoundFactory {
    public static MediaController createSound(InputStream dataStream) throws IOException {
        SoundPlayer player = null;
        if (dataStream.available() > 0) {
            player = new SoundPlayer("SndDmp" + dataStream.hashCode() + ".tmp", dataStream);
        }
        return player;
    }
}
