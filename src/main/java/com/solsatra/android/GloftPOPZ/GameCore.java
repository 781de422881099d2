package com.solsatra.android.GloftPOPZ;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

final class GameCore extends BaseGameScreen implements Callback, Runnable {
   public static int frameCounter;
   private static long lastTickTime;
   private static long frameStartTime;
   private static boolean started;
   public static int viewX;
   public static int viewY;
   public static int viewWidth;
   public static int viewHeight;
   private static int scrollX;
   private static int scrollY;
   public static int mapOriginX;
   public static int mapOriginY;
   public static int mapCols;
   public static int mapRows;
   public static int tileWidth;
   public static int tileHeight;
   private static int shakeX;
   private static int shakeY;
   public static int cameraX;
   public static int cameraY;
   public static int cameraZoom;
   private static boolean freeCamera;
   private static BitmapFont titleFont;
   private static BitmapFont bodyFont;
   public static BitmapFont[] spriteSets;
   private static BitmapSurface splashImage;
   private static BitmapSurface logoImage;
   private static CanvasGraphics graphics;
   public static int gameState;
   private static int idleTimer;
   private static int previousState;
   public static boolean vibrationOn;
   public static byte difficulty;
   public static boolean levelComplete;
   public static int levelIndex;
   public static int chapterIndex;
   private static BitmapSurface hudImage;
   private static Actor[] actorPool;
   private static int subState;
   public static Actor focusActor;
   private static int focusTimer;
   public static Actor guideActor;
   private static int menuTimer;
   private static boolean menuVisible;
   private static boolean menuClosing;
   private static BitmapSurface menuImage;
   private static BitmapFont menuFont;
   private static CanvasGraphics bufferGraphics;
   public static int menuSelection;
   private static int itemCount;
   public static boolean inputLocked;
   private static BitmapSurface arrowImage;
   private static BitmapSurface frameImage;
   public static CanvasGraphics screenGraphics;
   private static int[][] spawnPoints;
   private static boolean spawnPending;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static boolean clipActive;
   public static int levelMinX;
   public static int levelMinY;
   public static int levelMaxX;
   public static int levelMaxY;
   public static int startX;
   public static int startY;
   public static int exitX;
   public static int exitY;
   public static int checkpointX;
   public static int checkpointY;
   public static int respawnX;
   public static int respawnY;
   private static int fadeLevel;
   private static int fadeStep;
   private static int fadeColor;
   private static int fadeTarget;
   public static boolean fading;
   public static int freeCameraTicks;
   private static int hudTimer;
   private static Actor lastHitActor;
   private static Actor lastAttacker;
   public static Actor targetActor;
   private static Actor pickedActor;
   private static int comboCount;
   public static int healthMax;
   public static int healthValue;
   public static int sandCount;
   private static int sandTimer;
   public static Actor carriedActor;
   public static int carriedIndex;
   private static Actor triggerActor;
   public static Actor doorActor;
   public static int doorX;
   public static int doorY;
   private static int loadStep;
   private static int loadTotal;
   public static int loadProgress;
   private static int loadTimer;
   private static byte[] levelData;
   private static int levelDataOffset;
   private static int levelDataLength;
   private static int[] sinTable;
   private static int dragStartX;
   private static int dragStartY;
   private static int dragEndX;
   private static int dragEndY;
   public static Actor player;
   public static Actor enemy;
   public static Actor bossActor;
   public static Actor guardActor;
   public static int actorCount;
   private static int drawCount;
   public static int activeCount;
   private static int bulletCount;
   private static Actor[] sortedActors;
   private static byte[] actorStates;
   private static boolean sceneLoaded;
   private static int matchedIndex;
   public static int lastTileIndex;
   private static int keyFlags;
   private static int hitFlags;
   private static int hintFlags;
   private static int frameFlags;
   private static int accumFlags;
   static int pointerX;
   private static int latchedFlags;
   private static int extraFlags;
   private static int pointerY;
   private static int pointerState;
   private static String levelName;
   private static String currentResource;
   private static InputStream resourceStream;
   private static int bytesRead;
   private static short resourceVersion;
   private static int[] offsetTable;
   private static short segmentCount;
   private static short[] segmentOffsets;
   private static int segmentIndex;
   private static byte[] skipBuffer;
   private static int visibleCount;
   private static byte[][][] frameTables;
   private static short[] mapWidths;
   private static short[] mapHeights;
   private static int[][] layerBounds;
   private static int menuX;
   private static int menuY;
   private static String titleText;
   private static String messageText;
   private static int touchX;
   private static int touchY;
   private static int touchStartX;
   private static int touchStartY;
   private static boolean touchDown;
   private static Actor cursorActor;
   private static int scrollSpeed;
   private static int scrollTarget;
   private static int scrollLimit;
   static int rowIndex;
   private static int nextPointer;
   private static boolean rowDirty;
   private static int[] columnX;
   private static int[] columnY;
   private static boolean keyboardOpen;
   private static int holdTimer;
   private static int swipeDirection;
   static BitmapFont fontA = null;
   static BitmapFont fontB = null;
   private static BitmapFont fontC = null;
   private static BitmapFont[] fontList = new BitmapFont[3];
   private static int controlMode = 2;
   public static int dirtyFlag = 0;
   public static int cameraDrift = -2048;
   public static int[] counters = new int[4];
   private static int stateBitA = 1;
   private static int stateBitB = 2;
   private static int stateBitC = 4;
   private static int[] byteStack = new int[500];
   private static int lastCommand = -1;
   private static int actionCount = 0;
   private static long lastLogoTime = -1L;
   private static int menuCursor = 0;
   private static boolean isReady = false;
   private static int lastPage = 0;
   private static int bonusCount = 0;
   private static int bannerY = 166;
   private static int lockX = 150;
   static final int[] levelTypes = new int[]{0, 0, 4, 0, 2, 4, 2, 3, 3};
   private static CanvasGraphics mapCanvas = null;
   private static int bgOffsetX = 36;
   private static int bgOffsetY = 24;
   public static int[] scores = new int[5];
   private static final int[] baseScores = new int[]{200, 300, 500};
   private static final int[] bonusSmall = new int[]{50, 100, 150};
   private static final int[] bonusMedium = new int[]{150, 200, 300};
   private static final int[] bonusGoals = new int[]{100, 150, 200};
   private static final int[] timeBonusA = new int[]{50, 100, 150};
   private static int animSequence = -1;
   private static int animFrame = 0;
   private static int frameCounter2 = 0;
   private static int goalStatus = 0;
   public static int selectedSlot = 0;
   private static int frameCount = 0;
   private static int[][] menuItems = new int[][]{{1, 3, 34, 28, 5, 4, 6, 7, 8}, {12, 13, 4, 6, 0, 8}, {10}, {2, 1, 3, 34, 28, 5, 4, 6, 7, 8}, {29, 30, 31}, {24, 87, 80, 92, 94}, {24, 87, 94}, {46, 47}, {35, 36}};
   private static int[] itemActions = new int[]{0, -1, 3, 0, 79, 4, 4, 6, 34};
   /**
    * These form a stack of up to 8 saved states; stackIndex -1 means empty.
    */
   private static int[] savedStates = new int[8];
   private static int[] savedMenus = new int[8];
   private static int[] savedSubStates = new int[8];
   private static int stackIndex = -1;
   private static boolean cheatMode = false;
   static int pendingCommand = 0;
   static boolean firstFrame = true;
   private static int[] levelTimes = new int[]{210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510};
   public static byte dataVersion = 52;
   private static byte[] layerIndexA = new byte[]{2, 3, 4, 2, 3, 4, -1, -1, -1, 2, 3, 4, 0, 1, 4, -1, -1, -1, 0, 1, 4, 5, 6, 7, 5, 6, 7};
   private static byte[] layerIndexB = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   private static int lastFocusX = -99999;
   private static int lastFocusY = -99999;
   public static int maxActors = 350;
   public static Actor[] entities = new Actor[maxActors];
   public static Actor[] drawList = new Actor[maxActors];
   private static int[] freeSlots = new int[maxActors];
   private static int freeCount = 0;
   private static int poolSize = 10;
   private static Actor[] enemyList = new Actor[poolSize];
   /**
    * Fourteen bytes are reserved per actor slot.
    */
   public static byte[] entityData = new byte[maxActors * 14];
   public static byte[] entityFlags = new byte[maxActors];
   private static String[] resourceNames = new String[]{"/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13"};
   private static int[] unlockTable = new int[53];
   public static int bestRankA = 0;
   public static int bestRankB = 0;
   private static byte[][] imageDataA = new byte[3][];
   private static byte[][] imageDataB = new byte[3][];
   private static long startTimeMs = System.currentTimeMillis();
   private static int count = 0;
   private static int textPack0 = 0;
   private static int textPack1 = 1;
   private static int textPack2 = 2;
   static int layerBase = 3;
   static int textPack4 = 4;
   private static int textPack5 = 5;
   private static int textPack6 = 6;
   private static int textPack7 = 7;
   private static int textPack8 = 8;
   private static int textPack9 = 9;
   private static int textPack10 = 10;
   private static int textPack11 = 11;
   private static int textPack12 = 12;
   private static int textPack13 = 13;
   private static int textPackCount = 14;
   private static String[][] textPacks = new String[textPackCount * 7][];
   private static int textStyleBold = 1;
   private static int textStyleShadow = 2;
   private static int idleTicks = 0;
   private static BitmapSurface listImage = null;
   private static boolean listDirty = true;
   private static int listWidth = 480;
   private static int listHeight = 480;
   private static int[] anchorFlags = new int[]{6, 2, 2, 0, 2, 6, 2, 2};
   private static byte[] readBuffer = new byte[512];

   static {
      int[][] labelBanks = new int[][]{{2, 1, 1, 64}, {128, 16, 1, 512}, {64, 128, 8, 2048}};
   }

   private static byte[][] pageBuffers = new byte[37][];
   private static MediaController[] players = new MediaController[37];
   private static boolean musicOn = true;
   private static boolean isPaused = true;
   private static MediaController activePlayer = null;
   private static volatile int volumeLevel = 70;
   public static int currentScene = -1;
   private static int nextState = -1;
   private static int nextSubState = -1;
   private static boolean stopRequested = false;
   private static boolean trackDue = false;
   private static int lastTrack = -1;
   private static int[] trackDurations = new int[37];
   private static boolean durationsInit = false;
   private static long trackStartTime = -1L;
   private static boolean dialogPending = false;
   private static int dialogState = -2;
   private static long randomTrackTime = -1L;
   private static int randomSlot = 0;
   private static byte[][] randomTrackTable = new byte[][]{{8, 14, 8, 14, 10, 18, 11, 28, 11, 28}, {8, 14, 10, 18, 10, 18, 11, 28, 11, 28}};
   public static String[] labels = new String[15];
   private static int[] lineColors = new int[15];
   private static int[] gradientPixels = new int[4800];
   static int savedFlags = 0;
   private static int[] pixelRow = new int[11520];
   private static BitmapSurface bannerImage = null;
   private static BitmapSurface gradientImage = null;
   private static int panelTop = 55;
   private static int panelWidth = 36;
   private static int panelHeight = 68;
   private static int panelGap = 18;
   private static int panelStyle = 12345;
   private static int priorityA = 11;
   private static int fillColor = 12;
   private static int focusIndex = -1;
   private static boolean menuBuilt = false;
   private static boolean hasSavedMenu = false;
   public static volatile boolean altLabels = false;
   private static Vector menuItems2 = new Vector(10);
   private static Vector overlayItems = new Vector(2);
   private static ClickArea background = null;
   private static ClickArea focusRegion = null;
   private static ClickArea pressRegion = null;
   private static ClickArea activePanel = null;
   private static BitmapSurface imageA = null;
   private static BitmapSurface actionPadImage = null;
   private static BitmapSurface actionPadPressed = null;
   private static BitmapSurface gridImage = null;
   private static BitmapSurface gridPressed = null;
   private static int selectedAction = -1;
   private static int lastAction = -1;
   /**
    * Each row is x, y, width, height, key code and a flag. The key codes 1300 to 1309 are
    * translated by keyToFlag.
    */
   private static int[][] menuRects = new int[][]{{0, 145, 60, 85, 1301, 1}, {60, 145, 50, 85, 1302, 1}, {110, 145, 100, 85, 1303, 1}, {0, 230, 80, 40, 1304, 1}, {80, 230, 130, 40, 1306, 1}, {0, 270, 60, 50, 1307, 1}, {60, 270, 50, 50, 1308, 1}, {110, 270, 100, 50, 1309, 1}, {380, 200, 94, 94, 1305, 0}, {300, 240, 74, 74, 1300, 1}};
   private static boolean adShown = false;
   private static boolean ended = false;
   private static int radius = 16;
   private static boolean actionFired = false;
   public static boolean collided;

   /**
    * Resets the frame counter, the dirty flag and the state machine to state 0, with the idle
    * timer off at -1.
    */
   GameCore() {
      started = false;
      new Random(System.currentTimeMillis());
      gameState = 0;
      idleTimer = -1;
      frameCounter = 0;
      dirtyFlag = 0;
   }

   public static int sin(int angle) {
      while(angle < 0) {
         angle += 360;
      }

      // The table holds 256 steps per full turn. Negative angles are first raised by whole turns.
      // For example, 90 degrees gives index 64 and -90 gives index 192.
      return sinTable[angle % 360 * 256 / 360];
   }

   /**
    * Values outside 0 to 256 return -1. Only the first 65 table entries are examined. A match at
    * index i returns 90*(i+1)/64 degrees, so i = 31 gives 45.
    */
   public static int arcSin(int value) {
      if (value > 256 || value < 0) {
         return -1;
      }

      for(int index = 0; index < 64; ++index) {
         if (sinTable[index] >= value && sinTable[index + 1] <= value) {
            return 90 * ++index / 64;
         }
      }

      return -1;
   }

   public static int cos(int angle) {
      // The result may be negative, which sin handles. For example, cos(180) becomes sin(-90).
      angle = 90 - angle;
      return sin(angle);
   }

   /**
    * frameId is not used; chunk 37 is always read. A negative chunk size passes null data to
    * loadFontData.
    */
   static BitmapFont loadFrame(int frameId) throws IOException {
      BitmapFont font = new BitmapFont();
      int size = readChunkSize(37);
      byte[] data;
      if (size < 0) {
         data = null;
      } else {
         data = new byte[size];
         readBytes(data, 0, data.length);
      }

      font.loadFontData(data, 0);
      return font;
   }

   public static BitmapFont getImage(int index) {
      return spriteSets[index];
   }

   // Opens the segment file holding the chunk, seeks to it and returns its length.
   private static int readChunkSize(int chunkId) throws IOException {
      int segment;
      for(segment = segmentCount - 1; segment >= 0 && segmentOffsets[segment] > chunkId; --segment) {
      }

      // Only a change of segment reopens the stream and reloads the offset table. Consecutive
      // chunks in one segment reuse the open stream.
      if (segmentIndex != segment) {
         segmentIndex = segment;
         if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
         }

         bytesRead = 0;
         // Segment 0 begins with a 4-byte header and then 2 bytes per segment. These are read and
         // counted in bytesRead so the stream position matches what readOffsetTable expects. Other
         // segments start directly at their table.
         if (segmentIndex == 0) {
            resourceStream = ResourceLoader.getResourceAsStream(currentResource);
            if (resourceStream.read() >= 0) {
               ++bytesRead;
            }

            if (resourceStream.read() >= 0) {
               ++bytesRead;
            }

            if (resourceStream.read() >= 0) {
               ++bytesRead;
            }

            if (resourceStream.read() >= 0) {
               ++bytesRead;
            }

            for(int header = 0; header < segmentCount; ++header) {
               if (resourceStream.read() >= 0) {
                  ++bytesRead;
               }

               if (resourceStream.read() >= 0) {
                  ++bytesRead;
               }
            }
         } else {
            // Segments after the first are separate resources named with an underscore and the
            // segment number.
            resourceStream = ResourceLoader.getResourceAsStream(currentResource + "_" + segmentIndex);
         }

         readOffsetTable();
      } else if (resourceStream == null) {
         if (segmentIndex == 0) {
            resourceStream = ResourceLoader.getResourceAsStream(currentResource);
         } else {
            resourceStream = ResourceLoader.getResourceAsStream(currentResource + "_" + segmentIndex);
         }
      }

      // segmentOffsets holds the first chunk id of each segment in ascending order, so the loop
      // above picks the last segment starting at or below chunkId. The entry is then relative to
      // that segment.
      int entry = chunkId - segmentOffsets[segmentIndex];
      int offset = offsetTable[entry];
      // The stream is left one byte past the chunk start, since that leading byte is read and
      // counted below. The returned length excludes it. With offsets 10 and 25, the stream seeks
      // to 10, reads one byte and returns 14.
      int size = offsetTable[entry + 1] - offsetTable[entry] - 1;
      seekTo(offset);
      if (resourceStream.read() >= 0) {
         ++bytesRead;
      }

      return size;
   }

   // Moving backwards reopens the stream from the start.
   private static void seekTo(int target) throws IOException {
      // target is an absolute offset in the current segment's stream, and bytesRead is the current
      // position. A forward move skips only the difference. After a reopen the whole target is
      // skipped from 0.
      if (bytesRead != target) {
         if (bytesRead > target) {
            if (resourceStream != null) {
               resourceStream.close();
               resourceStream = null;
            }

            bytesRead = 0;
            if (segmentIndex == 0) {
               resourceStream = ResourceLoader.getResourceAsStream(currentResource);
            } else {
               resourceStream = ResourceLoader.getResourceAsStream(currentResource + "_" + segmentIndex);
            }
         } else {
            target -= bytesRead;
         }

         skipBytes(target);
      }
   }

   /**
    * Bytes are skipped by reading them in blocks of at most 256 through one buffer, allocated on
    * first use and kept afterwards. A zero length reads nothing.
    */
   private static void skipBytes(int length) throws IOException {
      if (length != 0) {
         if (skipBuffer == null) {
            skipBuffer = new byte[256];
         }

         while(length > 256) {
            readBytes(skipBuffer, 0, 256);
            length -= 256;
         }

         if (length > 0) {
            readBytes(skipBuffer, 0, length);
         }
      }

   }

   private static String formatTime(int seconds) {
      String text;
      // Zero is shown as "--:--". Otherwise the result is zero-padded minutes and seconds: 125
      // gives "02:05". Minutes are not capped, so 6000 gives "100:00".
      if (seconds == 0) {
         text = "--:--";
      } else {
         int minutes = seconds / 60;
         int rest = seconds % 60;
         text = "" + (minutes < 10 ? "0" : "") + minutes + ":" + (rest < 10 ? "0" : "") + rest;
      }

      return text;
   }

   private static void initStageItems(int itemTotal) {
      if (itemTotal > 0) {
         // 16388 is the bit pair that keyToFlag gives for codes 19/1302 and 50. Down below uses
         // 33024, the pair for 20/1308 and 56. Up is checked first, so only one move happens per
         // call.
         boolean upPressed = (keyFlags & 16388) != 0;
         int pressed;
         if (upPressed) {
            pressed = 1;
         } else {
            pressed = 0;
         }

         if (pressed != 0) {
            // List 2 does not wrap: it stops at the first item going up and at itemCount - 1 going
            // down.
            if (frameCount == 2 && subState <= 0) {
               return;
            }

            if (frameCount == 4) {
               goalStatus = 95;
            }

            // Adding itemTotal - 1 and taking the remainder steps back one with wraparound. With 5
            // items, 0 becomes 4.
            subState += itemTotal - 1;
            subState %= itemTotal;
            if (frameCount == 0 || frameCount == 3) {
               // An item with id 28 is skipped while the dialog option is off. Only one step is
               // skipped, so two such items in a row would not both be passed.
               if (!Dialog.isOptionEnabled() && menuItems[frameCount][subState] == 28) {
                  subState += itemTotal - 1;
                  subState %= itemTotal;
               }
            }

            // idleTicks is the first row of a window of visibleCount rows. Moving outside the
            // window shifts it, and clearing menuBuilt forces the list to be drawn again. Wrapping
            // to the last item shows the final page.
            if (subState == itemTotal - 1) {
               idleTicks = itemTotal - visibleCount;
               menuBuilt = false;
            }

            if (subState < idleTicks) {
               idleTicks = subState;
               menuBuilt = false;
            }

            // The same sound plays for every move in either direction.
            playSound(36, true);
            return;
         }

         boolean downPressed = (keyFlags & 33024) != 0;
         if (downPressed) {
            pressed = 1;
         } else {
            pressed = 0;
         }

         if (pressed != 0) {
            if (frameCount == 2 && subState >= itemCount - 1) {
               return;
            }

            if (frameCount == 4) {
               goalStatus = 95;
            }

            ++subState;
            subState %= itemTotal;
            if (frameCount == 0 || frameCount == 3) {
               if (!Dialog.isOptionEnabled() && menuItems[frameCount][subState] == 28) {
                  ++subState;
                  subState %= itemTotal;
               }
            }

            if (subState == 0) {
               idleTicks = 0;
               menuBuilt = false;
            }

            // This keeps the selected row as the last visible one when moving down past the
            // window.
            if (subState > idleTicks + visibleCount - 1) {
               idleTicks = subState - visibleCount + 1;
               menuBuilt = false;
            }

            playSound(36, true);
            return;
         }
      }

   }

   private static void drawDialogFrame(int centerY) {
      // The two 160-wide halves take the same two colours in swapped order. The band is 36 tall
      // around centerY, with one-pixel rules at its top and bottom edges.
      drawHud(graphics, 240, centerY - 18 - 1, 160, 36, -1429334016, 13506560, 0);
      drawHud(graphics, 80, centerY - 18 - 1, 160, 36, 13506560, -1429334016, 0);
      drawHud(graphics, 240, centerY - 18 - 2, 160, 1, -1427721419, 15119157, 0);
      drawHud(graphics, 80, centerY - 18 - 2, 160, 1, 15119157, -1427721419, 0);
      drawHud(graphics, 240, centerY + 18 - 1, 160, 1, -1427721419, 15119157, 0);
      drawHud(graphics, 80, centerY + 18 - 1, 160, 1, 15119157, -1427721419, 0);
   }

   public static void resetState(int slot) {
      // While input is locked, all seven flag sets and the key state of player and enemy are
      // cleared so that held keys do not carry over. Both actors must be set for this path.
      if (inputLocked) {
         freeCamera = true;
         freeCameraTicks = 40;
         frameFlags = 0;
         accumFlags = 0;
         keyFlags = 0;
         latchedFlags = 0;
         hitFlags = 0;
         extraFlags = 0;
         hintFlags = 0;
         Actor.clearInput();
         player.heldKeys = 0;
         player.pressedKeys = 0;
         player.releasedKeys = 0;
         player.lastKeys = 0;
         enemy.heldKeys = 0;
         enemy.pressedKeys = 0;
         enemy.releasedKeys = 0;
         enemy.lastKeys = 0;
      }

      // A value of 0 or more marks the slot active. releaseSlot writes -2, and only slots at or
      // above 0 keep the free camera on.
      mapHeights[slot] = 0;
      // A match on any other slot is replaced by -2.
      if (matchedIndex >= 0 && slot != matchedIndex) {
         matchedIndex = -2;
      }

      Actor.inputTimer = 0;
   }

   private static void releaseSlot(int slot) {
      boolean allReleased = true;
      mapHeights[slot] = -2;

      // The free camera is switched off only once every slot has been released.
      for(int index = 0; index < mapHeights.length; ++index) {
         if (mapHeights[index] >= 0) {
            allReleased = false;
         }
      }

      if (allReleased) {
         freeCamera = false;
         freeCameraTicks = 0;
      }

      for(int index = 0; index < bulletCount; ++index) {
         enemyList[index] = null;
      }

      bulletCount = 0;
      // lastTileIndex is reset before the scene change so that scene 15 is requested once per
      // release.
      if (lastTileIndex == 308) {
         lastTileIndex = -1;
         changeScene(15);
      }

   }

   public static int indexOfKey(int key) {
      // The first matching slot wins; -1 means no slot holds the key.
      for(int index = 0; index < mapWidths.length; ++index) {
         if (mapWidths[index] == key) {
            return index;
         }
      }

      return -1;
   }

   private static int keyToFlag(int keyCode) {
      int flag = 1;
      // Codes 1300 to 1309 are the touch areas listed in menuRects. Each gives the same bit as a
      // key: 1301 as 49, 1302 as 19, 1303 as 51, 1304 as 21, 1305 as 53, 1306 as 22, 1307 as 55,
      // 1308 as 20 and 1309 as 57. Codes 48 and 1300 keep the starting value 1. Any unlisted code
      // gives 0.
      switch(keyCode) {
      case -6:
         flag = 131072;
         break;
      case 4:
         flag = 262144;
         break;
      case 19:
         flag = 16384;
         break;
      case 20:
         flag = 32768;
         break;
      case 21:
         flag = 4096;
         break;
      case 22:
         flag = 8192;
         break;
      case 23:
         flag = 65536;
         break;
      case 35:
         flag = 1024;
         break;
      case 42:
         flag = 2048;
         break;
      case 48:
      case 1300:
         break;
      case 49:
         flag = 2;
         break;
      case 50:
         flag = 4;
         break;
      case 51:
         flag = 8;
         break;
      case 52:
         flag = 16;
         break;
      case 53:
         flag = 32;
         break;
      case 54:
         flag = 64;
         break;
      case 55:
         flag = 128;
         break;
      case 56:
         flag = 256;
         break;
      case 57:
         flag = 512;
         break;
      case 82:
         flag = 1048576;
         break;
      case 1301:
         flag = 2;
         break;
      case 1302:
         flag = 16384;
         break;
      case 1303:
         flag = 8;
         break;
      case 1304:
         flag = 4096;
         break;
      case 1305:
         flag = 32;
         break;
      case 1306:
         flag = 8192;
         break;
      case 1307:
         flag = 128;
         break;
      case 1308:
         flag = 32768;
         break;
      case 1309:
         flag = 512;
         break;
      // 1048576 passes through unchanged and gives the same bit as code 82.
      case 1048576:
         flag = 1048576;
         break;
      default:
         flag = 0;
      }

      return flag;
   }

   public static boolean hasAccumFlag(int mask) {
      return (accumFlags & mask) != 0;
   }

   public static boolean hasFlagF(int mask) {
      return (keyFlags & mask) != 0;
   }

   public static boolean hasFlagL(int mask) {
      return (latchedFlags & mask) != 0;
   }

   /**
    * The bits are removed from every flag set, so a handled key is not seen again through any of
    * them.
    */
   public static void clearFlags(int mask) {
      frameFlags &= ~mask;
      accumFlags &= ~mask;
      keyFlags &= ~mask;
      latchedFlags &= ~mask;
      hitFlags &= ~mask;
      extraFlags &= ~mask;
      hintFlags &= ~mask;
   }

   /**
    * This only plays sound id; no flag is changed.
    */
   public static void enableFlags(int id) {
      playSound(id, true);
   }

   private static void drawTitleBar(int row) {
      String text = getLabel(layerBase, 0);
      // The strip height is the number of lines wrapped at 440 pixels times the line height, plus
      // 10. The strip is anchored to the bottom edge at 320. Two lines of 20 pixels give a height
      // of 50, so the strip starts at 270. The row argument is not used.
      int height = bodyFont.getWrappedLines(text, 440) * bodyFont.getLineHeight() + 10;
      drawFadeStrip(0, 320 - height, 480, height, Integer.MIN_VALUE);
      bodyFont.setCurrentFrame(0);
      bodyFont.drawTextWrapped(graphics, text, 240, 320 - height / 2, 440, 3);
      graphics.setColor(3306690);
      // Two single-pixel lines of different colours sit directly above the strip.
      graphics.fillRect(0, 320 - height - 2, 480, 1);
      graphics.setColor(5100522);
      graphics.fillRect(0, 320 - height - 1, 480, 1);
   }

   private static int keyToAction(int keyCode) {
      int action = -1;
      // In state 21, or once ended is set, every key maps to 32. Otherwise unlisted codes give -1.
      if (gameState != 21 && !ended) {
         switch(keyCode) {
         case 1:
            action = 2;
            break;
         case 2:
         case 12:
         case 50:
         case 1102:
            action = 4;
            break;
         case 3:
         case 1103:
            action = 8;
            break;
         case 4:
         case 51:
         case 1104:
            action = 16;
            break;
         case 5:
         case 54:
         case 1105:
            action = 32;
            break;
         case 6:
         case 52:
         case 1106:
            action = 64;
            break;
         case 7:
            action = 16;
            break;
         case 8:
         case 53:
         case 1108:
            action = 256;
            break;
         case 9:
            action = 64;
            break;
         case 11:
         case 13:
         case 55:
            action = 1;
            break;
         case 14:
            action = 524288;
         }
      } else {
         action = 32;
      }

      return action;
   }

   private static void removeEntry(int layerId) {
      // Only the most recently added entry with this layer is removed. Walking backwards keeps the
      // indices below the removal point valid.
      for(int index = overlayItems.size() - 1; index >= 0; --index) {
         if (((ClickArea)overlayItems.elementAt(index)).layer == layerId) {
            overlayItems.removeElementAt(index);
            break;
         }
      }

   }
}
