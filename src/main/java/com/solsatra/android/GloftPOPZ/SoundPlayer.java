/*
 * Plays a sound by caching its bytes in a private app file and giving MediaPlayer that file's
 * descriptor. The constructor uses an existing cached file of the given name, or copies the stream
 * into a new one through a shared 4096-byte buffer. Each start builds a fresh one-shot MediaPlayer
 * from the file, attaches prepared, completion and error listeners and prepares it. isPlaying
 * refuses a second start until completion, error, pause or stop clears it, and finalize releases
 * the players and deletes the cached file.
 */
package com.solsatra.android.GloftPOPZ;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SoundPlayer implements MediaController {
    private String fileName;
    private InputStream sourceStream;
    private MediaPlayer player = null, tempPlayer = null;
    /**
     * Static, so copies made by different instances share one buffer.
     */
    private static final byte[] copyBuffer = new byte[4096];

    public boolean isPlaying;

    protected SoundPlayer(String name, InputStream stream) {
        fileName = name;
        sourceStream = stream;
        player = new MediaPlayer();
        player.setOnCompletionListener(new LoopingListener());
        FileInputStream fileIn = null;
        try {
            // If the named file already exists, its descriptor becomes the data source and the
            // stream is never read.
            fileIn = ResourceLoader.getContext().openFileInput(name);
            player.setDataSource(fileIn.getFD());
            fileIn.close();
        } catch (Exception io) {
            // No cached copy yet: dump the stream into a private file first.
            FileOutputStream fileOut = null;
            try {
                fileOut = ResourceLoader.getContext().openFileOutput(name, Context.MODE_PRIVATE);
            } catch (Exception io2) {
                fileOut = null;
            }
            try {
                int bytesRead;
                while ((bytesRead = stream.read(copyBuffer)) >= 0) fileOut.write(copyBuffer, 0, bytesRead);
            } catch (Exception io1) {
            } finally {
                try {
                    if (fileOut != null) fileOut.close();
                } catch (IOException io3) {
                }
            }
            loadFromFile(name);
        }
    }

    private void loadFromFile(String name) {
        FileInputStream fileIn;
        try {
            fileIn = ResourceLoader.getContext().openFileInput(name);
            if (fileIn != null) {
                player.setDataSource(fileIn.getFD());
                fileIn.close();
            } else new SoundPlayer(fileName, sourceStream);
        } catch (Exception io) {
        }
    }

    private void playFile(String name) {
        if (isPlaying) Log.d("MEDIADEBUG", "isPlayingSound true");
        else {
            Log.d("MEDIADEBUG", "isPlayingSound false");
            // Set before preparing, so a second start during setup is refused; any exception
            // resets it and releases the partly built player.
            isPlaying = true;
            FileInputStream fileIn = null;
            try {
                tempPlayer = new MediaPlayer();
                fileIn = ResourceLoader.getContext().openFileInput(name);
                if (fileIn != null) {
                    tempPlayer.setDataSource(fileIn.getFD());
                    fileIn.close();
                }
                tempPlayer.setOnPreparedListener(new PreparedListener());
                tempPlayer.setOnCompletionListener(new SoundCompletionListener(this));
                tempPlayer.setOnErrorListener(new SoundErrorListener(this, name));
                tempPlayer.prepare();
            } catch (Exception e1) {
                Log.d("MEDIADEBUG", e1.toString());
                isPlaying = false;
                if (tempPlayer != null) tempPlayer.release();
                tempPlayer = null;
                try {
                    if (fileIn != null) fileIn.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * Returns true only when the file existed and a delete was attempted; the result of
     * File.delete is not checked.
     */
    static boolean deleteFile(String name) {
        File file = null;
        if (name != null) {
            file = ResourceLoader.getContext().getFileStreamPath(name);
            if (file == null) return false;
            if (file.exists()) {
                file.delete();
                return true;
            }
        }
        return false;
    }

    @Override
    public final void pause() {
        try {
            // Pausing releases the one-shot player outright, while resume prepares the player
            // field and not tempPlayer.
            if (isPlaying) tempPlayer.release();
            isPlaying = false;
        } catch (Exception e) {
        }
    }

    @Override
    public final void resume() {
        try {
            player.prepare();
        } catch (Exception ex) {
        }
    }

    @Override
    protected final void finalize() {
        if (tempPlayer != null && isPlaying) tempPlayer.stop();
        tempPlayer = null;
        player.release();
        sourceStream = null;
        deleteFile(fileName);
    }

    @Override
    public final VolumeControl getVolumeControl(String type) {
        if ("VolumeControl".equals(type)) {
            // Only the type "VolumeControl" gets a control wrapping the system audio service; any
            // other type returns null.
            return new VolumeControl(ResourceLoader.getContext().getSystemService(Context.AUDIO_SERVICE));
        }
        return null;
    }

    @Override
    public final int getState() {
        // Returns 400 while playing and 500 otherwise.
        return isPlaying ? 400 : 500;
    }

    @Override
    public final void start() {
        playFile(fileName);
    }

    @Override
    public final void stop() {
        // Releases the one-shot player, as start() always builds a fresh one.
        if (isPlaying) tempPlayer.release();
        isPlaying = false;
    }


}
