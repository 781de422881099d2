package com.solsatra.android.GloftPOPZ;

import android.graphics.Bitmap;

final class GameCore extends BaseGameScreen implements Callback, Runnable
{

    public static int frameCounter;

    public static int cameraX;

    public static int cameraY;

    private static int cursorMode;

    public static int cursorX;

    public static int cursorY;
    
    public static int boundMinX;
    
    public static int boundMaxX;
    
    public static int boundMinY;
    
    public static int boundMaxY;

    private static int animTick;

    private static int animPhase;

    public static int cameraTilt;

    static BitmapFont backdrop = null;

    public static int cameraDrift = -2048;

    private static int layerIndex = 1;

    private static BitmapFont font;

    public static BitmapFont[] spriteSets;

    private static BitmapSurface backgroundImage;

    private static CanvasGraphics graphics;

    public static int gameState;

    public static byte fadeLevel;

    public static boolean bonusActive;

    public static int pauseState;

    private static int bonusMapType = 4;

    private static int actionCount = 0;

    private static int bannerY = 166;

    private static int lockX = 150;

    public static int endCountdown;

    static final int[] levelTypes = {0, 0, 4, 0, 2, 4, 2, 3, 3};

    private static BitmapSurface curtainImage;

    private static CanvasGraphics mapCanvas = null;

    private static Actor[] activeSprites;

    private static int subState;

    private static int cooldown;

    private static int bgOffsetX = 36;

    private static int bgOffsetY = 24;

    public static int levelIndex;

    public static boolean cinematic;

    private static BitmapSurface backBuffer2;

    private static boolean soundOn;

    private static int hudTimer;

    public static int introTimer;

    public static int screenWidth;

    public static Actor player;

    public static int entityCount;

    private static int activeCount;

    private static int bulletCount;

    private static Actor[] actorSlots;

    private static boolean inputLocked;

    private static int keyFlags;

    private static int hitFlags;

    private static int dragCount;

    private static int frameFlags;

    private static int accumFlags;

    private static int clearFlags;

    private static int extraFlags;

    private static int pointerDownX;

    private static int pointerDownY;

    private static int dialogType;

    private static boolean hasTouched;

    public static int[] scores = new int[5];
    
    private static final int[] baseScores = { 200, 300, 500 };
    
    private static final int[] bonusSmall = { 50, 100, 150 };
    
    private static final int[] bonusMedium = { 150, 200, 300 };
    
    private static final int[] bonusGoals = { 100, 150, 200 };
    
    private static final int[] timeBonusC = { 50, 100, 150 };

    public static int selectedSlot = 0;

    static int gameMode = 0;

    private static int[] levelTimes = { 210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510 };

    private static int lastFocusX = -99999;

    private static int lastFocusY = -99999;

    public static Actor[] entities = new Actor[GameCore.maxEntities];

    public static int bestRankA = 0;

    public static int levelRank = 0;

    private static int objectDataCount = 0;

    private static byte[] saveData = new byte[512];

    private static boolean actionFired;

    private static void updateWorld()
    {
        // A type-34 lock is never re-evaluated. Another lock is kept only while the player plays
        // animation 124, 125 or 126.
        if (Actor.lockedTarget == null
                || Actor.lockedTarget.type != 34)
        {
            if (Actor.lockedTarget == null
                    || (player.animId != 124 && player.animId != 125
                            && player.animId != 126))
            {
                Actor.lockedTarget = null;
                Actor.pickupTarget = null;
                for (int i = 0; i < entityCount; i++)
                {
                    // The first active type-38 entity becomes the pickup target. Level type 4
                    // never gets one.
                    if (Actor.pickupTarget == null
                            & levelTypes[levelIndex] != 4)
                    {
                        if (entities[i] != null
                                && entities[i].type == 38)
                        {
                            if (entities[i].isActive())
                            {
                                Actor.pickupTarget = entities[i];
                            }
                        }
                    }
                    if (entities[i] == null
                            || (entities[i].type != 27 && entities[i].type != 53))
                    {
                        continue;
                    }
                    if (entities[i].isActive())
                    {
                        // A candidate must lie between 20 above and 100 below the player's y; both
                        // bounds are strict.
                        if (entities[i].y < player.y + 100
                                && entities[i].y > player.y - 20)
                        {
                            if (entities[i].isTargetable())
                            {
                                // keep the closest target
                                if (Actor.lockedTarget == null)
                                {
                                    Actor.lockedTarget = entities[i];
                                }
                                else
                                {
                                    // Both distances are refreshed before the comparison, because
                                    // a stored distance may be stale.
                                    Actor.lockedTarget.updateDistance();
                                    entities[i].updateDistance();
                                    if (entities[i].distance < Actor.lockedTarget.distance)
                                    {
                                        Actor.lockedTarget = entities[i];
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        player.step();
        if (player.owner != null)
        {
            player.owner.step();
        }
        if (player.attached != null)
        {
            player.attached.step();
        }
        for (int i = 0; i < entityCount; i++)
        {
            // Type 15 always steps. Other entities step only if flag 0x100 is clear and either
            // they are alive and lack 0x20, or they carry 0x10.
            if (entities[i] != null
                    && ((entities[i] != null
                            && (entities[i].flags & 0x100) == 0
                            && (entities[i].lifeState < 2
                            && (entities[i].flags & 0x20) == 0 || (entities[i].flags & 0x10) != 0)) || (entities[i] != null && entities[i].type == 15)))
            {
                entities[i].step();
                if (entities[i] != null && entities[i].attached != null)
                {
                    entities[i].attached.step();
                }
            }
        }
    }

    private static void updateActors()
    {
        for (int i = 0; i < entityCount; i++)
        {
            if (entities[i] != null
                    && entities[i] != null
                    && (entities[i].flags & 0x100) == 0
                    && (entities[i].lifeState < 2
                    && (entities[i].flags & 0x20) == 0 || (entities[i].flags & 0x10) != 0))
            {
                if (entities[i].type == 30
                        || entities[i].type == 47
                        || entities[i].type == 50
                        || entities[i].type == 55
                        || entities[i].type == 56
                        || entities[i].type == 65
                        || entities[i].type == 66
                        || (entities[i].type == 2 && entities[i].owner != null && entities[i].owner.type == 65)
                        || entities[i].type == 29
                        || entities[i].type == 57
                        || entities[i].type == 3
                        || (entities[i].type == 68 && entities[i].animId == 5)
                        || (entities[i].type == 53 && (entities[i].animId == 26
                        || entities[i].animId == 12 || entities[i].animId == 19 || entities[i].animId == 20
                        || entities[i].animId == 21 || entities[i].animId == 27)))
                {
                    // Type 65 is held still while input is locked.
                    if (entities[i].type != 65 ||
                            !inputLocked)
                    {
                        entities[i].step();
                    }
                }
                if (entities[i] != null
                        && (((entities[i].type == 53 || entities[i].type == 27) && entities[i].health <= 0) || entities[i].type == 75))
                {
                    entities[i].step();
                }
            }
        }
        Actor.cleanup();
    }

    private static void tickFrame()
    {
        try
        {
            int i;
            activeCount = 0;
            bonusActive = false;
            // activeCount counts awake, living entities of type 27 or 34, rebuilt from zero every
            // frame.
            for (i = 0; i < entityCount; i++)
            {
                if (entities[i] == null)
                {
                    continue;
                }
                Actor a = entities[i];
                if (a != null)
                {
                    if (a.isCarried()
                            && player.animId == 93)
                    {
                        bonusActive = true;
                        // A carried entity without a direction is given -1, so it always has one
                        // while the bonus is active.
                        if (a.moveDir == 0)
                        {
                            a.moveDir = -1;
                        }
                    }
                    if ((a.type == 27 || a.type == 34)
                            && a.awake
                            && a.health > 0)
                    {
                        activeCount++;
                    }
                }
            }
            if (gameMode == 2)
            {
                Actor.updateSurvival();
            }
            if (isBossActive())
            {
                tickBoss();
            }
            // While a cinematic, the intro or pause is running, only the selected actor types
            // move. The player, targeting and effects stay frozen.
            if (cinematic
                    || introTimer != 0
                    || pauseState == 1)
            {
                updateActors();
            }
            else
            {
                updateWorld();
                Actor.updateEffects();
                Actor.frameCount++;
                if (gameMode == 1
                        && (scores[2] / 1000) > levelTimes[levelIndex])
                {
                    changeScene(12);
                }
            }
            Actor.cleanup();
            // Boss steps run until the boss ends or releases the lock. Then every input flag is
            // cleared, so presses made during the lock have no effect afterwards.
            if (inputLocked)
            {
                while (isBossActive()
                        && inputLocked)
                {
                    tickBoss();
                    updateActors();
                }
                inputLocked = false;
                frameFlags = 0;
                accumFlags = 0;
                keyFlags = 0;
                clearFlags = 0;
                hitFlags = 0;
                extraFlags = 0;
                dragCount = 0;
                Actor.resetInput();
            }
            updateBubbles();

            updateCamera(layerIndex);

            drawMapFrame();

            if (pauseState == 1)
            {
                updateTitleAnimation();
            }
            if (endCountdown >= 1)
            {
                // slide the player back to the middle of the screen
                if (Math.abs(player.x - screenWidth / 2) > 5)
                {
                    player.x += (screenWidth / 2 - player.x) / 2;
                }
                endCountdown++;
                // Starting at 1, the scene changes on the 49th frame. The return also skips the
                // pause check.
                if (endCountdown >= 50)
                {
                    changeScene(15);
                    return;
                }
            }
            // pause by key or by touching the top right corner
            if (((keyFlags & 0x20000) != 0
                    && !cinematic && pauseState != 1 && endCountdown < 1
                    && !actionFired)
                    || ((keyFlags & 0x100000) != 0
                    && hasTouched
                    && pointerDownX > 410
                    && pointerDownY > 0
                    && pointerDownX < 490
                    && pointerDownY < 50
                    && !cinematic
                    && pauseState != 1
                    && endCountdown < 1))
            {
                subState = 0;
                changeScene(14);
            }
        }
        catch (Exception ex)
        {
            // A failing frame is only logged, so the game loop keeps running.
            ex.printStackTrace();
        }
    }

    private static void drawMapFrame()
    {
        // The map buffer is created on first use. It is RGB_565, so it holds no alpha.
        if (backBuffer2 == null
                || mapCanvas == null)
        {
            System.out.println("----------------------->>>BackBuffer for MAP");
            backBuffer2 = new BitmapSurface(Bitmap.createBitmap(480, 320, Bitmap.Config.RGB_565));
            mapCanvas = backBuffer2.beginDraw();
        }

        CanvasGraphics prev = graphics;
        graphics = mapCanvas;

        if (levelTypes[levelIndex] != 4)
        {
            graphics.setClip(0, 0, 480, 320);
            // redraw the map only when the camera has moved
            if (lastFocusX != cameraX || lastFocusY != cameraY)
            {
                lastFocusX = cameraX;
                lastFocusY = cameraY;
                addScore(cameraX, cameraY);
            }
        }

        drawBackdrop();

        graphics = prev;
        graphics.drawImage(backBuffer2, 0, 0, 0);

        drawClouds();

        drawSnowflakes(240, 140);

        drawWorld();

        if (Actor.titleVisible)
        {
            drawTitleBar(0);
        }

        Actor.drawProjectiles();

        Actor.drawEffects();

        if ((!isBossActive() || !cinematic) && (gameState != 21 || dialogType != 2))
        {
            drawHud();

            if (gameMode == 1)
            {
                // The remaining time is clamped to "00 : 00" rather than shown as negative.
                String t = (levelTimes[levelIndex] - (scores[2] / 1000)) > 0 ? formatTime(levelTimes[levelIndex] - (scores[2] / 1000)) : "00 : 00";
                font.setCurrentFrame(0);
                font.drawTextAt(graphics, t, 200, 30, 3);
            }
        }

        drawFadeBars();

        if (isBossActive() && cinematic)
        {
            drawMenuLabels(getLabel(objectDataCount, 20), "", false, false);
        }

        // fadeLevel counts down by one per frame, which slides the curtain out over that many
        // frames.
        if (fadeLevel > 0)
        {
            drawCurtain();
            fadeLevel--;
        }
    }

    private static void drawCurtain()
    {
        if (curtainImage == null)
        {
            // vertical strip fading from opaque to transparent, one row copied down
            int h = 320;
            int wi = 20;
            int size = h * wi;
            int array[] = new int[size];
            for (int r = 0; r < h; r++)
            {
                if (r == 0)
                {
                    for (int c = 0; c < wi; c++)
                    {
                        int a = 255 - c * 255 / wi;
                        int b = 197 - c * 0 / wi;
                        int c1 = 0 - c * 0 / wi;
                        int d = (a & 0xFF) << 24 | (b & 0xFF) << 16 | (c1 & 0xFF) << 8 | (0 - c * 0 / wi) & 0xFF;
                        array[r * wi + c] = d;
                    }
                }
                else
                {
                    System.arraycopy(array, 0, array, r * wi, wi);
                }
            }

            Bitmap.Config confType = Bitmap.Config.ARGB_4444;
            Bitmap temp = null;
            temp = Bitmap.createBitmap(array, wi, h, confType);
            curtainImage = new BitmapSurface(temp);
        }

        // The left strip sits at fadeLevel - 20. The right one is mirrored (transform 2) and sits
        // at 480 - fadeLevel. Both move out of view as fadeLevel drops.
        graphics.drawImageTransformed(curtainImage, 0, 0, 20, 320, 0, fadeLevel - 20, 0, 0);
        graphics.drawImageTransformed(curtainImage, 0, 0, 20, 320, 2, 480 - fadeLevel, 0, 0);
    }

    private static void drawBackdrop()
    {
        if (levelTypes[levelIndex] == 4)
        {
            spriteSets[29].anchorX = spriteSets[29].anchorY = 100;
            // parallax offsets of the two background layers
            int farX = (player.x - screenWidth / 2) * -18 / (screenWidth / 2);
            int nearX = (player.x - screenWidth / 2) * -12 / (screenWidth / 2);
            // The starting values 36 and 24 mark the first paint, which fills the whole area. They
            // lie outside the reachable range while player.x stays within the screen. Later frames
            // refill only the top 5 rows, and only when an offset changes.
            if (bgOffsetX == 36 && bgOffsetY == 24)
            {
                graphics.setColor(6517877);
                graphics.fillRect(0, 37, 480, 283);
                spriteSets[29].drawFrame(graphics, 1, farX, 37, 0, 0, 0);
                spriteSets[29].drawFrame(graphics, 2, farX, 37, 0, 0, 0);
                bgOffsetX = farX;
                bgOffsetY = nearX;
            }
            else if (farX != bgOffsetX || nearX != bgOffsetY)
            {
                graphics.setColor(6517877);
                graphics.fillRect(0, 37, 480, 5);
                spriteSets[29].drawFrame(graphics, 1, farX, 37, 0, 0, 0);
                spriteSets[29].drawFrame(graphics, 2, nearX, 37, 0, 0, 0);
                bgOffsetX = farX;
                bgOffsetY = nearX;
            }
        }
    }

    private static void drawClouds()
    {
        if (levelTypes[levelIndex] == 4)
        {
            if (activeSprites == null)
            {
                activeSprites = new Actor[2];
                for (int i = 0; i < activeSprites.length; i++)
                {
                    activeSprites[i] = new Actor();
                    activeSprites[i].sprite = spriteSets[29];
                    activeSprites[i].type = 43;
                    activeSprites[i].setAnimation(0);
                    // The second cloud starts 260 further along z than the first, so the two are
                    // staggered.
                    activeSprites[i].z = (cameraTilt >> 8) - 520 + randomRange(-6, 0) - i * -520 / 2;
                    activeSprites[i].x = randomRange(0, screenWidth);
                    activeSprites[i].y = 140;
                }
            }
            graphics.setClip(0, 37, 480, 283);
            for (int i = 0; i < activeSprites.length; i++)
            {
                // recycle a cloud that has passed the camera
                if (activeSprites[i].z > (cameraTilt >> 8) - 96)
                {
                    activeSprites[i].z = (cameraTilt >> 8) - 520 + randomRange(-6, 0);
                    activeSprites[i].x = randomRange(0, screenWidth / 2);
                    activeSprites[i].y = 140;
                }
                activeSprites[i].draw(cameraX, cameraY);
                if (activeSprites[i].width < 300)
                {
                    // repeat narrow clouds across the screen on both sides
                    int baseX = activeSprites[i].x;
                    // For a 100-wide cloud, k runs from 1 to 3, giving six copies spaced 480
                    // apart. The true x is restored afterwards.
                    for (int k = 1; k < 300 / activeSprites[i].width + 1; k++)
                    {
                        activeSprites[i].x = k * 480 + baseX;
                        activeSprites[i].draw(cameraX, cameraY);
                        activeSprites[i].x = baseX - k * 480;
                        activeSprites[i].draw(cameraX, cameraY);
                    }
                    activeSprites[i].x = baseX;
                }
            }
        }
    }

    private static void updateBubbles()
    {
        if (levelTypes[levelIndex] == 4)
        {
            if (actorSlots == null)
            {
                // Twenty bubbles are spread along z behind the player, each 24 to 72 behind the
                // previous one. Each is registered with addActor.
                actorSlots = new Actor[20];
                int z = player.z;
                for (int i = 0; i < actorSlots.length; i++)
                {
                    z -= randomRange(24, 72);
                    actorSlots[i] = new Actor();
                    actorSlots[i].linkId = -1;
                    actorSlots[i].lifeState = 0;
                    actorSlots[i].type = 41;
                    actorSlots[i].sprite = spriteSets[27];
                    actorSlots[i].setAnimation(randomRange(6, 8));
                    actorSlots[i].animFrame = 0;
                    // Bubbles spawn either left of the screen or at 288 to 432, never in between.
                    if (randomRange(0, 2) == 0)
                    {
                        actorSlots[i].x = randomRange(-144, 0);
                    }
                    else
                    {
                        actorSlots[i].x = randomRange(288, 432);
                    }
                    actorSlots[i].y = 140;
                    actorSlots[i].z = z;
                    addActor(actorSlots[i]);
                }
            }
            for (int i = 0; i < actorSlots.length; i++)
            {
                // move the first passed one behind its predecessor
                if (actorSlots[i].z > (cameraTilt >> 8) - 96)
                {
                    int prev = i - 1;
                    if (prev < 0)
                    {
                        prev = actorSlots.length - 1;
                    }
                    actorSlots[i].setAnimation(randomRange(6, 8));
                    if (randomRange(0, 2) == 0)
                    {
                        actorSlots[i].x = randomRange(-144, 0);
                    }
                    else
                    {
                        actorSlots[i].x = randomRange(288, 432);
                    }
                    actorSlots[i].z = actorSlots[prev].z - randomRange(24, 72);
                    return;
                }
            }
        }
    }

    private static void resetScores()
    {
        for (int i = 0; i < 5; i++)
        {
            scores[i] = 0;
        }
    }

    private static void updateAndDrawResults()
    {
        // All scoring and save writes happen once, on the first results frame. Later frames only
        // redraw the staggered figures.
        if (frameCounter == 1)
        {
            resetGameState2();

            int levelScore = baseScores[selectedSlot];
            int screwScore = scores[0] * bonusSmall[selectedSlot];
            int kidsScore = scores[3] * bonusSmall[selectedSlot];
            int timeBonus;

            int t = scores[2] / 1000;
            // Time bonus tiers, by whole seconds: under 180, under 300, under 600, then nothing.
            if (t < 180)
            {
                timeBonus = bonusMedium[selectedSlot];
            }
            else if (t < 300)
            {
                timeBonus = bonusGoals[selectedSlot];
            }
            else if (t < 600)
            {
                timeBonus = timeBonusC[selectedSlot];
            }
            else
            {
                timeBonus = 0;
            }

            // Example for slot 1 with 2 screws, 1 kid and 200 s: 300 + 2*100 + 1*100 + 150 = 750.
            // The display branch below adds up the same parts and must stay in step with this sum.
            int totalScore = levelScore + screwScore + kidsScore + timeBonus;

            // save values are little-endian shorts
            if (gameMode == 2)
            {
                // Save values are 16-bit little-endian: the low byte sits at the lower index. 300
                // is stored as 44 at index i and 1 at index i+1. They are read back as signed
                // shorts, so the comparisons below work only up to 32767.
                short minn = (short) ((saveData[216] & 0xff) << 8 | saveData[215] & 0xff);
                short maxx = (short) ((saveData[218] & 0xff) << 8 | saveData[217] & 0xff);

                int minn2 = scores[2] / 1000;
                int maxx2 = scores[0];
                if (minn2 > minn)
                {
                    short value = (short) minn2;
                    saveData[215] = (byte) (value & 0xff);
                    saveData[216] = (byte) (value >>> 8 & 0xff);
                }
                if (maxx2 > maxx)
                {
                    short value = (short) maxx2;
                    saveData[217] = (byte) (value & 0xff);
                    saveData[218] = (byte) (value >>> 8 & 0xff);
                }
            }

            else if (gameMode == 1)
            {
                // Per-level best score, two bytes per level. Levels 0 to 8 fill bytes 98 to 115.
                int scoreIndex = levelIndex * 2 + 98;
                short hScore = (short) ((saveData[scoreIndex + 1] & 0xff) << 8 | saveData[scoreIndex] & 0xff);
                if (totalScore > hScore)
                {
                    short value = (short) totalScore;
                    saveData[scoreIndex] = (byte) (value & 0xff);
                    saveData[scoreIndex + 1] = (byte) (value >>> 8 & 0xff);
                }

                // The stored time is capped at the level limit, so a run that timed out is saved
                // at that limit.
                int nTime = scores[2] / 1000;
                if (nTime > levelTimes[levelIndex])
                {
                    nTime = levelTimes[levelIndex];
                }
                // Best time per level sits in bytes 125 to 142. Zero means no time has been
                // recorded yet. Otherwise the lower time wins.
                int timeIndex = levelIndex * 2 + 125;
                short hTime = (short) ((saveData[timeIndex + 1] & 0xff) << 8 | saveData[timeIndex] & 0xff);
                if (hTime == 0
                        || nTime < hTime)
                {
                    short value = (short) nTime;
                    saveData[timeIndex] = (byte) (value & 0xff);
                    saveData[timeIndex + 1] = (byte) (value >>> 8 & 0xff);
                }
            }
            else
            {
                // Story scores are kept per slot, 18 bytes per slot. For example, slot 1, level 3
                // is 44 + 18 + 6 = 68.
                int scoreIndex = selectedSlot * 9 * 2 + 44 + levelIndex * 2;
                short hScore = (short) ((saveData[scoreIndex + 1] & 0xff) << 8 | saveData[scoreIndex] & 0xff);
                if (totalScore > hScore)
                {
                    short value = (short) totalScore;
                    saveData[scoreIndex] = (byte) (value & 0xff);
                    saveData[scoreIndex + 1] = (byte) (value >>> 8 & 0xff);
                }

                // The objective total for the level is always overwritten, not compared.
                int totalIndex = levelIndex * 2 + 143;
                short total = (short) Actor.objectiveCount;
                saveData[totalIndex] = (byte) (total & 0xff);
                saveData[totalIndex + 1] = (byte) (total >>> 8 & 0xff);

                int nOb = scores[3];
                int obIndex = selectedSlot * 9 * 2 + 161 + levelIndex * 2;
                short hOb = (short) ((saveData[obIndex + 1] & 0xff) << 8 | saveData[obIndex] & 0xff);
                if (nOb > hOb)
                {
                    short value = (short) nOb;
                    saveData[obIndex] = (byte) (value & 0xff);
                    saveData[obIndex + 1] = (byte) (value >>> 8 & 0xff);
                }
                // at least 80% of the objectives found
                if (nOb * 100 / Actor.objectiveCount >= 80)
                {
                    saveData[levelIndex + 116] = 1;
                }

                saveData[selectedSlot + 14] = (byte) bestRankA;
                saveData[selectedSlot * 9 + 17 + levelIndex] = (byte) levelRank;
                // levelIndex is advanced only after every write keyed by the finished level. From
                // here on it names the next level.
                levelIndex++;
                saveData[5] = (byte) selectedSlot;
                saveData[selectedSlot + 11] = (byte) levelIndex;
                // Bytes 8 onward keep the furthest level reached per slot, so replaying an earlier
                // level never lowers it.
                if (saveData[selectedSlot + 8] < levelIndex)
                {
                    saveData[selectedSlot + 8] = (byte) levelIndex;
                }

                // all levels passed
                if (levelIndex >= 9)
                {
                    if (selectedSlot == 0)
                    {
                        saveData[6] = 1;
                    }
                    else if (selectedSlot == 1)
                    {
                        saveData[7] = 1;
                    }
                }
                saveProgress(true);
            }
        }

        if (backgroundImage == null)
        {
            loadBackground(0);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);

        drawFadeStrip(0, 0, 480, 320, 0xB0000000);

        backdrop.drawSequenceFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
        backdrop.drawSequenceFrame(graphics, 17, 0, 240, 0, 0, 0, 0);

        if (gameMode == 2)
        {
            font.setCurrentFrame(0);
            int kills = scores[0];
            int rBonus;
            if (frameCounter > 0)
            {
                font.drawTextAt(graphics, getLabel(objectDataCount, 70), 15, 105, 6);
                font.drawTextAt(graphics, "" + kills, 465, 105, 10);
                // Survival total: 50 per kill plus 10 per second. For 12 kills in 95 s that is 600
                // + 950 = 1550, shown with the time 1:35.
                rBonus = kills * bonusSmall[0] + 0;
            }
            else
            {
                rBonus = 0;
            }
            if (frameCounter > 10)
            {
                font.drawTextAt(graphics, getLabel(objectDataCount, 73), 15, 140, 6);

                int tim2 = scores[2] / 1000;
                int getScoreByTim = tim2 * 10;

                String tim = tim2 / 60 + ":";
                int s = tim2 % 60;
                if (s < 10)
                {
                    tim += "0";
                }

                font.drawTextAt(graphics, tim + s, 466, 140, 10);
                rBonus += getScoreByTim;
            }
            font.drawTextAt(graphics, getLabel(objectDataCount, 75), 15, 245, 6);
            font.drawTextAt(graphics, "" + formatNumber(rBonus), 465, 245, 10);
        }
        else
        {
            font.setCurrentFrame(0);
            for (int i = 0; i < 4; i++)
            {
                // Each row appears 10 frames after the one before it, which gives the tally a
                // reveal effect.
                if (frameCounter > i * 10)
                {
                    font.drawTextAt(graphics, getLabel(objectDataCount, i + 70), 15, i * 35 + 70, 6);
                }
            }
            int totalScore = baseScores[selectedSlot];
            int screws;
            screws = scores[0];
            if (frameCounter > 0)
            {
                font.drawTextAt(graphics, "" + screws, 465, 70, 10);
                totalScore += screws * bonusSmall[selectedSlot];
            }

            if (frameCounter > 10)
            {
                screws = scores[1];
                font.drawTextAt(graphics, "" + screws, 465, 105, 10);
            }

            if (frameCounter > 20)
            {
                screws = scores[3];
                font.drawTextAt(graphics, screws + "/" + Actor.objectiveCount, 465, 140, 10);
                totalScore += screws * bonusSmall[selectedSlot];
            }
            if (frameCounter > 30)
            {
                int tim2 = scores[2] / 1000;
                int getScoreByTim = 0;
                if (tim2 < 180)
                {
                    getScoreByTim = bonusMedium[selectedSlot];
                }
                else if (tim2 < 300)
                {
                    getScoreByTim = bonusGoals[selectedSlot];
                }
                else if (tim2 < 600)
                {
                    getScoreByTim = timeBonusC[selectedSlot];
                }
                int m = tim2 / 60;
                int s = tim2 % 60;
                String tim = m + ":";
                if (s < 10)
                {
                    tim += "0";
                }
                tim += s;

                font.drawTextAt(graphics, tim, 466, 175, 10);
                totalScore += getScoreByTim;
            }

            font.drawTextAt(graphics, getLabel(objectDataCount, 75), 15, 245, 6);

            font.drawTextAt(graphics, "" + formatNumber(totalScore), 465, 245, 10);
        }

        if (gameMode == 1 || gameMode == 2
                || (gameMode == 0 && levelIndex >= 9))
        {
            drawMenuLabels(getLabel(objectDataCount, 76), "", true, false);
        }
        else
        {
            drawMenuLabels(getLabel(objectDataCount, 76), getLabel(objectDataCount, 17), true, false);
        }

        if (gameMode == 1 || gameMode == 2)
        {
            if ((keyFlags & 0x20000) != 0)
            {
                changeScene(2);
            }
        }
        else
        {
            // This mask is tested before 0x20000 and does not contain that bit, so the two
            // branches cannot both fire in one frame.
            if ((keyFlags & 0x50020) != 0)
            {
                if (levelIndex < 9)
                {
                    changeScene(9);
                }
            }
            else if ((keyFlags & 0x20000) != 0)
            {
                subState = 0;
                changeScene(2);
            }
        }
    }
}
