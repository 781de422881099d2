package com.solsatra.android.GloftPOPZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Select level, time attack, survival and records (jobs 8, 9, 10, 23), started from a saved block. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModesTest {
    private static final int UP = 19, DOWN = 20, LEFT = 21, RIGHT = 22, FIRE = 23, BACK = -6;

    /** A save block with the language chosen (byte 2), so boot goes through the splash to the title. */
    private static byte[] save() {
        byte[] s = new byte[512];
        s[2] = 1;
        return s;
    }

    private static void put16(byte[] s, int at, int v) {
        s[at] = (byte) v;
        s[at + 1] = (byte) (v >> 8);
    }

    private static int get16(int at) throws Exception {
        byte[] s = (byte[]) get("saveData");
        return (short) ((s[at] & 0xFF) | (s[at + 1] & 0xFF) << 8);
    }

    private static Object get(String name) throws Exception {
        Field f = GameCore.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Writes the block where accessSaveData keeps it, boots, and goes from the title to the main menu. */
    private static GameHost boot(byte[] block) throws Exception {
        ResourceLoader.setContext(RuntimeEnvironment.getApplication());
        SaveStorage.open("/pop.sav", true).saveNext(block, 0);
        GameHost host = new GameHost();
        host.untilState(18, 2000);
        host.key(FIRE);
        host.untilState(2, 100);
        host.frames(30);
        return host;
    }

    /** From the main menu: down n times, then confirm. */
    private static void mainMenuItem(GameHost host, int n) throws Exception {
        for (int i = 0; i < n; i++) host.key(DOWN);
        host.key(FIRE);
        host.frames(3);
    }

    /** Main menu → Extras → time attack (row 0) or survival (row 1). */
    private static void extras(GameHost host, int row) throws Exception {
        mainMenuItem(host, 2);
        for (int i = 0; i < row; i++) host.key(DOWN);
        host.key(FIRE);
        host.frames(3);
    }

    /** From the intro (state 9): wait for the loading, confirm, reach play. */
    private static void play(GameHost host) throws Exception {
        host.untilState(9, 30);
        host.frames(130);
        host.key(FIRE);
        host.untilState(8, 60);
        host.frames(5);
    }

    private static boolean differs(Bitmap a, Bitmap b, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (a.getPixel(x, y) != b.getPixel(x, y)) return true;
        return false;
    }

    @Test
    public void recordsTurnFivePagesByKeysAndTouchArrowsAndBackReturns() throws Exception {
        byte[] s = save();
        put16(s, 44, 10000);
        put16(s, 215, 125);
        put16(s, 217, 7);
        GameHost host = boot(s);
        mainMenuItem(host, 3);
        host.untilState(4, 30);
        assertEquals(0, get("lastPage"));
        Bitmap first = host.window.copy(Bitmap.Config.ARGB_8888, false);
        host.key(RIGHT);
        host.frames(2);
        assertEquals(1, get("lastPage"));
        // The touch arrows: left at (0,55), right at (420,55), 60x60 each.
        host.drag(30, 85, 30, 85, 0);
        host.frames(2);
        assertEquals(0, get("lastPage"));
        host.key(LEFT);
        host.frames(2);
        assertEquals(4, get("lastPage"));
        // The survival page draws its time and kills where the difficulty pages list levels.
        assertTrue(differs(first, host.window, 0, 110, 480, 200));
        host.drag(450, 85, 450, 85, 0);
        host.frames(2);
        assertEquals(0, get("lastPage"));
        host.key(BACK);
        host.untilState(2, 30);
    }

    @Test
    public void selectLevelListsTheLevelsReachedAndOpensTheChosenIntro() throws Exception {
        byte[] s = save();
        s[8] = 3;
        put16(s, 143, 4);
        put16(s, 161, 2);
        GameHost host = boot(s);
        mainMenuItem(host, 1);
        host.key(FIRE);
        host.frames(3);
        assertEquals(2, GameCore.menuPage);
        // Three levels done on this difficulty: those three and the next one.
        assertEquals(4, get("itemCount"));
        Bitmap done = host.window.copy(Bitmap.Config.ARGB_8888, false);
        for (int i = 0; i < 5; i++) host.key(DOWN);
        host.frames(2);
        assertEquals(3, get("subState"));
        // Level 4: another name, "not completed" and 0% instead of "completed" and 50%.
        assertTrue(differs(done, host.window, 80, 150, 420, 215));
        for (int i = 0; i < 5; i++) host.key(UP);
        assertEquals(0, get("subState"));
        host.key(DOWN);
        host.key(DOWN);
        host.key(FIRE);
        host.untilState(9, 30);
        assertEquals(2, GameCore.levelIndex);
        assertEquals(0, GameCore.gameMode);
    }

    @Test
    public void selectLevelListsNineAtMostAndRefusesALockedDifficulty() throws Exception {
        byte[] s = save();
        s[8] = 9;
        GameHost host = boot(s);
        mainMenuItem(host, 1);
        // Difficulty 2 stays locked until the game is finished on difficulty 1 (byte 6).
        host.key(DOWN);
        host.key(FIRE);
        host.frames(3);
        assertEquals(4, GameCore.menuPage);
        host.key(UP);
        host.key(FIRE);
        host.frames(3);
        assertEquals(2, GameCore.menuPage);
        assertEquals(9, get("itemCount"));
        host.key(BACK);
        host.key(BACK);
        host.frames(3);
        assertEquals(-1, get("stackIndex"));
    }

    @Test
    public void timeAttackPlaysOnlyUnlockedLevelsCountsDownAndEndsWhenTimeRunsOut() throws Exception {
        byte[] s = save();
        s[116] = 1;
        GameHost host = boot(s);
        extras(host, 0);
        assertEquals(1, GameCore.gameMode);
        assertEquals(9, get("itemCount"));
        // Level 2 is locked: confirm does nothing.
        host.key(DOWN);
        host.key(FIRE);
        host.frames(3);
        assertEquals(2, GameCore.gameState);
        host.key(UP);
        host.key(FIRE);
        play(host);
        assertEquals(0, GameCore.levelIndex);
        // The HUD shows the time left (210 s for level 1) at the top.
        GameCore.scores[2] = 0;
        host.frames(2);
        Bitmap full = host.window.copy(Bitmap.Config.ARGB_8888, false);
        GameCore.scores[2] = 150000;
        host.frames(2);
        assertTrue(differs(full, host.window, 160, 15, 250, 45));
        GameCore.scores[2] = 211000;
        host.untilState(12, 10);
        host.key(BACK);
        host.untilState(2, 30);
    }

    @Test
    public void storyResultsUnlockALevelForTimeAttackWhenEightyPercentOfItsObjectivesAreFound() throws Exception {
        GameHost host = boot(save());
        mainMenuItem(host, 0);
        host.key(FIRE);
        play(host);
        assertEquals(1, GameActor.objectiveCount);
        GameCore.scores[3] = 1;
        GameCore.changeScene(15);
        host.frames(5);
        assertEquals(1, ((byte[]) get("saveData"))[116]);
        // The next level, with none of its objectives found, stays locked.
        host.key(4);
        play(host);
        assertEquals(1, GameCore.levelIndex);
        GameCore.scores[3] = 0;
        GameCore.changeScene(15);
        host.frames(5);
        assertEquals(0, ((byte[]) get("saveData"))[117]);
        host.key(BACK);
        host.untilState(2, 30);
    }

    /** Plays the first level in time attack and ends it at once with these kills and milliseconds. */
    private static void timeAttackResult(GameHost host, int kills, int millis) throws Exception {
        extras(host, 0);
        host.key(FIRE);
        play(host);
        GameCore.scores[0] = kills;
        GameCore.scores[2] = millis;
        GameCore.changeScene(15);
        host.frames(5);
    }

    @Test
    public void timeAttackResultsKeepTheBestScoreAndTheBestTimeCappedAtTheLimit() throws Exception {
        byte[] s = save();
        s[116] = 1;
        put16(s, 98, 300);
        GameHost host = boot(s);
        // A new best: more than 300 points (base 200 + 2 kills × 50 + time bonus 150); no time yet.
        timeAttackResult(host, 2, 100500);
        assertEquals(450, get16(98));
        assertEquals(100, get16(125));
        host.key(BACK);
        host.untilState(2, 30);
        // Fewer points and a slower time than the records keep them; over the limit counts as the limit.
        timeAttackResult(host, 0, 400000);
        assertEquals(450, get16(98));
        assertEquals(100, get16(125));
        host.key(BACK);
        host.untilState(2, 30);
        byte[] data = (byte[]) get("saveData");
        put16(data, 125, 0);
        timeAttackResult(host, 0, 400000);
        assertEquals(210, get16(125));
    }

    @Test
    public void survivalOpensOnceEveryLevelIsFoundPlaysLevelOneAndKeepsTheBestTimeAndKills() throws Exception {
        byte[] s = save();
        // Every level's objectives found on some difficulty, except level 9, which has no total yet.
        for (int i = 0; i < 8; i++) {
            put16(s, 143 + i * 2, 2);
            put16(s, 161 + (i % 3) * 18 + i * 2, 2);
        }
        put16(s, 215, 60);
        put16(s, 217, 5);
        GameHost host = boot(s);
        extras(host, 1);
        assertEquals(2, GameCore.gameState);
        assertEquals(8, GameCore.menuPage);
        byte[] data = (byte[]) get("saveData");
        put16(data, 159, 1);
        put16(data, 197 + 16, 1);
        host.key(FIRE);
        play(host);
        assertEquals(2, GameCore.gameMode);
        assertEquals(0, GameCore.levelIndex);
        assertEquals(0, GameCore.player.kind2);
        // Only the type-57 spawn point is kept from the list; it has let one fighter (type 27) in.
        GameActor fighter = null;
        for (int i = 0; i < GameCore.entityCount; i++) {
            GameActor a = GameCore.entities[i];
            assertTrue("type " + a.kind2, a.kind2 == 57 || a.kind2 == 27 && a.listIndex == -98 && fighter == null);
            if (a.kind2 == 27) fighter = a;
        }
        // Walk up to it and beat it: the kill counts and the next fighter comes in.
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, RIGHT));
        for (int i = 0; i < 300 && fighter.posX - GameCore.player.posX > 30; i++) host.frames(1);
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, RIGHT));
        for (int i = 0; i < 100 && GameCore.scores[0] == 0; i++) {
            host.key(FIRE);
            host.frames(2);
        }
        assertEquals(1, GameCore.scores[0]);
        assertTrue(fighter.health <= 0);
        GameActor next = GameCore.entities[GameCore.entityCount - 1];
        assertTrue(next != fighter && next.kind2 == 27 && next.health > 0);
        // Death leads to the results: 95 s beats the 60 s record, 3 kills do not beat 5.
        GameCore.scores[0] = 3;
        GameCore.scores[2] = 95000;
        GameCore.player.health = 0;
        host.untilState(15, 200);
        host.frames(3);
        // Play time runs on until the fall ends: the record is the time the results show.
        assertTrue(GameCore.scores[2] >= 95000);
        assertEquals(GameCore.scores[2] / 1000, get16(215));
        assertEquals(5, get16(217));
        host.key(BACK);
        host.untilState(2, 30);
    }
}
