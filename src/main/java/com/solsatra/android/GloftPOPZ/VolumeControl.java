/*
 * Sets the music stream volume from a percentage by stepping AudioManager one notch at a time, and
 * returns the level reached. The Object constructor must be given an AudioManager, since the
 * no-argument one leaves audio unset.
 */
package com.solsatra.android.GloftPOPZ;

import android.media.AudioManager;

public final class VolumeControl {
    private AudioManager audio;

    public VolumeControl() {
    }

    public VolumeControl(Object manager) {
        this.audio = (AudioManager) manager;
    }

    public final int setVolumePercent(int volume) {
        int oldVolume = this.audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Integer division floors: a maximum of 15 at 50 percent gives 15*50/100 = 7.
        int volumeLevel = (this.audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume) / 100;
        // step the music stream until the target is reached or the volume stops changing
        if (volumeLevel < oldVolume) {
            while (volumeLevel < oldVolume) {
                this.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                // If a step leaves the level unchanged the method returns at once, so a stream
                // that cannot move further never loops forever.
                if (oldVolume == this.audio.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                    return oldVolume;
                }
                oldVolume = this.audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            return oldVolume;
        } else if (volumeLevel > oldVolume) {
            while (volumeLevel > oldVolume) {
                this.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                if (oldVolume == this.audio.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                    return oldVolume;
                }
                oldVolume = this.audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }
        // Equal levels make no adjustment and return the current level.
        return oldVolume;
    }
}
