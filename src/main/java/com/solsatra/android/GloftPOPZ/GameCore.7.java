package com.solsatra.android.GloftPOPZ;

import android.graphics.Bitmap;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class GameCore extends BaseGameScreen implements Callback, Runnable {
    /**
     * selectedAction holds this value when no action was touched this frame.
     */
    private static final int ACTION_MENU_START = -1;
    public static int frameCounter;
    public static int cameraX;
    public static int cameraY;
    private static int renderOffsetX;
    private static int renderOffsetY;
    public static int cursorX;
    public static int cursorY;
    public static int boundMinX;
    public static int boundMaxX;
    public static int boundMinY;
    public static int boundMaxY;
    private static BitmapFont font;
    private static BitmapFont bodyFont;
    public static BitmapFont[] spriteSets;
    private static CanvasGraphics graphics;
    public static int gameState;
    public static byte fadeLevel;
    public static int pauseState;
    public static int endCountdown;
    private static Actor[] activeSprites;
    public static Actor configData;
    private static int auxCounter;
    public static Actor activeMusic;
    private static int loadStep;
    private static boolean pendingFlag;
    private static boolean readyFlag;
    private static BitmapSurface cachedImage;
    private static BitmapFont cachedFont;
    private static CanvasGraphics cachedGraphics;
    public static int levelIndex;
    public static boolean cinematic;
    private static BitmapSurface mapImage;
    public static CanvasGraphics mapCanvas2;
    private static int[][] tempPixels;
    private static boolean bufferReady;
    private static Actor headerSprite;
    private static Actor hudActorB;
    public static Actor buttonSprite1;
    private static Actor buttonSprite2;
    private static int meterDelta;
    public static int meterDeltaB;
    public static int lives;
    public static int introTimer;
    private static int introX;
    public static Actor counterActor;
    public static int counterStep;
    private static Actor progressActor;
    public static Actor playerSprite;
    public static int progressWidth;
    public static int progressTicks;
    private static byte[] levelHeader;
    private static int[] sinTable;
    public static Actor player;
    public static Actor enemy;
    public static Actor bossEntity;
    public static Actor auxEntity;
    public static int entityCount;
    private static int activeCount;
    private static Actor[] actorSlots;
    private static byte[] chunkData;
    public static int lastTileIndex;
    private static int keyFlags;
    private static InputStream resourceStream;
    private static int bytesRead;
    private static short songHeaderA;
    private static int[] offsetTable;
    private static short segmentCount;
    private static short[] segmentOffsets;
    private static int segmentIndex;
    private static byte[][][] mapLayers;
    private static short[] mapWidths;
    private static short[] mapHeights;
    private static int[][] entryOffsets;
    private static int lastInput;
    private static boolean cursorActive;
    private static int dialogType;
    private static int[] rainAngles;
    private static int[] rainSpeeds;
    private static boolean hasTouched;
    static BitmapFont backdrop = null;
    static BitmapFont buttonSpriteB = null;
    private static BitmapFont iconSprites = null;
    private static BitmapFont[] baseLayers = new BitmapFont[3];
    private static int controlMode = 2;
    private static int[] byteStack = new int[500];
    private static int lastCommand = -1;
    private static int actionCount = 0;
    private static long lastLogoTime = -1L;
    private static int menuCursor = 0;
    private static int bannerY = 166;
    /**
     * Indexed by levelIndex, so valid levels are 0 to 8. Type 4 shows the progress bar and the
     * extra button while no boss exists.
     */
    static final int[] levelTypes = {0,
            0,
            4,
            0,
            2,
            4,
            2,
            3,
            3};
    private static int bgOffsetX = 36;
    private static int bgOffsetY = 24;
    public static int[] scores = new int[5];
    static int gameMode = 0;
    public static byte mapScale = 52;
    public static int maxActors = 350;
    public static Actor[] entities = new Actor[maxActors];
    public static Actor[] drawList = new Actor[maxActors];
    private static int freeCount = 0;
    private static int[] unlockTable = new int[53];
    public static int bestRankA = 0;
    private static byte[][] imageDataA = new byte[3][];
    private static byte[][] imageDataB = new byte[3][];
    private static int objectDataCount = 0;
    static int firstEntryIndex = 4;
    private static int entryCount = 13;
    private static String[][] textTable = new String[slotsPerScreen * 7][];
    private static int focusIndex;
    private static boolean menuBuilt;
    public static volatile boolean altLabels;
    private static Vector menuItems2;
    private static Vector overlayItems;
    private static ClickArea background;
    private static ClickArea focusRegion;
    private static ClickArea activePanel;
    private static BitmapSurface imageA;
    private static BitmapSurface actionPadImage;
    private static BitmapSurface actionPadPressed;
    private static BitmapSurface gridImage;
    private static BitmapSurface gridPressed;
    private static int selectedAction;
    private static int[][] menuRects;
    private static boolean adShown;
    private static boolean ended;

    private static void drawHud() {
        if (endCountdown < 1) {
            graphics.setClip(0, 0, 480, 320);
            int offsetY;
            boolean render_enemyStatus;
            if (introTimer > 0) {
                // intro banner: the whole screen acts as one touch area until it is dismissed
                if (!menuBuilt || introTimer == 33) {
                    menuItems2.removeAllElements();
                    ClickArea area = new ClickArea(0, 0, 480, 320, 808, (byte) 0);
                    menuItems2.addElement(area);
                    background = null;
                    focusIndex = gameState;
                }
                if (introTimer == 33) {
                    ended = true;
                    introX = 420;
                }
                // The timer counts down from 33 but stops at 7 and waits there. Only a dismissal,
                // which sets it to 6, lets it run on to 0.
                if (introTimer != 7) {
                    introTimer--;
                }
                if (Actor.facingLeft) {
                    hudActorB.setSequence(9);
                    if (introTimer > 7) {
                        buttonSprite1.posX -= 4;
                    }
                } else {
                    hudActorB.setSequence(8);
                    if (introTimer > 7) {
                        buttonSprite1.posX += 4;
                    }
                }
                int true_charY = Actor.facingLeft ? enemy.posY : player.posY;
                true_charY -= 160;
                int barStart = true_charY - cameraY;
                // When the banner would start above y 15 it is moved down to 80 so it stays on
                // screen.
                if (barStart < 15) {
                    barStart = 80;
                }
                drawEntity(0, barStart, 480, 60);
                // The timer is decremented before this test. From 33 the label makes six 30-pixel
                // steps, 420 to 240, then holds until the timer drops below 7 and it slides off to
                // the left.
                if (introTimer > 26 || introTimer < 7) {
                    introX -= 30;
                }
                font.drawTextAt(graphics, getLabel(objectDataCount, Actor.facingLeft ? 77 : 78), introX, barStart + 23, 17);
                // The prompt blinks, visible 5 frames out of every 10.
                if (introTimer <= 26 && introTimer >= 7 && frameCounter % 10 < 5) {
                    font.drawTextWrapped(graphics, getLabel(objectDataCount, 39), 240, 240 - 20, 480, 17);
                }
                if (introTimer == 20) {
                    if (Actor.facingLeft) {
                        headerSprite.setSequence(12);
                    } else {
                        headerSprite.setSequence(7);
                    }
                }
                // The header slides up and back. At 33 the offset is 0, it falls to -60 at 21 and
                // -65 at 20, then climbs back by 5 per frame to 0 at 7 and below.
                offsetY = introTimer > 20 ? (introTimer - 33) * 5 : (introTimer > 7 ? (introTimer - 7) * -5 : 0);
                // A dismissal is accepted only while the timer is between 7 and 27. It comes from
                // key flags 0x10020 or from a touch on the full-screen area with code 808.
                if (introTimer < 28 && introTimer > 6 && ((keyFlags & 0x10020) != 0 || (hasTouched && lastInput == 808))) {
                    hasTouched = false;
                    ended = false;
                    menuBuilt = false;
                    introTimer = 6;
                    if (Actor.facingLeft) {
                        headerSprite.setSequence(12);
                    } else {
                        headerSprite.setSequence(7);
                    }
                }
                // The status bar switches sides at 20, the same frame the header sequence changes,
                // while the header is shifted furthest up.
                render_enemyStatus = introTimer >= 20 ? !Actor.facingLeft : Actor.facingLeft;
            } else {
                render_enemyStatus = Actor.facingLeft;
                if (Actor.facingLeft) {
                    buttonSprite1.posX = 480 - 43;
                    buttonSprite1.posY = 240 + 10;
                    if (!altLabels) {
                        buttonSprite1.posY = 80 + 3;
                    }
                    offsetY = 0;
                } else {
                    buttonSprite1.posX = 537;
                    buttonSprite1.posY = 240 + 10;
                    if (!altLabels) {
                        buttonSprite1.posY = 80 + 3;
                    }
                    offsetY = 0;
                }
            }

            headerSprite.posY += offsetY;
            headerSprite.drawAt(0, 0);

            headerSprite.renderSprite();
            headerSprite.posY -= offsetY;
            buttonSprite1.drawAt(0, 0);
            buttonSprite1.renderSprite();
            if (render_enemyStatus) {
                graphics.setColor(15289387);
                // The enemy bar is four 1-pixel lines in different colours. 150 hp maps to 71
                // pixels.
                graphics.fillRect(45, offsetY + 20, enemy.hp * 71 / 150, 1);
                graphics.setColor(16751710);
                graphics.fillRect(45, offsetY + 20 + 1, enemy.hp * 71 / 150, 1);
                graphics.setColor(9188641);
                graphics.fillRect(45, offsetY + 20 + 2, enemy.hp * 71 / 150, 1);
                graphics.setColor(14896935);
                graphics.fillRect(45, offsetY + 20 + 3, enemy.hp * 71 / 150, 1);
            } else {
                // The marker appears only once capacity is above the base 52. Its x uses the
                // larger of mapScale-meterDelta and mapScale-12. Example: mapScale 64 and
                // meterDelta 20 give 52*141/100+25 = 98.
                if (mapScale > 52) {
                    backdrop.drawSequenceFrame(graphics, 12, (mapScale - meterDelta > mapScale - 12 ? mapScale - meterDelta : mapScale - 12) * 141 / 100 + 25, offsetY + 15, 0, 0, 0);
                }
                graphics.setColor(16744576);
                // The bar scale is 141/100, so capacity 52 is 73 pixels and 88 is 124.
                graphics.fillRect(48, offsetY + 21, (player.hp + player.bonusHp) * 141 / 100, 4);
                // While meterDelta or meterDeltaB is positive, the bar length moves 1 unit per
                // frame toward its final value. Both counters are only decremented here.
                if (meterDelta > 0) {
                    graphics.setColor(15289387);
                    graphics.fillRect(48, offsetY + 21, (mapScale - meterDelta) * 141 / 100, 1);
                    graphics.setColor(16751710);
                    graphics.fillRect(48, offsetY + 21 + 1, (mapScale - meterDelta) * 141 / 100, 1);
                    graphics.setColor(9188641);
                    graphics.fillRect(48, offsetY + 21 + 2, (mapScale - meterDelta) * 141 / 100, 1);
                    graphics.setColor(14896935);
                    graphics.fillRect(48, offsetY + 21 + 3, (mapScale - meterDelta) * 141 / 100, 1);
                    meterDelta--;
                } else if (meterDeltaB > 0) {
                    graphics.setColor(15289387);
                    graphics.fillRect(48, offsetY + 21, (player.hp - meterDeltaB) * 141 / 100, 1);
                    graphics.setColor(16751710);
                    graphics.fillRect(48, offsetY + 21 + 1, (player.hp - meterDeltaB) * 141 / 100, 1);
                    graphics.setColor(9188641);
                    graphics.fillRect(48, offsetY + 21 + 2, (player.hp - meterDeltaB) * 141 / 100, 1);
                    graphics.setColor(14896935);
                    graphics.fillRect(48, offsetY + 21 + 3, (player.hp - meterDeltaB) * 141 / 100, 1);
                    meterDeltaB--;
                } else {
                    graphics.setColor(15289387);
                    graphics.fillRect(48, offsetY + 21, player.hp * 141 / 100, 1);
                    graphics.setColor(16751710);
                    graphics.fillRect(48, offsetY + 21 + 1, player.hp * 141 / 100, 1);
                    graphics.setColor(9188641);
                    graphics.fillRect(48, offsetY + 21 + 2, player.hp * 141 / 100, 1);
                    graphics.setColor(14896935);
                    graphics.fillRect(48, offsetY + 21 + 3, player.hp * 141 / 100, 1);
                }
            }
            drawProgressBar();

            if (gameState == 8) {
                if (!altLabels) {
                    if (gameState == 8 && (!isBossActive() || !cinematic) && (gameState != 21 || dialogType != 2) && !ended) {
                        if (!menuBuilt) {
                            // Each row is {x, y, w, h, code}. The areas are built once and rebuilt
                            // after menuBuilt is cleared.
                            for (int let = 0; let < menuRects.length; let++) {
                                int rectX;
                                int rectY;
                                int rectW;
                                int rectH;
                                int rectCode;
                                rectX = menuRects[let][0];
                                rectY = menuRects[let][1];
                                rectW = menuRects[let][2];
                                rectH = menuRects[let][3];
                                rectCode = menuRects[let][4];
                                ClickArea area = new ClickArea(rectX, rectY, rectW, rectH, rectCode, (byte) 0);
                                menuItems2.addElement(area);
                                background = null;
                            }

                            // The pause corner shares code 808 with the intro's full-screen area.
                            ClickArea area = new ClickArea(480 - 70, 0, 80, 50, 808, (byte) 0);
                            overlayItems.addElement(area);
                            background = null;
                            focusIndex = gameState;
                            menuBuilt = true;
                        }
                        if (focusRegion != null) {
                            selectedAction = focusRegion.layer;
                        }
                        if (gridImage != null) {
                            graphics.drawImage(gridImage, 310, 250, 0);
                        }
                        if (actionPadImage != null) {
                            graphics.drawImage(actionPadImage, 390, 210, 0);
                        }
                        if (imageA != null) {
                            graphics.drawImage(imageA, 20, 185, 0);
                        }
                        if (selectedAction != ACTION_MENU_START) {
                            for (int let2 = 0; let2 < menuRects.length; let2++) {
                                // The last two rows never get a highlighted icon.
                                if (let2 < menuRects.length - 2 && selectedAction == menuRects[let2][4]) {
                                    iconSprites.drawSequenceFrame(graphics, let2, 20, 185, 0, 0, 0);
                                } else if (selectedAction == 1305) {
                                    GloftPOPZ.game.onKeyPressed(1305);
                                    GloftPOPZ.game.onKeyReleased(1305);
                                    graphics.drawImage(actionPadPressed, 382, 205, 0);
                                } else if (selectedAction == 1300) {
                                    graphics.drawImage(gridPressed, 310, 250, 0);
                                }
                            }
                        }
                        if (((!cursorActive && !adShown) || activePanel == null) || activePanel.layer != 808) {
                            backdrop.drawSequenceFrame(graphics, 48, 480 - 55, 15, 0, 0, 0);
                        } else {
                            backdrop.drawSequenceFrame(graphics, 49, 480 - 55, 15, 0, 0, 0);
                        }
                        // The selection lasts one frame and is set again from focusRegion on the
                        // next.
                        if (selectedAction != ACTION_MENU_START) {
                            selectedAction = ACTION_MENU_START;
                        }
                    }
                } else {
                    if (gameState == 8 && (!isBossActive() || !cinematic) && (gameState != 21 || dialogType != 2) && !ended) {
                        if (!menuBuilt) {
                            ClickArea area = new ClickArea(480 - 70, 0, 80, 50, 808, (byte) 0);
                            overlayItems.addElement(area);
                            background = null;
                            focusIndex = gameState;
                            menuBuilt = true;
                        }
                        if (((!cursorActive && !adShown) || activePanel == null) || activePanel.layer != 808) {
                            backdrop.drawSequenceFrame(graphics, 48, 480 - 55, 15, 0, 0, 0);
                        } else {
                            backdrop.drawSequenceFrame(graphics, 49, 480 - 55, 15, 0, 0, 0);
                        }
                    }
                }
            }
            if (gameMode != 2) {
                graphics.setClip(0, 0, 480, 320);
                font.drawTextAt(graphics, String.valueOf(scores[3]), 85, offsetY + 25, 20);
            }
            if (levelTypes[levelIndex] == 4 && bossEntity == null) {
                if (!altLabels) {
                    buttonSprite2.posY = 80 - 16;
                } else {
                    buttonSprite2.posY = 300 - 80;
                }
                buttonSprite2.drawAt(0, 0);
                buttonSprite2.renderSprite();
            }
        }
    }

    private static void updateCounter() {
        // Adding 240 and 160 to the camera places the counter at the centre of the 480x320 screen.
        counterActor.posX = cameraX + 240;
        counterActor.posY = cameraY + 160;
        counterActor.render();
        switch (counterActor.state) {
            case 0:
            case 1:
            case 2:
                if (counterActor.isAnimDone()) {
                    counterActor.setSequence(counterStep + 6);
                    counterStep++;
                }
                break;
            case 3:
            case 4:
            case 5:
                if (counterActor.isAnimDone()) {
                    changeScene(8);
                }
                break;
            case 6:
            case 7:
            case 8:
                if (counterActor.isAnimDone()) {
                    // On step 3, capacity grows by 12 and meterDelta is set to the gap to be
                    // filled. Example: capacity 52 becomes 64 with hp 40, so meterDelta is 24.
                    if (counterStep == 3) {
                        mapScale += 12;
                        meterDelta = mapScale - player.hp;
                        counterStep = 88;
                    } else if (counterStep == 88) {
                        graphics.setColor(16305415);
                        graphics.drawLine(counterActor.anchor[0] - cameraX, counterActor.anchor[1] - cameraY, (mapScale - meterDelta) * 141 / 100 + 46, 23);
                        graphics.setColor(15963916);
                        graphics.drawLine(counterActor.anchor[0] - 1 - cameraX, counterActor.anchor[1] - cameraY, (mapScale - meterDelta) * 141 / 100 + 45, 23);
                        graphics.drawLine(counterActor.anchor[0] + 1 - cameraX, counterActor.anchor[1] - cameraY, (mapScale - meterDelta) * 141 / 100 + 47, 23);
                        if (meterDelta <= 0) {
                            player.hp = mapScale;
                            counterStep = 0;
                        }
                    } else {
                        counterActor.setSequence(counterStep + 3);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void drawProgressBar() {
        if (levelTypes[levelIndex] == 4 && bossEntity == null) {
            if (altLabels) {
                progressWidth = 100;
            }
            if (progressActor == null) {
                progressActor = new Actor();
                progressActor.sprites = backdrop;
                progressActor.setSequence(0);
                progressActor.posX = 40 - 8;
                progressActor.posY = 75;
                progressWidth = 50;
            }
            if (playerSprite == null) {
                playerSprite = new Actor();
                playerSprite.sprites = spriteSets[17];
                playerSprite.setSequence(3);
            }
            graphics.setClip(0, 0, 480, 320);
            progressActor.drawAt(0, 0);
            progressActor.renderSprite();
            graphics.setColor(16711680);
            graphics.fillRect(35, 71, progressWidth, 3);
            graphics.setColor(16777215);
            graphics.drawRect(34, 70, 101, 4);
            playerSprite.drawAt(0, 0);
            playerSprite.renderSprite();
            progressTicks++;
            // After 6 frames the marker moves to y 960, below the 320-high screen.
            if (progressTicks >= 6) {
                playerSprite.posY = 960;
            }
        }
    }

    private static void initMapBuffer() {
        if (mapImage == null) {
            System.out.println("*****MAPBUFF_WIDTH: " + 24 * 21 + "   MAPBUFF_HEIGHT: " + 24 * 15 + ":::::" + "MAPBUFF_TWIDTH: " + 24 + "   MAPBUFF_THEIGHT: " + 24);
            // The buffer is 21x15 tiles of 24 pixels, 504x360, larger than the 480x320 screen.
            // RGB_565 has no alpha channel.
            mapImage = new BitmapSurface(Bitmap.createBitmap(24 * 21, 24 * 15, Bitmap.Config.RGB_565));
            tempPixels = new int[24][24];
        }
        if (mapCanvas2 == null) {
            mapCanvas2 = mapImage.beginDraw();
        }
        bufferReady = true;
    }

    private static void clearActors() {
        // Only slots below entityCount are recycled, so entities must be packed from index 0.
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] != null) {
                entities[i].recycle();
                entities[i] = null;
            }
        }
        entityCount = 0;
        freeCount = 0;
        player = null;
        enemy = null;
        activeMusic = null;
        restoreBytes();
    }

    private static void loadResources() throws IOException {
        loadResource("/1");
        BitmapFont loadedFont = new BitmapFont();
        int size = readChunkSize(0);
        byte[] data;
        if (size < 0) {
            data = null;
        } else {
            data = new byte[size];
            readBytes(data, 0, data.length);
        }
        loadedFont.loadData(data, 0);
        font = loadedFont;
        font.setLetterSpacing(-3);
        // Both scratch arrays are shared by every module, so each module's width*height must not
        // exceed 2000 pixels.
        int[] tintedPixels = new int[2000];
        int[] grayPixels = new int[2000];
        font.moduleImages = new BitmapSurface[3][font.moduleCount];
        for (int module = 0; module < font.moduleCount; module++) {
            short width = font.moduleWidths[module];
            short height = font.moduleHeights[module];
            int[] pixels = font.getModulePixels(module, 0);
            for (int p = 0; p < width * height; p++) {
                int red = pixels[p] >> 16 & 0xff;
                int green = pixels[p] >> 8 & 0xff;
                int blue = pixels[p] & 0xff;
                // alpha comes from the inverted blue channel, the colours are rescaled by it
                int alpha = 255 - blue;
                int outRed = 255 - (red + alpha - 255) * 255 / alpha;
                int outGreen = 255 - (green + alpha - 255) * 255 / alpha;
                int outBlue = 255 - (blue + alpha - 255) * 255 / alpha;
                // Clamping is needed because the rescale leaves 0..255. Example: red 0 with blue
                // 128 gives alpha 127 and outRed 255 + 257 = 512, which is clamped to 255. Grey
                // 128,128,128 gives alpha 127 with all channels 255, a half-transparent white.
                // Black gives opaque white.
                if (outRed < 0) {
                    outRed = 0;
                } else if (outRed > 255) {
                    outRed = 255;
                }
                if (outGreen < 0) {
                    outGreen = 0;
                } else if (outGreen > 255) {
                    outGreen = 255;
                }
                if (outBlue < 0) {
                    outBlue = 0;
                } else if (outBlue > 255) {
                    outBlue = 255;
                }
                pixels[p] = alpha << 24 | outRed << 16 | outGreen << 8 | outBlue;
                // tinted variant: red and blue swapped, darker green
                tintedPixels[p] = (outGreen < 208 ? outGreen * 3 >> 2 : outGreen) << 8 | (alpha << 24 | outBlue << 16) | outRed;
                // The grey variant uses the plain average of the three channels and keeps the same
                // alpha.
                int gray = (outRed + outGreen + outBlue) / 3;
                grayPixels[p] = gray | (alpha << 24 | gray << 16 | gray << 8);
            }
            // The three arrays can be refilled for the next module because createBitmap copies the
            // colours. Index 0 holds the recoloured modules, 1 the tinted ones and 2 the grey
            // ones.
            font.moduleImages[0][module] = new BitmapSurface(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_4444));
            font.moduleImages[1][module] = new BitmapSurface(Bitmap.createBitmap(tintedPixels, width, height, Bitmap.Config.ARGB_4444));
            font.moduleImages[2][module] = new BitmapSurface(Bitmap.createBitmap(grayPixels, width, height, Bitmap.Config.ARGB_4444));
        }
        BitmapFont smallFont = new BitmapFont();
        int smallSize = readChunkSize(1);
        byte[] smallData;
        if (smallSize < 0) {
            smallData = null;
        } else {
            smallData = new byte[smallSize];
            readBytes(smallData, 0, smallData.length);
        }
        smallFont.loadData(smallData, 0);
        bodyFont = smallFont;
        // Both palettes have to be cached before releaseRawData, since caching reads the raw
        // module data.
        bodyFont.cacheModules(0, 0, -1, -1);
        bodyFont.cacheModules(1, 0, -1, -1);
        bodyFont.releaseRawData();
        bodyFont.setLetterSpacing(-1);
        font.beginCache();
        BitmapFont.initCache(2);
        // The stream is closed and bytesRead restored to zero so the next loadResource counts from
        // the start of its own file.
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        bytesRead = 0;
    }

    private static void markUsedSprites() {
        // The table is cleared first so only sets referenced by the current chunkData stay marked.
        // Its 53 entries match the 53 spriteSets slots.
        for (int i = 0; i < 53; i++) {
            unlockTable[i] = 0;
        }
        short[] ptrs = new short[20];
        int kt = 0;
        // Each record is a count byte followed by that many 16-bit little-endian values. Only the
        // first value selects a sprite set. The count must not exceed 20, the size of ptrs.
        while (kt < chunkData.length) {
            int crystalMulti = chunkData[kt++];
            for (int i = 0; i < crystalMulti; i++) {
                // Java evaluates left to right, so the first byte read is the low byte. The high
                // byte is not masked, so values from 0x8000 come out negative.
                ptrs[i] = (short) ((chunkData[kt++] & 255) + (chunkData[kt++] << 8));
            }
            if (ptrs[0] < Actor.idTable.length && Actor.idTable[ptrs[0]] != -1) {
                unlockTable[Actor.idTable[ptrs[0]]] = 1;
            }
        }
    }

    private static void resetGameState2() {
        ended = false;
        Actor.clearPool();
        clearActors();
        chunkData = null;
        Actor.reset();
        mapLayers = null;
        mapWidths = null;
        mapHeights = null;
        entryOffsets = null;
        clearTileTables();
        fadeLevel = 0;
        loadStep = 0;
        Actor.heroPool = null;
        activeCount = 0;
        activeMusic = null;
        cursorY = 0;
        cursorX = 0;
        lives = 0;
        Actor.pendingReset = false;
        lastTileIndex = -1;
        boundMinX = 0;
        boundMaxX = 0;
        boundMinY = 0;
        boundMaxY = 0;
        Actor.lockFlag = false;
        Actor.lockA = 0;
        Actor.lockB = 0;
        Actor.lockC = 0;
        Actor.lockD = 0;
        rainAngles = null;
        rainSpeeds = null;
        baseLayers[0] = null;
        baseLayers[1] = null;
        baseLayers[2] = null;
        if (headerSprite != null) {
            headerSprite.sprites = null;
            headerSprite = null;
        }
        for (int i = 0; i < 53; i++) {
            if (spriteSets[i] != null) {
                spriteSets[i] = null;
            }
        }
        renderOffsetX = 0;
        renderOffsetY = 0;
        for (int i2 = 0; i2 < maxActors; i2++) {
            if (drawList[i2] != null) {
                drawList[i2].sprites = null;
                drawList[i2] = null;
            }
        }
        // Only text slots firstEntryIndex to entryCount-1, 4 to 12 with the initial values, are
        // dropped. Earlier slots survive a reset.
        for (int slot = firstEntryIndex; slot < entryCount; slot++) {
            textTable[slot] = null;
        }
        if (configData != null) {
            configData.sprites = null;
        }
        configData = null;
        counterActor = null;
        if (activeSprites != null) {
            for (int i3 = 0; i3 < activeSprites.length; i3++) {
                activeSprites[i3] = null;
            }
            activeSprites = null;
        }
        Actor.extraPool = null;
        playerSprite = null;
        bgOffsetX = 36;
        bgOffsetY = 24;
        if (actorSlots != null) {
            for (int i4 = 0; i4 < actorSlots.length; i4++) {
                actorSlots[i4] = null;
            }
            actorSlots = null;
        }
        Actor.facingLeft = false;
        introTimer = 0;
        endCountdown = 0;
        pauseState = 0;
        bossEntity = null;
        Actor.selectedIndex = -1;
        auxEntity = null;
    }

    private static void initLevelState() {
        if (gameMode == 2) {
            mapScale = 88;
        } else {
            // Every three ranks add 12 capacity, and the remainder picks the counter step.
            // Example: bestRankA 7 gives 2*12+52 = 76 with step 1. The byte cast holds the value
            // only while bestRankA is below 21.
            mapScale = (byte) (bestRankA / 3 * 12 + 52);
        }
        counterStep = bestRankA % 3;
        player.hp = mapScale;
        meterDelta = 0;
        meterDeltaB = 0;
        Actor.bonusActive = false;
        Actor.bonusTarget = null;
        Actor.bonusTimer = 0;
        Actor.bonusCount = 0;
        Actor.bonusLevel = 0;
        Actor.bonusReady = false;
        Actor.bonusFlag = false;
    }

    private static void clearTileTables() {
        imageDataA[0] = null;
        imageDataA[1] = null;
        imageDataB[0] = null;
        imageDataB[1] = null;
        imageDataA[2] = null;
        imageDataB[2] = null;
        levelHeader = null;
    }

    private static void loadLookupTable() throws IOException {
        loadResource("/16");
        // The chunk size is not used. The table is always 256 ints, which is 1024 bytes.
        readChunkSize(0);
        sinTable = new int[16 * 16];
        for (int i = 0; i < 16 * 16; i++) {
            sinTable[i] = readInt32();
        }
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        bytesRead = 0;
    }

    private static void readOffsetTable() throws IOException {
        int size;
        // The segment length is the gap to the next offset, and the last segment runs to
        // songHeaderA. One extra entry is read as the end marker. Example: offsets 10 and 14 give
        // size 4, so 5 ints (20 bytes) are read.
        if (segmentIndex == segmentCount - 1) {
            size = songHeaderA - segmentOffsets[segmentIndex];
        } else {
            size = segmentOffsets[segmentIndex + 1] - segmentOffsets[segmentIndex];
        }
        offsetTable = new int[size + 1];
        for (int i = 0; i < size + 1; i++) {
            offsetTable[i] = readInt32();
        }
    }

    // little-endian 32-bit read from the resource stream
    private static int readInt32() throws IOException {
        // At end of stream read() returns -1, which the mask turns into 0xFF, so no exception is
        // raised here. bytesRead counts only bytes actually returned. Example: bytes 10 27 00 00
        // (hex) read as 10000.
        int temp = resourceStream.read();
        if (temp >= 0) {
            bytesRead++;
        }
        int temp2 = temp & 255;
        int temp3 = resourceStream.read();
        if (temp3 >= 0) {
            bytesRead++;
        }
        int temp4 = temp2 | ((temp3 & 255) << 8);
        int temp5 = resourceStream.read();
        if (temp5 >= 0) {
            bytesRead++;
        }
        int temp6 = temp4 | ((temp5 & 255) << 16);
        int temp7 = resourceStream.read();
        if (temp7 >= 0) {
            bytesRead++;
        }
        return temp6 | ((temp7 & 255) << 24);
    }
}
