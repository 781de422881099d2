package com.solsatra.android.GloftPOPZ;

import android.graphics.Bitmap;

final class GameCore extends BaseCanvas implements GameInputListener, Runnable {
    // GLOBALS

    private static int dialogScrollX;
    private static int dialogScrollY;
    public static int comboCount;
    public static int comboTimer;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int heldKeys;
    public static int repeatKeys;
    private static Image hudImage;
    private static Image panelImage;
    private static CanvasGraphics graphics;
    public static byte fadeLevel;
    public static int bonusTimer;
    public static int bonusCount;
    private static Actor[] tempActors;
    public static Actor focusedActor;
    public static Actor activeZone;
    private static int shakeFrames;
    private static Image fadeImage;
    public static int levelIndex;
    // Off-screen tile cache, 504 x 360 pixels, wrapped around while scrolling
    private static Image backBuffer;
    public static CanvasGraphics backBufferGraphics;
    private static int[][] tileLookup;
    private static boolean fullRedraw;
    private static int drawnLeft;
    private static int drawnTop;
    private static int drawnRight;
    private static int drawnBottom;
    private static boolean dirtyRegion;
    public static int dirtyLeftPx;
    public static int dirtyRightPx;
    public static int dirtyTopPx;
    public static int dirtyBottomPx;
    public static int dirtyLeftPage;
    public static int dirtyRightPage;
    public static int dirtyTopPage;
    public static int dirtyBottomPage;
    public static int dirtyLeftOffset;
    public static int dirtyRightOffset;
    public static int dirtyTopOffset;
    public static int dirtyBottomOffset;
    private static int dirtyLeft;
    private static int dirtyRight;
    private static int dirtyTop;
    private static int dirtyBottom;
    public static int hintTimer;
    public static int menuTimer;
    public static int bonusTicks;
    public static Actor lastHit;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] tileMap;
    private static int mapCols;
    private static int mapRows;
    public static Actor player;
    public static Actor enemy;
    public static Actor interactTarget;
    public static Actor pendingTarget;
    public static int activeCount;
    private static int scrollIndex;
    public static int drawListCount;
    private static Actor[] spawnedActors;
    private static byte[] chunkData;
    public static int selectedItem;
    private static int dialogType;
    private static int dialogSelection;
    private static int dialogOptionCount;
    static int dialogPage;
    private static int dialogLastPage;
    private static int controlMode = 2;
    private static long lastFrameTime = -1L;
    private static int frameCounter = 0;
    private static int panelWidth = 166;
    /**
     * Indexed by levelIndex. Type 4 switches tile lookup, drawing order and the dialog frame to
     * their alternate rules.
     */
    static final int[] levelTypes = {0, 0, 4, 0, 2, 4, 2, 3, 3};
    private static int cameraMarginX = 36;
    private static int cameraMarginY = 24;
    public static int[] levelStats = new int[5];
    public static int chapterIndex = 0;
    private static int chapterCursor = 0;
    static int gameMode = 0;
    /**
     * The actor arrays below are sized from this value at class load, so changing it later does
     * not resize them.
     */
    public static int maxActors = 350;
    public static Actor[] activeSprites = new Actor[GameCore.maxActors];
    public static Actor[] drawList = new Actor[GameCore.maxActors];
    // 14 bytes of saved state per actor
    public static byte[] entityData = new byte[GameCore.maxActors * 14];
    public static byte[] entityFlags = new byte[GameCore.maxActors];
    public static int bestRankA = 0;
    public static int bestRankB = 0;
    private static long randomSeed = System.currentTimeMillis();
    private static int count = 0;
    private static byte[] saveData = new byte[512];
    private static boolean checkpointReached;
    private static int checkpointIndex;
    public static String[] dialogLines;
    private static int[] dialogOptionValues;
    private static int[] stripePixels;
    private static Image stripeImage;
    private static int frameTop;
    private static int frameGapWidth;
    private static int frameGapHeight;
    private static int frameBottom;
    private static int frameStyle;
    public static volatile boolean altLabels;
    private static boolean ended;

    private static void loadLevel(boolean isCheckpoint) {
        Actor.idCounter = 0; // Reset ID tracker

        // Modes 1 and 2 ignore saved ranks and start from 0 and 255.
        if (gameMode == 1 || gameMode == 2) {
            bestRankA = 0;
            bestRankB = 255;
        } else if (isCheckpoint) {
            byte[] checkpoint = Actor.checkpointData;
            // The first two checkpoint bytes, little-endian, are non-zero only once a checkpoint
            // has been saved. Bytes 16 and 17 then hold the ranks. Without a saved checkpoint the
            // ranks come from saveData as for a fresh start.
            if ((short) ((checkpoint[1] & 0xFF) << 8 | checkpoint[0] & 0xFF) != 0) {
                bestRankA = Actor.checkpointData[16];
                bestRankB = Actor.checkpointData[17];
            } else {
                bestRankA = saveData[chapterIndex + 14];
                bestRankB = saveData[chapterIndex * 9 + 17 + levelIndex];
            }
        } else {
            bestRankA = saveData[chapterIndex + 14];
            bestRankB = saveData[chapterIndex * 9 + 17 + levelIndex];
        }

        Actor.cachedActor = null;
        short[] data = new short[20];
        Actor.resetLevelState();

        // Flags are kept across a checkpoint reload so removed actors stay removed.
        if (!isCheckpoint) {
            for (int i = 0; i < maxActors; ++i) entityFlags[i] = 0;
        }

        Actor.objectCounter = 0;
        int currentId = 0;
        int idx = 0;

        Actor.beginLoading();

        // Each record is a count byte followed by that many little-endian shorts. Records whose
        // first short is 77, 70, 28, 80, 64 or 62 are skipped whole, and 77 also passes its
        // parameters to readChunkParams. A record must hold at most 20 shorts to fit data.
        while (idx < chunkData.length) {
            int t = idx + 1;
            byte method = chunkData[idx];

            // The signature is only read when two bytes remain after the count.
            if (t < chunkData.length - 1) {
                short signature = (short) ((chunkData[t] & 0xFF) + (chunkData[t + 1] << 8));

                if (signature == 77) {
                    int off = t + 2;
                    Actor.readChunkParams(chunkData, off);
                    // Shift binds looser than minus, so this is (method - 1) * 2 bytes past off,
                    // which ends at the same place as the skips below.
                    idx = off + (method - 1 << 1);
                    continue;
                }
                if (signature == 70) {
                    idx = t + (method << 1);
                    continue;
                }
                if (signature == 28) {
                    idx = t + (method << 1);
                    continue;
                }
                if (signature == 80) {
                    idx = t + (method << 1);
                    continue;
                }
                if (signature == 64) {
                    idx = t + (method << 1);
                    continue;
                }
                if (signature == 62) {
                    idx = t + (method << 1);
                    continue;
                }
            }

            for (int l = 0; l < method; ++l) {
                data[l] = (short) ((chunkData[t] & 0xFF) + (chunkData[t + 1] << 8));
                t += 2;
            }

            idx = t;
            Actor newActor;

            // Records whose first value is 0 are filtered on data[4]: mode 2 drops those with 0,
            // other modes drop those with 1. Mode 2 also keeps only first values 0 and 57.
            if (data[0] == 0) {
                if (gameMode == 2) {
                    if (data[4] == 0) continue;
                } else {
                    if (data[4] == 1) continue;
                }
            }

            if (gameMode == 2 && data[0] != 0 && data[0] != 57) {
                continue;
            }

            try {
                newActor = new Actor(data);
            } catch (Exception e) {
                e.printStackTrace();
                newActor = null;
            }

            // Only actors with a non-zero type get a list index. A fresh load records each one's
            // starting state with saveEntry. A checkpoint reload instead reapplies the stored
            // state, except for type 65 with action 0.
            if (newActor.type != 0) {
                newActor.listIndex = currentId++;
                if (!isCheckpoint) {
                    saveEntry(newActor, currentId - 1);
                } else {
                    // -99 marks an actor already removed before the checkpoint
                    if (entityData[(currentId - 1) * 14] == -99) continue;
                    if (newActor.type != 65 || newActor.action != 0) {
                        applyDamage(newActor, currentId - 1);
                    }
                }
            }

            // The first actor of type 0 or 37 becomes the player and stays out of activeSprites.
            // Later ones of those types are dropped.
            if (newActor.type == 0 || newActor.type == 37) {
                if (player == null) player = newActor;
            } else {
                if (newActor.type == 13 && enemy == null) enemy = newActor;
                insertSorted(newActor);
                activeSprites[activeCount - 1].listIndex = currentId - 1;
            }
        }
        Actor.endLoading();
    }

    /**
     * offs is a local copy, so the caller's offset does not advance.
     */
    private static int readInt(byte[] buf, int offs) {// Little Endian
        return (buf[offs++] & 255 | (buf[offs++] & 255) << 8 | (buf[offs++] & 255) << 16 | (buf[offs++] & 255) << 24);
    }

    static void putTile(int x, int y, int value) {
        // Only the upper end of the flat index is checked, so an x past the width lands on a later
        // row.
        int pos = mapWidth * y + x;
        if (pos < tileMap.length) {
            tileMap[pos] = (byte) value;
        }
    }

    private static void resetState(boolean isCheckpoint) {

        // Levels of type 4 and checkpoint reloads keep the current control mode; others reset it
        // to 2.
        if (!isCheckpoint && levelTypes[levelIndex] != 4) {
            controlMode = 2;
        }
        ended = false;
        Actor.cameraLocked = false;

        // Stop audio
        stopCurrentTrack();

        // Clear entities
        clearActors();

        // Load level data
        loadLevel(isCheckpoint);

        if (!isCheckpoint) {
            clearTileTables();

            // A failure while loading level data is swallowed and the level continues with
            // whatever was loaded.
            try {
                loadLevelData(levelIndex);
            } catch (Exception var5) {
            }
        }

        // The player set by loadLevel is moved to the checkpoint. Bytes 2-7 hold X, Y and Z, 8-9
        // the mirror flag and 10-15 three stats, with stat 2 stored in thousands. Each restart
        // from a checkpoint adds one to levelStats[1].
        if (isCheckpoint) {
            levelStats[1]++;
            byte[] checkpoint = Actor.checkpointData;
            if ((short) ((checkpoint[1] & 0xFF) << 8 | checkpoint[0] & 0xFF) != 0) {
                player.posX = (short) ((checkpoint[3] & 0xFF) << 8 | checkpoint[2] & 0xFF);
                player.posY = (short) ((checkpoint[5] & 0xFF) << 8 | checkpoint[4] & 0xFF);
                player.posZ = (short) ((checkpoint[7] & 0xFF) << 8 | checkpoint[6] & 0xFF);
                player.updatePosition();
                player.setAnimation(0);
                player.mirrored = (short) ((checkpoint[9] & 0xFF) << 8 | checkpoint[8] & 0xFF) == 1;
                levelStats[0] = (short) ((checkpoint[11] & 0xFF) << 8 | checkpoint[10] & 0xFF);
                levelStats[3] = (short) ((checkpoint[13] & 0xFF) << 8 | checkpoint[12] & 0xFF);
                levelStats[2] = (short) ((checkpoint[15] & 0xFF) << 8 | checkpoint[14] & 0xFF) * 1000;
            } else {
                for (int i = 0; i < 5; i++) {
                    levelStats[i] = 0;
                }
                player.mirrored = false;
            }
        } else {
            for (int i = 0; i < 5; i++) {
                levelStats[i] = 0;
            }
            // A fresh start clears the checkpoint marker so a later checkpoint reload falls back
            // to the saved ranks and zeroed stats.
            byte[] checkpoint = Actor.checkpointData;
            checkpoint[0] = 0;
            checkpoint[1] = 0;
        }

        resetTimers();
        Actor.triggerActive = false;
        Actor.triggerStep = 0;
        Actor.triggerTimer = 0;
        Actor.triggerX = 0;
        Actor.triggerY = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        heldKeys = 0;
        repeatKeys = 0;
        resetParticles();
        resetInput();
        resetCamera();
        fadeLevel = 0;
        shakeFrames = 0;
        Actor.heldActor = null;
        scrollIndex = 0;
        activeZone = null;
        comboTimer = 0;
        comboCount = 0;
        menuTimer = 0;
        Actor.grabbing = false;
        selectedItem = -1;
        if (tempActors != null) {
            for (int i = 0; i < tempActors.length; i++) {
                tempActors[i] = null;
            }
            tempActors = null;
        }
        Actor.linkedActors = null;
        lastHit = null;
        // These are the same margins set at class load.
        cameraMarginX = 36;
        cameraMarginY = 24;
        if (spawnedActors != null) {
            for (int i = 0; i < spawnedActors.length; i++) {
                spawnedActors[i] = null;
            }
            spawnedActors = null;
        }
        Actor.resetEffects();
        bonusTicks = 0;
        bonusCount = 0;
        // checkpointIndex -2 and the cleared flag only apply to a fresh start; a checkpoint reload
        // keeps them.
        if (!isCheckpoint) {
            checkpointIndex = -2;
            checkpointReached = false;
        }
        hintTimer = 0;
        bonusTimer = 0;
        interactTarget = null;
        Actor.selectedIndex = -1;
        pendingTarget = null;
        // The state change and onLevelReady run last, after every field above has been reset.
        changeState(8);
        onLevelReady();
    }

    public static boolean openDialog(int type, int textGroup, int firstLine, int lastLine) {
        boolean opened;
        // firstLine -1 means there is no text, and nothing is changed.
        if (firstLine == -1) {
            opened = false;
        } else {
            dialogType = type;
            // Types 0, 4, 5 and 7 show one line, and type 8 shows firstLine and lastLine. Every
            // other type is a choice list of lastLine - firstLine + 1 options, or one option if
            // lastLine is before firstLine.
            if (type != 0 && type != 4 && type != 5 && type != 7) {
                if (type == 8) {
                    dialogLines[0] = getText(textGroup, firstLine);
                    dialogLines[1] = getText(textGroup, lastLine);
                } else {
                    dialogOptionCount = (lastLine < firstLine ? firstLine : lastLine) - firstLine + 1;
                    for (int k = 0; k < dialogOptionCount; k++) {
                        String s = getText(textGroup, firstLine + k);
                        // Each option line starts with a digit giving its value
                        dialogOptionValues[k] = s.charAt(0) - 48;
                        // For example, "2 Yes" gives value 2 and label "Yes".
                        dialogLines[k] = s.substring(1, s.length()).trim();
                    }
                    dialogSelection = 0;
                }
            } else {
                dialogLines[0] = getText(textGroup, firstLine);
            }
            dialogPage = 0;
            dialogLastPage = 1;
            dialogScrollX = 0;
            dialogScrollY = 0;
            opened = true;
        }
        return opened;
    }

    public static void setTile(int x, int y, int value) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            tileMap[mapWidth * y + x] = (byte) value;
        }
    }

    private static void drawBand(int x, int y, int width, int height) {
        if (stripeImage == null) {
            int[] pixels = stripePixels;
            Bitmap.Config config = Bitmap.Config.ARGB_4444;
            // The 480 x 10 stripe bitmap is built on first use and tiled every 10 px. A height
            // that is not a multiple of 10 is overdrawn by up to 9 px.
            stripeImage = new Image(Bitmap.createBitmap(pixels, 480, 10, config));
        }
        if (stripeImage != null) {
            for (int k = 0; k < height; k += 10) {
                graphics.drawImage(stripeImage, 0, y + k, 0);
            }
        }
        // Two one-pixel lines in two colours edge the band above and below.
        graphics.setColor(5100522);
        graphics.drawLine(0, y - 2, 480, y - 2);
        graphics.drawLine(0, y + height + 1, 480, y + height + 1);
        graphics.setColor(3306690);
        graphics.drawLine(0, y - 1, 480, y - 1);
        graphics.drawLine(0, y + height, 480, y + height);
    }

    public static void accessSaveData(boolean write) {
        try {
            // The whole 512-byte save lives in record 1. With an empty store a write adds it and a
            // read leaves saveData unchanged. Any store error is ignored.
            SaveStore store = SaveStore.open("/pop.sav", true);
            if (store.getNumRecords() <= 0) {
                if (write) {
                    store.addRecord(saveData, 0);
                }
            } else if (write) {
                store.setRecord(1, saveData);
            } else {
                store.getRecord(1, saveData, 0);
            }
        } catch (Exception e) {}
    }

    private static void drawHighlightBar(int x, int y, int width) {
        graphics.setClip(x, y, width, 38);
        fillGradient(graphics, x, y - 18 - 1, width / 2, 38, -1429334016, 13506560, 0);
        fillGradient(graphics, x - width / 2, y - 19 - 1, width / 2, 38, 13506560, -1429334016, 0);
        fillGradient(graphics, x, y - 19 - 2, width / 2, 1, -1427721419, 15119157, 0);
        fillGradient(graphics, x - width / 2, y - 19 - 2, width / 2, 1, 15119157, -1427721419, 0);
        fillGradient(graphics, x, y + 19 - 1, width / 2, 1, -1427721419, 15119157, 0);
        fillGradient(graphics, x - width / 2, y + 19 - 1, width / 2, 1, 15119157, -1427721419, 0);
    }

    // Draws one of the nine pieces (row 0..2, column 0..2) of the frame around a gap at (x, y)
    private static void drawDialogFramePart(int x, int y, int row, int column) {
        // By default the gap ends at y. Action 14 halves the gap and ends it at y. Actions 37, 38,
        // 180, 133 and 134 start the gap at y, and action 52 starts a half-height gap at y. Levels
        // of type 4 override all of these with a 60 px gap centred on y.
        int top = y - frameGapHeight - frameTop;
        int gapHeight = frameGapHeight;
        int bottomHeight = 320 - frameTop - gapHeight - top - frameBottom;
        if (player.action == 14) {
            gapHeight = frameGapHeight / 2;
            top = y - frameGapHeight / 2 - frameTop;
        } else if (player.action != 37 && player.action != 38 && player.action != 180 && player.action != 133 && player.action != 134) {
            if (player.action == 52) {
                gapHeight = frameGapHeight / 2;
                top = y - frameTop;
            }
        } else {
            top = y - frameTop;
        }
        if (levelTypes[levelIndex] == 4) {
            top = y - 30 - frameTop;
            bottomHeight = 320 - frameTop - 60 - top;
            gapHeight = 60;
        }
        // The columns are 0 to the gap's left edge, the gap itself, and the gap's right edge to
        // the 480 px screen width.
        if (row == 0) {
            if (column == 0) {
                drawFramePiece(0, 0, x - frameGapWidth / 2, frameTop + top, frameStyle, 1);
            } else if (column == 1) {
                drawFramePiece(x - frameGapWidth / 2, 0, frameGapWidth, frameTop + top, frameStyle, 2);
            } else {
                drawFramePiece(frameGapWidth / 2 + x, 0, 480 - x - frameGapWidth / 2, frameTop + top, frameStyle, 3);
            }
        }
        if (row == 1) {
            if (column == 0) {
                drawFramePiece(0, frameTop + top, x - frameGapWidth / 2, gapHeight, frameStyle, 4);
            } else if (column == 1) {
                // The centre piece uses style 5 while the camera is locked outside type-4 levels,
                // and style 11 otherwise.
                if (Actor.cameraLocked && levelTypes[levelIndex] != 4) {
                    drawFramePiece(x - frameGapWidth / 2, frameTop + top, frameGapWidth, gapHeight, frameStyle, 5);
                } else {
                    drawFramePiece(x - frameGapWidth / 2, frameTop + top, frameGapWidth, gapHeight, frameStyle, 11);
                }
            } else {
                drawFramePiece(frameGapWidth / 2 + x, frameTop + top, 480 - x - frameGapWidth / 2, gapHeight, frameStyle, 6);
            }
        }
        if (row == 2) {
            if (column == 0) {
                drawFramePiece(0, frameTop + top + gapHeight, x - frameGapWidth / 2, bottomHeight, frameStyle, 7);
            } else if (column == 1) {
                drawFramePiece(x - frameGapWidth / 2, frameTop + top + gapHeight, frameGapWidth, bottomHeight, frameStyle, 8);
            } else {
                drawFramePiece(x + frameGapWidth / 2, frameTop + top + gapHeight, 480 - x - frameGapWidth / 2, bottomHeight, frameStyle, 9);
            }
        }
    }

    // Redraws only the tile rows and columns that scrolled into view, then blits the cache
    private static void updateTileCache(int scrollX, int scrollY) {
        backBufferGraphics.setClip(0, 0, 360, 360);
        // Java division truncates toward zero, so a negative offset is shifted one tile down first
        // to make it fall on a negative row. For example, -10 becomes -34, and -34 / 24 gives row
        // -1 instead of 0. The offset is restored before blitting.
        if (scrollY < 0) {
            scrollY -= 24;
        }
        int startCol = scrollX / 24;
        int endCol = (scrollX + 480 - 1) / 24;
        int startRow = scrollY / 24;
        int endRow = (scrollY + 320 - 1) / 24;
        if (scrollY < 0) {
            scrollY += 24;
        }
        int leftCol;
        if (startCol < 0) {
            startCol = 0;
            leftCol = 0;
        } else if (startCol > mapCols - 1) {
            startCol = mapCols - 1;
            leftCol = startCol;
        } else {
            leftCol = startCol;
        }
        if (startRow < 0) {
            startRow = 0;
        } else if (startRow > mapRows - 1) {
            startRow = mapRows - 1;
        }
        dirtyRegion = false;
        int rightCol;
        // When the new column range overlaps the columns already cached, only the newly exposed
        // columns are redrawn. startCol or rightCol is then narrowed to the old range so the row
        // pass below does not redraw the same corner tiles a second time.
        if (!fullRedraw && (leftCol != drawnLeft || endCol != drawnRight)) {
            if (endCol >= drawnLeft && leftCol <= drawnRight) {
                if (leftCol < drawnLeft) {
                    startCol = drawnLeft;
                    redrawTiles(leftCol, startRow, drawnLeft - 1, endRow);
                    rightCol = endCol;
                } else if (endCol > drawnRight) {
                    rightCol = drawnRight;
                    redrawTiles(drawnRight + 1, startRow, endCol, endRow);
                } else {
                    rightCol = endCol;
                }
            } else {
                fullRedraw = true;
                rightCol = endCol;
            }
            dirtyLeft = leftCol;
            dirtyRight = endCol;
            dirtyRegion = true;
        } else {
            rightCol = endCol;
        }
        if (!fullRedraw && (startRow != drawnTop || endRow != drawnBottom)) {
            if (endRow >= drawnTop && startRow <= drawnBottom) {
                if (startRow < drawnTop) {
                    redrawTiles(startCol, startRow, rightCol, drawnTop - 1);
                } else if (endRow > drawnBottom) {
                    redrawTiles(startCol, drawnBottom + 1, rightCol, endRow);
                }
            } else {
                fullRedraw = true;
            }
            dirtyTop = startRow;
            dirtyBottom = endRow;
            dirtyRegion = true;
        }
        if (fullRedraw) {
            fullRedraw = false;
            redrawTiles(leftCol, startRow, endCol, endRow);
            dirtyLeft = leftCol;
            dirtyTop = startRow;
            dirtyRight = endCol;
            dirtyBottom = endRow;
            dirtyRegion = true;
        }
        // The drawn* fields record which tile range the cache now holds; the next call compares
        // against them.
        drawnLeft = leftCol;
        drawnTop = startRow;
        drawnRight = endCol;
        drawnBottom = endRow;
        blitBackBuffer(scrollX, scrollY);
        if (dirtyRegion) {
            // The dirty tile range is turned into pixels by shifting by 4 (times 16), then split
            // into a page of the 504 x 360 cache and an offset inside it. For example, dirtyLeft
            // 40 gives 640 px, which is page 1 at offset 136.
            dirtyLeftPx = dirtyLeft << 4;
            dirtyRightPx = dirtyRight + 1 << 4;
            dirtyTopPx = dirtyTop << 4;
            dirtyBottomPx = dirtyBottom + 1 << 4;
            dirtyLeftPage = dirtyLeftPx / 504;
            dirtyRightPage = dirtyRightPx / 504;
            dirtyTopPage = dirtyTopPx / 360;
            dirtyBottomPage = dirtyBottomPx / 360;
            dirtyLeftOffset = dirtyLeftPx - dirtyLeftPage * 504;
            dirtyRightOffset = dirtyRightPx - dirtyRightPage * 504;
            dirtyTopOffset = dirtyTopPx - dirtyTopPage * 360;
            dirtyBottomOffset = dirtyBottomPx - dirtyBottomPage * 360;
        }
    }

    // Copies the wrapped tile cache to the screen in up to four clipped pieces
    private static void blitBackBuffer(int scrollX, int scrollY) {
        // A negative scrollY is first brought into 0..359, so -10 becomes 350, because % keeps the
        // sign of its left operand.
        if (scrollY < 0) {
            scrollY = scrollY % 360 + 360;
        }
        int srcX = scrollX % 504;
        int srcY = scrollY % 360;
        int wrapX = (scrollX + 480) % 504;
        scrollY += 320;
        int wrapY = scrollY % 360;
        // wrapX is the cache column under the right screen edge. If it is not greater than srcX,
        // the view crosses the cache's right edge. For example, scrollX 100 gives srcX 100 and
        // wrapX 76, so splitX is 404. Screen 0..403 comes from cache 100..503 and screen 404..479
        // from cache 0..75. The same test on wrapY picks the vertical split, giving one, two or
        // four clipped copies.
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                graphics.setClip(0, 0, 480, 320);
                graphics.drawImage(backBuffer, 0 - srcX, 0 - srcY, 0);
            } else {
                graphics.setClip(0, 0, 480, 320 - wrapY);
                graphics.drawImage(backBuffer, 0 - srcX, 0 - srcY, 0);
                int splitY = 320 - wrapY;
                graphics.setClip(0, splitY, 480, wrapY);
                graphics.drawImage(backBuffer, 0 - srcX, splitY - 0, 0);
            }
        } else if (wrapY > srcY) {
            int splitX = 480 - wrapX;
            graphics.setClip(0, 0, splitX, 320);
            graphics.drawImage(backBuffer, 0 - srcX, 0 - srcY, 0);
            graphics.setClip(splitX, 0, wrapX, 320);
            graphics.drawImage(backBuffer, splitX - 0, 0 - srcY, 0);
        } else {
            int splitX = 480 - wrapX;
            graphics.setClip(0, 0, splitX, 320 - wrapY);
            graphics.drawImage(backBuffer, 0 - srcX, 0 - srcY, 0);
            int splitY = 320 - wrapY;
            graphics.setClip(0, splitY, splitX, wrapY);
            graphics.drawImage(backBuffer, 0 - srcX, splitY - 0, 0);
            graphics.setClip(splitX, 0, wrapX, 320 - wrapY);
            graphics.drawImage(backBuffer, splitX - 0, 0 - srcY, 0);
            int cornerY = 320 - wrapY;
            graphics.setClip(splitX, cornerY, wrapX, wrapY);
            graphics.drawImage(backBuffer, splitX - 0, cornerY - 0, 0);
        }
    }

    public static void setActiveZone(Actor zone) {
        activeZone = zone;
        // Zone bounds are pixels and are converted to 24 px tiles. Each side gets a two-tile wall
        // of value 20, the same value getTile reports outside the map. A pair of sides is skipped
        // when either of its edges is on tile 0.
        if (activeZone.zoneType == 1) {
            int left = activeZone.bounds[0] / 24;
            int top = activeZone.bounds[1] / 24;
            int right = activeZone.bounds[2] / 24;
            int bottom = activeZone.bounds[3] / 24;
            // Wall off the zone's border tiles
            if (left != 0 && right != 0) {
                for (int row = top; row < bottom; row++) {
                    setCollision(left, row, 20);
                    setCollision(left - 1, row, 20);
                    setCollision(right, row, 20);
                    setCollision(right + 1, row, 20);
                }
            }
            if (top != 0 && bottom != 0) {
                for (; left < right; left++) {
                    setCollision(left, top, 20);
                    setCollision(left, top - 1, 20);
                    setCollision(left, bottom, 20);
                    setCollision(left, bottom + 1, 20);
                }
            }
        }
    }

    public static int getTile(int x, int y) {
        byte tile;
        // Anything left of, right of or below the map reads as 20. Above the map reads as 0 in
        // type-4 levels and 20 elsewhere.
        if (x >= 0 && x < mapWidth && y < mapHeight) {
            if (levelTypes[levelIndex] == 4) {
                if (y < 0) {
                    return 0;
                }
            } else if (y < 0) {
                return 20;
            }
            // Type-4 levels repeat a 24 x 24 tile pattern through tileLookup, so x 50 and y 30
            // read tileLookup[2][6].
            if (levelTypes[levelIndex] == 4) {
                int col = x % 24;
                int row = y % 24;
                tile = tileMap[tileLookup[col][row]];
            } else {
                tile = tileMap[mapWidth * y + x];
            }
        } else {
            tile = 20;
        }
        return tile;
    }

    private static void addToDrawList(Actor actor) {
        int pos = 0;
        // In type-4 levels actors are kept in ascending posZ order. Type 41 with action 3 or more
        // goes to the front, and types 37 and 61 are placed behind those.
        if (levelTypes[levelIndex] == 4) {
            if (actor.type != 41 || actor.action < 3) {
                for (; pos < drawListCount
                        && (drawList[pos].posZ < actor.posZ || (actor.type == 37 || actor.type == 61) && drawList[pos].type == 41 && drawList[pos].action >= 3); pos++) {}
            }
        } else {
            // Using <= places a new actor after others with the same drawOrder, keeping insertion
            // order among equals.
            for (; pos < drawListCount && drawList[pos].drawOrder <= actor.drawOrder; pos++) {}
        }
        // drawList holds at most maxActors entries; nothing here checks the count.
        for (int k = drawListCount; k > pos; k--) {
            drawList[k] = drawList[k - 1];
        }
        drawList[pos] = actor;
        drawListCount++;
    }

    /**
     * The result depends only on the seed and a call counter cycling through 20 steps. For max
     * greater than min it lies in min..max-1; equal bounds return max.
     */
    public static int random(int min, int max) {
        if (max != min) {
            int value;
            if (count++ < 10) {
                value = (int) randomSeed * (count << 1);
            } else {
                value = (int) randomSeed * (count >> 1);
                if (count == 20) {
                    count = 0;
                }
            }
            max = (value < 0 ? value * -1 : value) % (max - min) + min;
        }
        return max;
    }

    private static void swapAltAction(Actor actor) {
        // Actions 0, 5 and 32 map to 49, 47 and 48 when altLabels is set, and back when it is
        // cleared. Other actions are left unchanged, so repeated calls are harmless.
        if (altLabels) {
            switch (actor.action) {
                case 0:
                    actor.action = 49;
                    break;
                case 5:
                    actor.action = 47;
                    break;
                case 32:
                    actor.action = 48;
                    break;
                default:
                    break;
            }
        } else {
            switch (actor.action) {
                case 47:
                    actor.action = 5;
                    break;
                case 48:
                    actor.action = 32;
                    break;
                case 49:
                    actor.action = 0;
                    break;
                default:
                    break;
            }
        }
    }
}
