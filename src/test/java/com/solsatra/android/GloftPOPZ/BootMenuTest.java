package com.solsatra.android.GloftPOPZ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Issue 9: boot, language choice, splash and title, the main menu and how menus work. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootMenuTest {
    static final int UP = 19, DOWN = 20, LEFT = 21, RIGHT = 22, FIRE = 23, CONFIRM = 4, BACK = -6;

    static int[] crop(GameHost host, int x, int y, int w, int h) {
        int[] p = new int[w * h];
        host.window.getPixels(p, 0, w, x, y, w, h);
        return p;
    }

    /**
     * The menu title and the inside of the menu panel (the box's blinking arrows and its corners,
     * which darken with how often the panel was drawn into the background, left out).
     */
    static int[] screen(GameHost host) {
        int[] header = crop(host, 0, 0, 480, 40), panel = crop(host, 40, 92, 400, 175);
        int[] p = Arrays.copyOf(header, header.length + panel.length);
        System.arraycopy(panel, 0, p, header.length, panel.length);
        return p;
    }

    /** The text band of visible menu row k (rows are 54 px apart from y 101). */
    static int[] row(GameHost host, int k) {
        return crop(host, 84, 104 + 54 * k, 312, 26);
    }

    /** The language name between the arrows. */
    static int[] languageName(GameHost host) {
        return crop(host, 130, 140, 220, 50);
    }

    static void tap(GameHost host, int x, int y) throws Exception {
        host.drag(x, y, x, y, 0);
    }

    static byte[] savedRecord() throws Exception {
        byte[] data = new byte[512];
        SaveStorage.open("/pop.sav", false).loadSlot(1, data, 0);
        return data;
    }

    static void writeSave(byte[] data) throws Exception {
        ResourceLoader.setContext(RuntimeEnvironment.getApplication());
        SaveStorage store = SaveStorage.open("/pop.sav", true);
        if (store.getValue() <= 0) store.saveNext(data, 0);
        else store.saveValue(1, data);
    }

    @Test
    public void bootLoadsBehindTheLogoThenOpensTheLanguageScreenOnAFirstRun() throws Exception {
        long start = System.currentTimeMillis();
        GameHost host = new GameHost();
        host.untilState(28, 1000);
        assertTrue(System.currentTimeMillis() - start >= 4000);
        // sine table from "/16"
        assertEquals(GameCore.sin(90), -GameCore.sin(270));
        assertTrue(GameCore.sin(90) > 0);
        host.frames(3);
        // text tables: the language name is drawn; UI sprites: the two arrows are drawn.
        int black = 0xFF000000;
        assertTrue(Arrays.stream(languageName(host)).anyMatch(c -> c != black));
        assertTrue(Arrays.stream(crop(host, 75, 145, 30, 40)).anyMatch(c -> c != black));
        assertTrue(Arrays.stream(crop(host, 375, 145, 30, 40)).anyMatch(c -> c != black));
    }

    @Test
    public void languageArrowsCycleTheTextsAndConfirmSavesAChoiceThatARestartKeeps() throws Exception {
        GameHost host = new GameHost();
        host.untilState(28, 1000);
        host.frames(3);
        int[] first = languageName(host);
        host.key(RIGHT);
        host.frames(3);
        int[] second = languageName(host);
        assertFalse(Arrays.equals(first, second));
        tap(host, 70, 166); // the left arrow
        host.frames(3);
        assertArrayEquals(first, languageName(host));
        // left of the first language is the seventh
        host.key(LEFT);
        host.frames(3);
        int[] seventh = languageName(host);
        assertFalse(Arrays.equals(first, seventh));
        assertFalse(Arrays.equals(second, seventh));
        tap(host, 240, 166); // the name confirms
        host.untilState(26, 5);
        assertEquals(7, savedRecord()[2]);

        GameHost restart = new GameHost();
        for (int i = 0; GameCore.gameState != 26; i++) {
            assertNotEquals(28, GameCore.gameState);
            assertTrue(i < 1000);
            restart.frames(1);
        }
    }

    @Test
    public void splashTextsLeadToTheTitleWhoseBlinkingPromptOpensTheMainMenuOnFire() throws Exception {
        GameHost host = new GameHost();
        host.untilState(28, 1000);
        host.key(FIRE);
        host.untilState(26, 5);
        host.frames(3);
        // the first splash text is shown under /u.png
        Bitmap u = BitmapFactory.decodeStream(ResourceLoader.getResourceAsStream("/u.png")).copy(Bitmap.Config.RGB_565, false);
        assertEquals(u.getPixel(u.getWidth() / 2, u.getHeight() / 2), host.window.getPixel(240, 106));
        // a hide keeps the splash's progress: the title comes 240 frames after the splash began
        host.frames(180);
        host.hide();
        host.frames(5);
        host.show();
        host.untilState(18, 70);
        // the prompt (label 9, centre of the screen) is drawn 5 frames out of 10
        host.frames(1);
        int[] a = crop(host, 100, 150, 280, 30);
        host.frames(5);
        assertFalse(Arrays.equals(a, crop(host, 100, 150, 280, 30)));
        host.frames(5);
        assertArrayEquals(a, crop(host, 100, 150, 280, 30));
        tap(host, 240, 160);
        host.untilState(2, 5);
    }

    @Test
    public void mainMenuCursorWrapsAroundBothWaysWithoutTheMoreGamesItem() throws Exception {
        GameHost host = GameHost.mainMenu();
        int[] top = row(host, 0);
        int[] secondUnselected = row(host, 1);
        host.key(DOWN);
        host.frames(3);
        assertFalse(Arrays.equals(top, row(host, 0)));
        assertFalse(Arrays.equals(secondUnselected, row(host, 1)));
        int[] secondSelected = row(host, 1);
        host.key(UP);
        host.frames(3);
        assertArrayEquals(top, row(host, 0));
        // up from the first item selects the last one (Exit), shown as the bottom row
        host.key(UP);
        host.frames(3);
        int[] lastWindow = crop(host, 80, 100, 320, 150);
        host.key(DOWN);
        host.frames(3);
        assertArrayEquals(top, row(host, 0));
        // seven downs reach the last of the 8 items; the third down shows Records under
        // Levels and Extras (no "more games" item between them)
        host.key(DOWN);
        host.key(DOWN);
        host.key(DOWN);
        host.frames(3);
        assertArrayEquals(secondUnselected, row(host, 0));
        for (int i = 0; i < 4; i++) host.key(DOWN);
        host.frames(3);
        assertArrayEquals(lastWindow, crop(host, 80, 100, 320, 150));
        host.key(DOWN);
        host.frames(3);
        assertArrayEquals(top, row(host, 0));
        assertFalse(Arrays.equals(secondSelected, row(host, 1)));
    }

    @Test
    public void confirmOpensSubmenusAndBackReturnsThroughTheMenuStack() throws Exception {
        GameHost host = GameHost.mainMenu();
        int[] mainWindow = screen(host);
        // Levels (second item): the difficulty menu, then a slot opens the level list
        host.key(DOWN);
        host.frames(3);
        int[] mainOnLevels = screen(host);
        host.key(FIRE);
        host.frames(3);
        int[] difficulty = screen(host);
        assertFalse(Arrays.equals(mainOnLevels, difficulty));
        host.key(FIRE);
        host.frames(3);
        assertFalse(Arrays.equals(difficulty, screen(host)));
        host.key(BACK);
        host.frames(3);
        assertArrayEquals(difficulty, screen(host));
        host.key(BACK);
        host.frames(3);
        // back at the main menu, with the cursor on the first item
        assertEquals(2, GameCore.gameState);
        assertArrayEquals(mainWindow, screen(host));
        // the main menu has nothing to go back to
        host.key(BACK);
        host.frames(3);
        assertArrayEquals(mainWindow, screen(host));
    }

    @Test
    public void softKeyLabelsShowOnlyWhereAMenuHasThem() throws Exception {
        GameHost host = GameHost.mainMenu();
        // Options (fifth item) shows the back label at the right; the main menu shows none
        int[] mainLeft = crop(host, 0, 290, 120, 30), mainRight = crop(host, 360, 290, 120, 30);
        for (int i = 0; i < 4; i++) host.key(DOWN);
        host.key(FIRE);
        host.frames(3);
        assertArrayEquals(mainLeft, crop(host, 0, 290, 120, 30));
        assertFalse(Arrays.equals(mainRight, crop(host, 360, 290, 120, 30)));
        host.key(BACK);
        host.frames(3);
        assertArrayEquals(mainRight, crop(host, 360, 290, 120, 30));
    }

    @Test
    public void exitAsksYesOrNoAndNoKeepsTheMenu() throws Exception {
        GameHost host = GameHost.mainMenu();
        host.key(UP);
        host.frames(3);
        int[] menu = screen(host);
        host.key(FIRE);
        host.frames(3);
        int[] box = screen(host);
        assertFalse(Arrays.equals(menu, box));
        // up/down do nothing while the box is open; FIRE does not answer it
        host.key(DOWN);
        host.key(FIRE);
        host.frames(3);
        assertArrayEquals(box, screen(host));
        host.key(BACK);
        host.frames(3);
        assertEquals(2, GameCore.gameState);
        assertArrayEquals(menu, screen(host));
    }

    @Test
    public void aTappedRowOpensOnReleaseAndTheTouchArrowsMoveTheCursor() throws Exception {
        GameHost host = GameHost.mainMenu();
        int[] top = screen(host);
        host.key(DOWN);
        host.frames(3);
        int[] onLevels = screen(host);
        host.key(FIRE);
        host.frames(3);
        int[] difficulty = screen(host);
        host.key(BACK);
        host.frames(3);
        assertArrayEquals(top, screen(host));
        // the row is highlighted while the finger is down and opened when it lifts
        tap(host, 240, 172);
        host.frames(3);
        assertArrayEquals(difficulty, screen(host));
        host.key(BACK);
        host.frames(3);
        tap(host, 240, 285); // the down arrow
        host.frames(3);
        assertArrayEquals(onLevels, screen(host));
        tap(host, 240, 75); // the up arrow
        host.frames(3);
        assertArrayEquals(top, screen(host));
    }

    @Test
    public void aTapOnASoftKeyDoesWhatItsKeyDoes() throws Exception {
        GameHost host = GameHost.mainMenu();
        int[] mainTitle = crop(host, 0, 0, 480, 40);
        host.key(FIRE);
        host.frames(3);
        assertFalse(Arrays.equals(mainTitle, crop(host, 0, 0, 480, 40)));
        tap(host, 450, 305); // the right soft key, Back
        host.frames(3);
        assertArrayEquals(mainTitle, crop(host, 0, 0, 480, 40));
        // the yes/no box of Exit: No is the right soft key
        host.key(UP);
        host.frames(3);
        int[] menu = screen(host);
        host.key(FIRE);
        host.frames(3);
        assertFalse(Arrays.equals(menu, screen(host)));
        tap(host, 450, 305);
        host.frames(3);
        assertEquals(2, GameCore.gameState);
        assertArrayEquals(menu, screen(host));
    }

    @Test
    public void theMainMenuOffersContinueOnlyWhenTheLastSlotHasALevelToContinue() throws Exception {
        byte[] save = new byte[512];
        save[2] = 1; // English
        save[5] = 1; // last slot
        save[12] = 9; // slot 1 has finished the last level
        writeSave(save);
        GameHost host = new GameHost();
        host.untilState(18, 1000);
        host.key(FIRE);
        host.untilState(2, 5);
        host.frames(3);
        int[] newGameSelected = row(host, 0), levels = row(host, 1);

        save[12] = 4;
        writeSave(save);
        host = new GameHost();
        host.untilState(18, 1000);
        host.key(FIRE);
        host.untilState(2, 5);
        host.frames(3);
        assertFalse(Arrays.equals(newGameSelected, row(host, 0)));
        assertArrayEquals(levels, row(host, 2)); // the items moved down by the Continue row
        host.key(DOWN);
        host.frames(3);
        assertArrayEquals(newGameSelected, row(host, 1));
    }

    /** The program's exit stops at notifyDestroyed, after finish(), before GloftPOPZ.quit reaches System.exit. */
    static final class Exited extends Error {
    }

    @ForType(javax_microedition_midlet_MIDlet.class)
    interface MIDletReflector {
        @Direct
        void notifyDestroyed();
    }

    @Implements(javax_microedition_midlet_MIDlet.class)
    public static class ShadowStopAtExit extends org.robolectric.shadows.ShadowActivity {
        @RealObject
        javax_microedition_midlet_MIDlet real;

        @Implementation
        protected void notifyDestroyed() {
            reflector(MIDletReflector.class, real).notifyDestroyed();
            throw new Exited();
        }
    }

    @Test
    @Config(shadows = ShadowStopAtExit.class)
    public void yesToExitShutsTheGameDownAndFinishesTheActivity() throws Exception {
        GameHost host = GameHost.mainMenu();
        host.key(UP);
        host.key(FIRE);
        host.frames(3);
        assertFalse(host.controller.get().isFinishing());
        try {
            host.key(CONFIRM);
            host.frames(3);
            throw new AssertionError("the game did not quit, state " + GameCore.gameState);
        } catch (Exited e) {
            // run() saw state 11 and called GloftPOPZ.quit: shutdown, then notifyDestroyed
        }
        assertEquals(11, GameCore.gameState);
        assertTrue(host.controller.get().isFinishing());
    }
}
