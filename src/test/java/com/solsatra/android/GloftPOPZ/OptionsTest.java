/*
 * Drives the real game loop through a GameHost, pressing keys and stepping frames as a player
 * would. It then checks what each options, help and about screen leaves behind. Static fields of
 * GameCore are read by reflection: the sound players, the in-memory tables, the screen state and
 * the scroll. Persistent effects are read back from slot 1 of the "/pop.sav" store. The sound
 * tests install a Robolectric media-info provider before the host is built, so that every player
 * gets a duration. Each test starts its own host, and several start a second one to check what a
 * new boot reads.
 */
package com.solsatra.android.GloftPOPZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Options (sound, vibration, controls, reset, language), help and about, as a player reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {
    // Main menu 0 without the "more games" item: new, levels, extras, records, options, help, about, exit.
    static final int OPTIONS = 4, HELP = 5, ABOUT = 6;
    // Options menu 5: sound, vibration, reset data, language, controls.
    static final int SOUND = 0, VIBRATION = 1, RESET = 2, LANGUAGE = 3, CONTROLS = 4;
    private static final int DOWN = 20, LEFT = 21, RIGHT = 22, FIRE = 23, YES = 4, BACK = -6;

    /**
     * Passing null to get works only because each field read here is static on GameCore.
     */
    private static Object field(String name) throws Exception {
        Field f = GameCore.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * The players array is indexed by sound number, so index 0 is the music track and 36 and 19
     * are the sounds the menu plays.
     */
    private static MediaController player(int index) throws Exception {
        return ((MediaController[]) field("players"))[index];
    }

    /** Moves the cursor down to the row and confirms it. */
    static void choose(GameHost host, int row) throws Exception {
        // Steps one frame after each DOWN so that the presses are handled one at a time; the two
        // frames after FIRE let the chosen screen take over before the caller checks it.
        for (int i = 0; i < row; i++) {
            host.key(DOWN);
            host.frames(1);
        }
        host.key(FIRE);
        host.frames(2);
    }

    /** The music is started off the frame (LoaderThread), so it is waited for. */
    private static void untilTrack(GameHost host, int index, int state) throws Exception {
        // Polls one frame at a time and gives up after 100 frames, reporting the state the player
        // reached instead.
        for (int i = 0; player(index).getState() != state; i++) {
            if (i == 100) throw new AssertionError("sound " + index + " in state " + player(index).getState());
            host.frames(1);
        }
    }

    private static int[] pixels(GameHost host) {
        // The buffer matches the 480x320 window, read row by row with a stride of 480.
        int[] pixels = new int[480 * 320];
        host.window.getPixels(pixels, 0, 480, 0, 0, 480, 320);
        return pixels;
    }

    private static byte[] savedBlock() throws Exception {
        // Opens without create, so this only works once the game has written its save; slot 1
        // holds the 512-byte block the options write into.
        byte[] block = new byte[512];
        SaveStorage.open("/pop.sav", false).loadSlot(1, block, 0);
        return block;
    }

    private static boolean vibrates() {
        // Makes a real 20 ms request through the game and asks the Robolectric shadow whether it
        // reached the vibrator, so the result is false whenever the vibration option swallows the
        // call.
        Vibrator vibrator = (Vibrator) ResourceLoader.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        GameCore.vibrate(20);
        return shadowOf(vibrator).isVibrating();
    }

    @Test
    public void soundOptionStopsAndRestartsTheMusicAndHidingPausesIt() throws Exception {
        // Every sound of "/17" plays for 100 s under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100_000, 0));
        // Built after the provider is set, so every sound the host loads sees the 100 s duration.
        GameHost host = new GameHost();
        AudioManager audio = (AudioManager) ResourceLoader.getContext().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0); // the shadow raises no volume from 0
        host.untilState(28, 1500);
        host.key(FIRE);
        host.untilState(18, 1500);
        // The splash turned sound on and queued track 0, at 70% of the music stream.
        untilTrack(host, 0, 400);
        // Integer arithmetic: with a maximum of 15 the expected volume is 15 * 70 / 100 = 10.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 70 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.key(FIRE);
        host.untilState(2, 100);
        // Before any cursor movement the cursor sound has not started; the choose below must move
        // it to 400.
        assertEquals(500, player(36).getState());
        choose(host, OPTIONS);
        assertEquals(400, player(36).getState()); // the cursor sound
        assertEquals(400, player(19).getState()); // the confirm sound

        // The private MediaPlayer is taken before the toggle, because stopping the track replaces
        // it and the old one must be checked for release.
        Field oneShot = SoundPlayer.class.getDeclaredField("tempPlayer");
        oneShot.setAccessible(true);
        MediaPlayer music = (MediaPlayer) oneShot.get(player(0));
        // The first toggle turns the sound off, and the second one turns it back on.
        choose(host, SOUND);
        assertEquals(500, player(0).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState()); // released on stop
        choose(host, SOUND);
        // The restart goes through the loader thread, so it is waited for rather than checked on
        // the next frame.
        untilTrack(host, 0, 400);

        // Hiding stops both the music and the confirm sound; showing again brings back only the
        // music, which is the only one checked.
        host.hide();
        host.frames(2);
        assertEquals(500, player(0).getState());
        assertEquals(500, player(19).getState());
        host.show();
        host.frames(2);
        assertEquals(400, player(0).getState());
    }

    @Test
    public void theLevelIntroPlaysTrack7AndTheLevelMusicReplacesIt() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100_000, 0));
        GameHost host = GameHost.mainMenu();
        choose(host, 0); // new game
        choose(host, 0); // first difficulty
        host.untilState(9, 100);
        untilTrack(host, 7, 400);
        assertEquals(500, player(0).getState());
        // The intro is left to run before FIRE, so the level music replaces track 7 rather than
        // interrupting it early.
        host.frames(110);
        host.key(FIRE);
        host.untilState(8, 100);
        untilTrack(host, 1, 400); // the first level's music
        assertEquals(500, player(7).getState());
    }

    @Test
    public void vibrationOptionIsSavedInvertedAndGatesTheVibrator() throws Exception {
        GameHost host = GameHost.mainMenu();
        assertTrue(vibrates());
        choose(host, OPTIONS);
        choose(host, VIBRATION);
        // Byte 3 of the save holds 1 while vibration is off, the opposite of the flag.
        assertEquals(1, savedBlock()[3]);
        assertFalse(vibrates());
        // FIRE on the same row toggles it back, and the byte returns to 0.
        choose(host, 0); // the cursor stays on the row
        assertEquals(0, savedBlock()[3]);
        assertTrue(vibrates());
    }

    @Test
    public void controlsOptionIsSavedAndTheHelpTextsFollowIt() throws Exception {
        GameHost host = GameHost.mainMenu();
        // The placeholder data gives both schemes the same help texts: the first page of the
        // touch scheme gets one of its own.
        ((String[][]) field("textTable"))[(Integer) field("entryCount")][34] = "Tap where to go.";
        choose(host, HELP);
        choose(host, 0);
        host.frames(2);
        assertEquals(5, GameCore.gameState);
        int[] padHelp = pixels(host);
        // Two BACKs leave the help page and then the topics, returning to the main menu before
        // Options is opened.
        host.key(BACK);
        host.frames(1);
        host.key(BACK);
        host.frames(2);

        choose(host, OPTIONS);
        choose(host, CONTROLS);
        assertTrue(GameCore.altLabels);
        assertEquals(1, savedBlock()[4]);
        host.key(BACK);
        host.frames(2);

        choose(host, HELP);
        choose(host, 0);
        host.frames(2);
        assertEquals(5, GameCore.gameState);
        assertFalse(Arrays.equals(padHelp, pixels(host)));
    }

    @Test
    public void aRestartReadsTheLanguageAndTheOptionBytesBack() throws Exception {
        GameHost host = GameHost.mainMenu();
        choose(host, OPTIONS);
        choose(host, VIBRATION);
        // The cursor is still on the vibration row, so 4 - 1 = 3 presses reach controls.
        choose(host, CONTROLS - VIBRATION);
        host = new GameHost();
        // A boot that reaches the splash without the language screen (state 28) shows that the
        // saved language was read.
        host.untilState(26, 1500); // the splash: no language question
        assertFalse(GameCore.vibrationOn);
        assertTrue(GameCore.altLabels);
    }

    @Test
    public void resetDataAfterYesClearsTheSaveAndTheNextBootAsksTheLanguage() throws Exception {
        GameHost host = GameHost.mainMenu();
        choose(host, OPTIONS);
        choose(host, VIBRATION);
        assertEquals(1, savedBlock()[2]); // the language chosen at first boot
        // 2 - 1 = 1 press moves from the vibration row to reset.
        choose(host, RESET - VIBRATION);
        assertTrue((Boolean) field("introDone")); // the question
        host.key(YES);
        host.frames(2);
        assertEquals(2, GameCore.gameState);
        byte[] block = savedBlock();
        // Bytes 0 and 1 are left out of the check; everything from the language byte on must be
        // cleared.
        for (int i = 2; i < 512; i++) assertEquals("byte " + i, 0, block[i]);
        // Byte 3 is now 0, so vibration is on again.
        assertTrue(vibrates());

        // The cleared language byte sends the next boot to the language screen.
        new GameHost().untilState(28, 1500);
    }

    @Test
    public void languageOptionShowsTheLanguageScreenAndReturnsToOptions() throws Exception {
        GameHost host = GameHost.mainMenu();
        choose(host, OPTIONS);
        choose(host, LANGUAGE);
        assertEquals(28, GameCore.gameState);
        // RIGHT moves from the first-boot language (1) to the next one, which is saved as 2.
        host.key(RIGHT);
        host.key(FIRE);
        host.frames(2);
        assertEquals(2, GameCore.gameState);
        assertEquals(5, GameCore.menuPage);
        assertEquals(2, savedBlock()[2]);
    }

    @Test
    public void helpPagesTurnWithWrapAroundAndBackReturnsToTheTopics() throws Exception {
        GameHost host = GameHost.mainMenu();
        choose(host, HELP);
        choose(host, 1);
        host.frames(2);
        assertEquals(5, GameCore.gameState);
        int[] first = pixels(host);
        // LEFT on the first page wraps to the last of 8 pages (index 7), and RIGHT there wraps
        // back to 0.
        host.key(LEFT);
        host.frames(2);
        assertEquals(7, field("subState")); // page 8/8
        assertFalse(Arrays.equals(first, pixels(host)));
        host.key(RIGHT);
        host.frames(1);
        assertEquals(0, field("subState"));
        host.key(BACK);
        host.frames(1);
        assertEquals(2, GameCore.gameState);
        assertEquals(7, GameCore.menuPage);
    }

    @Test
    public void aboutScrollsTheCreditsWithTheVersionAndBackReturns() throws Exception {
        GameHost host = GameHost.mainMenu();
        choose(host, ABOUT);
        assertEquals(6, GameCore.gameState);
        // "X.X.X" becomes a space and the manifest's versionName.
        assertEquals("Placeholder game data^Version  1.0.0^Made with the data generator", GameCore.getLabel(1, 0));
        int y = (Integer) field("scrollY");
        // The credits start below the 320-pixel screen and scroll up by 3 per frame.
        assertTrue(y > 270);
        host.frames(1);
        assertEquals(y - 3, field("scrollY"));
        host.frames(1);
        host.key(DOWN);
        host.frames(1);
        // Three frames at the normal speed would give y - 9; DOWN must push the scroll past y -
        // 12.
        assertTrue((Integer) field("scrollY") < y - 4 * 3);
        host.key(BACK);
        host.frames(1);
        assertEquals(2, GameCore.gameState);
        assertEquals(0, GameCore.menuPage);
    }

    @Test
    public void aboutStartsItsScrollAgainOnEachVisitAndTheVersionIsPutInOnce() throws Exception {
        GameHost host = GameHost.mainMenu();
        choose(host, ABOUT);
        host.frames(30);
        host.key(BACK);
        host.frames(1);
        choose(host, ABOUT);
        assertEquals(6, GameCore.gameState);
        // The scroll starts from the bottom again, and the label still holds one version, so it
        // was not inserted a second time.
        assertTrue((Integer) field("scrollY") > 270);
        assertEquals("Placeholder game data^Version  1.0.0^Made with the data generator", GameCore.getLabel(1, 0));
    }
}
