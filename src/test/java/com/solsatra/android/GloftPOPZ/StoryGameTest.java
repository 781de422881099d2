package com.solsatra.android.GloftPOPZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 6, 7, 11-22 and 32: a story game started from the main menu, played, paused, lost, won and
 * continued after a restart of the app. Level 0 (and every level pack) is 40x15 tiles: the player
 * starts at x 60 on the floor (y 311), a 2-tile step at columns 12-13, the red enemy at x 396, the
 * vine at columns 18-19, the platform on row 10 (columns 20-24), the item at 636 and the exit box at 888.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryGameTest {
    static final int DOWN = 20, RIGHT = 22, FIRE = 23, YES = 4, BACK = -6;

    static void press(GameHost host, int code) throws InterruptedException {
        host.key(code);
        host.frames(3);
    }

    static void hold(GameHost host, int code, int frames) throws InterruptedException {
        host.hold(code, frames);
        host.frames(1);
    }

    /** From the level intro (state 9): FIRE once the intro accepts it starts play (state 8). */
    static void startPlay(GameHost host) throws InterruptedException {
        for (int i = 0; GameCore.gameState != 8; i++) {
            if (i == 60) fail("intro stuck in state " + GameCore.gameState);
            host.frames(10);
            host.key(FIRE);
        }
        host.frames(10);
    }

    /** Main menu → New game → the first difficulty slot (empty) → intro → play. */
    static GameHost newGame() throws Exception {
        GameHost host = GameHost.mainMenu();
        press(host, FIRE);
        press(host, FIRE);
        host.untilState(9, 30);
        startPlay(host);
        return host;
    }

    /** Slot 1 is saved at the level, the app restarts, and Continue plays that level. */
    static GameHost continueAt(int level) throws Exception {
        GameHost.mainMenu();
        save()[8] = (byte) level;
        save()[11] = (byte) level;
        GameCore.accessSaveData(true);
        GameHost host = GameHost.mainMenu();
        press(host, FIRE);
        host.untilState(9, 30);
        assertEquals(level, GameCore.levelIndex);
        startPlay(host);
        return host;
    }

    /** Walks onto the step and beside the enemy, beats it with FIRE, then walks into the exit. */
    static void finishLevel(GameHost host) throws InterruptedException {
        walkOntoTheStep(host);
        beatTheEnemy(host);
        hold(host, RIGHT, 1);
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, RIGHT));
        host.untilState(15, 300);
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, RIGHT));
        host.frames(5);
    }

    /** Walks right from the start onto the step (columns 12-13). */
    static void walkOntoTheStep(GameHost host) throws InterruptedException {
        hold(host, RIGHT, 20);
        host.frames(20);
    }

    /** From the step, walks beside the enemy and beats it with FIRE. */
    static void beatTheEnemy(GameHost host) throws InterruptedException {
        hold(host, RIGHT, 4);
        host.frames(10);
        for (int i = 0; i < 10; i++) {
            host.key(FIRE);
            host.frames(2);
        }
        host.frames(40);
        assertEquals(0, GameCore.entities[0].health);
    }

    /** The 512-byte save block the game keeps in memory (job 32). */
    static byte[] save() throws Exception {
        java.lang.reflect.Field f = GameCore.class.getDeclaredField("saveData");
        f.setAccessible(true);
        return (byte[]) f.get(null);
    }

    static boolean near(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > 12) return false;
        }
        return true;
    }

    @Test
    public void newGameShowsTheIntroAndFireStartsPlayWhereTheHeroWalks() throws Exception {
        GameHost host = GameHost.mainMenu();
        press(host, FIRE);
        assertEquals("New game opens the difficulty menu", 4, GameCore.menuPage);
        press(host, FIRE);
        host.untilState(9, 30);
        assertEquals(0, GameCore.levelIndex);
        assertEquals(0, GameCore.selectedSlot);
        startPlay(host);
        GameActor hero = GameCore.player;
        assertEquals(60, hero.posX);
        assertEquals(311, hero.posY);
        // The redrawn span of the map cache is the view's 20 columns of 24 px tiles, in pixels.
        assertEquals(20 * 24, GameCore.dirtyRightPx - GameCore.dirtyLeftPx);
        // The hero is drawn at its screen place (cyan body), over the map, and shows through the
        // half-translucent blue move pad drawn over its start.
        int x = hero.posX - GameCore.cameraX, y = hero.posY - GameCore.cameraY - 20;
        assertTrue(near(0x3090E8, host.window.getPixel(x, y)));
        hold(host, RIGHT, 6);
        assertTrue("walks right", hero.posX > 100);
        assertFalse(hero.facingLeft);
        hold(host, 21, 12);
        assertTrue("turns left", hero.facingLeft);
        hold(host, 21, 30);
        assertTrue("the wall at column 0 keeps the hero in the map", hero.posX >= 24);
    }

    @Test
    public void theHeroJumpsCrouchesAndTheTouchButtonsActAsTheKeys() throws Exception {
        GameHost host = newGame();
        GameActor hero = GameCore.player;
        host.key(19);
        host.frames(2);
        assertTrue("up jumps", hero.posY < 311);
        host.frames(30);
        assertEquals("lands on the floor", 311, hero.posY);
        hold(host, DOWN, 10);
        assertEquals("down crouches", 14, hero.state);
        host.key(19);
        host.frames(30);
        assertEquals("up stands", 0, hero.state);
        // The GUARD button (touch code 1300, the '0' key) and the ACT button (1305, FIRE).
        host.drag(337, 277, 337, 277, 0);
        host.frames(1);
        assertEquals("guard", 99, hero.state);
        host.frames(30);
        host.drag(427, 247, 427, 247, 0);
        host.frames(1);
        assertEquals("attack", 90, hero.state);
        int hit = 90;
        for (int i = 0; i < 21; i++) {
            if (i % 3 == 0) host.key(FIRE);
            host.frames(1);
            if (hero.state > 90 && hero.state <= 93) hit = Math.max(hit, hero.state);
        }
        assertEquals("FIRE again chains the hits", 93, hit);
    }

    /** Touches dx,dy from the hero's feet on screen for the given frames (0: a tap), then one frame. */
    static void touchBeside(GameHost host, int dx, int dy, int frames) throws InterruptedException {
        int x = GameCore.player.posX - GameCore.cameraX + dx, y = GameCore.player.posY - GameCore.cameraY + dy;
        host.drag(x, y, x, y, frames);
        host.frames(1);
    }

    @Test
    public void withTapControlsTheCellsAroundTheHeroMoveItAndATapOnTheEnemyAttacks() throws Exception {
        // Options, Touch pad off for the tap controls (job 16), back, then New game.
        GameHost host = GameHost.mainMenu();
        OptionsTest.choose(host, OptionsTest.OPTIONS);
        OptionsTest.choose(host, OptionsTest.CONTROLS);
        press(host, BACK);
        press(host, FIRE);
        press(host, FIRE);
        host.untilState(9, 30);
        startPlay(host);
        GameActor hero = GameCore.player;
        touchBeside(host, 60, -30, 10);
        assertTrue("the cell right of the hero walks it right", hero.posX > 200);
        int x = hero.posX;
        touchBeside(host, -60, -30, 4);
        assertTrue("the cell left of it walks it left", hero.facingLeft && hero.posX < x);
        touchBeside(host, 0, -100, 0);
        assertTrue("the cell above jumps", hero.posY < 311);
        host.frames(30);
        touchBeside(host, 0, 10, 0);
        host.frames(10);
        assertEquals("the cell below crouches", 14, hero.state);
        touchBeside(host, 0, -100, 0); // stands up
        host.frames(10);
        for (int i = 0; i < 20 && hero.posX < 340; i++) touchBeside(host, 60, -30, 2);
        host.frames(20);
        touchBeside(host, GameCore.entities[0].posX - hero.posX, -15, 0);
        assertEquals("a tap on the enemy in front attacks", 90, hero.state);
        host.frames(60);
        host.drag(440, 20, 440, 20, 0);
        host.frames(3);
        assertEquals("the corner button pauses", 14, GameCore.gameState);
    }

    @Test
    public void lockedSlotsAreRefusedAndAUsedSlotAsksBeforeItIsErased() throws Exception {
        GameHost host = GameHost.mainMenu();
        press(host, FIRE);
        press(host, DOWN);
        press(host, FIRE);
        assertEquals("slot 2 is locked until the game is won on slot 1", 2, GameCore.gameState);
        assertEquals(4, GameCore.menuPage);
        // The hints shown under a locked slot 2 and 3 (labels 32 and 33).
        assertEquals("Finish the game on Slot 1 first.", GameCore.getLabel(0, 32));
        assertEquals("Finish the game on Slot 2 first.", GameCore.getLabel(0, 33));
        press(host, BACK);
        // Slot 1 with progress: confirm asks first; yes erases the slot's progress and starts level 0.
        save()[8] = 3;
        save()[11] = 3;
        save()[17] = 5;
        press(host, FIRE);
        press(host, FIRE);
        assertEquals(2, GameCore.gameState);
        press(host, YES);
        host.untilState(9, 30);
        assertEquals(0, GameCore.levelIndex);
        assertEquals(0, save()[8]);
        assertEquals(0, save()[11]);
        assertEquals(0, save()[17]);
        startPlay(host);
    }

    @Test
    public void theChosenProfileSlotIsTheDifficultyTheFightReads() throws Exception {
        // The hero's damage has one entry per difficulty (120 each in the data); slot 3's is made 10
        // here, so the enemy (health 30) keeps 20 after one hit when slot 3's entry is the one read.
        int shipped = GameActor.damageByLevel[2];
        GameActor.damageByLevel[2] = 10;
        try {
            GameHost host = GameHost.mainMenu();
            save()[6] = 1;
            save()[7] = 1;
            press(host, FIRE);
            press(host, DOWN);
            press(host, DOWN);
            press(host, FIRE);
            host.untilState(9, 30);
            assertEquals(2, GameCore.selectedSlot);
            startPlay(host);
            walkOntoTheStep(host);
            hold(host, RIGHT, 4);
            host.frames(10);
            for (int i = 0; i < 30 && GameCore.entities[0].health == 30; i++) {
                if (i % 3 == 0) host.key(FIRE);
                else host.frames(1);
            }
            assertEquals(20, GameCore.entities[0].health);
        } finally {
            GameActor.damageByLevel[2] = shipped;
        }
    }

    @Test
    public void pauseResumesRestartsAfterYesAndQuitsToTheMainMenu() throws Exception {
        GameHost host = newGame();
        press(host, BACK);
        assertEquals("Back pauses", 14, GameCore.gameState);
        press(host, FIRE);
        assertEquals("Resume", 8, GameCore.gameState);
        host.drag(440, 20, 440, 20, 0);
        host.frames(3);
        assertEquals("the corner button pauses", 14, GameCore.gameState);
        press(host, BACK);
        assertEquals(8, GameCore.gameState);
        host.hide();
        host.show();
        host.frames(3);
        assertEquals("hidden and shown again, play is paused", 14, GameCore.gameState);
        press(host, BACK);
        hold(host, RIGHT, 6);
        assertTrue(GameCore.player.posX > 100);
        press(host, BACK);
        press(host, DOWN);
        press(host, FIRE);
        assertEquals("Restart asks first", 14, GameCore.gameState);
        press(host, YES);
        host.untilState(8, 100);
        host.frames(5);
        assertEquals(60, GameCore.player.posX);
        press(host, BACK);
        for (int i = 0; i < 4; i++) press(host, DOWN);
        press(host, FIRE);
        assertEquals(14, GameCore.gameState);
        press(host, YES);
        host.untilState(2, 30);
    }

    @Test
    public void backPausesAgainAfterATapOnASoftKey() throws Exception {
        GameHost host = newGame();
        press(host, BACK);
        assertEquals(14, GameCore.gameState);
        host.drag(450, 305, 450, 305, 0);
        host.frames(3);
        assertEquals("the tapped Back soft key resumes, and does not pause again", 8, GameCore.gameState);
        press(host, BACK);
        assertEquals("Back pauses", 14, GameCore.gameState);
    }

    @Test
    public void theEnemyKillsTheHeroAndTheRetryQuestionRestartsOrQuits() throws Exception {
        GameHost host = newGame();
        GameActor hero = GameCore.player;
        int full = hero.health;
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, RIGHT));
        host.untilState(12, 400);
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, RIGHT));
        assertEquals(0, hero.health);
        assertEquals("dying", 49, hero.state);
        host.frames(5);
        press(host, YES);
        host.untilState(8, 100);
        host.frames(5);
        assertEquals("back at the checkpoint (the start)", 60, GameCore.player.posX);
        assertEquals(full, GameCore.player.health);
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, RIGHT));
        host.untilState(12, 400);
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, RIGHT));
        host.frames(5);
        press(host, BACK);
        host.untilState(2, 30);
    }

    @Test
    public void levelCompleteSavesTheTallyAndContinueResumesAfterARestart() throws Exception {
        GameHost host = newGame();
        finishLevel(host);
        host.frames(200);
        // 200 base + 50 for the enemy + 50 for the item + 150 time bonus (under 180 s), slot 0 level 0.
        assertEquals(450, (save()[44] & 0xFF) | (save()[45] & 0xFF) << 8);
        assertEquals("furthest level", 1, save()[8]);
        assertEquals("next level", 1, save()[11]);
        assertEquals("objectives of level 0", 1, save()[143]);
        assertEquals("objectives found", 1, save()[161]);
        assertEquals("the second row counts the retries", "Retries", GameCore.getLabel(0, 71));
        byte[] stored = new byte[512];
        SaveStorage.open("/pop.sav", false).loadSlot(1, stored, 0);
        assertEquals(1, stored[11]);
        press(host, YES);
        host.untilState(9, 30);
        assertEquals("the next level's intro", 1, GameCore.levelIndex);

        // A new start of the app reads the save: the main menu offers Continue first (menu 3).
        host = GameHost.mainMenu();
        assertEquals(3, GameCore.menuPage);
        press(host, FIRE);
        host.untilState(9, 30);
        assertEquals(1, GameCore.levelIndex);
        assertEquals(0, GameCore.selectedSlot);
        startPlay(host);
    }

    @Test
    public void finishingTheLastLevelUnlocksTheNextDifficulty() throws Exception {
        // Slot 1 stands at the last level (8) with every level before it done; the app restarts.
        GameHost host = continueAt(8);
        finishLevel(host);
        host.frames(200);
        assertEquals(1, save()[6]);
        assertEquals(9, save()[8]);
    }

    @Test
    public void theRunLevelIsPlayedToItsResults() throws Exception {
        // Level 2 is a type-4 (depth-scrolling) level: clouds, the in-map cells read through the
        // 24x24 lookup, and the player runs ahead to the end trigger by itself, walking onto the
        // item in the lane on the way.
        GameHost host = continueAt(2);
        assertEquals("the out-of-map floor row", 20, GameCore.getTile(3, 15));
        assertEquals(0, GameCore.getTile(3, 5));
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, RIGHT));
        for (int i = 0; i < 100 && GameCore.scores[3] == 0; i++) host.frames(1);
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, RIGHT));
        host.untilState(15, 600);
        assertTrue("seconds of running", GameCore.scores[2] >= 3000);
        host.frames(5);
        assertEquals("next level", 3, save()[11]);
        assertEquals("objectives found in level 2", 1, save()[165]);
    }

    @Test
    public void theHeroClimbsTheStepAndTheVineThenPullsUpOntoThePlatform() throws Exception {
        GameHost host = newGame();
        GameActor hero = GameCore.player;
        walkOntoTheStep(host);
        assertEquals("on top of the step (rows 11-12)", 263, hero.posY);
        beatTheEnemy(host);
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, RIGHT));
        for (int i = 0; i < 40 && hero.posX < 400; i++) host.frames(1);
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, RIGHT));
        host.frames(10);
        // Holding up at the vine (columns 18-19): the hero grabs it (22) and leaps a tile up (67),
        // then jumps at the platform's edge (row 10), grabs it and pulls up (30).
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 19));
        boolean grabbed = false, pulledUp = false;
        int top = hero.posY;
        for (int i = 0; i < 40; i++) {
            host.frames(1);
            grabbed |= hero.state == 22 && hero.posX >= 432 && hero.posX < 480;
            if (grabbed) top = Math.min(top, hero.posY);
            pulledUp |= hero.state == 30;
        }
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 19));
        host.frames(10);
        assertTrue("grabs the vine", grabbed);
        assertTrue("leaps up off the vine", top <= 287);
        assertTrue("grabs the ledge and pulls up", pulledUp);
        assertEquals("stands on the platform", 239, hero.posY);
    }

    @Test
    public void theSecondLevelOpensAStoryPageACutsceneAndHandsControlToThePartnerAndBack() throws Exception {
        GameHost host = continueAt(1);
        GameActor hero = GameCore.player, partner = GameCore.enemy;
        // The trigger at column 5 starts event 309: a story page (state 21), then the camera pans.
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, RIGHT));
        host.untilState(21, 60);
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, RIGHT));
        host.frames(60);
        press(host, FIRE);
        assertEquals(8, GameCore.gameState);
        int heroX = hero.posX;
        host.frames(30);
        assertTrue("the cutscene runs", GameCore.cinematic);
        assertTrue("the camera pans to the item", GameCore.cameraX > heroX);
        press(host, BACK);
        assertFalse("Back skips the cutscene", GameCore.cinematic);
        assertEquals("no pause", 8, GameCore.gameState);
        walkOntoTheStep(host);
        beatTheEnemy(host);
        // The trigger at column 28 hands control to the partner, the one at column 33 back.
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, RIGHT));
        for (int i = 0; i < 100 && !GameActor.altMode; i++) host.frames(1);
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, RIGHT));
        assertTrue("the partner takes over", GameActor.altMode);
        host.frames(40);
        press(host, FIRE);
        heroX = hero.posX;
        int partnerX = partner.posX;
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, RIGHT));
        for (int i = 0; i < 100 && GameActor.altMode; i++) host.frames(1);
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, RIGHT));
        assertFalse("the hero takes over again", GameActor.altMode);
        assertEquals("the hero waits meanwhile", heroX, hero.posX);
        assertTrue("the partner walked", partner.posX > partnerX);
        host.frames(40);
        press(host, FIRE);
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, RIGHT));
        host.untilState(15, 100);
    }

    @Test
    public void theTileMapReadsSolidOutsideAndTheLevelsCellsInside() throws Exception {
        newGame();
        assertEquals(20, GameCore.getTile(-1, 5));
        assertEquals(20, GameCore.getTile(40, 5));
        assertEquals(20, GameCore.getTile(5, 15));
        assertEquals("above the map", 20, GameCore.getTile(5, -1));
        assertEquals("floor", 20, GameCore.getTile(5, 13));
        assertEquals("step", 20, GameCore.getTile(12, 11));
        assertEquals("vine", 4, GameCore.getTile(18, 6));
        assertEquals("air", 0, GameCore.getTile(5, 5));
        GameCore.setTile(5, 5, 20);
        assertEquals(20, GameCore.getTile(5, 5));
        GameCore.setTile(40, 5, 20);
        GameCore.setTile(-1, 6, 20);
        assertEquals("writes outside the map are dropped, not wrapped to the next row", 8, GameCore.getTile(0, 6));
        assertEquals(0, GameCore.getTile(39, 5));
    }
}
