package com.solsatra.android.GloftPOPZ;

import android.graphics.Bitmap;
import java.util.Vector;

/**
 * Screen whose state is all held in static fields, so every method acts on one shared game.
 */
final class GameCore extends BaseGameScreen implements Callback, Runnable {
    public static int globalCounter;
    private static long frameTimeMs;
    private static BitmapFont font;
    private static CanvasGraphics graphics;
    public static int gameState;
    public static byte statusByte;
    private static int loadStep;
    private static boolean isLoadingMap;
    private static boolean labelsHidden;
    private static CanvasGraphics overlayGraphics;
    public static int levelIndex;
    private static int mapWidth;
    private static int cursorX2;
    private static int cursorY2;
    private static int layerIndex2;
    private static int layerCount;
    private static boolean sceneLoaded;
    private static int page;
    private static int keyFlags;
    private static String language;
    private static byte[][][] mapLayers;
    private static short[] mapWidths;
    private static short[] mapHeights;
    private static int[][] entryOffsets;
    private static String inputText;
    private static String pendingText;
    private static int addCount;
    static BitmapFont backdrop = null;
    private static BitmapFont[] tileSets = new BitmapFont[3];
    private static int labelOffset = 0;
    private static boolean isReady = false;
    private static int scriptIndex = 0;
    private static int layoutOffset = 166;
    private static int frameCount = 0;
    static int menuMode = 0;
    /**
     * Fourteen bytes per actor slot, in the layout written by saveEntry.
     */
    public static byte[] actorData = new byte[GameCore.maxActors * 14];
    /**
     * Per tile layer, one sprite index byte per map cell; 255 marks an empty cell.
     */
    private static byte[][] spriteFrameDataIndexA = new byte[3][];
    /**
     * Per tile layer, two flag bits per map cell, four cells to a byte.
     */
    private static byte[][] spriteFrameDataFlagsA = new byte[3][];
    private static int nrObjects = 0;
    static int triggerZone = 3;
    static int triggerZoneBase = 4;
    /**
     * Separator style codes for formatNumber; style 0 means a space.
     */
    private static int comma_group = 1;
    private static int dot_group = 2;
    // Argument sizes of the script commands numbered from 100 on
    private static int[] bytesToFollow_ = {6, 2, 2, 0, 2, 6, 2, 2};
    private static boolean soundOn;
    private static boolean musicOn;
    private static int[] rowBuffer;
    private static BitmapSurface redStars;
    private static int dbDebugLevel;
    private static int bbSubLevel;
    private static boolean softKeysRegistered;
    private static Vector commandAreas;
    private static Vector pendingAreas;
    private static ClickArea lastCA_;

    // Runs one script command and returns the size of its arguments
    private static int getPrefInt(int val, byte[] data, int pos, int presentKey, int remoteKey) {
        // Only commands 100 to 107 are valid here. loadPageTable skips arguments with the same
        // table, so a change to what a case reads must also change bytesToFollow_.
        int offset = bytesToFollow_[val - 100];
        // With different keys the command is skipped, but its argument size is still returned so
        // the caller can step over it.
        if (presentKey == remoteKey) {
            switch (val) {
                case 100: {
                    // Arguments are little-endian 16-bit values, so bytes 0x34 0x12 read as
                    // 0x1234.
                    short pin_2 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    int next = pos + 2;
                    short res_l1 = (short) ((data[next] & 0xff) + ((data[next + 1] & 0xff) << 8));
                    int last = next + 2;
                    int low = data[last] & 0xff;
                    short by = (short) (((data[last + 1] & 0xff) << 8) + low);
                    findActor(pin_2).applyEffect(res_l1, by);
                    break;
                }
                case 101: {
                    short scriptId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    // Sets page to the first record whose id in mapWidths equals scriptId, or -1
                    // if none does. A page of -2 is also replaced by -1.
                    if (page != -2) {
                        int index = 0;
                        while (true) {
                            if (index >= mapWidths.length) {
                                index = -1;
                                break;
                            }
                            if (mapWidths[index] == scriptId) {
                                break;
                            }
                            index++;
                        }
                        page = index;
                        break;
                    }
                    page = -1;
                    break;
                }
                case 102: {
                    short track = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    // Negative values stop the track, 0 to 17 go through requestTransition, and 18
                    // or more are played with playSound.
                    if (track < 0) {
                        stopCurrentTrack();
                    } else if (track < 18) {
                        requestTransition(track, -1);
                    } else {
                        playSound(track, true);
                    }
                    break;
                }
                case 103:
                    stopCurrentTrack();
                    break;
                case 104: {
                    short pon_2 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    setFlag(pon_2, true);
                    break;
                }
                case 105: {
                    short p = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    int next = pos + 2;
                    short a = (short) ((data[next] & 0xff) + ((data[next + 1] & 0xff) << 8));
                    int last = next + 2;
                    int low = data[last] & 0xff;
                    short b = (short) (((data[last + 1] & 0xff) << 8) + low);
                    // Zone triggerZone is tested with 8; any other p tests zone triggerZoneBase
                    // plus levelIndex with 2.
                    if (p == 1) {
                        if (isColliding(8, triggerZone, a, b)) {
                            sceneLoaded = false;
                            changeScene(21);
                        }
                    } else {
                        if (isColliding(2, triggerZoneBase + levelIndex, a, b)) {
                            sceneLoaded = false;
                            changeScene(21);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return offset;
    }

    // Writes the low byte of val
    static int writeInt(byte[] data, int pos, int val) {
        data[pos] = (byte) val;
        pos++;
        return pos;
    }

    /**
     * Stores val little-endian and returns pos plus 2; 0x1234 is written as 0x34, 0x12.
     */
    static int writeShort(byte[] data, int pos, short val) {
        data[(pos++)] = (byte) (val & 0xFF);
        data[(pos++)] = (byte) (val >>> 8 & 0xFF);
        return pos;
    }

    // Groups the digits by threes with the separator of the current language
    private static String formatNumber(long value) {
        // The sign is set aside here and put back as "- " at the end.
        int positive = value >= 0L ? 1 : 0;
        String digits = String.valueOf(Math.abs(value));
        int separatorStyle;
        int longOnly;
        if (language.equals("EN")) {
            separatorStyle = comma_group;
            longOnly = 0;
        } else if (language.equals("DE") || language.equals("GE") || language.equals("IT")) {
            separatorStyle = dot_group;
            longOnly = 0;
        } else if (language.equals("SP")) {
            separatorStyle = 0;
            longOnly = 1;
        } else if (language.equals("FR")) {
            separatorStyle = 0;
            longOnly = 1;
        } else if (language.equals("PT")) {
            separatorStyle = 0;
            longOnly = 0;
        } else if (language.equals("PL")) {
            separatorStyle = 0;
            longOnly = 0;
        } else if (language.equals("BR") || language.equals("PT-BR")) {
            separatorStyle = dot_group;
            longOnly = 0;
        } else if (language.equals("RU")) {
            separatorStyle = 0;
            longOnly = 1;
        } else if (language.equals("TR")) {
            separatorStyle = dot_group;
            longOnly = 0;
        } else if (language.equals("CZ")) {
            separatorStyle = 0;
            longOnly = 1;
        } else {
            separatorStyle = 0;
            longOnly = 0;
        }
        // Some languages only group numbers of five digits or more
        if (longOnly == 0 || digits.length() >= 5) {
            int length = digits.length();
            String grouped = "";
            // Takes three digits from the right on each pass and puts a separator before every
            // group but the first taken. For EN, 1234567 becomes "1,234,567".
            for (; length > 0; length -= 3) {
                String separator = " ";
                if (separatorStyle == dot_group) {
                    separator = ".";
                } else if (separatorStyle == comma_group) {
                    separator = ",";
                }
                if (longOnly == 0 || longOnly != 0 && digits.length() >= 5) {
                    if (length != digits.length()) {
                        grouped = separator + grouped;
                    }
                    grouped = digits.substring(length - 3 < 0 ? 0 : length - 3, length) + grouped;
                }
            }
            digits = grouped;
        }
        // For SP, FR, RU and CZ, 1234 stays "1234" while 12345 becomes "12 345".
        return positive == 0 ? "- " + digits : digits;
    }

    private static void drawFadeStrip(int i, int end, int width, int height, int color) {
        // Draws only in gameState 2 on frameCount 0 or 3, or in gameState 9.
        if (gameState == 2 && (frameCount == 0 || frameCount == 3) || gameState == 9) {
            if (redStars == null) {
                for (int j = 0; j < rowBuffer.length; j++) {
                    rowBuffer[j] = color;
                }
                // rowBuffer must hold at least 480 * 24 values for this 480 by 24 strip.
                redStars = new BitmapSurface(Bitmap.createBitmap(rowBuffer, 480, 24, Bitmap.Config.ARGB_4444));
                isReady = true;
            }
            if (redStars != null && isReady) {
                // isReady is set only when the strip is first built, so the strip is drawn once
                // after that.
                isReady = false;
                overlayGraphics.setClip(0, end, 480, height);
                // Repeats the 24-pixel strip down the clipped area from end to end plus height.
                for (int i2 = end; i2 < end + height; i2 += 24) {
                    overlayGraphics.drawImage(redStars, 0, i2, 0);
                }
                if (overlayGraphics != null) {
                    backdrop.drawFrame(overlayGraphics, 17, 0, 0, 0, 0, 0, 0);
                    backdrop.drawFrame(overlayGraphics, 17, 0, 240, 0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * An area whose layer equals y_2 is replaced in place, searching from the end, and nothing is
     * inserted. addCount grows in either case.
     */
    private static void addCommand(int n, int frameX, int frameY, int rgb, int x_2, int y_2) {
        try {
            addCount++;
            ClickArea area = new ClickArea(n, frameX, frameY, rgb, y_2);
            if (commandAreas.size() > 0) {
                for (int i = commandAreas.size() - 1; i >= 0; i--) {
                    if (((ClickArea) commandAreas.elementAt(i)).layer == y_2) {
                        commandAreas.setElementAt(area, i);
                        return;
                    }
                }
            }
            if (commandAreas.size() == 0) {
                commandAreas.addElement(area);
            } else if (x_2 != dbDebugLevel && x_2 != bbSubLevel) {
                commandAreas.insertElementAt(area, 0);
            } else {
                ClickArea ca = (ClickArea) commandAreas.lastElement();
                commandAreas.setElementAt(area, commandAreas.size() - 1);
                commandAreas.insertElementAt(ca, commandAreas.size() - 1);
            }
            // Cleared after every change to the list.
            lastCA_ = null;
        } catch (Exception e) {
            System.out.println("Excep ##@@@@@@@@^^^^^*&&&&&& " + e);
            e.printStackTrace();
        }
    }

    private static void addPendingCommand(int x, int y, int width, int height, int index, boolean delete) {
        if (delete) {
            removeEntry(index);
        } else {
            ClickArea area = new ClickArea(x, y, width, height, index, (byte) 0);
            pendingAreas.addElement(area);
            lastCA_ = null;
        }
        // Index 100 is registered after 99 in drawMenuLabels, so this stops re-registration until
        // the labels change, even when the area is being removed.
        if (index == 100) {
            softKeysRegistered = true;
        }
    }

    static void setFlag(int val, boolean isMap) {
        isLoadingMap = isMap;
        // The sign is dropped, so -5 and 5 set the same step.
        loadStep = Math.abs(val);
    }

    public static void saveEntry(Actor entry, int level) {
        // This changes the actor itself, not just the saved copy.
        if ((entry.id == 42) && (entry.kind == 19)) {
            entry.setKind(20);
        }
        // Slot layout: kind at 0, state at 1, x and y as 16-bit little-endian values at 2 and 4,
        // param at 6, flags at 10.
        actorData[(level * 14)] = (byte) entry.kind;
        actorData[(level * 14 + 1)] = (byte) entry.state;
        int pos = level * 14 + 2;
        pos = writeShort(actorData, pos, (short) entry.x);
        writeShort(actorData, pos, (short) entry.y);
        // Saved as param 6 with flag 0x10 set, while the actor keeps its own values.
        if ((entry.id == 66) && (entry.param == 5) && (entry.kind == 0)) {
            writeInt32(actorData, level * 14 + 6, 6);
            writeInt32(actorData, level * 14 + 10, entry.flags | 0x10);
        } else {
            writeInt32(actorData, level * 14 + 6, entry.param);
            writeInt32(actorData, level * 14 + 10, entry.flags);
        }
    }

    private static void drawTiles(CanvasGraphics g, int x, int y, int imageIndex) {
        layerIndex2 = 2;
        layerCount = 3;
        // Layers are drawn in the order 2, 0, 1.
        int layerIndex = layerIndex2;
        for (int i = 0; i < layerCount; i++) {
            // An out-of-range index sets gameState to 11.
            if (imageIndex < 0 || imageIndex >= spriteFrameDataIndexA[layerIndex].length) {
                gameState = 11;
            }
            skipTile: {
                // The top layer is left out where this tile and all its neighbours show a lower layer
                try {
                    if (layerIndex == 2
                            && ((spriteFrameDataIndexA[0][imageIndex] & 0xff) != 255
                            || (spriteFrameDataIndexA[1][imageIndex] & 0xff) != 255)
                            && (cursorX2 <= 0 || cursorY2 <= 0
                            || (spriteFrameDataIndexA[0][cursorX2 - 1 + (cursorY2 - 1) * mapWidth] & 0xff) != 255
                            || (spriteFrameDataIndexA[1][cursorX2 - 1 + (cursorY2 - 1) * mapWidth] & 0xff) != 255)
                            && (cursorY2 <= 0
                            || (spriteFrameDataIndexA[0][cursorX2 + (cursorY2 - 1) * mapWidth] & 0xff) != 255
                            || (spriteFrameDataIndexA[1][cursorX2 + (cursorY2 - 1) * mapWidth] & 0xff) != 255)
                            && (cursorY2 <= 0
                            || (spriteFrameDataIndexA[0][cursorX2 + 1 + (cursorY2 - 1) * mapWidth] & 0xff) != 255
                            || (spriteFrameDataIndexA[1][cursorX2 + 1 + (cursorY2 - 1) * mapWidth] & 0xff) != 255)
                            && (cursorX2 <= 0
                            || (spriteFrameDataIndexA[0][cursorX2 - 1 + cursorY2 * mapWidth] & 0xff) != 255
                            || (spriteFrameDataIndexA[1][cursorX2 - 1 + cursorY2 * mapWidth] & 0xff) != 255)
                            && ((spriteFrameDataIndexA[0][cursorX2 + 1 + cursorY2 * mapWidth] & 0xff) != 255
                            || (spriteFrameDataIndexA[1][cursorX2 + 1 + cursorY2 * mapWidth] & 0xff) != 255)
                            && (cursorX2 <= 0
                            || (spriteFrameDataIndexA[0][cursorX2 - 1 + (cursorY2 + 1) * mapWidth] & 0xff) != 255
                            || (spriteFrameDataIndexA[1][cursorX2 - 1 + (cursorY2 + 1) * mapWidth] & 0xff) != 255)
                            && ((spriteFrameDataIndexA[0][cursorX2 + (cursorY2 + 1) * mapWidth] & 0xff) != 255
                            || (spriteFrameDataIndexA[1][cursorX2 + (cursorY2 + 1) * mapWidth] & 0xff) != 255)) {
                        if ((spriteFrameDataIndexA[0][cursorX2 + 1 + (cursorY2 + 1) * mapWidth] & 0xff) != 255) {
                            break skipTile;
                        }
                        if ((spriteFrameDataIndexA[1][cursorX2 + 1 + (cursorY2 + 1) * mapWidth] & 0xff) != 255) {
                            break skipTile;
                        }
                    }
                } catch (Exception localExc) {
                }
                // An exception while testing neighbours, which the right and bottom edge checks do
                // not prevent, lands here and the tile is drawn.
                if ((spriteFrameDataIndexA[layerIndex][imageIndex] & 0xFF) != 255) {
                    int flag = 0;
                    int index = spriteFrameDataIndexA[layerIndex][imageIndex] & 0xFF;
                    // Cell 5 reads byte 1 with a shift of (3 - 1) << 1 = 4, so bits 5 and 4. The
                    // first cell of each byte is in the top bits.
                    int value = spriteFrameDataFlagsA[layerIndex][(imageIndex >> 2)] & 0xFF;
                    int shift = 3 - (imageIndex & 0x3) << 1;
                    value = value >> shift;
                    value &= 0x3;
                    if (value != 0) {
                        if ((value & 0x1) != 0) {
                            flag = 1;
                        }
                        if ((value & 0x2) != 0) {
                            flag |= 2;
                        }
                    }
                    tileSets[layerIndex].drawSprite(g, index, x, y, flag);
                }
            }
            // Steps to the next layer, wrapping from 2 to 0.
            layerIndex = (layerIndex + 1) % 3;
        }
    }

    private static void drawMenuLabels(String left, String center, boolean isEnabledLeft, boolean isEnabledRight) {
        // isEnabledRight draws the labels even while labelsHidden is set.
        if (!labelsHidden || isEnabledRight) {
            font.setCurrentFrame(0);
            // center is drawn at the left edge and left at the right edge.
            if ((center != null) && (center != "")) {
                if (isEnabledLeft) {
                    backdrop.drawFrame(graphics, 18, 0, 0, 320, 0, 0, 0);
                }
                font.measureText(center);
                labelOffset = 6;
                graphics.setClip(0, 320 - backdrop.getBaseHeight(), 480, 46);
                backdrop.drawSequenceFrame(graphics, 42, BitmapFont.baseX - 320 + 34, 320 - backdrop.getBaseHeight(), 0, 0, 0);
                font.drawTextAt(graphics, center, labelOffset, 311, 36);
            }
            if ((left != null) && (left != "")) {
                if (isEnabledLeft) {
                    backdrop.drawFrame(graphics, 19, 0, 480, 320, 0, 0, 0);
                }
                font.measureText(left);
                labelOffset = -6;
                backdrop.drawSequenceFrame(graphics, 42, 480 - BitmapFont.baseX - 34, 320 - backdrop.getBaseHeight(), 0, 0, 0);
                font.drawTextAt(graphics, left, labelOffset + 480, 311, 40);
            }
            // When either label changes, the touch areas are registered again.
            if ((inputText != center) || (pendingText != left)) {
                inputText = center;
                pendingText = left;
                softKeysRegistered = false;
            }
            if (!softKeysRegistered) {
                if ((center != null) && (center != "")) {
                    short len = font.frameWidths[0];
                    // The area ends 34 pixels past the text. With "OK" and a frame width of 10 it
                    // spans -266 to 54.
                    addPendingCommand(center.length() * len - 320 + 34, 320 - backdrop.getBaseHeight(), 320, 46, 99, false);
                } else {
                    addPendingCommand(0, 0, 0, 0, 99, true);
                }
                if ((left != null) && (left != "")) {
                    short len = font.frameWidths[0];
                    // The area starts 34 pixels before the text. With "Back" and a frame width of
                    // 10 it starts at 406.
                    addPendingCommand(480 - left.length() * len - 34, 320 - backdrop.getBaseHeight(), 320, 46, 100, false);
                } else {
                    addPendingCommand(0, 0, 0, 0, 100, true);
                }
            }
        }
    }

    private static void loadPageTable(byte[] pabData) {
        if (pabData == null) {
            return;
        }
        // The record count is a single signed byte.
        short nrOfRecords = (short) pabData[0];
        mapLayers = new byte[nrOfRecords][][];
        mapWidths = new short[nrOfRecords];
        entryOffsets = new int[nrOfRecords][];
        int pos = 0 + 1;
        for (int i = 0; i < nrOfRecords; i++) {
            // Record id, matched by script command 101.
            mapWidths[i] = (short) ((pabData[pos] & 0xff) + ((pabData[(pos + 1)] & 0xff) << 8));
            pos = pos + 2;

            byte nrOfEntries = pabData[pos];
            mapLayers[i] = new byte[nrOfEntries][];
            entryOffsets[i] = new int[nrOfEntries];

            // Skips the entry count byte and two further bytes.
            pos = pos + 1 + 2;
            int count = 0;
            while (count < nrOfEntries) {
                // Entries of type 2 or 3 carry two more header bytes before the part count.
                byte id = pabData[pos];
                int partsPos = pos + 1 + 1;
                switch (id) {
                    case 2:
                        partsPos += 2;
                        break;
                    case 3:
                        partsPos += 2;
                        break;
                    default:
                        break;
                }
                short nrOfParts = (short) ((pabData[partsPos] & 0xff) + ((pabData[(partsPos + 1)] & 0xff) << 8));
                partsPos = partsPos + 2;

                int postFix = partsPos;
                // Each part is two bytes, then a command count, then the commands with their
                // arguments.
                for (int j = 0; j < nrOfParts; j++) {
                    postFix += 2;
                    byte nrOfBytes = pabData[postFix];
                    postFix += 1;
                    for (int k = 0; k < nrOfBytes; k++) {
                        byte val = pabData[(postFix++)];
                        // Sizes here must match the arguments each command reads.
                        if (val >= 100) {
                            postFix = postFix + bytesToFollow_[(val - 100)];
                        } else {
                            switch (val) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    postFix = postFix + 2 + 2;
                                    break;
                                case 42:
                                case 32:
                                    postFix++;
                                    break;
                                case 22:
                                    postFix += 2;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    postFix += 4;
                                    break;
                                case 25:
                                    postFix = postFix + 2;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Argument sizes are 4, 6 and 8 bytes for 34, 35 and 36.
                                    short nrOfFramesX7 = (short) (((val - 34) % 3 + 1) << 1);
                                    postFix = postFix + 2 + nrOfFramesX7;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Argument sizes are 2, 4 and 6 bytes for 37, 38 and 39.
                                    short nrOfFramesX7_2 = (short) (((val - 34) % 3 + 1) << 1);
                                    postFix += nrOfFramesX7_2;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                int entryLength = postFix - pos;
                mapLayers[i][count] = new byte[entryLength + 2];
                // The offset just past the part count: 6 for types 2 and 3, and 4 otherwise.
                entryOffsets[i][count] = partsPos - pos;

                System.arraycopy(pabData, pos, mapLayers[i][count], 0, entryLength);

                // The copy carries its parts offset in two trailing little-endian bytes.
                mapLayers[i][count][entryLength] = (byte) (entryOffsets[i][count] & 0xff);
                mapLayers[i][count][(entryLength + 1)] = (byte) (entryOffsets[i][count] >> 8 & 0xff);

                count++;
                pos = postFix;
            }
        }
        // Heights start at zero for every record.
        mapHeights = new short[nrOfRecords];

        resetTrackPositions();
    }

    private static void drawIntro() {
        graphics.setClip(0, 0, 480, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 480, 320);

        font.drawTextAt(graphics, getLabel(nrObjects, 21), 240, 160, 3);

        drawMenuLabels(getLabel(nrObjects, 16), getLabel(nrObjects, 15), true, false);

        // 0x20000 turns sound and music off, and 0x40000 turns both on and starts track 0. Both
        // lead to scene 18.
        if ((0x20000 & keyFlags) != 0) {
            soundOn = false;
            musicOn = false;
            changeScene(18);
        } else if ((0x40000 & keyFlags) != 0) {
            soundOn = true;
            musicOn = true;
            changeScene(18);
            requestTransition(0, 1);
        }
    }

    private static void drawMenu() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 480, 320);

        font.setCurrentFrame(1);
        font.drawTextAt(graphics, getLabel(nrObjects, 45), 240, 80, 3);

        font.setCurrentFrame(0);
        font.drawTextCentered(graphics, getLabel(nrObjects, 27), 240, 160, 3);

        drawMenuLabels(getLabel(nrObjects, 16), getLabel(nrObjects, 15), true, false);

        if ((0x20000 & keyFlags) != 0) {
            resetGameState2();
            changeScene(2);
        } else if ((0x40000 & keyFlags) != 0) {
            // Only menuMode 1 resets with false.
            if (menuMode == 1) {
                resetState(false);
            } else {
                resetState(true);
            }
        }
    }
}
