package com.solsatra.android.GloftPOPZ;
import android.graphics.BitmapFactory;
import java.io.InputStream;
import java.util.Vector;

final class GameCore extends BaseGameScreen implements Callback, Runnable {
  public static int frameCounter;
  private static BitmapFont font;
  private static BitmapFont bodyFont;
  private static CanvasGraphics graphics;
  public static int gameState;
  private static int subState;
  private static CanvasGraphics backBuffer;
  public static int levelIndex;
  private static int itemCount;
  public static Actor player;
  public static Actor enemy;
  public static int entityCount;
  private static int visibleCount;
  private static boolean cursorActive;
  static BitmapFont backdrop = null;
  private static int cursorX = 0;
  static final int[] levelTypes = {0, 0, 4, 0, 2, 4, 2, 3, 3};
  private static int goalStatus = 0;
  public static int selectedSlot = 0;
  private static int frameCount = 0;
  private static int[][] menuItems = {{1, 3, 34, 28, 5, 4, 6, 7, 8}, {12, 13, 4, 6, 0, 8}, {10}, {2, 1, 3, 34, 28, 5, 4, 6, 7, 8}, {29, 30, 31}, {24, 87, 80, 92, 94}, {24, 87, 94}, {46, 47}, {35, 36}};
  private static int[] itemActions = {0, -1, 3, 0, 79, 4, 4, 6, 34};
  static int gameMode = 0;
  static boolean isEnabled = true;
  private static int[] levelTimes = {210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510};
  public static int maxActors = 350;
  public static Actor[] entities = new Actor[GameCore.maxActors];
  private static int[] freeSlots = new int[GameCore.maxActors];
  private static int freeCount = 0;
  private static int objectDataCount = 0;
  private static int optionBankId = 2;
  static int firstEntryIndex = 4;
  private static int resourceSlot8 = 8;
  private static int entryCount = 13;
  private static String[][] textTable = new String[GameCore.slotsPerScreen * 7][];
  private static int idleTicks = 0;
  private static BitmapSurface cachedImage = null;
  private static boolean firstFrame = true;
  private static int screenWidth2 = 480;
  private static int marqueeX = 480;
  private static byte[] saveData = new byte[512];
  private static boolean isPaused;
  private static int focusIndex;
  private static boolean menuBuilt;
  public static volatile boolean altLabels;
  private static Vector menuItems2;
  private static ClickArea background;
  private static ClickArea focusRegion;
  private static boolean showPlus;

  /**
   * Returns 0 when both deltas are 0; the signs of the inputs do not change the result.
   */
  public static int approxDistance(int dx, int dy) {
    int max;
    int n = 0;
    if (dx != 0 || dy != 0) {
      int min;
      if (dx < 0) {
        dx = -dx;
      }
      if (dy < 0) {
        dy = -dy;
      }
      if (dx > dy) {
        max = dx;
        min = dy;
      } else {
        min = dx;
        max = dy;
      }
      // Octagonal estimate of the length of (dx, dy): max plus about 3/8 of min, using shifts
      // only. For 30,40 it gives 70-15-7+3 = 51 against an exact 50; for 3,4 the shifts truncate
      // and it gives 6.
      n = (max + min) - (min >> 1) - (min >> 2) + (min >> 3);
    }
    return n;
  }

  private static void drawHealthBar(Actor actor) {
    int healthPercent;
    int x = 140;
    int height = 0;
    // Kinds 27 and 53 draw no bar; 34, 61 and 72 (variant 1 only) use a 200x5 bar at (140,305)
    // whose maximum depends on selectedSlot or the level type.
    if (!(actor.kind == 27 || actor.kind == 53)) {
      int width;
      int maxHealth;
      int y;
      if (actor.kind == 34) {
        maxHealth = actor.variant == 0 ? Actor.barMaxA[selectedSlot] : Actor.barMaxB[selectedSlot];
        height = 5;
        width = 200;
        y = 305;
      } else if (actor.kind == 61) {
        maxHealth = levelTypes[levelIndex] == 4 ? Actor.barMaxC[0] : Actor.barMaxC[1];
        height = 5;
        width = 200;
        y = 305;
      } else if (actor.kind == 72) {
        if (actor.variant != 1) {
          return;
        }
        maxHealth = Actor.barMaxD[selectedSlot];
        height = 5;
        width = 200;
        y = 305;
      } else {
        y = 0;
        maxHealth = 0;
        width = 0;
        x = 0;
      }
      graphics.setColor(0xFFFFFF);
      // Outline is width+1 wide so the fill starting at x+1 fits inside it at full health.
      graphics.drawRect(x, y, width + 1, height);
      // Above half of maxHealth the bar is green; at or below it, it alternates red and white each
      // frame.
      if (actor.health > maxHealth >> 1) {
        graphics.setColor(0xFF00);
      } else {
        graphics.setColor(frameCounter % 2 == 0 ? 0xFF0000 : 0xFFFFFF);
      }
      // A live actor always gets at least 1 px: with maxHealth 300 and health 1, 200*1/300 is 0
      // but 1 is drawn.
      if ((healthPercent = width * actor.health / maxHealth) == 0 && actor.health > 0) {
        healthPercent = 1;
      }
      graphics.fillRect(x + 1, y + 1, healthPercent, height - 1);
    }
  }

  static String getLabel(int tableIndex, int subIndex) {
    // Entries 9 and 39 of table objectDataCount come from rows 0 and 1 of table entryCount
    // whatever altLabels is.
    if (tableIndex == objectDataCount) {
      switch (subIndex) {
        case 9: {
          tableIndex = entryCount;
          subIndex = 0;
          break;
        }
        case 39: {
          tableIndex = entryCount;
          subIndex = 1;
          break;
        }
      }
    }
    // Remapped entries all land in table entryCount, so with the current field values they are not
    // remapped twice. Both sets remap the same indices, 31 apart: rows 19-33 normally, 50-64 when
    // altLabels is set.
    if (!altLabels) {
      if (tableIndex == firstEntryIndex) {
        switch (subIndex) {
          case 6: {
            tableIndex = entryCount;
            subIndex = 19;
            break;
          }
          case 7: {
            tableIndex = entryCount;
            subIndex = 20;
            break;
          }
          case 10: {
            tableIndex = entryCount;
            subIndex = 21;
            break;
          }
          case 14: {
            tableIndex = entryCount;
            subIndex = 22;
            break;
          }
          case 17: {
            tableIndex = entryCount;
            subIndex = 23;
            break;
          }
          case 19: {
            tableIndex = entryCount;
            subIndex = 24;
            break;
          }
          case 20: {
            tableIndex = entryCount;
            subIndex = 25;
            break;
          }
          case 21: {
            tableIndex = entryCount;
            subIndex = 26;
            break;
          }
          case 22: {
            tableIndex = entryCount;
            subIndex = 27;
            break;
          }
          case 23: {
            tableIndex = entryCount;
            subIndex = 28;
            break;
          }
          case 26: {
            tableIndex = entryCount;
            subIndex = 29;
            break;
          }
          case 27: {
            tableIndex = entryCount;
            subIndex = 30;
            break;
          }
          case 28: {
            tableIndex = entryCount;
            subIndex = 31;
            break;
          }
          case 29: {
            tableIndex = entryCount;
            subIndex = 32;
            break;
          }
        }
      } else if (tableIndex == resourceSlot8 && subIndex == 7) {
        tableIndex = entryCount;
        subIndex = 33;
      }
    } else if (tableIndex == firstEntryIndex) {
      switch (subIndex) {
        case 6: {
          tableIndex = entryCount;
          subIndex = 50;
          break;
        }
        case 7: {
          tableIndex = entryCount;
          subIndex = 51;
          break;
        }
        case 10: {
          tableIndex = entryCount;
          subIndex = 52;
          break;
        }
        case 14: {
          tableIndex = entryCount;
          subIndex = 53;
          break;
        }
        case 17: {
          tableIndex = entryCount;
          subIndex = 54;
          break;
        }
        case 19: {
          tableIndex = entryCount;
          subIndex = 55;
          break;
        }
        case 20: {
          tableIndex = entryCount;
          subIndex = 56;
          break;
        }
        case 21: {
          tableIndex = entryCount;
          subIndex = 57;
          break;
        }
        case 22: {
          tableIndex = entryCount;
          subIndex = 58;
          break;
        }
        case 23: {
          tableIndex = entryCount;
          subIndex = 59;
          break;
        }
        case 26: {
          tableIndex = entryCount;
          subIndex = 60;
          break;
        }
        case 27: {
          tableIndex = entryCount;
          subIndex = 61;
          break;
        }
        case 28: {
          tableIndex = entryCount;
          subIndex = 62;
          break;
        }
        case 29: {
          tableIndex = entryCount;
          subIndex = 63;
          break;
        }
      }
    } else if (tableIndex == resourceSlot8 && subIndex == 7) {
      tableIndex = entryCount;
      subIndex = 64;
    }
    return textTable[tableIndex][subIndex];
  }

  /**
   * Reuses the most recently freed slot first, else appends; when both are used up the actor is
   * tagged but not stored.
   */
  public static void drawWeapon(Actor actor) {
    actor.poolTag = -98;
    if (freeCount > 0) {
      entities[freeSlots[--freeCount]] = actor;
    } else if (entityCount < maxActors) {
      entities[entityCount++] = actor;
    }
  }

  private static void drawPage(int menuType, int balance) {
    int yOff;
    // An itemActions value of -1 means the page has no title.
    if (itemActions[menuType] != -1) {
      font.setPalette(1);
      font.drawString(graphics, getLabel(objectDataCount, itemActions[menuType]), 240, 10, 17);
    }
    int numItems = menuType == 2 ? itemCount : menuItems[menuType].length;
    // Centres rows of 48 px around y=175; menus 0 and 3 count one row fewer unless a dialog is
    // open. Four rows give 160-96+15 = 79.
    yOff = 160 - ((menuType == 0 || menuType == 3) && !Dialog.isDialogOpen() ? numItems - 1 : numItems) * 48 / 2 + 15;
    if (menuType == 2) {
      yOff += 20;
    }
    String label;
    int i;
    if (menuType == 2) {
      int rows = 2;
      if (gameMode == 1) {
        rows = 4;
      }
      // Popup is 48 px of title plus 30 px per row plus 6: 114 px tall with 2 rows (top at 133),
      // 174 px with 4 rows (top at 103).
      int popupHeight = 48 + rows * 30 + 6;
      int popupY = 190 - popupHeight / 2;
      drawDialogFrame(popupY);
      label = getLabel(objectDataCount, menuItems[menuType][0]) + " " + (subState + 1);
      // A zero byte at 116+subState changes the title palette here, replaces the status line with
      // label 86 and leaves the second soft key empty at the end.
      if (gameMode == 1 && saveData[subState + 116] == 0) {
        font.setPalette(2);
      } else {
        font.setPalette(1);
      }
      font.drawString(graphics, label, 240, popupY, 3);
      if ((cursorActive || showPlus) && focusRegion != null && focusRegion.layer == 503) {
        drawHud(graphics, 80, popupY + 48 - 29, 160, 14 + rows * 30, 13506560, -1429334016, 0);
        drawHud(graphics, 240, popupY + 48 - 29, 160, 14 + rows * 30, -1429334016, 13506560, 0);
      }
      if (gameMode == 1) {
        bodyFont.setPalette(0);
        // Same index mapping as the non-mode-1 branch below: 4 and 6 are skipped.
        if (subState < 4) {
          bodyFont.drawString(graphics, getLabel(optionBankId, subState + 0), 240, popupY + 48 - 9, 3);
        } else if (subState == 4) {
          bodyFont.drawString(graphics, getLabel(optionBankId, subState + 0 + 1), 240, popupY + 48 - 9, 3);
        } else {
          bodyFont.drawString(graphics, getLabel(optionBankId, subState + 0 + 2), 240, popupY + 48 - 9, 3);
        }
        bodyFont.setPalette(1);
        if (saveData[subState + 116] == 0) {
          bodyFont.drawString(graphics, getLabel(objectDataCount, 86), 240, popupY + 48 + 30 - 9, 3);
        } else {
          // save data holds little-endian shorts
          int offset = subState * 2 + 125;
          int low = saveData[offset] & 0xFF;
          // A stored value above zero picks label 82, zero or negative picks 83; the same short is
          // shown as a time further down.
          int labelIndex = (short) ((saveData[offset + 1] & 0xFF) << 8 | low) > 0 ? 0 : 1;
          bodyFont.drawString(graphics, getLabel(objectDataCount, labelIndex + 82), 240, popupY + 48 + 30 - 9, 3);
        }
        bodyFont.setPalette(0);
        bodyFont.drawString(graphics, getLabel(objectDataCount, 84), 160, popupY + 48 + 60 - 9, 3);
        // levelTimes has 11 entries, so subState must stay below 11 in mode 1.
        bodyFont.drawString(graphics, formatTime(levelTimes[subState]), 360, popupY + 48 + 60 - 9, 3);
        bodyFont.drawString(graphics, getLabel(objectDataCount, 85), 160, popupY + 48 + 90 - 9, 3);
        int offset = subState * 2 + 125;
        int low = saveData[offset] & 0xFF;
        bodyFont.drawString(graphics, formatTime((short) ((saveData[offset + 1] & 0xFF) << 8 | low)), 360, popupY + 48 + 90 - 9, 3);
      } else {
        bodyFont.setPalette(0);
        // Option text index skips entries 4 and 6: subState 0-3 map to 0-3, 4 maps to 5, 5 and
        // above add 2.
        int textIndex = subState < 4 ? subState : subState == 4 ? subState + 1 : subState + 2;
        bodyFont.drawString(graphics, getLabel(optionBankId, textIndex), 240, popupY + 48 - 9, 3);
        bodyFont.setPalette(1);
        bodyFont.drawString(graphics, getLabel(objectDataCount, (subState < saveData[selectedSlot + 8] ? 0 : 1) + 82), 160, popupY + 48 + 30 - 9, 3);
        int percent = 0;
        // saveData[selectedSlot+8] is compared as a count: entries at or past it show label 83 and
        // 0%.
        if (subState < saveData[selectedSlot + 8]) {
          int totalOffset = subState * 2 + 143;
          short total = (short) ((saveData[totalOffset + 1] & 0xFF) << 8 | saveData[totalOffset] & 0xFF);
          if (total > 0) {
            // Per-slot progress is stored as 9 shorts (18 bytes) per slot from offset 161, so slot
            // 1, entry 2 reads bytes 183 and 184.
            int doneOffset = selectedSlot * 9 * 2 + 161 + subState * 2;
            // Percent is done*100/total, e.g. 3 of 12 gives 25; a total of 0 or less skips the
            // division and shows 0%.
            percent = (short) ((saveData[doneOffset + 1] & 0xFF) << 8 | saveData[doneOffset] & 0xFF) * 100 / total;
          }
        }
        bodyFont.setPalette(0);
        bodyFont.drawString(graphics, percent + "%", 388, popupY + 48 + 30 - 9, 6);
        backdrop.drawFrame(graphics, 10, 0, 378, popupY + 48 + 30 - 9 + 1, 0, 0, 0);
      }
      drawHud(graphics, 240, popupY + 48 + rows * 30 - 15, 160, 1, -1427721419, 15119157, 0);
      drawHud(graphics, 80, popupY + 48 + rows * 30 - 15, 160, 1, 15119157, -1427721419, 0);
      // Arrow frames alternate every 5 frames; the up arrow shows only past the first entry, the
      // down arrow only before the last.
      if (subState > 0) {
        backdrop.drawFrame(graphics, 25, frameCounter % 10 < 5 ? 0 : 1, 240, popupY - 48 + 9, 0, 0, 0);
      }
      if (subState < itemCount - 1) {
        backdrop.drawFrame(graphics, 26, frameCounter % 10 < 5 ? 0 : 1, 240, popupY + popupHeight - 9, 0, 0, 0);
      }
      // Click areas are added once, until menuBuilt is cleared: 501 above the popup, 502 below it,
      // 503 the popup body that the focus test above matches.
      if (!menuBuilt) {
        menuItems2.addElement(new ClickArea(170, popupY - 48 - 12 - 50, 140, 80, 501, (byte) 0));
        background = null;
        menuItems2.addElement(new ClickArea(170, popupY + popupHeight + 12 - 30, 140, 80, 502, (byte) 0));
        background = null;
        menuItems2.addElement(new ClickArea(100, popupY - 20, 280, popupHeight, 503, (byte) 0));
        background = null;
        menuBuilt = true;
      }
    } else {
      if (menuType == 0 || menuType == 3 || menuType == 1 || menuType == 5) {
        label = getLabel(objectDataCount, menuItems[menuType][0]);
        font.measureText(label);
        yOff = BitmapFont.textHeight + 101 - 4;
        if (menuType == 0 || menuType == 3) {
          // Menus 0 and 3 paint their panels into backBuffer only while firstFrame is set; it is
          // cleared once frameCount is 0 or 3 after the rows are drawn.
          if (firstFrame) {
            backdrop.drawModule(backBuffer, 41, 33, 85, 0, 0, 0);
          }
        } else {
          backdrop.drawModule(graphics, 41, 33, 85, 0, 0, 0);
        }
        backdrop.drawFrame(graphics, 25, frameCounter % 10 < 5 ? 0 : 1, 240, 75, 0, 0, 0);
        backdrop.drawFrame(graphics, 26, frameCounter % 10 < 5 ? 0 : 1, 240, 285, 0, 0, 0);
      }
      // Types 0, 1, 3 and 5 show a three-row window starting at idleTicks; other types show every
      // item and reset idleTicks to 0.
      if (menuType == 0 || menuType == 3 || menuType == 1 || menuType == 5) {
        visibleCount = 3;
      } else {
        visibleCount = menuItems[menuType].length;
        idleTicks = 0;
      }
      i = idleTicks;
      int yPos = 0;
      while (i < idleTicks + visibleCount) {
        if ((cursorActive || showPlus) && focusRegion != null && i == focusRegion.layer) {
          drawDialogFrame(yOff + yPos * 54);
        }
        yPos++;
        i++;
      }
      yPos = 0;
      i = idleTicks;
      while (i < idleTicks + visibleCount) {
        label = getLabel(objectDataCount, menuItems[menuType][i]);
        font.measureText(label);
        if (!menuBuilt) {
          if (menuType == 0 || menuType == 3 || menuType == 1 || menuType == 5) {
            menuItems2.addElement(new ClickArea(190, 25, 100, 80, 501, (byte) 0));
            background = null;
            menuItems2.addElement(new ClickArea(190, 255, 100, 80, 502, (byte) 0));
            background = null;
          }
          // List rows use their item index as click id, which is what focusRegion.layer is
          // compared with; rows are 54 px apart.
          menuItems2.addElement(new ClickArea(80, (yOff - BitmapFont.textHeight + 4) + yPos * 54, 320, 46, i, (byte) 0));
          background = null;
          focusIndex = gameState;
          // menuBuilt is set only after the last visible row has its area, so one pass registers
          // the whole page.
          if (i == (idleTicks + visibleCount) - 1) {
            menuBuilt = true;
          }
        }
        if ((cursorActive || showPlus) && focusRegion != null && i == focusRegion.layer) {
          drawDialogFrame(yOff + yPos * 54);
        }
        if (menuType == 0 || menuType == 3) {
          if (firstFrame) {
            backdrop.drawModule(backBuffer, 42, 80, (yOff - BitmapFont.textHeight + 4) + yPos * 54, 0, 0, 0);
          }
        } else {
          backdrop.drawModule(graphics, 42, 80, (yOff - BitmapFont.textHeight + 4) + yPos * 54, 0, 0, 0);
        }
        label = getLabel(objectDataCount, menuItems[menuType][i]);
        if (Dialog.isDialogOpen() && menuItems[menuType][i] == 28) {
          if (Dialog.getDialogState() == 1) {
            label = getLabel(objectDataCount, 91);
          } else if (Dialog.getDialogState() == 0) {
            label = getLabel(objectDataCount, 90);
          }
        }
        // Palette 1 marks the selected row; palette 2 is used for row 1 of menu 8 until
        // allTimersDone(), and for a row i>0 of menu 4 whose byte i+5 is 0.
        if ((menuType != 0 && menuType != 3) || !Dialog.isDialogOpen() || menuItems[menuType][i] != 28) {
          if (menuType == 8) {
            if (i != 1 || allTimersDone()) {
              font.setPalette(subState == i ? 1 : 0);
            } else {
              font.setPalette(2);
            }
          } else if (menuType == 4) {
            if (i <= 0 || saveData[(i + 6) - 1] != 0) {
              font.setPalette(subState == i ? 1 : 0);
            } else {
              font.setPalette(2);
            }
          } else {
            font.setPalette(subState == i ? 1 : 0);
          }
        } else {
          font.setPalette(1);
          boolean tutOff = saveData[0] == 0;
          if (tutOff) {
            if (cachedImage == null) {
              // A failed load leaves cachedImage null, so loading is tried again on each later
              // frame.
              try {
                InputStream inputStream = ResourceLoader.getResourceAsStream("/new_label.png");
                cachedImage = new BitmapSurface(BitmapFactory.decodeStream(inputStream));
              } catch (Exception ex) {
              }
            }
            Dialog.drawDialogImage(graphics, cachedImage, yOff - BitmapFont.textHeight / 2 + 8 + yPos * 54);
          }
        }
        if (menuItems[menuType][i] == 24) {
          font.drawString(graphics, label + " : " + (isPaused ? getLabel(objectDataCount, 22) : getLabel(objectDataCount, 23)), 240, yOff + yPos * 54, 3);
        } else if (menuItems[menuType][i] == 87) {
          font.drawString(graphics, label + " : " + (isEnabled ? getLabel(objectDataCount, 22) : getLabel(objectDataCount, 23)), 240, yOff + yPos * 54, 3);
        } else if (menuItems[menuType][i] == 94) {
          // Unlike 24 and 87, this toggle shows label 22 when its flag is off.
          font.drawString(graphics, label + " : " + (!altLabels ? getLabel(objectDataCount, 22) : getLabel(objectDataCount, 23)), 240, yOff + yPos * 54, 3);
        } else if (menuItems[menuType][i] == 28) {
          // Item 28 moves left 2 px per drawn frame unless the dialog state is 1, wrapping back to
          // 480 once below 0; the clip keeps it in a 256 px strip.
          graphics.setClip(112, yOff + yPos * 54 - 11, 256, 22);
          bodyFont.setPalette(0);
          if (subState == i) {
            font.drawString(graphics, label, Dialog.getDialogState() != 1 ? (screenWidth2 -= 2) : 240, yOff + yPos * 54, 3);
          } else {
            bodyFont.drawString(graphics, label, Dialog.getDialogState() != 1 ? (screenWidth2 -= 2) : 240, (yOff + yPos * 54) - 4, 3);
          }
          if (screenWidth2 < 0) {
            screenWidth2 = 480;
          }
          graphics.setClip(0, 0, 480, 320);
        } else if (BitmapFont.maxTextWidth > 270) {
          graphics.setClip(112, yOff + yPos * 54 - BitmapFont.textHeight, 256, BitmapFont.textHeight << 1);
          font.drawString(graphics, label, marqueeX - 4, yOff + yPos * 54, 3);
          graphics.setClip(0, 0, 480, 320);
        } else {
          font.drawString(graphics, label, 240, yOff + yPos * 54, 3);
        }
        yPos++;
        i++;
      }
      if (frameCount == 0 || frameCount == 3) {
        firstFrame = false;
      }
      // The marquee steps 4 px per call and restarts at 560 once past -80.
      if (marqueeX < -80) {
        marqueeX = 560;
      } else {
        marqueeX -= 4;
      }
      if (menuType == 8) {
        if (subState != 1 || !allTimersDone()) {
          int layout;
          bodyFont.setPalette(0);
          String goalText = getLabel(objectDataCount, subState + 37);
          // Text wrapping to two or more lines scrolls up inside a 50 px strip, one px per frame
          // while its layout is taller than the strip, and restarts once goalStatus passes the
          // measured value plus 50.
          if (bodyFont.getWrappedLines(goalText, 480) < 2) {
            bodyFont.drawTextWrapped(graphics, goalText, 240, 270, 470, 3);
          } else {
            graphics.setClip(0, 220, 480, 50);
            layout = bodyFont.layoutHeight(graphics, goalText, 270 - goalStatus);
            if (layout > 50) {
              ++goalStatus;
            }
            if (goalStatus > bodyFont.getTextWidth(goalText, 470) + 50 && layout > 50) {
              goalStatus = 0;
            }
            graphics.setClip(0, 0, 480, 320);
          }
        }
      } else if (menuType == 4 && subState > 0 && saveData[(subState + 6) - 1] == 0) {
        int layout;
        bodyFont.setPalette(0);
        String goalText = getLabel(objectDataCount, subState + 32 - 1);
        if (bodyFont.getWrappedLines(goalText, 480) < 2) {
          bodyFont.drawTextWrapped(graphics, goalText, 240, 252, 470, 3);
        } else {
          graphics.setClip(0, 245, 480, 25);
          layout = bodyFont.layoutHeight(graphics, goalText, 270 - goalStatus);
          if (layout > 25) {
            ++goalStatus;
          }
          if (goalStatus > bodyFont.getTextWidth(goalText, 470) + 25 && layout > 25) {
            goalStatus = 0;
          }
          graphics.setClip(0, 0, 480, 320);
        }
      }
    }
    String playLabel;
    // Soft keys: where the tests above gave palette 2 the second label is empty; type 2 otherwise
    // shows label 88 as the second.
    if (menuType == 4) {
      if (subState > 0 && saveData[(subState + 6) - 1] == 0) {
        drawMenuLabels(getLabel(objectDataCount, 18), "", true, false);
        return;
      }
      playLabel = getLabel(objectDataCount, 18);
    } else if (menuType == 8) {
      if (!(subState != 1 || allTimersDone())) {
        drawMenuLabels(getLabel(objectDataCount, 18), "", true, false);
        return;
      }
      playLabel = getLabel(objectDataCount, 18);
    } else if (menuType == 2) {
      if (!(gameMode != 1 || saveData[subState + 116] != 0)) {
        drawMenuLabels(getLabel(objectDataCount, 18), "", true, false);
        return;
      }
      drawMenuLabels(getLabel(objectDataCount, 18), getLabel(objectDataCount, 88), true, false);
      return;
    } else {
      if (menuType == 5 || menuType == 6) {
        if (subState < 2) {
          playLabel = getLabel(objectDataCount, 18);
        } else {
          playLabel = getLabel(objectDataCount, 18);
        }
      } else if (menuType == 1 || menuType == 7 || menuType == 5 || menuType == 6) {
        playLabel = getLabel(objectDataCount, 18);
      } else {
        playLabel = "";
      }
    }
    drawMenuLabels(playLabel, null, true, false);
  }
}
