/*
 * Player contract exposing lifecycle controls, a state code and a VolumeControl looked up by name.
 */
package com.solsatra.android.GloftPOPZ;

public interface MediaController {
    int getState();

    void resume();

    void start();

    void stop();

    void pause();

    VolumeControl getVolumeControl(String str);
}
