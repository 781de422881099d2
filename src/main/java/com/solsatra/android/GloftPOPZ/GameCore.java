package com.solsatra.android.GloftPOPZ;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

final class GameCore extends BaseGameScreen implements Callback, Runnable {
	public static int frameCounter = 0;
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
   private static BitmapSurface hudImage;
   private static GameActor[] actorPool;
   private static int subState;
   public static GameActor focusActor;
   private static int focusTimer;
   public static GameActor guideActor;
    public static int menuTimer;
   private static boolean menuVisible;
   private static boolean menuClosing;
   private static BitmapSurface menuImage;
   private static CanvasGraphics bufferGraphics;
   public static int menuSelection;
	private static int itemCount = 0;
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
   public static int fadeLevel;
   private static int fadeStep;
   private static int fadeColor;
	public static int fadeTarget;
   public static boolean fading;
   public static int freeCameraTicks;
   private static int hudTimer;
   private static GameActor lastHitActor;
   private static GameActor lastAttacker;
   public static GameActor targetActor;
   private static GameActor pickedActor;
    public static int comboCount;
   public static int healthMax;
   public static int healthValue;
   public static int sandCount;
   private static int sandTimer;
   public static GameActor carriedActor;
   public static int carriedIndex;
   public static GameActor triggerActor;
   public static GameActor doorActor;
   public static int doorX;
   public static int doorY;
   private static int shakeAmount;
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
   public static GameActor player;
   public static GameActor enemy;
   public static GameActor bossActor;
   public static GameActor guardActor;
   public static int actorCount;
    public static int drawCount;
   public static int activeCount;
   private static int bulletCount;
   private static GameActor[] sortedActors;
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
   private static short[] trackSetIds;
   private static short[] trackSetTimes;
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
   private static GameActor cursorActor;
   private static int scrollSpeed;
   private static int scrollTarget;
	private static int scrollLimit = 166;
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
	/**
	 * Holds the (old value, index) pairs that restoreBytes pops, so 500 slots hold 250 logged
	 * writes.
	 */
   private static int[] byteStack = new int[500];
   private static int lastCommand = -1;
   private static int actionCount = 0;
   private static long lastLogoTime = -1L;
   private static int menuCursor = 0;
   private static boolean isReady = false;
   private static int lastPage = 0;
   public static int bonusCount = 0;
   private static int bannerY = 166;
   private static int lockX = 150;
    /**
     * Indexed by levelIndex, so valid levels are 0 to 8. Type 4 shows the progress bar and the
     * extra button while no boss exists.
     */
    /**
     * Indexed by levelIndex. Type 4 switches tile lookup, drawing order and the dialog frame to
     * their alternate rules.
     */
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
   private static int textScroll = 0;
   public static int selectedSlot = 0;
   static int menuPage = 0;
	/**
	 * Rows are indexed by menuPage and hold label ids; row 2 has a single entry, so its length is
	 * taken from itemCount instead.
	 */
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
    /**
     * The actor arrays below are sized from this value at class load, so changing it later does
     * not resize them.
     */
   public static int maxActors = 350;
   public static GameActor[] entities = new GameActor[maxActors];
   public static GameActor[] drawList = new GameActor[maxActors];
   private static int[] freeSlots = new int[maxActors];
   private static int freeCount = 0;
   private static int poolSize = 10;
   private static GameActor[] enemyList = new GameActor[poolSize];
    // 14 bytes of saved state per actor
   /**
    * Fourteen bytes are reserved per actor slot.
    */
   public static byte[] entityData = new byte[maxActors * GameCore.ACTOR_STRIDE];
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
   private static int firstVisibleRow = 0;
   private static BitmapSurface listImage = null;
   private static boolean listDirty = true;
   private static int listWidth = 480;
   private static int listHeight = 480;
   private static int[] anchorFlags = new int[]{6, 2, 2, 0, 2, 6, 2, 2};
   private static byte[] readBuffer = new byte[512];

   static {
      int[][] labelBanks = new int[][]{{2, 1, 1, 64}, {128, 16, 1, 512}, {64, 128, 8, 2048}};
   }

   private static byte[][] soundBuffers = new byte[37][];
   private static MediaController[] players = new MediaController[37];
   private static boolean musicOn = true;
   private static boolean isPaused = true;
   private static MediaController activePlayer = null;
   private static volatile int volumeLevel = 70;
   // biến lưu bài nhạc đang chạy
   public static int currentScene = -1;
   // biến tạm lưu bài nhạc tiếp theo sẽ chạy
   private static int nextState = -1;
   private static int nextSubState = -1;
   // true khi có yêu cầu dừng nhạc
   private static boolean stopRequested = false;
   // true khi cần thay đổi bài nhạc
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
   private static Vector clickAreas = new Vector(10);
   private static Vector overlayItems = new Vector(2);
   private static ClickArea background = null;
   private static ClickArea pressRegion = null;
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
   public static GameActor npc;
   public static GameActor escort;
   public static GameActor controller;
   public static int bossBarMode;
   public static int sfx;
   public static int fallDamage;
   public static int lockState;
   public static int autoMoveTimer;
   public static boolean messagePending;
   public static int multiplierEnabled;
   public static int multiplierLevel;
   public static int pickupTimer;
   public static int depthStep;
   public static boolean specialUnlocked;
   public static boolean assistEnabled;
   public static int scrollSpeedX;
   public static int scrollSpeedY;
   public static int combatPhase;
   public static int clampMin;
   public static int clampMax;
   public static int cameraMode;
   public static int bonus;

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
         if (sinTable[index] <= value && sinTable[index + 1] >= value) {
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
            if (menuPage == 2 && subState <= 0) {
               return;
            }

            if (menuPage == 4) {
               textScroll = 95;
            }

            // Adding itemTotal - 1 and taking the remainder steps back one with wraparound. With 5
            // items, 0 becomes 4.
            subState += itemTotal - 1;
            subState %= itemTotal;
            if (menuPage == 0 || menuPage == 3) {
               // An item with id 28 is skipped while the dialog option is off. Only one step is
               // skipped, so two such items in a row would not both be passed.
               if (!Dialog.isOptionEnabled() && menuItems[menuPage][subState] == 28) {
                  subState += itemTotal - 1;
                  subState %= itemTotal;
               }
            }

            // firstVisibleRow is the first row of a window of visibleCount rows. Moving outside the
            // window shifts it, and clearing menuBuilt forces the list to be drawn again. Wrapping
            // to the last item shows the final page.
            if (subState == itemTotal - 1) {
               firstVisibleRow = itemTotal - visibleCount;
               menuBuilt = false;
            }

            if (subState < firstVisibleRow) {
               firstVisibleRow = subState;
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
            if (menuPage == 2 && subState >= itemCount - 1) {
               return;
            }

            if (menuPage == 4) {
               textScroll = 95;
            }

            ++subState;
            subState %= itemTotal;
            if (menuPage == 0 || menuPage == 3) {
               if (!Dialog.isOptionEnabled() && menuItems[menuPage][subState] == 28) {
                  ++subState;
                  subState %= itemTotal;
               }
            }

            if (subState == 0) {
               firstVisibleRow = 0;
               menuBuilt = false;
            }

            // This keeps the selected row as the last visible one when moving down past the
            // window.
            if (subState > firstVisibleRow + visibleCount - 1) {
               firstVisibleRow = subState - visibleCount + 1;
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
      fillGradient(graphics, 240, centerY - 18 - 1, 160, 36, -1429334016, 13506560, 0);
      fillGradient(graphics, 80, centerY - 18 - 1, 160, 36, 13506560, -1429334016, 0);
      fillGradient(graphics, 240, centerY - 18 - 2, 160, 1, -1427721419, 15119157, 0);
      fillGradient(graphics, 80, centerY - 18 - 2, 160, 1, 15119157, -1427721419, 0);
      fillGradient(graphics, 240, centerY + 18 - 1, 160, 1, -1427721419, 15119157, 0);
      fillGradient(graphics, 80, centerY + 18 - 1, 160, 1, 15119157, -1427721419, 0);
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
         clearFlags = 0;
         hitFlags = 0;
         extraFlags = 0;
         dragCount = 0;
         GameActor.clearInputFlags();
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
      trackSetTimes[slot] = 0;
      // A match on any other slot is replaced by -2.
      if (matchedIndex >= 0 && slot != matchedIndex) {
         matchedIndex = -2;
      }

      GameActor.inputTimer = 0;
   }

   private static void releaseSlot(int slot) {
      boolean allReleased = true;
      trackSetTimes[slot] = -2;

      // The free camera is switched off only once every slot has been released.
      for(int index = 0; index < trackSetTimes.length; ++index) {
         if (trackSetTimes[index] >= 0) {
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
      for(int index = 0; index < trackSetIds.length; ++index) {
         if (trackSetIds[index] == key) {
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

   public static boolean hasKeyFlag(int mask) {
      return (keyFlags & mask) != 0;
   }

   public static boolean hasFlagL(int mask) {
      return (clearFlags & mask) != 0;
   }

   /**
    * The bits are removed from every flag set, so a handled key is not seen again through any of
    * them.
    */
   public static void clearFlags(int mask) {
      frameFlags &= ~mask;
      accumFlags &= ~mask;
      keyFlags &= ~mask;
      clearFlags &= ~mask;
      hitFlags &= ~mask;
      extraFlags &= ~mask;
      dragCount &= ~mask;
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
      bodyFont.setPalette(0);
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

/*
 * Screen whose state is all held in static fields, so every method acts on one shared game.
 */
    public static int globalCounter;
    private static long frameTimeMs;
    private static BitmapFont font;
    public static byte statusByte;
    private static boolean steadyShake;
    private static boolean labelsHidden;
    private static CanvasGraphics overlayGraphics;
    private static int mapWidth;
    private static int layerIndex2;
    private static int layerCount;
    private static int page;
    private static String language;
    private static byte[][][] trackSets;
    private static int[][] trackOffsets;
    private static int addCount;
    static BitmapFont backdrop = null;
    private static int labelOffset = 0;
    private static int scriptIndex = 0;
    private static int layoutOffset = 166;
    public static int menuMode = 0;
    /**
     * Fourteen bytes per actor slot, in the layout written by saveEntry.
     */
    public static byte[] actorData = new byte[GameCore.maxActors * GameCore.ACTOR_STRIDE];
    private static int nrObjects = 0;
    /**
     * Separator style codes for formatNumber; style 0 means a space.
     */
    private static int comma_group = 1;
    private static int dot_group = 2;
    // Argument sizes of the script commands numbered from 100 on
    private static int[] scriptArgBytes = {6, 2, 2, 0, 2, 6, 2, 2};
    private static boolean soundOn;
    private static int[] rowBuffer;
    private static BitmapSurface fadeStripImage;
    private static int dbDebugLevel;
    private static int bbSubLevel;
    private static boolean softKeysRegistered;
    private static Vector commandAreas;
    private static Vector pendingAreas;
    private static ClickArea lastCA_;

    // Runs one script command and returns the size of its arguments
    private static int runScriptCommand(int op, byte[] data, int pos, int time, int entryTime) {
        // Only commands 100 to 107 are valid here. loadPageTable skips arguments with the same
        // table, so a change to what a case reads must also change scriptArgBytes.
        int offset = scriptArgBytes[op - 100];
        // When time differs from entryTime the command is skipped, but its argument size is still
        // returned so the caller can step over it.
        if (time == entryTime) {
            switch (op) {
                case 100: {
                    // Arguments are little-endian 16-bit values, so bytes 0x34 0x12 read as
                    // 0x1234.
                    short actorId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    int next = pos + 2;
                    short type = (short) ((data[next] & 0xff) + ((data[next + 1] & 0xff) << 8));
                    int last = next + 2;
                    int low = data[last] & 0xff;
                    short value = (short) (((data[last + 1] & 0xff) << 8) + low);
                    findActor(actorId).applyEffect(type, value);
                    break;
                }
                case 101: {
                    short scriptId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    // Sets page to the first record whose id in trackSetIds equals scriptId, or -1
                    // if none does. A page of -2 is also replaced by -1.
                    if (page != -2) {
                        int index = 0;
                        while (true) {
                            if (index >= trackSetIds.length) {
                                index = -1;
                                break;
                            }
                            if (trackSetIds[index] == scriptId) {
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
                    short amount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    setShake(amount, true);
                    break;
                }
                case 105: {
                    short p = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    int next = pos + 2;
                    short a = (short) ((data[next] & 0xff) + ((data[next + 1] & 0xff) << 8));
                    int last = next + 2;
                    int low = data[last] & 0xff;
                    short b = (short) (((data[last + 1] & 0xff) << 8) + low);
                    // Zone layerBase is tested with 8; any other p tests zone firstEntryIndex
                    // plus levelIndex with 2.
                    if (p == 1) {
                        if (openDialog(8, layerBase, a, b)) {
                            sceneLoaded = false;
                            changeScene(21);
                        }
                    } else {
                        if (openDialog(2, firstEntryIndex + levelIndex, a, b)) {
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
    static int writeByte(byte[] data, int pos, int val) {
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

    private static void drawFadeStrip(int x, int y, int width, int height, int color) {
        // Draws only in gameState 2 on menuPage 0 or 3, or in gameState 9.
        if (gameState == 2 && (menuPage == 0 || menuPage == 3) || gameState == 9) {
            if (fadeStripImage == null) {
                for (int j = 0; j < pixelRow.length; j++) {
                    pixelRow[j] = color;
                }
                // pixelRow must hold at least 480 * 24 values for this 480 by 24 strip.
                fadeStripImage = new BitmapSurface(Bitmap.createBitmap(pixelRow, 480, 24, Bitmap.Config.ARGB_4444));
                isReady = true;
            }
            if (fadeStripImage != null && isReady) {
                // isReady is set only when the strip is first built, so the strip is drawn once
                // after that.
                isReady = false;
                backBuffer.setClip(0, y, 480, height);
                // Repeats the 24-pixel strip down the clipped area from y to y plus height.
                for (int stripY = y; stripY < y + height; stripY += 24) {
                    backBuffer.drawImage(fadeStripImage, 0, stripY, 0);
                }
                if (backBuffer != null) {
                    backdrop.drawGlyph(backBuffer, 17, 0, 0, 0, 0, 0, 0);
                    backdrop.drawGlyph(backBuffer, 17, 0, 240, 0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * An area whose layer equals layer is replaced in place, searching from the end, and nothing is
     * inserted. addCount grows in either case.
     */
    private static void addCommand(int x, int y, int width, int height, int style, int layer) {
        try {
            addCount++;
            ClickArea area = new ClickArea(x, y, width, height, layer);
            if (clickAreas.size() > 0) {
                for (int i = clickAreas.size() - 1; i >= 0; i--) {
                    if (((ClickArea) clickAreas.elementAt(i)).layer == layer) {
                        clickAreas.setElementAt(area, i);
                        return;
                    }
                }
            }
            if (clickAreas.size() == 0) {
                clickAreas.addElement(area);
            } else if (style != priorityA && style != fillColor) {
                clickAreas.insertElementAt(area, 0);
            } else {
                ClickArea ca = (ClickArea) clickAreas.lastElement();
                clickAreas.setElementAt(area, clickAreas.size() - 1);
                clickAreas.insertElementAt(ca, clickAreas.size() - 1);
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
            overlayItems.addElement(area);
            lastCA_ = null;
        }
        // Index 100 is registered after 99 in drawMenuLabels, so this stops re-registration until
        // the labels change, even when the area is being removed.
        if (index == 100) {
            softKeysRegistered = true;
        }
    }

    static void setShake(int amount, boolean steady) {
        steadyShake = steady;
        // The sign is dropped, so -5 and 5 set the same shake.
        shakeAmount = Math.abs(amount);
    }

    public static void saveEntry(GameActor entry, int slot) {
        // This changes the actor itself, not just the saved copy.
        if ((entry.stageId == 42) && (entry.kind == 19)) {
            entry.setKind(20);
        }
        // Slot layout: kind at 0, state at 1, x and y as 16-bit little-endian values at 2 and 4,
        // param at 6, flags at 10.
        entityData[(slot * ACTOR_STRIDE)] = (byte) entry.kind;
        entityData[(slot * ACTOR_STRIDE + 1)] = (byte) entry.state;
        int pos = slot * ACTOR_STRIDE + 2;
        pos = writeShort(entityData, pos, (short) entry.posX);
        writeShort(entityData, pos, (short) entry.posY);
        // Saved as param 6 with flag 0x10 set, while the actor keeps its own values.
        if ((entry.stageId == 66) && (entry.state == 5) && (entry.kind == 0)) {
            writeIntAt(entityData, slot * ACTOR_STRIDE + 6, 6);
            writeIntAt(entityData, slot * ACTOR_STRIDE + 10, entry.flags | 0x10);
        } else {
            writeIntAt(entityData, slot * ACTOR_STRIDE + 6, entry.state);
            writeIntAt(entityData, slot * ACTOR_STRIDE + 10, entry.flags);
        }
    }

    private static void drawTiles(CanvasGraphics g, int x, int y, int imageIndex) {
        layerIndex2 = 2;
        layerCount = 3;
        // Layers are drawn in the order 2, 0, 1.
        int layerIndex = layerIndex2;
        for (int i = 0; i < layerCount; i++) {
            // An out-of-range index sets gameState to 11.
            if (imageIndex < 0 || imageIndex >= layerData[layerIndex].length) {
                gameState = 11;
            }
            skipTile: {
                // The top layer is left out where this tile and all its neighbours show a lower layer
                try {
                    if (layerIndex == 2
                            && ((layerData[0][imageIndex] & 0xff) != 255
                            || (layerData[1][imageIndex] & 0xff) != 255)
                            && (tileColumn <= 0 || tileRow <= 0
                            || (layerData[0][tileColumn - 1 + (tileRow - 1) * mapWidth] & 0xff) != 255
                            || (layerData[1][tileColumn - 1 + (tileRow - 1) * mapWidth] & 0xff) != 255)
                            && (tileRow <= 0
                            || (layerData[0][tileColumn + (tileRow - 1) * mapWidth] & 0xff) != 255
                            || (layerData[1][tileColumn + (tileRow - 1) * mapWidth] & 0xff) != 255)
                            && (tileRow <= 0
                            || (layerData[0][tileColumn + 1 + (tileRow - 1) * mapWidth] & 0xff) != 255
                            || (layerData[1][tileColumn + 1 + (tileRow - 1) * mapWidth] & 0xff) != 255)
                            && (tileColumn <= 0
                            || (layerData[0][tileColumn - 1 + tileRow * mapWidth] & 0xff) != 255
                            || (layerData[1][tileColumn - 1 + tileRow * mapWidth] & 0xff) != 255)
                            && ((layerData[0][tileColumn + 1 + tileRow * mapWidth] & 0xff) != 255
                            || (layerData[1][tileColumn + 1 + tileRow * mapWidth] & 0xff) != 255)
                            && (tileColumn <= 0
                            || (layerData[0][tileColumn - 1 + (tileRow + 1) * mapWidth] & 0xff) != 255
                            || (layerData[1][tileColumn - 1 + (tileRow + 1) * mapWidth] & 0xff) != 255)
                            && ((layerData[0][tileColumn + (tileRow + 1) * mapWidth] & 0xff) != 255
                            || (layerData[1][tileColumn + (tileRow + 1) * mapWidth] & 0xff) != 255)) {
                        if ((layerData[0][tileColumn + 1 + (tileRow + 1) * mapWidth] & 0xff) != 255) {
                            break skipTile;
                        }
                        if ((layerData[1][tileColumn + 1 + (tileRow + 1) * mapWidth] & 0xff) != 255) {
                            break skipTile;
                        }
                    }
                } catch (Exception localExc) {
                }
                // An exception while testing neighbours, which the right and bottom edge checks do
                // not prevent, lands here and the tile is drawn.
                if ((layerData[layerIndex][imageIndex] & 0xFF) != 255) {
                    int flag = 0;
                    int index = layerData[layerIndex][imageIndex] & 0xFF;
                    // Cell 5 reads byte 1 with a shift of (3 - 1) << 1 = 4, so bits 5 and 4. The
                    // first cell of each byte is in the top bits.
                    int value = layerFlags[layerIndex][(imageIndex >> 2)] & 0xFF;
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
                    baseLayers[layerIndex].drawSprite(g, index, x, y, flag);
                }
            }
            // Steps to the next layer, wrapping from 2 to 0.
            layerIndex = (layerIndex + 1) % 3;
        }
    }

    private static void drawMenuLabels(String left, String center, boolean isEnabledLeft, boolean isEnabledRight) {
        // isEnabledRight draws the labels even while labelsHidden is set.
        if (!labelsHidden || isEnabledRight) {
            font.setPalette(0);
            // center is drawn at the left edge and left at the right edge.
            if ((center != null) && (center != "")) {
                if (isEnabledLeft) {
                    backdrop.drawGlyph(graphics, 18, 0, 0, 320, 0, 0, 0);
                }
                font.measureText(center);
                labelOffset = 6;
                graphics.setClip(0, 320 - backdrop.getBaseHeight(), 480, 46);
                backdrop.drawSequenceFrame(graphics, 42, BitmapFont.maxTextWidth - 320 + 34, 320 - backdrop.getBaseHeight(), 0, 0, 0);
                font.drawTextAt(graphics, center, labelOffset, 311, 36);
            }
            if ((left != null) && (left != "")) {
                if (isEnabledLeft) {
                    backdrop.drawGlyph(graphics, 19, 0, 480, 320, 0, 0, 0);
                }
                font.measureText(left);
                labelOffset = -6;
                backdrop.drawSequenceFrame(graphics, 42, 480 - BitmapFont.maxTextWidth - 34, 320 - backdrop.getBaseHeight(), 0, 0, 0);
                font.drawTextAt(graphics, left, labelOffset + 480, 311, 40);
            }
            // When either label changes, the touch areas are registered again.
            if ((leftSoftkeyText != center) || (rightSoftkeyText != left)) {
                leftSoftkeyText = center;
                rightSoftkeyText = left;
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
        trackSets = new byte[nrOfRecords][][];
        trackSetIds = new short[nrOfRecords];
        trackOffsets = new int[nrOfRecords][];
        int pos = 0 + 1;
        for (int i = 0; i < nrOfRecords; i++) {
            // Record id, matched by script command 101.
            trackSetIds[i] = (short) ((pabData[pos] & 0xff) + ((pabData[(pos + 1)] & 0xff) << 8));
            pos = pos + 2;

            byte nrOfEntries = pabData[pos];
            trackSets[i] = new byte[nrOfEntries][];
            trackOffsets[i] = new int[nrOfEntries];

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

                int scan = partsPos;
                // Each part is two bytes, then a command count, then the commands with their
                // arguments.
                for (int j = 0; j < nrOfParts; j++) {
                    scan += 2;
                    byte nrOfBytes = pabData[scan];
                    scan += 1;
                    for (int k = 0; k < nrOfBytes; k++) {
                        byte op = pabData[(scan++)];
                        // Sizes here must match the arguments each command reads.
                        if (op >= 100) {
                            scan = scan + scriptArgBytes[(op - 100)];
                        } else {
                            switch (op) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    scan = scan + 2 + 2;
                                    break;
                                case 42:
                                case 32:
                                    scan++;
                                    break;
                                case 22:
                                    scan += 2;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    scan += 4;
                                    break;
                                case 25:
                                    scan = scan + 2;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Argument sizes are 4, 6 and 8 bytes for 34, 35 and 36.
                                    short callArgBytes = (short) (((op - 34) % 3 + 1) << 1);
                                    scan = scan + 2 + callArgBytes;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Argument sizes are 2, 4 and 6 bytes for 37, 38 and 39.
                                    short argBytes = (short) (((op - 34) % 3 + 1) << 1);
                                    scan += argBytes;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                int entryLength = scan - pos;
                trackSets[i][count] = new byte[entryLength + 2];
                // The offset just past the part count: 6 for types 2 and 3, and 4 otherwise.
                trackOffsets[i][count] = partsPos - pos;

                System.arraycopy(pabData, pos, trackSets[i][count], 0, entryLength);

                // The copy carries its parts offset in two trailing little-endian bytes.
                trackSets[i][count][entryLength] = (byte) (trackOffsets[i][count] & 0xff);
                trackSets[i][count][(entryLength + 1)] = (byte) (trackOffsets[i][count] >> 8 & 0xff);

                count++;
                pos = scan;
            }
        }
        // Times start at zero for every record.
        trackSetTimes = new short[nrOfRecords];

        resetTrackPositions();
    }

    private static void drawIntro() {
        graphics.setClip(0, 0, 480, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 480, 320);

        font.drawTextAt(graphics, getLabel(textIndexA, 21), 240, 160, 3);

        drawMenuLabels(getLabel(textIndexA, 16), getLabel(textIndexA, 15), true, false);

        // KEY1 turns sound and music off, and KEY2 turns both on and starts track 0. Both
        // lead to scene 18.
        if ((KEY1 & keyFlags) != 0) {
            isPaused = false;
            musicOn = false;
            changeScene(18);
        } else if ((KEY2 & keyFlags) != 0) {
            isPaused = true;
            musicOn = true;
            changeScene(18);
            requestTransition(0, 1);
        }
    }

    private static void drawMenu() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 480, 320);

        font.setPalette(1);
        font.drawTextAt(graphics, getLabel(textIndexA, 45), 240, 80, 3);

        font.setPalette(0);
        font.drawTextCentered(graphics, getLabel(textIndexA, 27), 240, 160, 3);

        drawMenuLabels(getLabel(textIndexA, 16), getLabel(textIndexA, 15), true, false);

        if ((KEY1 & keyFlags) != 0) {
            resetGameState2();
            changeScene(2);
        } else if ((KEY2 & keyFlags) != 0) {
            // Only gameMode 1 (time attack) resets with false, from the start of the level.
            if (gameMode == 1) {
                resetState(false);
            } else {
                resetState(true);
            }
        }
    }

/*
 * Static screen controller: each draw method paints one menu or the world on the shared painter,
 * then reads the keyFlags bitmask collected for the frame.
 */
    private static long lastFrameTime = -1L;
    private static boolean pendingFlag;
    public static int cameraX2;
    public static int cameraY2;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static BitmapSurface backgroundImage;
    private static CanvasGraphics screenPainter;
    private static boolean introDone;
    public static int lives;
    public static int entityCount;
    private static int layerIndex = 1;
    private static int arrowOffsetX = 150;
    private static int textIndexA = 0;
    private static int textIndexB = 1;
    private static int optionBankId = 2;
    static int firstEntryIndex = 4;
    private static int resourceSlot5 = 5;
    private static int resourceSlot6 = 6;
    private static int resourceSlot7 = 7;
    private static int resourceSlot8 = 8;
    private static int resourceSlot9 = 9;
    private static int resourceSlot10 = 10;
    private static int resourceSlot11 = 11;
    private static int resourceSlot12 = 12;
    private static int entryCount = 13;
    private static int slotsPerScreen = 14;
    private static byte[] saveData = new byte[512];
    private static int clickAreaState;

    /**
     * Draws the records screen. Pages 0 to 3 list saved values and page 4 shows two totals. Left
     * and right switch pages, up and down scroll the list.
     */
    private static void drawMainMenu()
    {
        // Click areas are added only once while menuBuilt is false. clickAreaState records which
        // gameState they were built for.
        if (!menuBuilt)
        {
            ClickArea area1 = new ClickArea(0, 55, 60, 60, 0, (byte) 0);
            clickAreas.addElement(area1);
            background = null;
            ClickArea area2 = new ClickArea(420, 55, 60, 60, 1, (byte) 0);
            clickAreas.addElement(area2);
            background = null;
            ClickArea area3 = new ClickArea(210, 85, 60, 60, 2, (byte) 0);
            clickAreas.addElement(area3);
            background = null;
            ClickArea area4 = new ClickArea(210, 255, 60, 60, 3, (byte) 0);
            clickAreas.addElement(area4);
            background = null;
            clickAreaState = gameState;
            menuBuilt = true;
        }
        graphics.setClip(0, 0, 480, 320);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawFadeStrip(0, 0, 480, 320, -1342177280);
        font.setPalette(1);
        font.drawTextAt(graphics, getLabel(textIndexA, 5), 240, 10, 17);
        font.setPalette(0);

        if (lastPage == 3)
        {
            font.drawTextAt(graphics, getLabel(textIndexA, 35), 240, 82, 3);
        }
        else if (lastPage == 4)
        {
            font.drawTextAt(graphics, getLabel(textIndexA, 36), 240, 82, 3);
        }
        else
        {
            font.drawTextWrapped(graphics, getLabel(textIndexA, lastPage + 29), 240, 82, 600, 3);
        }

        // The arrow frames alternate every five frames: frame 0 while frameCounter % 10 is 0 to 4,
        // frame 1 while it is 5 to 9.
        backdrop.drawGlyph(graphics, 27, (frameCounter % 10 < 5) ? 0 : 1, 40, 80, 0, 0, 0);
        backdrop.drawGlyph(graphics, 28, (frameCounter % 10 < 5) ? 0 : 1, 440, 80, 0, 0, 0);

        if (lastPage == 4)
        {
            // Values are stored as 16-bit little-endian shorts in the save data
            int totalSeconds = (short)((saveData[215] & 255) | (saveData[216] & 255) << 8);
            // Total seconds are shown as m:ss. For example, 125 gives "2:" plus the padded
            // remainder, so "2:05".
            String timeText = totalSeconds / 60 + ":";
            int remainingSeconds = totalSeconds % 60;

            if (remainingSeconds < 10)
            {
                timeText = timeText + "0";
            }

            timeText = timeText + remainingSeconds;
            font.drawTextAt(graphics, getLabel(textIndexA, 73), 3, 150, 20);
            font.drawTextAt(graphics, timeText, 477, 150, 24);
            font.drawTextAt(graphics, getLabel(textIndexA, 70), 3, 177, 20);
            font.drawTextAt(graphics, "" + (short)((saveData[217] & 255) | (saveData[218] & 255) << 8), 477, 177, 24);
        }
        else
        {
            for (int i = 0; i < 5; ++i)
            {
                font.drawTextAt(graphics, getLabel(textIndexA, menuItems[2][0]) + " " + (subState + i + 1), 18, i * 27 + 123, 20);
                // Each page holds nine 16-bit little-endian values starting at offset 44, 18 bytes
                // per page. For example, page 2, subState 1, row 0 reads bytes 82 and 83. The
                // short cast keeps the sign.
                font.drawTextAt(graphics, formatNumber((short)(saveData[lastPage * 9 * 2 + 44 + (subState + i) * 2] & 255 | (saveData[lastPage * 9 * 2 + 44 + (subState + i) * 2 + 1] & 255) << 8)), 462, i * 27 + 123, 24);
            }

            // subState ranges 0 to 4, so the five visible rows cover entries 0 to 8. The arrows
            // show only when more rows exist in that direction.
            if (subState > 0)
            {
                backdrop.drawGlyph(graphics, 25, (frameCounter % 10 < 5) ? 0 : 1, 240, 123, 0, 0, 0);
            }

            if (subState < 4)
            {
                backdrop.drawGlyph(graphics, 26, (frameCounter % 10 < 5) ? 0 : 1, 240, 268, 0, 0, 0);
            }
        }

        drawMenuLabels(getLabel(textIndexA, 18), "", true, false);

        if ((keyFlags & 0x4004) != 0)
        {
            // Scrolling is ignored on page 4, which has no list.
            if (subState > 0 && lastPage < 4)
            {
                --subState;
            }
        }
        else if ((keyFlags & 0x8100) != 0)
        {
            if (subState < 4 && lastPage < 4)
            {
                ++subState;
            }
        }
        else if ((keyFlags & 0x2040) != 0)
        {
            // lastPage wraps within 0 to 4 in both directions.
            ++lastPage;

            if (lastPage > 4)
            {
                lastPage = 0;
            }
        }
        else if ((keyFlags & 0x1010) != 0)
        {
            --lastPage;

            if (lastPage < 0)
            {
                lastPage = 4;
            }
        }
        else if ((keyFlags & KEY1) != 0)
        {
            goNextScreen();
        }

        handleSoftKey1();
    }

    /**
     * Draws one paged help text in a centered panel. pageCount is the page count: 13 when
     * bonusCount is 0, otherwise 8.
     */
    private static void drawModeMenu()
    {
        if (!menuBuilt)
        {
            ClickArea area1 = new ClickArea(130, 210, 110, 100, 0, (byte) 0);
            clickAreas.addElement(area1);
            background = null;
            ClickArea area2 = new ClickArea(245, 210, 110, 100, 1, (byte) 0);
            clickAreas.addElement(area2);
            background = null;
            clickAreaState = gameState;
            menuBuilt = true;
        }

        int pageCount = (bonusCount == 0) ? 13 : 8;
        String msg;

        // The text depends on altLabels and bonusCount. Pages 2 and up of the bonus set come from
        // the textIndexA bank, and the rest come from the entryCount bank.
        if (!altLabels)
        {
            if (bonusCount == 0)
            {
                msg = getLabel(entryCount, subState + 2);
            }
            else if (subState != 0 && subState != 1)
            {
                msg = getLabel(textIndexA, subState + 61);
            }
            else
            {
                msg = getLabel(entryCount, subState + 17);
            }
        }
        else if (bonusCount == 0)
        {
            msg = getLabel(entryCount, subState + 34);
        }
        else if (subState != 0 && subState != 1)
        {
            msg = getLabel(textIndexA, subState + 61);
        }
        else
        {
            msg = getLabel(entryCount, subState + 48);
        }

        graphics.setClip(0, 0, 480, 320);

        // The screen is solid black when idleTimer is 14 or no background image is loaded.
        if (idleTimer == 14 || backgroundImage == null)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 480, 320);
        }
        else
        {
            graphics.drawImage(backgroundImage, 0, 0, 0);
            drawFadeStrip(0, 0, 480, 320, -1342177280);
        }

        font.setPalette(1);
        font.drawTextAt(graphics, getLabel(textIndexA, 6), 240, 10, 17);

        int msgLines = bodyFont.getWrappedLines(msg, 470);
        // The panel is centered on y 160. For example, 3 lines of height 20 give panelTop 160 -
        // 4*20/2 = 120 and panelHeight 3*20 + 31 = 91.
        int panelTop = 160 - (msgLines + 1) * bodyFont.getLineHeight() / 2;
        int panelHeight = msgLines * bodyFont.getLineHeight() + 31;

        drawFadeStrip(0, panelTop - 5, 480, panelHeight, Integer.MIN_VALUE);
        graphics.setColor(3306690);
        // Paired one-pixel lines edge the panel top, the title separator 30 px lower, and the
        // panel bottom.
        graphics.fillRect(0, panelTop - 7, 480, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, panelTop - 6, 480, 1);
        graphics.setColor(3306690);
        graphics.fillRect(0, panelTop + 23, 480, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, panelTop + 24, 480, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, panelTop + panelHeight + 5, 480, 1);
        graphics.setColor(3306690);
        graphics.fillRect(0, panelTop + panelHeight + 6, 480, 1);

        int y = panelTop - 1;
        bodyFont.setPalette(1);
        bodyFont.drawTextCentered(graphics, getLabel(textIndexA, bonusCount == 0 ? 46 : 47), 240, y, 17);

        y += 32;
        bodyFont.setPalette(0);
        bodyFont.drawTextWrapped(graphics, msg, 240, y, 470, 17);
        // subState + 1 is added as an int before string concatenation, so page 0 of 13 shows
        // "1/13".
        bodyFont.drawTextCentered(graphics, subState + 1 + "/" + pageCount, 240, 285 - (bodyFont.getLineHeight() >> 1), 17);
        backdrop.drawGlyph(graphics, 27, (frameCounter % 10 < 5) ? 0 : 1, 192, 285, 0, 0, 0);
        backdrop.drawGlyph(graphics, 28, (frameCounter % 10 < 5) ? 0 : 1, 288, 285, 0, 0, 0);
        drawMenuLabels(getLabel(textIndexA, 18), "", true, false);

        if ((keyFlags & KEY1) != 0)
        {
            goNextScreen();
        }
        else if ((keyFlags & 0x1010) != 0)
        {
            // Page changes wrap within 0 to pageCount - 1.
            --subState;

            if (subState < 0)
            {
                subState = pageCount - 1;
            }
        }
        else if ((keyFlags & 0x2040) != 0)
        {
            ++subState;

            if (subState >= pageCount)
            {
                subState = 0;
            }
        }

        handleSoftKey3();
    }

    /**
     * Language selection screen. menuCursor picks one of seven languages, and each change reloads
     * the text banks at once so the screen redraws in the new language.
     */
    private static void drawOptionsMenu()
    {
        if (!menuBuilt)
        {
            // The tap areas follow the arrows at 240 ± arrowOffsetX. With 150 and bannerY 166, the
            // left area spans x 20 to 120, the right 370 to 470, and the middle 120 to 370, each
            // 100 high from y 116.
            ClickArea area1 = new ClickArea(240 - arrowOffsetX - 70, bannerY - 50, 100, 100, 0, (byte) 0);
            clickAreas.addElement(area1);
            background = null;
            ClickArea area2 = new ClickArea(arrowOffsetX + 240 - 20, bannerY - 50, 100, 100, 1, (byte) 0);
            clickAreas.addElement(area2);
            background = null;
            ClickArea area3 = new ClickArea(240 - arrowOffsetX + 30, bannerY - 50, (arrowOffsetX << 1) - 50, 100, 2, (byte) 0);
            clickAreas.addElement(area3);
            background = null;
            clickAreaState = gameState;
            menuBuilt = true;
        }

        graphics.setClip(0, 0, 480, 320);

        if (backgroundImage == null)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 480, 320);
        }
        else
        {
            graphics.drawImage(backgroundImage, 0, 0, 0);
            drawFadeStrip(0, 0, 480, 320, -1342177280);
        }

        font.setPalette(1);
        font.drawTextAt(graphics, getLabel(textIndexA, 92), 240, 10, 17);
        graphics.setColor(3306690);
        graphics.fillRect(0, 133, 480, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, 134, 480, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, 195, 480, 1);
        graphics.setColor(3306690);
        graphics.fillRect(0, 196, 480, 1);
        font.setPalette(0);
        font.drawTextWrapped(graphics, getLabel(textIndexA, 93), 240, 152, 470, 17);
        backdrop.drawGlyph(graphics, 27, (frameCounter % 10 < 5) ? 0 : 1, 240 - arrowOffsetX, bannerY, 0, 0, 0);
        backdrop.drawGlyph(graphics, 28, (frameCounter % 10 < 5) ? 0 : 1, arrowOffsetX + 240, bannerY, 0, 0, 0);
        drawMenuLabels(null, getLabel(textIndexA, 2), true, false);

        // The option text is redrawn on a dialog frame while the middle area (layer 2) has focus
        // under touch or cursor input.
        if ((pointerDown || adShown) && activeArea != null && activeArea.layer == 2)
        {
            drawDialogFrame(166);
            font.setPalette(1);
            font.drawTextWrapped(graphics, getLabel(textIndexA, 93), 240, 152, 470, 17);
        }

        handleSoftKey3();

        if ((keyFlags & KEY6) != 0)
        {
            // The choice is stored as menuCursor + 1, so 0 in saveData[2] still means no language
            // was chosen. That first choice goes to scene 26, while later ones continue to the
            // next screen.
            if (saveData[2] == 0)
            {
                saveData[2] = (byte)(menuCursor + 1);
                accessSaveData(true);
                changeScene(26);
            }
            else
            {
                saveData[2] = (byte)(menuCursor + 1);
                accessSaveData(true);
                goNextScreen();
            }
        }
        else if ((keyFlags & 0x1010) != 0)
        {
            // The cursor wraps within 0 to 6.
            --menuCursor;

            if (menuCursor < 0)
            {
                menuCursor = 6;
            }

            loadLanguageResources();
        }
        else if ((keyFlags & 0x2040) != 0)
        {
            ++menuCursor;

            if (menuCursor >= 7)
            {
                menuCursor = 0;
            }

            loadLanguageResources();
        }
    }

    // Recomputes the text bank indices for the selected language and reloads its banks
    private static void loadLanguageResources()
    {
        // Each language owns slotsPerScreen consecutive chunk ids. With 14 per language,
        // menuCursor 2 gives ids 28 to 41, so textIndexA is 28 and entryCount is 41.
        textIndexA = menuCursor * slotsPerScreen;
        textIndexB = textIndexA + 1;
        optionBankId = textIndexB + 1;
        layerBase = optionBankId + 1;
        firstEntryIndex = layerBase + 1;
        resourceSlot5 = firstEntryIndex + 1;
        resourceSlot6 = resourceSlot5 + 1;
        resourceSlot7 = resourceSlot6 + 1;
        resourceSlot8 = resourceSlot7 + 1;
        resourceSlot9 = resourceSlot8 + 1;
        resourceSlot10 = resourceSlot9 + 1;
        resourceSlot11 = resourceSlot10 + 1;
        resourceSlot12 = resourceSlot11 + 1;
        entryCount = resourceSlot12 + 1;

        try
        {
            // Only five banks are reloaded: layerBase, textIndexA, textIndexB, optionBankId and
            // entryCount. The other slot indices are updated but not read here.
            int layerId = layerBase;
            byte[] layerBytes;
            loadResource("/14");
            int layerSize = readChunkSize(layerId);

            // A negative chunk size passes null data to loadTextTable for that bank.
            if (layerSize < 0)
            {
                layerBytes = null;
            }
            else
            {
                layerBytes = new byte[layerSize];
                readBytes(layerBytes, 0, layerBytes.length);
            }

            // Each bank reopens "/14", so the stream is closed and the read counter cleared before
            // the next load.
            if (resourceStream != null)
            {
                resourceStream.close();
                resourceStream = null;
            }

            bytesRead = 0;
            loadTextTable(layerId, layerBytes);

            int textAId = textIndexA;
            byte[] textABytes;
            loadResource("/14");
            int textASize = readChunkSize(textAId);

            if (textASize < 0)
            {
                textABytes = null;
            }
            else
            {
                textABytes = new byte[textASize];
                readBytes(textABytes, 0, textABytes.length);
            }

            if (resourceStream != null)
            {
                resourceStream.close();
                resourceStream = null;
            }

            bytesRead = 0;
            loadTextTable(textAId, textABytes);

            int textBId = textIndexB;
            byte[] textBBytes;
            loadResource("/14");
            int textBSize = readChunkSize(textBId);

            if (textBSize < 0)
            {
                textBBytes = null;
            }
            else
            {
                textBBytes = new byte[textBSize];
                readBytes(textBBytes, 0, textBBytes.length);
            }

            if (resourceStream != null)
            {
                resourceStream.close();
                resourceStream = null;
            }

            bytesRead = 0;
            loadTextTable(textBId, textBBytes);

            int optionId = optionBankId;
            byte[] optionBytes;
            loadResource("/14");
            int optionSize = readChunkSize(optionId);

            if (optionSize < 0)
            {
                optionBytes = null;
            }
            else
            {
                optionBytes = new byte[optionSize];
                readBytes(optionBytes, 0, optionBytes.length);
            }

            if (resourceStream != null)
            {
                resourceStream.close();
                resourceStream = null;
            }

            bytesRead = 0;
            loadTextTable(optionId, optionBytes);

            int entryId = entryCount;
            byte[] entryBytes;
            loadResource("/14");
            int entrySize = readChunkSize(entryId);

            if (entrySize < 0)
            {
                entryBytes = null;
            }
            else
            {
                entryBytes = new byte[entrySize];
                readBytes(entryBytes, 0, entryBytes.length);
            }

            if (resourceStream != null)
            {
                resourceStream.close();
                resourceStream = null;
            }

            bytesRead = 0;
            loadTextTable(entryId, entryBytes);
            // This must follow the loads, because it reads the label from the freshly loaded
            // textIndexA bank.
            language = getLabel(textIndexA, 89);
            System.out.println("-------------------->>>s_strLanguage: " + language);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a single message and waits for a confirm key. The scene it goes to depends on whether
     * a Dialog is showing.
     */
    private static void drawLoadingScreen()
    {
        graphics.setClip(0, 0, 480, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 480, 320);
        font.drawTextCentered(graphics, getLabel(textIndexA, 69), 240, 160, 3);
        drawMenuLabels("", getLabel(textIndexA, 17), true, false);

        if ((keyFlags & KEY6) != 0)
        {
            if (Dialog.isShowing())
            {
                changeScene(7);
                Dialog.show(getLabel(textIndexA, 26) + "...", menuCursor);
            }
            else
            {
                changeScene(2);
            }
        }
    }

    /**
     * Translates the first matching key group into a Dialog input code, or 0 if none matched. The
     * order of the tests sets the priority.
     */
    private static void handleMenuInput()
    {
        int response = 0;

        if ((keyFlags & 0x4004) != 0)
        {
            response = 21;
        }
        else if ((keyFlags & 0x8100) != 0)
        {
            response = 32;
        }
        else if ((keyFlags & 0x1010) != 0)
        {
            response = 23;
        }
        else if ((keyFlags & 0x2040) != 0)
        {
            response = 24;
        }
        else if ((keyFlags & KEY1) != 0)
        {
            response = 26;
        }
        else if ((keyFlags & KEY6) != 0)
        {
            response = 25;
        }

        // A true result ends the dialog. When idleTimer is 27 the flow returns to scene 2,
        // otherwise it advances.
        if (Dialog.handleInput(response))
        {
            if (idleTimer == 27)
            {
                changeScene(2);
            }
            else
            {
                goNextScreen();
            }
        }
        else
        {
            Dialog.draw(graphics);
        }
    }

    /**
     * Draws menu page menuPage. menuPage indexes menuItems, so it must stay within 0 to 8.
     */
    private static void drawGameFrame()
    {
        stopCurrentTrack();
        graphics.setClip(0, 0, 480, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 480, 320);
        backdrop.drawGlyph(graphics, 17, 0, 0, 0, 0, 0, 0);
        backdrop.drawGlyph(graphics, 17, 0, 240, 0, 0, 0, 0);
        font.setPalette(0);
        drawPage(menuPage, 240);

        if (introDone)
        {
            drawMessageBox();
        }

        // Any key, or a touch with a recorded position, resets frameCounter to 0.
        if (keyFlags != 0 || (pointerReleased && pressedButtonId != -1))
        {
            frameCounter = 0;
        }

        if (!introDone)
        {
            // Stage items are sized by the entry count of the current page until introDone is set.
            initStageItems(menuItems[menuPage].length);
        }

        runMenuAction(menuPage);
        handleHeaderButtons();
    }

    /**
     * Builds the sorted draw list, renders it, then draws overlays: stack markers, the aiming
     * line, health bars and the message box.
     */
    private static void drawWorld()
    {
        graphics.setClip(0, 0, 480, 320);
        // drawCount is cleared each frame, so drawList is rebuilt from scratch.
        drawCount = 0;

        for (int i = 0; i < entityCount; ++i)
        {
            if (entities[i] != null)
            {
                GameActor actor = entities[i];

                // Inactive entities are still drawn when flag 16 or flag 256 is set.
                if (actor.updateVisibility() || (actor.flags & 16) != 0 || (actor.flags & 256) != 0)
                {
                    addToDrawList(actor);
                }
            }
        }

        // Boss-side actors join the list only during a boss fight. Those with flag 128 set are
        // left out, as is the player.
        if (hasActiveTracks())
        {
            for (int i = 0; i < bulletCount; ++i)
            {
                if (enemyList[i] != null)
                {
                    GameActor actor = enemyList[i];

                    if (actor.updateVisibility() && (actor.flags & 128) == 0)
                    {
                        addToDrawList(actor);
                    }
                }
            }
        }

        if ((player.flags & 128) == 0)
        {
            addToDrawList(player);
        }

        for (int i = 0; i < drawCount; ++i)
        {
            GameActor actor = drawList[i];

            // Type 7 actors, and a type 7 child, go through swapAltAction before the parent
            // renders. Other children render after their parent.
            if (actor.kind2 == 7)
            {
                swapAltAction(actor);
            }

            if (actor.child != null && actor.child.kind2 == 7)
            {
                swapAltAction(actor.child);
            }

            actor.render();

            if (actor.child != null && actor.child.updateVisibility() && (actor.child.flags & 128) == 0)
            {
                actor.child.render();
            }
        }

        GameActor viewer = player;

        if (GameActor.followEnemy)
        {
            viewer = enemy;
        }

        for (int i = 0; i < entityCount; ++i)
        {
            // Only self-owned, inactive type 65 actors below the viewer with a variant set get a
            // marker at y 300.
            if (entities[i] != null && entities[i] != null && entities[i].kind2 == 65 && entities[i].parent == entities[i] && entities[i].kind != -1 && viewer.posY < entities[i].posY && !entities[i].updateVisibility())
            {
                int[] bounds = new int[4];

                // Total height: top piece, repeated middle pieces and bottom piece
                entities[i].animator.getSequenceBounds(bounds, 3, 0, 0, 0, 0, 0);
                // Height is the top piece plus the middle piece times stackCount plus the bottom
                // piece. For example, 10 + 8*3 + 6 = 40.
                int topHeight = bounds[3] - bounds[1] + 0;
                entities[i].animator.getSequenceBounds(bounds, 2, 0, 0, 0, 0, 0);
                int stackHeight = topHeight + (bounds[3] - bounds[1]) * entities[i].stackCount;
                entities[i].animator.getSequenceBounds(bounds, 4, 0, 0, 0, 0, 0);
                int totalHeight = bounds[3] - bounds[1] + stackHeight;

                // The marker shows only while the viewer is within the stack's vertical span.
                if (viewer.posY > entities[i].posY - totalHeight)
                {
                    spriteSets[7].drawGlyph(graphics, 44, entities[i].kind, entities[i].posX - cameraX, 300, 0, 0, 0);
                }
            }
        }

        if (enemy != null && enemy.state >= 46 && enemy.state <= 50)
        {
            graphics.setColor(16777215);
            graphics.drawLine(GameActor.projectileX - cameraX, GameActor.projectileY - cameraY, GameActor.endX - cameraX, GameActor.endY - cameraY);
            boolean reversed = GameActor.endX - GameActor.projectileX <= 0;

            // Place a frame every 16 pixels along the line, following its angle
            for (int x = GameActor.projectileX + (reversed ? -1 : 1) * 8; !reversed && x < GameActor.endX || reversed && x > GameActor.endX; x = (reversed ? -1 : 1) * 16 + x)
            {
                int doubledDx = (x - GameActor.projectileX) * 2;
                int complementAngle;

                // The loops add 360 until the angle is non-negative. The lookup then maps 0 to 359
                // degrees onto 256 entries, so 90 degrees reads index 64.
                for (complementAngle = 90 - GameActor.aimOffset; complementAngle < 0; complementAngle += 360)
                {
                }

                int scaled = doubledDx * sinTable[complementAngle % 360 * 256 / 360];
                int angle;

                for (angle = GameActor.aimOffset; angle < 0; angle += 360)
                {
                }

                int doubledDy = scaled / sinTable[angle % 360 * 256 / 360] * (reversed ? -1 : 1);
                int dy;

                // dy is computed doubled so it can round half away from zero. For example, 5 gives
                // 3 and -5 gives -3.
                if (doubledDy >= 0)
                {
                    doubledDy++;
                    dy = doubledDy / 2;
                }
                else
                {
                    dy = (doubledDy - 1) / 2;
                }

                // dy is subtracted from the start y.
                int y = GameActor.projectileY - dy;
                enemy.animator.drawGlyph(graphics, 53, GameActor.animFrame, x - cameraX, y - cameraY, 0, 0, 0);
            }

            // One animation frame is shared by every marker and advances once per draw, wrapping
            // at the length of sequence 53.
            ++GameActor.animFrame;

            if (GameActor.animFrame >= enemy.animator.getSequenceCount(53))
            {
                GameActor.animFrame = 0;
            }
        }

        for (int i = 0; i < entityCount; ++i)
        {
            if (entities[i] != null)
            {
                GameActor actor = entities[i];

                if (actor != null)
                {
                    // Types 27, 53, 61, 72 and type 34 variant 1 get a health bar only once
                    // animationDone is set and health is positive. Otherwise only type 34
                    // qualifies, with lives left and health, and variant 1 also needs charge.
                    if (actor.kind2 != 27 && actor.kind2 != 53 && (actor.kind2 != 34 || actor.kind != 1) && actor.kind2 != 61 && actor.kind2 != 72 || !actor.animationDone || actor.health <= 0)
                    {
                        if (actor.kind2 == 34 && actor.kind == 0 && lives > 0 && actor.health > 0)
                        {
                            drawHealthBar(actor);
                        }
                        else if (actor.kind2 == 34 && actor.kind == 1 && lives > 0 && actor.health > 0 && actor.chargeLevel > 0)
                        {
                            drawHealthBar(actor);
                        }
                    }
                    else
                    {
                        drawHealthBar(actor);
                    }
                }
            }
        }

        if (GameActor.messageTimer > 0 && !hasActiveTracks())
        {
            int boxX;
            int boxY;

            // The box sits midway between the player and the target, else over the attached actor,
            // else over the player. It is 22 px above bounds[1] and shown only outside boss
            // fights.
            if (GameCore.targetActor != null)
            {
                boxX = (player.posX + GameCore.targetActor.posX) / 2;
                boxY = GameCore.targetActor.bounds[1] - 22;
            }
            else if (player.child != null)
            {
                boxX = player.child.posX;
                boxY = player.child.bounds[1] - 22;
            }
            else
            {
                boxX = player.posX;
                boxY = player.bounds[1] - 22;
            }

            drawPixelBox(graphics, boxX - cameraX, boxY - cameraY, 40, GameActor.messageTimer);
        }
    }


    private static int followStepY;

    public static int cursorX = 0;

    public static int cursorY;
    
    public static int boundMinX;
    
    public static int boundMaxX;
    
    public static int boundMinY;
    
    public static int boundMaxY;

    private static int stepLimitX;

    private static int lastFollowFrame;

    public static int cameraTilt;

    public static boolean bonusActive;

    public static int pauseState;

    private static int bonusMapType = 4;

    public static int endCountdown;

    private static BitmapSurface curtainImage;

    public static GameActor[] clouds;

    private static int cooldown;

    public static boolean cinematic;

    private static BitmapSurface mapBuffer;

    public static int introTimer;


    private static GameActor[] bubbles;

    private static int dragCount;

    private static int clearFlags;

    private static int dialogType;
    
    private static final int[] timeBonusC = { 50, 100, 150 };

    static int gameMode = 0;

    public static int levelRank = 0;

    private static int objectDataCount = 0;

    private static void updateWorld()
    {
        // A type-34 lock is never re-evaluated. Another lock is kept only while the player plays
        // animation 124, 125 or 126.
        if (GameActor.carrier == null
                || GameActor.carrier.kind2 != 34)
        {
            if (GameActor.carrier == null
                    || (player.state != 124 && player.state != 125
                            && player.state != 126))
            {
                GameActor.carrier = null;
                GameActor.pickupTarget = null;
                for (int i = 0; i < entityCount; i++)
                {
                    // The first active type-38 entity becomes the pickup target. Level type 4
                    // never gets one.
                    if (GameActor.pickupTarget == null
                            & levelTypes[levelIndex] != 4)
                    {
                        if (entities[i] != null
                                && entities[i].kind2 == 38)
                        {
                            if (entities[i].updateVisibility())
                            {
                                GameActor.pickupTarget = entities[i];
                            }
                        }
                    }
                    if (entities[i] == null
                            || (entities[i].kind2 != 27 && entities[i].kind2 != 53))
                    {
                        continue;
                    }
                    if (entities[i].updateVisibility())
                    {
                        // A candidate must lie between 20 above and 100 below the player's y; both
                        // bounds are strict.
                        if (entities[i].posY < player.posY + 100
                                && entities[i].posY > player.posY - 20)
                        {
                            if (entities[i].canBeGrabbed())
                            {
                                // keep the closest target
                                if (GameActor.carrier == null)
                                {
                                    GameActor.carrier = entities[i];
                                }
                                else
                                {
                                    // Both distances are refreshed before the comparison, because
                                    // a stored distance may be stale.
                                    GameActor.carrier.computeEdgeOffset();
                                    entities[i].computeEdgeOffset();
                                    if (entities[i].distToPlayer < GameActor.carrier.distToPlayer)
                                    {
                                        GameActor.carrier = entities[i];
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        player.step();
        if (player.parent != null)
        {
            player.parent.step();
        }
        if (player.child != null)
        {
            player.child.step();
        }
        for (int i = 0; i < entityCount; i++)
        {
            // Type 15 always steps. Other entities step only if flag 0x100 is clear and either
            // they are alive and lack 0x20, or they carry 0x10.
            if (entities[i] != null
                    && ((entities[i] != null
                            && (entities[i].flags & 0x100) == 0
                            && (entities[i].lifeState < 2
                            && (entities[i].flags & 0x20) == 0 || (entities[i].flags & 0x10) != 0)) || (entities[i] != null && entities[i].kind2 == 15)))
            {
                entities[i].step();
                if (entities[i] != null && entities[i].child != null)
                {
                    entities[i].child.step();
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
                if (entities[i].kind2 == 30
                        || entities[i].kind2 == 47
                        || entities[i].kind2 == 50
                        || entities[i].kind2 == 55
                        || entities[i].kind2 == 56
                        || entities[i].kind2 == 65
                        || entities[i].kind2 == 66
                        || (entities[i].kind2 == 2 && entities[i].parent != null && entities[i].parent.kind2 == 65)
                        || entities[i].kind2 == 29
                        || entities[i].kind2 == 57
                        || entities[i].kind2 == 3
                        || (entities[i].kind2 == 68 && entities[i].state == 5)
                        || (entities[i].kind2 == 53 && (entities[i].state == 26
                        || entities[i].state == 12 || entities[i].state == 19 || entities[i].state == 20
                        || entities[i].state == 21 || entities[i].state == 27)))
                {
                    // Type 65 is held still while input is locked.
                    if (entities[i].kind2 != 65 ||
                            !inputLocked)
                    {
                        entities[i].step();
                    }
                }
                if (entities[i] != null
                        && (((entities[i].kind2 == 53 || entities[i].kind2 == 27) && entities[i].health <= 0) || entities[i].kind2 == 75))
                {
                    entities[i].step();
                }
            }
        }
        GameActor.cleanup();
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
                GameActor a = entities[i];
                if (a != null)
                {
                    if (a.isCarried()
                            && player.state == 93)
                    {
                        bonusActive = true;
                        // A carried entity without a direction is given -1, so it always has one
                        // while the bonus is active.
                        if (a.moveDir == 0)
                        {
                            a.moveDir = -1;
                        }
                    }
                    if ((a.kind2 == 27 || a.kind2 == 34)
                            && a.engaged
                            && a.health > 0)
                    {
                        activeCount++;
                    }
                }
            }
            if (gameMode == 2)
            {
                GameActor.updateSurvival();
            }
            if (hasActiveTracks())
            {
                updateTracks();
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
                GameActor.updateEffects();
                GameActor.frameCounter++;
                if (gameMode == 1
                        && (scores[2] / 1000) > levelTimes[levelIndex])
                {
                    changeScene(12);
                }
            }
            GameActor.cleanup();
            // Boss steps run until the boss ends or releases the lock. Then every input flag is
            // cleared, so presses made during the lock have no effect afterwards.
            if (inputLocked)
            {
                while (hasActiveTracks()
                        && inputLocked)
                {
                    updateTracks();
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
                GameActor.clearInputFlags();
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
                if (Math.abs(player.posX - mapPixelWidth / 2) > 5)
                {
                    player.posX += (mapPixelWidth / 2 - player.posX) / 2;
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
            if (((keyFlags & KEY1) != 0
                    && !cinematic && pauseState != 1 && endCountdown < 1
                    && !actionFired)
                    || ((keyFlags & KEY3) != 0
                    && pointerReleased
                    && pressX > 410
                    && pressY > 0
                    && pressX < 490
                    && pressY < 50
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
        if (mapBuffer == null
                || mapCanvas == null)
        {
            System.out.println("----------------------->>>BackBuffer for MAP");
            mapBuffer = new BitmapSurface(Bitmap.createBitmap(480, 320, Bitmap.Config.RGB_565));
            mapCanvas = mapBuffer.beginDraw();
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
                updateTileCache(cameraX, cameraY);
            }
        }

        drawBackdrop();

        graphics = prev;
        graphics.drawImage(mapBuffer, 0, 0, 0);

        drawClouds();

        drawSnowflakes(240, 140);

        drawWorld();

        if (GameActor.titleVisible)
        {
            drawTitleBar(0);
        }

        GameActor.drawProjectile();

        GameActor.drawEntities();

        if ((!hasActiveTracks() || !cinematic) && (gameState != 21 || dialogType != 2))
        {
            drawHud();

            if (gameMode == 1)
            {
                // The remaining time is clamped to "00 : 00" rather than shown as negative.
                String t = (levelTimes[levelIndex] - (scores[2] / 1000)) > 0 ? formatTime(levelTimes[levelIndex] - (scores[2] / 1000)) : "00 : 00";
                font.setPalette(0);
                font.drawTextAt(graphics, t, 200, 30, 3);
            }
        }

        drawFadeBars();

        if (hasActiveTracks() && cinematic)
        {
            drawMenuLabels(getLabel(textIndexA, 20), "", false, false);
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

            curtainImage = new BitmapSurface(Bitmap.createBitmap(array, wi, h, Bitmap.Config.ARGB_4444));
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
            spriteSets[29].scaleX = spriteSets[29].scaleY = 100;
            // parallax offsets of the two background layers
            int farX = (player.posX - mapPixelWidth / 2) * -18 / (mapPixelWidth / 2);
            int nearX = (player.posX - mapPixelWidth / 2) * -12 / (mapPixelWidth / 2);
            // The starting values 36 and 24 mark the first paint, which fills the whole area. They
            // lie outside the reachable range while player.x stays within the screen. Later frames
            // refill only the top 5 rows, and only when an offset changes.
            if (bgOffsetX == 36 && bgOffsetY == 24)
            {
                graphics.setColor(6517877);
                graphics.fillRect(0, 37, 480, 283);
                spriteSets[29].drawSequenceFrame(graphics, 1, farX, 37, 0, 0, 0);
                spriteSets[29].drawSequenceFrame(graphics, 2, nearX, 37, 0, 0, 0);
                bgOffsetX = farX;
                bgOffsetY = nearX;
            }
            else if (farX != bgOffsetX || nearX != bgOffsetY)
            {
                graphics.setColor(6517877);
                graphics.fillRect(0, 37, 480, 5);
                spriteSets[29].drawSequenceFrame(graphics, 1, farX, 37, 0, 0, 0);
                spriteSets[29].drawSequenceFrame(graphics, 2, nearX, 37, 0, 0, 0);
                bgOffsetX = farX;
                bgOffsetY = nearX;
            }
        }
    }

    private static void drawClouds()
    {
        if (levelTypes[levelIndex] == 4)
        {
            if (clouds == null)
            {
                clouds = new GameActor[2];
                for (int i = 0; i < clouds.length; i++)
                {
                    clouds[i] = new GameActor();
                    clouds[i].animator = spriteSets[29];
                    clouds[i].kind2 = 43;
                    clouds[i].setState(0);
                    // The cloud image's width: narrower clouds are repeated every 480 px below.
                    clouds[i].width = spriteSets[29].frameWidths[0];
                    // The second cloud starts 260 further along z than the first, so the two are
                    // staggered.
                    clouds[i].depth = (cameraTilt >> 8) - 520 + random(-6, 0) - i * -520 / 2;
                    clouds[i].posX = random(0, mapPixelWidth);
                    clouds[i].posY = 140;
                }
            }
            graphics.setClip(0, 37, 480, 283);
            for (int i = 0; i < clouds.length; i++)
            {
                // recycle a cloud that has passed the camera
                if (clouds[i].depth > (cameraTilt >> 8) - 96)
                {
                    clouds[i].depth = (cameraTilt >> 8) - 520 + random(-6, 0);
                    clouds[i].posX = random(0, mapPixelWidth / 2);
                    clouds[i].posY = 140;
                }
                clouds[i].render(cameraX, cameraY);
                if (clouds[i].width < 300)
                {
                    // repeat narrow clouds across the screen on both sides
                    int baseX = clouds[i].posX;
                    // For a 100-wide cloud, k runs from 1 to 3, giving six copies spaced 480
                    // apart. The true x is restored afterwards.
                    for (int k = 1; k < 300 / clouds[i].width + 1; k++)
                    {
                        clouds[i].posX = k * 480 + baseX;
                        clouds[i].render(cameraX, cameraY);
                        clouds[i].posX = baseX - k * 480;
                        clouds[i].render(cameraX, cameraY);
                    }
                    clouds[i].posX = baseX;
                }
            }
        }
    }

    private static void updateBubbles()
    {
        if (levelTypes[levelIndex] == 4)
        {
            if (bubbles == null)
            {
                // Twenty bubbles are spread along z behind the player, each 24 to 72 behind the
                // previous one. Each is registered with addEntity.
                bubbles = new GameActor[20];
                int z = player.depth;
                for (int i = 0; i < bubbles.length; i++)
                {
                    z -= random(24, 72);
                    bubbles[i] = new GameActor();
                    bubbles[i].targetId = -1;
                    bubbles[i].lifeState = 0;
                    bubbles[i].kind2 = 41;
                    bubbles[i].animator = spriteSets[27];
                    bubbles[i].setState(random(6, 8));
                    bubbles[i].animFrame = 0;
                    // Bubbles spawn either left of the screen or at 288 to 432, never in between.
                    if (random(0, 2) == 0)
                    {
                        bubbles[i].posX = random(-144, 0);
                    }
                    else
                    {
                        bubbles[i].posX = random(288, 432);
                    }
                    bubbles[i].posY = 140;
                    bubbles[i].depth = z;
                    addEntity(bubbles[i]);
                }
            }
            for (int i = 0; i < bubbles.length; i++)
            {
                // move the first passed one behind its predecessor
                if (bubbles[i].depth > (cameraTilt >> 8) - 96)
                {
                    int prev = i - 1;
                    if (prev < 0)
                    {
                        prev = bubbles.length - 1;
                    }
                    bubbles[i].setState(random(6, 8));
                    if (random(0, 2) == 0)
                    {
                        bubbles[i].posX = random(-144, 0);
                    }
                    else
                    {
                        bubbles[i].posX = random(288, 432);
                    }
                    bubbles[i].depth = bubbles[prev].depth - random(24, 72);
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
                short bestTime = (short) ((saveData[216] & 0xff) << 8 | saveData[215] & 0xff);
                short bestKills = (short) ((saveData[218] & 0xff) << 8 | saveData[217] & 0xff);

                int seconds = scores[2] / 1000;
                int kills = scores[0];
                if (seconds > bestTime)
                {
                    short value = (short) seconds;
                    saveData[215] = (byte) (value & 0xff);
                    saveData[216] = (byte) (value >>> 8 & 0xff);
                }
                if (kills > bestKills)
                {
                    short value = (short) kills;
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
                short total = (short) GameActor.objectiveCount;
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
                if (nOb * 100 / GameActor.objectiveCount >= 80)
                {
                    saveData[levelIndex + 116] = 1;
                }

                saveData[selectedSlot + 14] = (byte) bestRankA;
                saveData[selectedSlot * 9 + 17 + levelIndex] = (byte) bestRankB;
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
                accessSaveData(true);
            }
        }

        if (backgroundImage == null)
        {
            loadBackground(0);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);

        drawFadeStrip(0, 0, 480, 320, 0xB0000000);

        backdrop.drawGlyph(graphics, 17, 0, 0, 0, 0, 0, 0);
        backdrop.drawGlyph(graphics, 17, 0, 240, 0, 0, 0, 0);

        if (gameMode == 2)
        {
            font.setPalette(0);
            int kills = scores[0];
            int total;
            if (frameCounter > 0)
            {
                font.drawTextAt(graphics, getLabel(textIndexA, 70), 15, 105, 6);
                font.drawTextAt(graphics, "" + kills, 465, 105, 10);
                // Survival total: 50 per kill plus 10 per second. For 12 kills in 95 s that is 600
                // + 950 = 1550, shown with the time 1:35.
                total = kills * bonusSmall[0] + 0;
            }
            else
            {
                total = 0;
            }
            if (frameCounter > 10)
            {
                font.drawTextAt(graphics, getLabel(textIndexA, 73), 15, 140, 6);

                int seconds = scores[2] / 1000;
                int timeBonus = seconds * 10;

                String timeText = seconds / 60 + ":";
                int s = seconds % 60;
                if (s < 10)
                {
                    timeText += "0";
                }

                font.drawTextAt(graphics, timeText + s, 466, 140, 10);
                total += timeBonus;
            }
            font.drawTextAt(graphics, getLabel(textIndexA, 75), 15, 245, 6);
            font.drawTextAt(graphics, "" + formatNumber(total), 465, 245, 10);
        }
        else
        {
            font.setPalette(0);
            for (int i = 0; i < 4; i++)
            {
                // Each row appears 10 frames after the one before it, which gives the tally a
                // reveal effect.
                if (frameCounter > i * 10)
                {
                    font.drawTextAt(graphics, getLabel(textIndexA, i + 70), 15, i * 35 + 70, 6);
                }
            }
            int totalScore = baseScores[selectedSlot];
            int tally;
            tally = scores[0];
            if (frameCounter > 0)
            {
                font.drawTextAt(graphics, "" + tally, 465, 70, 10);
                totalScore += tally * bonusSmall[selectedSlot];
            }

            if (frameCounter > 10)
            {
                tally = scores[1];
                font.drawTextAt(graphics, "" + tally, 465, 105, 10);
            }

            if (frameCounter > 20)
            {
                tally = scores[3];
                font.drawTextAt(graphics, tally + "/" + GameActor.objectiveCount, 465, 140, 10);
                totalScore += tally * bonusSmall[selectedSlot];
            }
            if (frameCounter > 30)
            {
                int seconds = scores[2] / 1000;
                int timeBonus = 0;
                if (seconds < 180)
                {
                    timeBonus = bonusMedium[selectedSlot];
                }
                else if (seconds < 300)
                {
                    timeBonus = bonusGoals[selectedSlot];
                }
                else if (seconds < 600)
                {
                    timeBonus = timeBonusC[selectedSlot];
                }
                int m = seconds / 60;
                int s = seconds % 60;
                String timeText = m + ":";
                if (s < 10)
                {
                    timeText += "0";
                }
                timeText += s;

                font.drawTextAt(graphics, timeText, 466, 175, 10);
                totalScore += timeBonus;
            }

            font.drawTextAt(graphics, getLabel(textIndexA, 75), 15, 245, 6);

            font.drawTextAt(graphics, "" + formatNumber(totalScore), 465, 245, 10);
        }

        if (gameMode == 1 || gameMode == 2
                || (gameMode == 0 && levelIndex >= 9))
        {
            drawMenuLabels(getLabel(textIndexA, 76), "", true, false);
        }
        else
        {
            drawMenuLabels(getLabel(textIndexA, 76), getLabel(textIndexA, 17), true, false);
        }

        if (gameMode == 1 || gameMode == 2)
        {
            if ((keyFlags & KEY1) != 0)
            {
                changeScene(2);
            }
        }
        else
        {
            // This mask is tested before KEY1 and does not contain that bit, so the two
            // branches cannot both fire in one frame.
            if ((keyFlags & KEY6) != 0)
            {
                if (levelIndex < 9)
                {
                    changeScene(9);
                }
            }
            else if ((keyFlags & KEY1) != 0)
            {
                subState = 0;
                changeScene(2);
            }
        }
    }

	private static boolean isLoading;
	private static int followStepX;
	public static int screenOffsetX;
	public static int screenOffsetY;
	private static BitmapSurface pendingScene;
	private static int pendingState;
	private static int pendingSubState;
	public static int eventCode;
	public static GameActor followedActor;
	public static GameActor cameraAnchor;
	private static boolean dataReady;
	private static CanvasGraphics backBuffer;
	private static int optionCount;
	private static BitmapSurface overlayImage;
	private static int fadeOffset;
	private static byte[] levelHeader;
	private static BitmapFont iconSprites = null;
	
	public static int[] keyStates = new int[4];
	private static int startState = 1;
	private static int defaultState = 2;
	
	static final int[] levelTypeTable = new int[]{0, 0, 4, 0, 2, 4, 2, 3, 3};
	
	static boolean isEnabled = true;

	private static boolean extraItemsBuilt;
	private static Vector extraItems;
	private static BitmapSurface movePadImage;
	
	private static void drawMenu2() {

		if (!menuBuilt) {
			ClickArea area = new ClickArea(0, 0, 480, 320, 0, (byte) 0);
			clickAreas.addElement(area);
			background = null;

			focusIndex = gameState;

			menuBuilt = true;
		}

		if (backgroundImage == null) {
			loadBackground(0);
			isReady = true;
			drawFadeStrip(0, 0, 480, 320, -1342177280);
			backdrop.drawGlyph(backBuffer, 17, 0, 0, 0, 0, 0, 0);
			backdrop.drawGlyph(backBuffer, 17, 0, 240, 0, 0, 0, 0);
		}

		graphics.drawImage(backgroundImage, 0, 0, 0);

		if (frameCounter <= 88) {
			drawProgressBar(frameCounter);
		} else if (frameCounter > 103 && frameCounter % 10 < 5) {
			font.drawTextCentered(graphics, getLabel(textIndexA, 9), 240, 266, 17);
		}

		graphics.setClip(0, 0, 480, 320);

		if (frameCounter < 91) {
			animSequence = -1;
			animFrame = 0;
			frameCounter2 = 0;
		} else if (frameCounter < 103) {
			if (levelTypeTable[levelIndex] == 4) {
				// The sprite rises from y 340 at frame 91 to 340 - 11*110/12 = 240 at frame 102,
				// then rests at 230 from frame 103.
				int y = 340 - (frameCounter - 91) * 110 / 12;
				if (animSequence == -1 || animFrame >= spriteSets[23].getSequenceCount(animSequence)) {
					animSequence = 0;
					animFrame = 0;
					frameCounter2 = 0;
				}

				spriteSets[23].drawGlyph(graphics, animSequence, animFrame, 240, y, 0, 0, 0);
				++frameCounter2;
				if (frameCounter2 >= spriteSets[23].getSequenceFrameDelay(animSequence, animFrame)) {
					++animFrame;
					frameCounter2 = 0;
				}
			} else {
				// The sprite slides from x 510 at frame 91 to 510 - 11*270/12 = 263 at frame 102,
				// then rests at 240 from frame 103.
				int x = 510 - (frameCounter - 91) * 270 / 12;
				if (animSequence == -1 || animFrame >= spriteSets[0].getSequenceCount(animSequence)) {
					animSequence = 2;
					animFrame = 0;
					frameCounter2 = 0;
				}

				spriteSets[0].drawGlyph(graphics, animSequence, animFrame, x, 280, 1, 0, 0);
				++frameCounter2;
				if (frameCounter2 >= spriteSets[0].getSequenceFrameDelay(animSequence, animFrame)) {
					++animFrame;
					frameCounter2 = 0;
				}

				// Clears the sequence on the last slide frame so that frame 103 starts a new
				// sequence (160 + random(0, 3)) instead of finishing the walk.
				if (frameCounter == 102) {
					animSequence = -1;
					animFrame = 0;
					frameCounter2 = 0;
				}
			}
		} else if (levelTypeTable[levelIndex] == 4) {
			if (animSequence == -1 || animFrame >= spriteSets[23].getSequenceCount(animSequence)) {
				animSequence = 0;
				animFrame = 0;
				frameCounter2 = 0;
			}

			spriteSets[23].drawGlyph(graphics, animSequence, animFrame, 240, 230, 0, 0, 0);
			++frameCounter2;
			if (frameCounter2 >= spriteSets[23].getSequenceFrameDelay(animSequence, animFrame)) {
				++animFrame;
				frameCounter2 = 0;
			}
		} else {
			if (animSequence == -1 || animFrame >= spriteSets[0].getSequenceCount(animSequence)) {
				animSequence = random(0, 3) + 160;
				animFrame = 0;
				frameCounter2 = 0;
			}

			spriteSets[0].drawGlyph(graphics, animSequence, animFrame, 240, 265, 1, 0, 0);
			++frameCounter2;
			if (frameCounter2 >= spriteSets[0].getSequenceFrameDelay(animSequence, animFrame)) {
				++animFrame;
				frameCounter2 = 0;
			}
		}

		if (gameMode == 2) {
			font.setPalette(0);
			font.drawTextAt(graphics, getLabel(textIndexA, 36), 240, 13, 17);
			graphics.setClip(0, 95, 480, 95);
			bodyFont.setPalette(0);
			String text = getLabel(optionBankId, 22);

			// The text starts at y 190 and moves up one pixel per frame while it is taller than
			// the 95-pixel window. It wraps to the start after its own height plus 95 pixels have
			// scrolled by.
			int textHeight = bodyFont.layoutHeight(graphics, text, 190 - textScroll);

			// In this mode scrolling waits until the progress bar has finished at frame 88.
			if (frameCounter > 88 && textHeight > 95) {
				++textScroll;
			}

			if (textScroll > bodyFont.getTextHeight(text, 470) + 95) {
				textScroll = 0;
			}

			graphics.setClip(0, 0, 480, 320);
		} else {
			font.setPalette(0);
			font.drawTextAt(graphics, getLabel(textIndexA, 10) + " " + (levelIndex + 1), 240, 3, 17);
			// Level 4 skips one label entry and later levels skip two, so levelIndex 5 uses entry
			// 7. The descriptions below use the same skips from entry 11.
			if (levelIndex < 4) {
				font.drawTextAt(graphics, getLabel(optionBankId, levelIndex + 0), 240, 23, 17);
			} else if (levelIndex == 4) {
				font.drawTextAt(graphics, getLabel(optionBankId, levelIndex + 0 + 1), 240, 23, 17);
			} else {
				font.drawTextAt(graphics, getLabel(optionBankId, levelIndex + 0 + 2), 240, 23, 17);
			}

			if (gameMode == 0) {
				bodyFont.setPalette(1);
				bodyFont.drawTextAt(graphics, getLabel(textIndexA, 79) + (language.equals("FR") ? " :" : ":"), 15, 62, 20);
				bodyFont.setPalette(0);
				bodyFont.drawTextAt(graphics, getLabel(textIndexA, selectedSlot + 29), 465, 62, 24);
			}

			graphics.setClip(0, 95, 480, 95);
			bodyFont.setPalette(0);
			String text;
			if (levelIndex < 4) {
				text = getLabel(optionBankId, levelIndex + 11);
			} else if (levelIndex == 4) {
				text = getLabel(optionBankId, levelIndex + 11 + 1);
			} else {
				text = getLabel(optionBankId, levelIndex + 11 + 2);
			}

			int textHeight = bodyFont.layoutHeight(graphics, text, 190 - textScroll);

			if (textHeight > 95) {
				++textScroll;
			}

			if (textScroll > bodyFont.getTextHeight(text, 470) + 95) {
				textScroll = 0;
			}

			graphics.setClip(0, 0, 480, 320);
		}

	}
	
	private static void prepareGameScreen() {
		
		drawMenu2();
		// The level starts only once loadAsset reports ready. A key in mask 0x10020 also needs
		// frame 103 or later, while a touch with pressedButtonId 0 does not.
		if (loadStep(frameCounter) && ((0x10020 & keyFlags) != 0 && frameCounter > 103 || (pointerReleased && pressedButtonId == 0))) {
			// Menu images are dropped before the level is built.
			backBuffer = null;
			backgroundImage = null;
			bannerImage = null;
			byte[] flags = GameActor.checkpointData;
			flags[0] = 0;
			flags[1] = 0;
			// A new level counts kills, retries, time and objectives from zero.
			resetScores();
			// initLevelState runs before resetGameState, which reads player.posX for level type 4.
			initLevelState();
			dialogState = -2;
			dialogPending = false;
			resetGameState();
			initCharacterSprites();
			fadeOffset = 160;
			fadeTarget = 0;
			// Each pad image group is decoded only while its field is null; if decoding fails, a
			// message is printed and the fields stay null.
			if (movePadImage == null) {
				try {
					InputStream stream = ResourceLoader
							.getResourceAsStream("/mov_pad.png");
					movePadImage = new BitmapSurface(BitmapFactory
							.decodeStream(stream));
					stream.close();
					stream = ResourceLoader.getResourceAsStream("/mov_pad_lkd.png");
					new BitmapSurface(BitmapFactory.decodeStream(stream));
					stream.close();
				} catch (Exception ex) {
					System.out.println("Error: Problem in creating move_pad.png image!!!");
				}
			}

			if (actionPadImage == null) {
				try {
					InputStream stream = ResourceLoader
							.getResourceAsStream("/act_pad.png");
					actionPadImage = new BitmapSurface(BitmapFactory
							.decodeStream(stream));
					stream.close();
					stream = ResourceLoader.getResourceAsStream("/act_pad_psd.png");
					actionPadPressed = new BitmapSurface(BitmapFactory
							.decodeStream(stream));
					stream.close();
					stream = ResourceLoader.getResourceAsStream("/act_pad_lkd.png");
					new BitmapSurface(BitmapFactory.decodeStream(stream));
					stream.close();
				} catch (Exception ex) {
					System.out.println("Error: Problem in creating action_pad.png image!!!");
				}
			}

			if (gridImage == null) {
				try {
					InputStream stream = ResourceLoader.getResourceAsStream("/grd.png");
					gridImage = new BitmapSurface(BitmapFactory.decodeStream(stream));
					stream.close();
					stream = ResourceLoader.getResourceAsStream("/grd_psd.png");
					gridPressed = new BitmapSurface(BitmapFactory.decodeStream(stream));
					stream.close();
					stream = ResourceLoader.getResourceAsStream("/grd_lkd.png");
					new BitmapSurface(BitmapFactory.decodeStream(stream));
					stream.close();
				} catch (Exception ex) {
					System.out.println("Error: Problem in creating action_pad.png image!!!");
				}
			}

			// Levels of type 4 keep the map size set elsewhere; all others use the 480x320 screen.
			if (levelTypeTable[levelIndex] != 4) {
				mapCols = 480;
				mapRows = 320;
			}

			controlMode = 2;
			changeScene(8);
		}
	}
	
	private static void drawPauseMenu() {

		graphics.setClip(0, 0, 480, 320);
		if (backgroundImage == null) {
			loadBackground(0);
		}

		drawFadeStrip(0, 0, 480, 320, -1342177280);
		graphics.drawImage(backgroundImage, 0, 0, 0);
		font.setPalette(0);
		drawPage(menuPage, 240);
		font.setPalette(0);
		if (introDone) {
			drawMessageBox();
		} else {
			// Row 2 is the only row whose visible count comes from itemCount rather than the row
			// length.
			initStageItems(menuPage == 2 ? itemCount : menuItems[menuPage].length);
		}

		runMenuAction(menuPage);
		handleHeaderButtons();
	}
	
	private static void pushState() {
		// Pre-increment: the first push uses slot 0, and the arrays allow 8 nested levels.
		++stackIndex;
		savedStates[stackIndex] = gameState;
		savedMenus[stackIndex] = menuPage;
		savedSubStates[stackIndex] = subState;
		subState = 0;
		firstVisibleRow = 0;
		subState = 0;
		menuBuilt = false;
		clickAreas.removeAllElements();
	}

	
	private static void goNextScreen() {
		// Reads the slot saved by the matching pushState before popping it.
		gameState = savedStates[stackIndex];
		menuPage = savedMenus[stackIndex];
		subState = savedSubStates[stackIndex];
		firstVisibleRow = 0;
		subState = 0;
		--stackIndex;
		frameCounter = 0;
		menuBuilt = false;
		clickAreas.removeAllElements();
	}
	
	private static void loadGameData() throws IOException {
		
		spriteSets = new BitmapFont[53];
		loadResources();
		loadSounds();
		
		// 检查IGP
		Dialog.init(GloftPOPZ.instance, GloftPOPZ.game);
		
		System.out.println("   ---------->>>IGP: "+Dialog.isAvailable());
		if(Dialog.isAvailable() == false) {
			
			// Without IGP, entry 28 is removed from both menus
			int[] row0 = new int[menuItems[0].length -1];
			int skip0 = 0;
			for (int index = 0; index < menuItems[0].length -1; index++) {
			
				if (menuItems[0][index] == 28) 
					skip0 = 1;
			
				row0[index] = menuItems[0][index+skip0];
			}
			
			menuItems[0] = row0;
			
			
			int[] row3 = new int[menuItems[3].length -1];
			int skip3 = 0;
			for (int index = 0; index < menuItems[3].length -1; index++) {
			
				if (menuItems[3][index] == 28) 
					skip3 = 1;
			
				row3[index] = menuItems[3][index+skip3];
			}
			
			menuItems[3] = row3;
		}
		
		String censored = GloftPOPZ.instance.getAppProperty("GL-Censored");
		if (censored != null) {
			censored.trim().toLowerCase().compareTo("true");
		}
		
		changeScene(1);
		
	}

	public static void selectOption() {
		if (pauseGame) {
			stopCurrentTrack();
		} else if (endCountdown > 0) {
			requestTransition(7, -1);
		} else {
			nextState = -1;
			stopCurrentTrack();
			switch (levelIndex) {
				case 0:
					// dialogState -2 is set by prepareGameScreen, so only the first selection
					// after a level starts takes this path and records randomTrackTime.
					if (dialogState == -2) {
						requestTransition(1, 1);
						randomTrackTime = System.currentTimeMillis();
						dialogState = 1;
						dialogPending = true;
					} else {
						dialogState = 1;
						dialogPending = true;
						trackDue = true;
						nextSubState = 1;
					}
					break;
				case 1:
				case 3:
					dialogState = 1;
					dialogPending = true;
					trackDue = true;
					nextSubState = 1;
					break;
				case 2:
				case 5:
					requestTransition(2, -1);
					break;
				case 4:
				case 6:
					dialogState = 1;
					dialogPending = true;
					trackDue = true;
					nextSubState = 1;
					break;
				default:
					requestTransition(3, -1);
			}

		}
	}
	
	// 游戏状态还原
	private static void resetGameState() {
		if (levelTypeTable[levelIndex] == 4) {
			GameActor.clampToBounds = true;
			// Type 4 levels limit actors to a 384-pixel-wide band centered on the screen, from y
			// 90 to 190.
			GameActor.minX = mapPixelWidth / 2 - 192;
			GameActor.maxX = mapPixelWidth / 2 + 192;
			GameActor.bonusC = 90;
			GameActor.bonusD = 190;
			// Camera tilt keeps 8 fraction bits, so posX 100 becomes 25600.
			cameraTilt = player.posX << 8;
		}

		cameraY = cameraX = 0;
		cameraY2 = cameraX2 = 0;
		followStepY = 0;
		followStepX = 0;
		freeCamera = false;
		stepLimitX = 0;
		updateCamera(defaultState);
	}
	
	// Releases the camera anchor
	public static void releaseCameraAnchor() {
		// cameraAnchor must be non-null here; only mode 1 logged header writes that need restoring.
		if (cameraAnchor.mode == 1) {
			restoreBytes();
		}

		cameraAnchor = null;
	}
	
	// 恢复字节
	private static void restoreBytes() {
		// Undoes logged writes to levelHeader, newest first, so a byte written twice ends up with
		// its oldest saved value. Each record is two slots: the old byte value below and the index
		// on top. With whole pairs on the stack the loop ends with lastCommand at -1.
		while (lastCommand > 0) {
			int index = byteStack[lastCommand--];
			levelHeader[index] = (byte) byteStack[lastCommand--];
		}
	}
	
	private static void drawMessageBox() {
		clickAreas.removeAllElements();
		focusIndex = -100;
		menuBuilt = false;
		if (extraItemsBuilt) {
			overlayItems.removeAllElements();
			extraItemsBuilt = false;
		}

		String message = getLabel(textIndexA, 14);
		// The message depends on the focused entry: 13 and 80 get their own texts, and every other
		// entry gets entry 14.
		if (menuItems[menuPage][subState] == 13) {
			message = getLabel(textIndexA, 27);
		} else if (menuItems[menuPage][subState] == 80) {
			message = getLabel(textIndexA, 44);
		}

		int lineCount = font.getWrappedLines(message, 470);
		// Boxes of more than two lines grow by one line height per extra line, split evenly above
		// and below. For example 4 lines at height 20 give extraHeight 40, so the box top is 79
		// and its height is 160.
		if (lineCount > 2) {
			// Grow the box around its center for each extra line
			int extraHeight = (lineCount - 2) * font.getLineHeight();
			graphics.setClip(0, 100 - extraHeight / 2 - 1, 480, extraHeight + 120);
			graphics.setColor(0);
			graphics.fillRect(0, 100 - extraHeight / 2 - 1, 479, extraHeight + 119);
			graphics.setColor(16777215);
			graphics.drawRect(0, 100 - extraHeight / 2 - 1, 479, extraHeight + 119);
		} else {
			graphics.setClip(0, 100, 480, 120);
			graphics.setColor(0);
			graphics.fillRect(0, 100, 479, 119);
			graphics.setColor(16777215);
			graphics.drawRect(0, 100, 479, 119);
		}

		font.drawTextWrapped(graphics, message, 240, 160, 470, 3);
		graphics.setClip(0, 280, 480, 40);
		drawMenuLabels(getLabel(textIndexA, 16), getLabel(textIndexA, 15), true, true);
	}
	
	private static void updateLoading() throws IOException {
		try {
			if (hudImage == null) {
				InputStream imageStream = ResourceLoader.getResourceAsStream("/logo.png");
				hudImage = new BitmapSurface(BitmapFactory.decodeStream(imageStream));
				imageStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, 480, 320);
		graphics.drawImage(hudImage, 240, 160, 3);
		if (lastLogoTime == -1)
			lastLogoTime = System.currentTimeMillis();

		// Loading is spread over frames, one step per frame, so the logo keeps drawing between
		// steps.
		if (frameCounter == 1) {
			accessSaveData(false);
			// accessSaveData(false) must fill saveData before bytes 3, 4 and 2 are read here and
			// below.
			vibrationOn = (saveData[3] == 0);
			loadLookupTable();
		} else if (frameCounter == 16) {
			int tableId = layerBase;
			// Each text table reopens "/14" and then closes the stream and resets bytesRead, so
			// the next chunk read starts from a fresh stream. A negative chunk size passes null
			// data to loadTextTable.
			loadResource("/14");
			int size = readChunkSize(tableId);
			byte[] data = size < 0 ? null : new byte[size];
			if (data != null) 
				readBytes(data, 0, data.length);
			
			if (resourceStream != null) {
				resourceStream.close();
				resourceStream = null;
			}
			
			bytesRead = 0;
			loadTextTable(tableId, data);
			tableId = textIndexA;
			loadResource("/14");
			int size2 = readChunkSize(tableId);
			byte[] data2 = size2 < 0 ? null : new byte[size2];
			if (data2 != null) 
				readBytes(data2, 0, data2.length);
			
			if (resourceStream != null) {
				resourceStream.close();
				resourceStream = null;
			}
			
			bytesRead = 0;
			loadTextTable(tableId, data2);
			tableId = textIndexB;
			loadResource("/14");
			int size3 = readChunkSize(tableId);
			byte[] data3 = size3 < 0 ? null : new byte[size3];
			if (data3 != null) 
				readBytes(data3, 0, data3.length);
			
			if (resourceStream != null) {
				resourceStream.close();
				resourceStream = null;
			}
			
			bytesRead = 0;
			loadTextTable(tableId, data3);
			tableId = optionBankId;
			loadResource("/14");
			size3 = readChunkSize(tableId);
			byte[] data4 = size3 < 0 ? null : new byte[size3];
			if (data4 != null) 
				readBytes(data4, 0, data4.length);
			
			if (resourceStream != null) {
				resourceStream.close();
				resourceStream = null;
			}
			
			bytesRead = 0;
			loadTextTable(tableId, data4);
			tableId = entryCount;
			loadResource("/14");
			size3 = readChunkSize(tableId);
			byte[] data5 = size3 < 0 ? null : new byte[size3];
			if (data5 != null) 
				readBytes(data5, 0, data5.length);
			
			if (resourceStream != null) {
				resourceStream.close();
				resourceStream = null;
			}
			
			bytesRead = 0;
			loadTextTable(tableId, data5);
			// Entry 89 is read only after the textIndexA table is loaded; later screens compare
			// this value to "FR" and "CZ".
			language = getLabel(textIndexA, 89);
		} else if (frameCounter == 31) {
			// The stream opened here stays open across frames and is closed at frame 37.
			loadResource("/2");
			BitmapFont backdropSprite = new BitmapFont();
			int backdropSize = readChunkSize(0);
			byte[] backdropData = backdropSize < 0 ? null : new byte[backdropSize];
			
			if (backdropData != null) 
				readBytes(backdropData, 0, backdropData.length);
			
			backdropSprite.loadFontData(backdropData, 0);
			backdrop = backdropSprite;
			BitmapFont iconSprite = new BitmapFont();
			int iconSize = readChunkSize(5);
			byte[] iconData = iconSize < 0 ? null : new byte[iconSize];
			
			if (iconData != null) 
				readBytes(iconData, 0, iconData.length);
			
			iconSprite.loadFontData(iconData, 0);
			iconSprites = iconSprite;
			iconSprites.loadFrameRange(0, 0, -1, -1);
			iconSprites.releaseRawData();
		} else if (frameCounter != 35 && frameCounter != 36) {
			if (frameCounter == 37) {
				if (resourceStream != null) {
					resourceStream.close();
					resourceStream = null;
				}
				bytesRead = 0;
			} else if (frameCounter == 38) {
				backdrop.loadFrameRange(0, 0, -1, -1);
				backdrop.releaseRawData();
			} else if (frameCounter != 39) {
				if (frameCounter == 40) {
					initSpriteHolders();
				} else if (frameCounter >= 50 && System.currentTimeMillis() - lastLogoTime > 4000L) {
					if (saveData[4] == 1) {
						altLabels = true;
					} else {
						altLabels = false;
					}

					hudImage = null;
					// A zero byte 2 sends play to scene 28; otherwise the stored value minus one
					// becomes menuCursor.
					if (saveData[2] == 0) {
						changeScene(28);
					} else {
						menuCursor = saveData[2] - 1;
						loadLanguageResources();
						changeScene(26);
					}
				}
			}
		}

	}
	
	private static void drawUpdateScreen() {
		graphics.setClip(0, 0, 480, 320);

		try {
			if (hudImage == null) {
				InputStream
						stream = ResourceLoader.getResourceAsStream("/u.png");
				hudImage = new BitmapSurface(BitmapFactory.decodeStream(stream));
				stream.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, 480, 320);
		// Each message shows for 80 frames; at frame 240 the screen switches to scene 18 with
		// music and pause flags set.
		if (frameCounter < 80) {
			graphics.drawImage(hudImage, 240, 106, 3);
			bodyFont.drawTextCentered(graphics, getLabel(textIndexA, 40), 240, 240, 3);
		} else if (frameCounter < 160) {
			bodyFont.drawTextCentered(graphics, getLabel(textIndexA, 41), 240, 160, 3);
		} else if (frameCounter < 240) {
			bodyFont.drawTextCentered(graphics, getLabel(textIndexA, 42), 240, 160, 3);
		} else {
			musicOn = true;
			isPaused = true;
			changeScene(18);
			requestTransition(0, 1);
			hudImage = null;
		}

	}
	
	private static void drawTitleScreen() {
		
		if (!menuBuilt) {
			ClickArea area = new ClickArea(0, 0, 480, 320, 0, (byte) 0);
			clickAreas.addElement(area);
			background = null;
			focusIndex = gameState;
			menuBuilt = true;
		}

		graphics.setClip(0, 0, 480, 320);
		if (backgroundImage == null) {
			loadBackground(0);
		}

		graphics.drawImage(backgroundImage, 0, 0, 0);
		graphics.drawImage(pendingScene, 240, 15, 17);
		if (language.equals("CZ")) {
			drawDialogFrame(168);
		} else {
			drawGradientBars();
		}

		font.setPalette(1);
		if (frameCounter % 10 < 5) {
			font.drawTextCentered(graphics, getLabel(textIndexA, 9), 240, 160, 17);
		}

		bodyFont.drawTextCentered(graphics, getLabel(textIndexA, 43), 240, 275, 3);
		// Uses the same key mask and touch test as prepareGameScreen, but has no frame wait.
		if ((keyFlags & 0x10020) != 0 || (pointerReleased && pressedButtonId == 0)) {
			changeScene(2);
		}
	}
	
	/**
	 * Stores value little-endian in four bytes starting at offset and returns offset + 4. For
	 * example 0x01020304 is stored as 04 03 02 01.
	 */
	private static int writeIntAt(byte[] data, int offset, int value) {
		data[offset++] = (byte) (value & 255);
		data[offset++] = (byte) (value >>> 8 & 255);
		data[offset++] = (byte) (value >>> 16 & 255);
		data[offset++] = (byte) (value >>> 24 & 255);
		return offset;
	}
	
	public static void playSound(int index, boolean restart) {
		// The call does nothing when music is off, the index is negative or the slot is empty. Any
		// exception during playback is caught and ignored.
		if (musicOn && index >= 0 && players[index] != null) {
			try {
				
				if (restart && players[index].getState() == 400) {
					players[index].stop();
				}

				activePlayer = players[index];
				if (activePlayer.getState() == 200) {
					activePlayer.resume();
				}

				activePlayer.getVolumeControl("VolumeControl")
						.setVolumePercent(volumeLevel);
				players[index].start();
			} catch (Exception ex) {
				;
			}
		}
	}

	public static boolean hudVisible;
	public static GameActor launcherSprite;
	private static BitmapFont hudSprite;
	
	private static GameActor headerSprite;
	private static GameActor hudActorB;
	public static GameActor buttonSprite1;
	private static GameActor buttonSprite2;	
	public static GameActor counterActor;
	private static GameActor progressActor;	
	public static GameActor playerSprite;
	public static GameActor bossEntity;
	private static short chunkCount;
	private static GameActor helperSprite;
    static int dialogPage;
	private static int dialogLastPage;
	static int charIndex;
	private static int charStep;
	private static boolean dialogWrapped;
	private static int[] rainAngles;
	private static int[] rainSpeeds;
	private static int hitTimer;
	static BitmapFont uiSprite = null;
	private static int stepSize = 4;
	private static int scrollOffset = 0;
	private static int iconWidth = 36;
	private static int iconHeight = 24;
	public static int[] slotValues = new int[5];
	private static final int[] rewardsLarge = { 200, 300, 500};
	private static final int[] rewardsSmall = { 50, 100, 150 };
	private static final int[] rewardsMedium = { 150, 200, 300};
	private static final int[] rewardsBase = { 100, 150, 200};
	private static int queuedCommand=0;
	private static int commandMode=0;
	private static final int ACTOR_STRIDE=14;
    private static String[][] textTable = new String[slotsPerScreen * 7][];
	static final int SOUND_COUNT = 18;
	
	/**
	 * Layout of data: a 32-bit count, then count string lengths, then the string bodies back to
	 * back. Any exception is swallowed, which can leave textTable[index] holding nulls after the
	 * failing entry.
	 */
	private static void loadTextTable(int index, byte[] data) {
	        if (data == null) {
	            return;
	        }
	        try {
	            ByteArrayInputStream stream = new ByteArrayInputStream(data);
	            DataInputStream reader = new DataInputStream(stream);
	            DataInputStream utfReader = null;

	            // The count is a 32-bit little-endian value; bytes 03 00 00 00 give 3 strings.
	            int count = (reader.read() & 0xFF) | ((reader.read() & 0xFF) << 8)
	                    | ((reader.read() & 0xFF) << 16) | ((reader.read() & 0xFF) << 24);

	            short[] lengths = new short[count];
	            for (int i = 0; i < count; i++) {
	                // Each entry is the byte length of one string, stored 16-bit little-endian. A
	                // length above 32767 turns negative after the short cast, and the resulting
	                // exception ends the load.
	                lengths[i] = (short) ((reader.read() & 0xFF) | ((reader.read() & 0xFF) << 8));
	            }

	            textTable[index] = new String[count];
	            for (int i = 0; i < count; i++) {
	                int length = lengths[i];
	                byte[] body = new byte[length];
	                byte[] buffer = new byte[length + 2];

	                reader.read(body, 0, length);
	                // readUTF expects a big-endian 16-bit length before the modified UTF-8 bytes,
	                // so one is built here; a 300-byte body gets the prefix 0x01, 0x2C.
	                buffer[0] = (byte) (body.length >> 8);
	                buffer[1] = (byte) body.length;

	                System.arraycopy(body, 0, buffer, 2, body.length);

	                stream = new ByteArrayInputStream(buffer);
	                utfReader = new DataInputStream(stream);
	                textTable[index][i] = utfReader.readUTF();
	            }

	            reader.close();
	            stream.close();
	            utfReader.close();
	        } catch (Exception ignore) {
	        }
	    }
	
	private static void restoreEntry(GameActor actor, int slot) {
		// Each slot is a 14-byte record, so slot 2 starts at byte 28; slot must be below
		// maxActors.
		int base = slot * ACTOR_STRIDE;
		// Bytes 2-3 and 4-5 are little-endian positions.
		actor.posX = (short) ((entityData[base + 3] & 0xFF) << 8 | (entityData[base + 2] & 0xFF));
		actor.posY= (short) ((entityData[base + 5] & 0xFF) << 8 | (entityData[base + 4] & 0xFF));
		actor.state = readInt(entityData, base + 6);
		actor.flags = readInt(entityData, base + 10);
		// Type 56 in action 4 is switched to action 1, phase 1, with flag 16, and stepped once;
		// its variant bytes are not copied.
		if (actor.kind2 != 56 || actor.state != 4) {
			actor.kind = entityData[base];
			actor.state = entityData[base + 1];
			return;
		}
		actor.state = 1;
		actor.phase = 1;
		actor.flags |= 16;
		actor.step();
		
	}
	
	static void drawPixelBox(CanvasGraphics g, int x, int y, int maxWidth, int width) {
		g.setClip(0, 0, 480, 320);		
		int maxFill = maxWidth - 1;
		// The fill is capped one pixel short of the outline. With maxWidth 40 and width 50, 39
		// pixels are filled from x - 19.
		final int fillWidth = (width > maxFill) ? maxFill : width;
		g.setColor(0xffffff);
		g.drawRect(x - maxWidth/2, y, maxWidth, 5);
		g.setColor(0xff0000);
		g.fillRect(x - maxWidth/2 + 1, y + 1, fillWidth, 4);
	}
	
	/**
	 * The stream is reopened only when the name differs from the open one; the same name keeps the
	 * current read position.
	 */
	private static void loadResource(String resourceName) throws IOException {
        if (currentResource == null || resourceName.compareTo(currentResource) != 0) {
            if (resourceStream != null) {
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
                
                bytesRead = 0;
            }
            
            currentResource = resourceName;
            resourceStream = ResourceLoader.getResourceAsStream(currentResource);
            
            int lowA = resourceStream.read();
            // bytesRead counts only bytes actually returned, since read gives -1 at end of stream.
            if( lowA >= 0 )
            	bytesRead++;
            
            int highA = resourceStream.read();
            if( highA >= 0 )
            	bytesRead++;
            
            // Header: two 16-bit little-endian values, the second being the number of 16-bit
            // offsets that follow.
            chunkCount = (short) ((lowA & 0xff) | ((highA & 0xff) << 8));
            int lowB = resourceStream.read();
            if( lowB >= 0 )
            	bytesRead++;

            int highB = resourceStream.read();
            if( highB >= 0 )
            	bytesRead++;

            segmentCount = (short) ((lowB & 0xff) | ((highB & 0xff) << 8));
            segmentOffsets = new short[segmentCount];
            
            for (int i = 0; i < segmentCount; i++) {
                int low = resourceStream.read();
                if( low >= 0 )
                	bytesRead++;
                
                int high = resourceStream.read();
                if( high >= 0 )
                	bytesRead++;

                segmentOffsets[i] = (short) ((low & 0xff) | ((high & 0xff) << 8));
            }
            
            // Rewinds the segment cursor before the offset table is processed for the new
            // resource.
            segmentIndex = 0;
            readOffsetTable();
        }
    }
	
	public static void stopAllSounds() {
        requestTransition( 7 , -1);
    }

	private static void stopCurrentTrack() {
        if (currentScene >= 0) {
            try {
                if (players[currentScene].getState() == 400) {
                    players[currentScene].stop();
                }
                if (players[currentScene].getState() == 300) {
                    players[currentScene].pause();
                }

                // Cleared even when stopping fails, so later updates stop addressing that player.
                currentScene = -1;
            } catch (Exception error) {
                currentScene = -1;
                error.printStackTrace();
            }
        }

        // lastTrack is forgotten only while the game is hidden.
        if (pauseGame) {
            lastTrack = -1;
        }
    }

	// GloftPOPZ.quit calls this before the application is destroyed. The argument follows
	// MIDlet.destroyApp(unconditional) and changes nothing here.
	static void shutdown(boolean unconditional) {
		stopCurrentTrack();
	}

	// Vibrates for duration milliseconds, only while the vibration option is on.
	public static void vibrate(int duration) {
		if (vibrationOn) {
			((Vibrator) ResourceLoader.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(duration);
		}
	}
	
	public static void updateMusicPlayback() {
		if (pauseGame) {
            stopCurrentTrack();
        } else {
            // Filled lazily on first use; trackDurations must already hold at least 8 entries.
            if (!durationsInit) {
                trackDurations[4] = 2000;
                trackDurations[7] = 2000;
                trackDurations[2] = 3000;
                trackDurations[3] = 2000;
                durationsInit = true;
            }

            // Only tracks 4, 7, 2 and 3 are timed; each is marked due once its duration in
            // milliseconds has passed since it started.
            if ((currentScene == 4 || currentScene == 7 || currentScene == 2 || currentScene == 3)
                    && currentScene >= 0 && System.currentTimeMillis() - trackStartTime > trackDurations[currentScene]) {
                trackDue = true;
            }

            if (dialogPending) {
                updateRandomTrack();
            }

            if (trackDue) {
                trackDue = false;
                // Track 4 finishing also triggers selectOption.
                if (currentScene == 4) {
                    selectOption();
                }

                if (stopRequested) {
                    stopRequested = false;
                    stopCurrentTrack();
                }

                boolean changeTrack = false;
                // When nothing is playing (currentScene -1), this block is skipped, so a nextState
                // queued elsewhere is kept.
                if (currentScene >= 0 && currentScene < SOUND_COUNT) {
                    // nextSubState -1 repeats the track indefinitely. A count above 1 is
                    // decremented per replay, so 3 gives two more plays. 0 or 1 ends playback.
                    if (nextSubState == -1) {
                        nextState = currentScene;
                        changeTrack = true;
                    } else if (nextSubState > 1) {
                        nextSubState--;
                        nextState = currentScene;
                        changeTrack = true;
                    } else {
                        nextState = -1;
                        changeTrack = false;
                    }
                }

                // A track is started again when it is the same scene being repeated, or when a
                // different track was queued.
                if (nextState >= 0 && (changeTrack || nextState != currentScene)) {
                    try {
                        players[nextState].resume();
                        activePlayer = players[nextState];
                        if (activePlayer.getState() == 200) {
                            activePlayer.resume();
                        }

                        activePlayer.getVolumeControl("VolumeControl")
                                .setVolumePercent(volumeLevel);
                        players[nextState].start();
                        trackStartTime = System.currentTimeMillis();
                        // currentScene changes only after a successful start; on failure the
                        // previous value stays.
                        currentScene = nextState;
                        nextState = -1;
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }
            }
        }
    }
	
	private static void updateRandomTrack() {
		// Rotation runs only while isPaused and no timed track is playing.
		if (isPaused && currentScene != 4 && currentScene != 7 && currentScene != 2 && currentScene != 3) {
            long now = System.currentTimeMillis();
            boolean forceChange = false;
            // Scene 1 is always left after 6 seconds. Setting dialogState to 1 makes the toggle
            // below pick from row 0.
            if (currentScene == 1) {
                if (now - randomTrackTime <= 6000L) {
                    return;
                }

                dialogState = 1;
                forceChange = true;
            }

            // Each row holds (track, seconds) pairs; an entry of 5 seconds waits 7000 ms, counting
            // the 2-second gap. A negative dialogState disables switching except from scene 1.
            if (dialogState >= 0 && (forceChange || now - randomTrackTime > (randomTrackTable[dialogState][randomSlot * 2 + 1] * 1000) + 2000)) {
                stopCurrentTrack();
                randomTrackTime = now;
                dialogState = (dialogState + 1) % 2;
                randomSlot = random(0, 5);
                nextState = randomTrackTable[dialogState][randomSlot * 2];
                // A negative track entry still stops the current track and restarts the timer, but
                // leaves silence.
                if (nextState >= 0) {
                    try {
                        players[nextState].resume();
                        activePlayer = players[nextState];
                        if (activePlayer.getState() == 200) {
                            activePlayer.resume();
                        }

                        activePlayer.getVolumeControl("VolumeControl")
                                .setVolumePercent(volumeLevel);
                        players[nextState].start();
                        currentScene = nextState;
                        nextState = -1;
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }
            }
        }
    }
	
	private static void initSpriteHolders() {
        helperSprite = new GameActor();
        helperSprite.animator = backdrop;
        helperSprite.posX = 0;

        for (int i = 0; i < gradientPixels.length; i++) {
            gradientPixels[i] = -1073741824;
        }
    }
	
private static void updateDialogScreen() {
		
		graphics.setClip(0, 0, 480, 320);
	    // The tap area is added only once; menuBuilt must be cleared before the screen is built
	    // again.
	    if (!menuBuilt && !pointerDown && !adShown) {
	        ClickArea area;
	        if (dialogType == 0) {
	            area = new ClickArea(0, 0, 480, 320, 0, (byte) 0);
	            clickAreas.addElement(area);
	            background = null;
	        } else {
	            // Non-popup dialogs leave the bottom 46 pixels outside the tap area, where the
	            // softkeys are drawn.
	            area = new ClickArea(0, 0, 480, 274, 0, (byte) 0);
	            clickAreas.addElement(area);
	            background = null;
	        }

	       focusIndex = gameState;
	       menuBuilt = true;
	    }
		
		drawMapFrame();		
		
		switch(dialogType)
		{
			case 0:
			case 4:
			case 5:
			{
				// popup
				int yPos;

		        if (dialogType != 4 && dialogType != 5) {
		            yPos = 240;
		        } else {
		            yPos = -120;
		        }

		        int boxHeight = bodyFont.getTextHeight(labels[0], 480) + 24;
		        // The box is never shorter than 120 pixels, even for one line.
		        if (boxHeight < 120) {
		            boxHeight = 120;
		        }

		        // Keeps the box bottom at or above y 317. A 200-pixel text gives a box of 224
		        // placed at y 93.
		        if (yPos + boxHeight > 317) {
		            yPos = 317 - boxHeight;
		        }

		        if (dialogType != 4 && dialogType != 5) {
		            drawFadeStrip(0, yPos, 480, boxHeight, Integer.MIN_VALUE);
		            backdrop.drawGlyph(graphics, 31, frameCounter % backdrop.getSequenceCount(24), 438,
		                    yPos + boxHeight - 25, 0, 0, 0);
		        } else {
		            drawFadeStrip(0, yPos, 480, 480, Integer.MIN_VALUE);
		        }

		        if (dialogType != 4 && dialogType != 5) {
		            bodyFont.drawTextWrapped(graphics, labels[0], 240, yPos + boxHeight / 2, 480 - 10, 3);
		        } else {
		            bodyFont.drawTextWrapped(graphics, labels[0], 240, yPos + 240, 480 - 10, 3);
		        }

		        boolean okOrCancel = (0x10020 & keyFlags) != 0;
		        if (okOrCancel || (savedFlags & accumFlags) != 0) {
		            if (dialogType == 5) {
		                changeScene(15);
		            } else {
		                changeScene(8);
		            }
		        }
				break;
			}
			case 1:
			case 2:
			case 3:
			{
				graphics.setClip(0, 0, 480, 320);

				int yPos;
				// lineColors gives one entry per page that picks the box position and the helper
				// pose; other values put the box at the top.
				if (lineColors[dialogPage] == 1) {
					yPos = 131;
					helperSprite.setState(8);
				} else if (lineColors[dialogPage] == 2) {
					yPos = 10;
					helperSprite.setState(9);
				} else if (lineColors[dialogPage] == 3) {
					yPos = 10;
					helperSprite.setState(2);
				} else {
					yPos = 0;
				}

				int boxHeight = 140;
				int boxWidth = 480;

				drawFadeStrip(0, yPos, boxWidth, boxHeight, Integer.MIN_VALUE);
				helperSprite.posY = yPos + 0;
				helperSprite.render(0, 0);

				// Continuation is requested only past a page's first block; a fresh page always
				// starts with no open markup.
				if (dialogWrapped && charIndex > 0) {
					bodyFont.setPalette(1);
				} else {
					bodyFont.setPalette(0);
				}

				bodyFont.setLetterSpacing(4);
				bodyFont.drawTextPage(graphics, labels[dialogPage], yPos + 4, charIndex, charStep);
				bodyFont.setLetterSpacing(3);
				drawMenuLabels(getLabel(textIndexA, 20), getLabel(textIndexA, 17), false, false);

				if ((KEY6 & keyFlags) != 0) {
					int totalChars = bodyFont.getPageEnd(labels[dialogPage], 370, charIndex);
					boolean isFullyRendered;

					// The first press completes the current block. Only a press on an already
					// complete block advances it.
					if (charStep < totalChars) {
						// hiện hết trang hiện tại ngay
						charStep = totalChars;
						isFullyRendered = false;
					} else {
						// Keeps the font's markup state from the end of this block so the next
						// block continues it.
						dialogWrapped = bodyFont.inMarkup;
						isFullyRendered = true;
					}

					boolean shouldChangeScene;
					if (isFullyRendered) {
						// charIndex counts lines, five per block. With 12 lines, totalLines
						// becomes 17 and the limit (16 / 5 - 1) is 2, so the page moves on once
						// charIndex reaches 15.
						charIndex += 5;

						int totalLines = bodyFont.getWrappedLines(labels[dialogPage], 370);
						if (totalLines > 5) {
							int currentLine = charIndex / 5;
							totalLines += 5;
							shouldChangeScene = currentLine > (totalLines - 1) / 5 - 1;
						} else {
							shouldChangeScene = true;
						}
					} else {
						shouldChangeScene = false;
					}

					if (shouldChangeScene) {
						if (dialogPage < dialogLastPage) {
							dialogPage++;
						}
						charIndex = 0;
						charStep = 1;
					}
				} else if (((KEY1 & keyFlags) != 0)) {
					dialogPage = dialogLastPage;
					dialogWrapped = false;
				} else {

					if (charStep < bodyFont.getPageEnd(labels[dialogPage], 370, charIndex)) {
						charStep += 3; // đang vẽ dần chữ từng chút một

					}

				}
				// This is checked in the same frame that dialogPage advances, so reaching
				// dialogLastPage leaves the screen right away.
				if (dialogPage == dialogLastPage) {
					if (dialogType == 1) {
						// Type 1 at level 9 wraps to level 0 and goes to scene 2 instead of 8.
						if (levelIndex == 9) {
							levelIndex = 0;
							resetGameState2();
							changeScene(2);
						} else {
							changeScene(8);
						}
					} else if (dialogType == 3) {
						changeScene(15);
					} else {
						changeScene(8);
					}
				}
				
				break;
			}
			case 8:
			{
				updateTitleAnimation();
				break;
			}
		}
	   	
	}
	
	private static void initRandomTables() {
        // Only levels of type 4 get these tables: ten angles 0 to 225 in steps of 25 and random
        // speeds from 20 upward. levelIndex must stay within 0-8.
        if (levelTypes[levelIndex] == 4) {
            rainAngles = new int[10];
            rainSpeeds = new int[10];

            for (int i = 0; i < 10; i++) {
                rainAngles[i] = i * 25;
                rainSpeeds[i] = random(20, 256);
            }
        }
    }
	
	private static void updateTitleAnimation() {
	   
		fadeTarget = 80;

		 int SCREEN_CENTER = 240;
		 int SECOND_START_X = 720;          // Bắt đầu bên phải ngoài màn hình
		 int FIRST_START_X = -240;
		 int FIRST_END_X = SCREEN_CENTER;
		 int TITLE_DELAY = 8;
		 int STEP = 40;
		 int FINAL_Y = 40;
		

		    int firstX = SCREEN_CENTER;
		    int secondX = SCREEN_CENTER;
		    // charIndex doubles as the frame counter here: frames 1-8 keep both labels off screen
		    // and flash a white band on even counts.
		    if(charIndex < 8 )
		    {
		    	charIndex++;
		    	if(charIndex%2 < 1)
		    	{
		    		graphics.setColor(0xffffff);
					graphics.fillRect(0, 80, 480, 160);
					firstX = FIRST_START_X;
					secondX = SECOND_START_X;
				}
				else
				{
					firstX = FIRST_START_X;
					secondX =SECOND_START_X;
				}
				
		    }
		    else if (charIndex < TITLE_DELAY + 12) {
		        charIndex++;

		        // charIndex has already been incremented, so the first label's x goes from -200 at
		        // count 9 to 240 (centre) at count 20.
		        firstX = FIRST_START_X + STEP * (charIndex - TITLE_DELAY);
		        secondX = SECOND_START_X;

		    } else if (charIndex < TITLE_DELAY + 24) {
		        charIndex++;

		        // The second label's x goes from 680 at count 21 to 240 at count 32. After that
		        // both stay centred.
		        secondX = SECOND_START_X - STEP * (charIndex - TITLE_DELAY - 12);
		        firstX = FIRST_END_X;

		    } else {
		        firstX = secondX = SCREEN_CENTER;
		    }
	    graphics.setClip(0, 0, 480, 320);
	    // firstX and secondX are x coordinates, so both labels slide horizontally.
	    font.drawTextAt(graphics, labels[0], firstX, FINAL_Y, 3);
	    font.drawTextAt(graphics, labels[1], secondX, 260, 3);

	    graphics.setColor(0);
	    graphics.fillRect(0, 270, 480, 50);
	    drawMenuLabels(
	                getLabel(textIndexA, 2), "", false, false);
	    if((KEY1&keyFlags) != 0)
	    {
	    	// Level type 4 stays on this screen with the bars removed and pauseState 2. All input
	    	// is cleared so the skip press is not replayed.
	    	if( levelTypes[levelIndex] != 4 )
	        {
	    		fadeTarget = 40;
	            changeScene(8);
	        } else
	        {
	        	fadeTarget = 0;
	            pauseState = 2;
	            bossEntity.reset();
	            keyFlags = hitFlags = clearFlags = extraFlags = dragCount = accumFlags = frameFlags = 0;
	            GameActor.clearInputFlags();
	        }
	    }	 
	}
	
	private static boolean checkCollisions() {
        try {
            collided = false;
            // The first matching entry in drawList order decides the result; an exception ends the
            // scan and returns the current collided value.
            for (int index = 0; index < drawCount; index++) {
			
                if (drawList[index].kind2 != 0x1B && drawList[index].kind2 != 0x35 && drawList[index].kind2 != 0x22 && drawList[index].kind2 != 0x3D && drawList[index].kind2 != 72) {
                    if (drawList[index].kind2 == 0x26) {
                        int dx = drawList[index].posX - player.posX;
                        // The cursor is in screen coordinates; adding the camera converts it to
                        // world coordinates. This type only reports collided and returns false,
                        // with no input flags.
                        if (Math.abs(dx) < 80 && GameActor.containsPoint(pressX + GameCore.cameraX, pressY + GameCore.cameraY, drawList[index].bounds)) {
                            collided = true;
                            return false;
                        }
                    } else if ((drawList[index].kind2 == 51 || drawList[index].kind2 == 33)) {
                        // Distance is measured from the enemy instead of the player when
                        // altMode is set. Variant 2 never collides, and type 33 uses an x
                        // shifted by 11.
                        GameActor target = ((!GameActor.altMode)) ? player : enemy;
                        int checkPos = drawList[index].posX;
                        if (drawList[index].kind2 == 33)
                        {
                        	if( drawList[index].kind != 2)
                        	{
                        		checkPos += 11;
                        	}
                        	else
                        		continue;
                        }
                        else if (drawList[index].kind == 2) {
                        	continue;
						}
                        int dx = checkPos - target.posX;
                        if (Math.abs(dx) < 42 && GameActor.containsPoint(pressX + GameCore.cameraX, pressY + GameCore.cameraY, drawList[index].bounds)) {
                            hitFlags |= keyToAction(5);
							// During a boss in state 8, any result other than exactly KEY1
							// wipes all pending input.
							if (hasActiveTracks() && hitFlags != KEY1 && gameState == 8) {
								keyFlags = hitFlags = clearFlags = extraFlags = dragCount = accumFlags = frameFlags = 0;
								GameActor.clearInputFlags();
							}
							hitTimer = 5;
							accumFlags |= hitFlags;
							frameFlags |= hitFlags;
				            collided = true;
							return true;
                        }
                    }
                } else if (drawList[index].progress <= drawList[index].progressMax && (player.posX >= drawList[index].posX || !player.facingLeft) && (player.posX <= drawList[index].posX || player.facingLeft) && GameActor.containsPoint(pressX + GameCore.cameraX, pressY + GameCore.cameraY, (drawList[index].bounds))) {
					hitFlags |= keyToAction(5);
					if (hasActiveTracks() && hitFlags != KEY1 && gameState == 8) {
						keyFlags = hitFlags = clearFlags = extraFlags = dragCount = accumFlags = frameFlags = 0;
						GameActor.clearInputFlags();
					}
					hitTimer = 5;
					accumFlags |= hitFlags;
					frameFlags |= hitFlags;
					collided = true;
					return true;
				}
            }
        } catch (Exception ex) {
        }
        return collided;
    }
	
	private static void handleFireButton() {
		if (pointerDown || adShown) {
			// A panel under the cursor is activated whether or not a touch happened.
			if (pressedSoftkey != null){
				highlightSoftKey(pressedSoftkey.layer, true);
			}
		}
		
		if (!pointerReleased || releasedSoftkeyId == -1) {
            return;
        }

        actionFired = true;

        // 99 and 100 are pseudo-actions mapped to key codes 4 and -6. actionFired is set even for
        // other values.
        if (releasedSoftkeyId == 99) {
        	hitFlags |= keyToFlag(4);
			// The whole of hitFlags, not just the new bit, is merged into accumFlags and
			// frameFlags.
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        } else if (releasedSoftkeyId == 100) {
        	hitFlags |= keyToFlag(-6);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        }
	}
	
	private static void handleHeaderButtons() {
        try {
            if ((pointerDown || adShown) && activeArea != null) {
            	
                if (activeArea.layer != 501 && activeArea.layer != 502
                        && activeArea.layer != 503) {
                    subState = activeArea.layer;
                }

                if (menuPage == 4 || menuPage == 8) {
                    queuedCommand = 23;
                }
            } else {
                // 501-503 are fixed buttons. Any other value first selects that item, and a second
                // touch on the selected item confirms it.
                if (pointerReleased && pressedButtonId != -1) {
                    if (pressedButtonId == 501 || pressedButtonId == 502 || pressedButtonId == 503) {
                        if (pressedButtonId == 501) {
                            hitFlags |= keyToFlag(50);
                            accumFlags |= hitFlags;
                            frameFlags |= hitFlags;
                        } else if (pressedButtonId == 502) {
                            hitFlags |= keyToFlag(56);
                            accumFlags |= hitFlags;
                            frameFlags |= hitFlags;
                        } else if (pressedButtonId == 503) {
                            hitFlags |= keyToFlag(53);
                            accumFlags |= hitFlags;
                            frameFlags |= hitFlags;
                        }
                    } else if (subState != pressedButtonId) {
                        subState = pressedButtonId;
                    } else {
                    	hitFlags |= keyToFlag(53);
						accumFlags |= hitFlags;
						frameFlags |= hitFlags;
                    }
                }
            }

        } catch (Exception ex) {
        }
    }
	
	private static void handleSoftKey1() {
        if (!pointerReleased || pressedButtonId == -1) {
            return;
        }

        if (pressedButtonId == 0) {
        	hitFlags |= keyToFlag(52);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        } else if (pressedButtonId == 1) {
        	hitFlags |= keyToFlag(54);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        } else if (pressedButtonId == 2) {
        	hitFlags |= keyToFlag(50);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        } else if (pressedButtonId == 3) {
        	hitFlags |= keyToFlag(56);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        }
    }

	private static void handleSoftKey2() {
        if (!pointerReleased || pressedButtonId == -1) {
            return;
        }

        if (pressedButtonId == 0) {
        	hitFlags |= keyToFlag(52);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        } else if (pressedButtonId == 1) {
        	hitFlags |= keyToFlag(54);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        }
    }

	private static void handleSoftKey3() {
        if (!pointerReleased || pressedButtonId == -1) {
            return;
        }

        if (pressedButtonId == 0) {
        	hitFlags |= keyToFlag(52);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        } else if (pressedButtonId == 1) {
        	hitFlags |= keyToFlag(54);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        } else if (pressedButtonId == 2) {
        	hitFlags |= keyToFlag(53);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        }
    }

	private static void drawFadeBars() {
		
		if (fadeTarget != fadeOffset) {
            final int diff = fadeTarget - fadeOffset;
            // Bars move 20 pixels per frame and snap once within 20; going from 0 to 80 takes four
            // frames.
            if (diff > -20 && diff < 20) {
                fadeOffset = fadeTarget;
            } else {
                fadeOffset += (diff > 0) ? 20 : -20;
            }
        }

        graphics.setClip(0, 0, 480, 320);

        if (fadeOffset > 0) {
        	graphics.setColor(0);
        	graphics.fillRect(0, 0, 480, fadeOffset);
        	graphics.fillRect(0, 320 - fadeOffset, 480, fadeOffset);
        }
	}
	
	private static void initCharacterSprites() {
        headerSprite = null;
        headerSprite = new GameActor();
        headerSprite.animator = backdrop;
        headerSprite.setState(7);
        headerSprite.posX = 0;
        headerSprite.posY = 0;

        hudActorB = null;
        hudActorB = new GameActor();
        hudActorB.animator = backdrop;
        hudActorB.setState(8);
        hudActorB.posX = 216;
        hudActorB.posY = 80;

        buttonSprite1 = null;
        buttonSprite1 = new GameActor();
        buttonSprite1.animator = backdrop;
        buttonSprite1.setState(14);
        buttonSprite1.posX = 537;
        buttonSprite1.posY = 250;

        // altLabels chooses between two vertical layouts for both buttons.
        if (!altLabels) {
            buttonSprite1.posY = 83;
        }

        buttonSprite2 = null;
        buttonSprite2 = new GameActor();
        buttonSprite2.animator = backdrop;
        buttonSprite2.setState(13);
        buttonSprite2.posX = 390;
        buttonSprite2.posY = 220;

        if (!altLabels) {
            buttonSprite2.posY = 64;
        }
        counterActor = new GameActor();
        // spriteSets[26] must be loaded before this runs.
        counterActor.animator = spriteSets[26];
        progressActor = null;
        playerSprite = null;
    }

    /**
     * selectedAction holds this value when no action was touched this frame.
     */
    private static final int ACTION_MENU_START = -1;
    private static int renderOffsetX;
    private static int renderOffsetY;
    private static int auxCounter;
    private static boolean readyFlag;
  private static BitmapSurface cachedImage = null;
    private static BitmapFont cachedFont;
    private static CanvasGraphics cachedGraphics;
    private static int[][] patternIndex;
    private static int meterDelta;
    public static int meterDeltaB;
    private static int introX;
    public static int counterStep;
    public static int progressWidth;
    public static int progressTicks;
    public static GameActor auxEntity;
    private static byte[] chunkData;
    static BitmapFont buttonSpriteB = null;
    private static BitmapFont[] baseLayers = new BitmapFont[3];
    public static byte healthCapacity = 52;

    private static void drawHud() {
        if (endCountdown < 1) {
            graphics.setClip(0, 0, 480, 320);
            int offsetY;
            boolean showEnemyBar;
            if (introTimer > 0) {
                // intro banner: the whole screen acts as one touch area until it is dismissed
                if (!menuBuilt || introTimer == 33) {
                    clickAreas.removeAllElements();
                    ClickArea area = new ClickArea(0, 0, 480, 320, 808, (byte) 0);
                    clickAreas.addElement(area);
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
                if (GameActor.altMode) {
                    hudActorB.setState(9);
                    if (introTimer > 7) {
                        buttonSprite1.posX -= 4;
                    }
                } else {
                    hudActorB.setState(8);
                    if (introTimer > 7) {
                        buttonSprite1.posX += 4;
                    }
                }
                int actorY = GameActor.altMode ? enemy.posY : player.posY;
                actorY -= 160;
                int barStart = actorY - cameraY;
                // When the banner would start above y 15 it is moved down to 80 so it stays on
                // screen.
                if (barStart < 15) {
                    barStart = 80;
                }
                drawBand(0, barStart, 480, 60);
                // The timer is decremented before this test. From 33 the label makes six 30-pixel
                // steps, 420 to 240, then holds until the timer drops below 7 and it slides off to
                // the left.
                if (introTimer > 26 || introTimer < 7) {
                    introX -= 30;
                }
                font.drawTextAt(graphics, getLabel(textIndexA, GameActor.altMode ? 77 : 78), introX, barStart + 23, 17);
                // The prompt blinks, visible 5 frames out of every 10.
                if (introTimer <= 26 && introTimer >= 7 && frameCounter % 10 < 5) {
                    font.drawTextWrapped(graphics, getLabel(textIndexA, 39), 240, 240 - 20, 480, 17);
                }
                if (introTimer == 20) {
                    if (GameActor.altMode) {
                        headerSprite.setState(12);
                    } else {
                        headerSprite.setState(7);
                    }
                }
                // The header slides up and back. At 33 the offset is 0, it falls to -60 at 21 and
                // -65 at 20, then climbs back by 5 per frame to 0 at 7 and below.
                offsetY = introTimer > 20 ? (introTimer - 33) * 5 : (introTimer > 7 ? (introTimer - 7) * -5 : 0);
                // A dismissal is accepted only while the timer is between 7 and 27. It comes from
                // key flags 0x10020 or from a touch on the full-screen area with code 808.
                if (introTimer < 28 && introTimer > 6 && ((keyFlags & 0x10020) != 0 || (pointerReleased && pressedButtonId == 808))) {
                    pointerReleased = false;
                    ended = false;
                    menuBuilt = false;
                    introTimer = 6;
                    if (GameActor.altMode) {
                        headerSprite.setState(12);
                    } else {
                        headerSprite.setState(7);
                    }
                }
                // The status bar switches sides at 20, the same frame the header sequence changes,
                // while the header is shifted furthest up.
                showEnemyBar = introTimer > 20 ? !GameActor.altMode : GameActor.altMode;
            } else {
                showEnemyBar = GameActor.altMode;
                if (GameActor.altMode) {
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
            headerSprite.render(0, 0);

            headerSprite.advanceFrame();
            headerSprite.posY -= offsetY;
            buttonSprite1.render(0, 0);
            buttonSprite1.advanceFrame();
            if (showEnemyBar) {
                graphics.setColor(15289387);
                // The enemy bar is four 1-pixel lines in different colours. 150 hp maps to 71
                // pixels.
                graphics.fillRect(45, offsetY + 20, enemy.health * 71 / 150, 1);
                graphics.setColor(16751710);
                graphics.fillRect(45, offsetY + 20 + 1, enemy.health * 71 / 150, 1);
                graphics.setColor(9188641);
                graphics.fillRect(45, offsetY + 20 + 2, enemy.health * 71 / 150, 1);
                graphics.setColor(14896935);
                graphics.fillRect(45, offsetY + 20 + 3, enemy.health * 71 / 150, 1);
            } else {
                // The marker appears only once capacity is above the base 52. Its x uses the
                // larger of healthCapacity-meterDelta and healthCapacity-12. Example: healthCapacity 64 and
                // meterDelta 20 give 52*141/100+25 = 98.
                if (healthCapacity > 52) {
                    backdrop.drawSequenceFrame(graphics, 12, (healthCapacity - meterDelta > healthCapacity - 12 ? healthCapacity - meterDelta : healthCapacity - 12) * 141 / 100 + 25, offsetY + 15, 0, 0, 0);
                }
                graphics.setColor(16744576);
                // The bar scale is 141/100, so capacity 52 is 73 pixels and 88 is 124.
                graphics.fillRect(48, offsetY + 21, (player.health + player.bonusHp) * 141 / 100, 4);
                // While meterDelta or meterDeltaB is positive, the bar length moves 1 unit per
                // frame toward its final value. Both counters are only decremented here.
                if (meterDelta > 0) {
                    graphics.setColor(15289387);
                    graphics.fillRect(48, offsetY + 21, (healthCapacity - meterDelta) * 141 / 100, 1);
                    graphics.setColor(16751710);
                    graphics.fillRect(48, offsetY + 21 + 1, (healthCapacity - meterDelta) * 141 / 100, 1);
                    graphics.setColor(9188641);
                    graphics.fillRect(48, offsetY + 21 + 2, (healthCapacity - meterDelta) * 141 / 100, 1);
                    graphics.setColor(14896935);
                    graphics.fillRect(48, offsetY + 21 + 3, (healthCapacity - meterDelta) * 141 / 100, 1);
                    meterDelta--;
                } else if (meterDeltaB > 0) {
                    graphics.setColor(15289387);
                    graphics.fillRect(48, offsetY + 21, (player.health - meterDeltaB) * 141 / 100, 1);
                    graphics.setColor(16751710);
                    graphics.fillRect(48, offsetY + 21 + 1, (player.health - meterDeltaB) * 141 / 100, 1);
                    graphics.setColor(9188641);
                    graphics.fillRect(48, offsetY + 21 + 2, (player.health - meterDeltaB) * 141 / 100, 1);
                    graphics.setColor(14896935);
                    graphics.fillRect(48, offsetY + 21 + 3, (player.health - meterDeltaB) * 141 / 100, 1);
                    meterDeltaB--;
                } else {
                    graphics.setColor(15289387);
                    graphics.fillRect(48, offsetY + 21, player.health * 141 / 100, 1);
                    graphics.setColor(16751710);
                    graphics.fillRect(48, offsetY + 21 + 1, player.health * 141 / 100, 1);
                    graphics.setColor(9188641);
                    graphics.fillRect(48, offsetY + 21 + 2, player.health * 141 / 100, 1);
                    graphics.setColor(14896935);
                    graphics.fillRect(48, offsetY + 21 + 3, player.health * 141 / 100, 1);
                }
            }
            drawProgressBar();

            if (gameState == 8) {
                if (!altLabels) {
                    if (gameState == 8 && (!hasActiveTracks() || !cinematic) && (gameState != 21 || dialogType != 2) && !ended) {
                        if (!menuBuilt) {
                            // Each row is {x, y, w, h, code}. The areas are built once and rebuilt
                            // after menuBuilt is cleared.
                            for (int row = 0; row < menuRects.length; row++) {
                                int rectX;
                                int rectY;
                                int rectW;
                                int rectH;
                                int rectCode;
                                rectX = menuRects[row][0];
                                rectY = menuRects[row][1];
                                rectW = menuRects[row][2];
                                rectH = menuRects[row][3];
                                rectCode = menuRects[row][4];
                                ClickArea area = new ClickArea(rectX, rectY, rectW, rectH, rectCode, (byte) 0);
                                clickAreas.addElement(area);
                                background = null;
                            }

                            // The pause corner shares code 808 with the intro's full-screen area.
                            ClickArea area = new ClickArea(480 - 70, 0, 80, 50, 808, (byte) 0);
                            overlayItems.addElement(area);
                            background = null;
                            focusIndex = gameState;
                            menuBuilt = true;
                        }
                        if (activeArea != null) {
                            selectedAction = activeArea.layer;
                        }
                        if (gridImage != null) {
                            graphics.drawImage(gridImage, 310, 250, 0);
                        }
                        if (actionPadImage != null) {
                            graphics.drawImage(actionPadImage, 390, 210, 0);
                        }
                        if (movePadImage != null) {
                            graphics.drawImage(movePadImage, 20, 185, 0);
                        }
                        if (selectedAction != ACTION_MENU_START) {
                            for (int row = 0; row < menuRects.length; row++) {
                                // The last two rows never get a highlighted icon.
                                if (row < menuRects.length - 2 && selectedAction == menuRects[row][4]) {
                                    iconSprites.drawSequenceFrame(graphics, row, 20, 185, 0, 0, 0);
                                } else if (selectedAction == 1305) {
                                    GloftPOPZ.game.onKeyDown(1305);
                                    GloftPOPZ.game.onKeyUp(1305);
                                    graphics.drawImage(actionPadPressed, 382, 205, 0);
                                } else if (selectedAction == 1300) {
                                    graphics.drawImage(gridPressed, 310, 250, 0);
                                }
                            }
                        }
                        if (((!pointerDown && !adShown) || pressedSoftkey == null) || pressedSoftkey.layer != 808) {
                            backdrop.drawSequenceFrame(graphics, 48, 480 - 55, 15, 0, 0, 0);
                        } else {
                            backdrop.drawSequenceFrame(graphics, 49, 480 - 55, 15, 0, 0, 0);
                        }
                        // The selection lasts one frame and is set again from activeArea on the
                        // next.
                        if (selectedAction != ACTION_MENU_START) {
                            selectedAction = ACTION_MENU_START;
                        }
                    }
                } else {
                    if (gameState == 8 && (!hasActiveTracks() || !cinematic) && (gameState != 21 || dialogType != 2) && !ended) {
                        if (!menuBuilt) {
                            ClickArea area = new ClickArea(480 - 70, 0, 80, 50, 808, (byte) 0);
                            overlayItems.addElement(area);
                            background = null;
                            focusIndex = gameState;
                            menuBuilt = true;
                        }
                        if (((!pointerDown && !adShown) || pressedSoftkey == null) || pressedSoftkey.layer != 808) {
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
                buttonSprite2.render(0, 0);
                buttonSprite2.advanceFrame();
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
                if (counterActor.isFrameReady()) {
                    counterActor.setState(counterStep + 6);
                    counterStep++;
                }
                break;
            case 3:
            case 4:
            case 5:
                if (counterActor.isFrameReady()) {
                    changeScene(8);
                }
                break;
            case 6:
            case 7:
            case 8:
                if (counterActor.isFrameReady()) {
                    // On step 3, capacity grows by 12 and meterDelta is set to the gap to be
                    // filled. Example: capacity 52 becomes 64 with hp 40, so meterDelta is 24.
                    if (counterStep == 3) {
                        healthCapacity += 12;
                        meterDelta = healthCapacity - player.health;
                        counterStep = 88;
                    } else if (counterStep == 88) {
                        graphics.setColor(16305415);
                        graphics.drawLine(counterActor.bounds[0] - cameraX, counterActor.bounds[1] - cameraY, (healthCapacity - meterDelta) * 141 / 100 + 46, 23);
                        graphics.setColor(15963916);
                        graphics.drawLine(counterActor.bounds[0] - 1 - cameraX, counterActor.bounds[1] - cameraY, (healthCapacity - meterDelta) * 141 / 100 + 45, 23);
                        graphics.drawLine(counterActor.bounds[0] + 1 - cameraX, counterActor.bounds[1] - cameraY, (healthCapacity - meterDelta) * 141 / 100 + 47, 23);
                        if (meterDelta <= 0) {
                            player.health = healthCapacity;
                            counterStep = 0;
                        }
                    } else {
                        counterActor.setState(counterStep + 3);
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
                progressActor = new GameActor();
                progressActor.animator = backdrop;
                progressActor.setState(0);
                progressActor.posX = 40 - 8;
                progressActor.posY = 75;
                progressWidth = 50;
            }
            if (playerSprite == null) {
                playerSprite = new GameActor();
                playerSprite.animator = spriteSets[17];
                playerSprite.setState(3);
            }
            graphics.setClip(0, 0, 480, 320);
            progressActor.render(0, 0);
            progressActor.advanceFrame();
            graphics.setColor(16711680);
            graphics.fillRect(35, 71, progressWidth, 3);
            graphics.setColor(16777215);
            graphics.drawRect(34, 70, 101, 4);
            playerSprite.render(0, 0);
            playerSprite.advanceFrame();
            progressTicks++;
            // After 6 frames the marker moves to y 960, below the 320-high screen.
            if (progressTicks >= 6) {
                playerSprite.posY = 960;
            }
        }
    }

    private static void initMapBuffer() {
        if (backBufferImage == null) {
            System.out.println("*****MAPBUFF_WIDTH: " + 24 * 21 + "   MAPBUFF_HEIGHT: " + 24 * 15 + ":::::" + "MAPBUFF_TWIDTH: " + 24 + "   MAPBUFF_THEIGHT: " + 24);
            // The buffer is 21x15 tiles of 24 pixels, 504x360, larger than the 480x320 screen.
            // RGB_565 has no alpha channel.
            backBufferImage = new BitmapSurface(Bitmap.createBitmap(24 * 21, 24 * 15, Bitmap.Config.RGB_565));
            patternIndex = new int[24][24];
        }
        if (backBufferGraphics == null) {
            backBufferGraphics = backBufferImage.beginDraw();
        }
        fullRedraw = true;
    }

    private static void clearActors() {
        // Only slots below entityCount are recycled, so entities must be packed from index 0.
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] != null) {
                entities[i].releaseBuffers();
                entities[i] = null;
            }
        }
        entityCount = 0;
        freeCount = 0;
        player = null;
        enemy = null;
        cameraAnchor = null;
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
        loadedFont.loadFontData(data, 0);
        font = loadedFont;
        font.setLetterSpacing(-3);
        // Both scratch arrays are shared by every module, so each module's width*height must not
        // exceed 2000 pixels.
        int[] tintedPixels = new int[2000];
        int[] grayPixels = new int[2000];
        font.frameImages = new BitmapSurface[3][font.imageCount];
        for (int module = 0; module < font.imageCount; module++) {
            short width = font.frameWidths[module];
            short height = font.frameHeights[module];
            int[] pixels = font.decodeFrame(module, 0);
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
            font.frameImages[0][module] = new BitmapSurface(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_4444));
            font.frameImages[1][module] = new BitmapSurface(Bitmap.createBitmap(tintedPixels, width, height, Bitmap.Config.ARGB_4444));
            font.frameImages[2][module] = new BitmapSurface(Bitmap.createBitmap(grayPixels, width, height, Bitmap.Config.ARGB_4444));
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
        smallFont.loadFontData(smallData, 0);
        bodyFont = smallFont;
        // Both palettes have to be cached before releaseRawData, since caching reads the raw
        // module data.
        bodyFont.loadFrameRange(0, 0, -1, -1);
        bodyFont.loadFrameRange(1, 0, -1, -1);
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
        short[] values = new short[20];
        int pos = 0;
        // Each record is a count byte followed by that many 16-bit little-endian values. Only the
        // first value selects a sprite set. The count must not exceed 20, the size of values.
        while (pos < chunkData.length) {
            int valueCount = chunkData[pos++];
            for (int i = 0; i < valueCount; i++) {
                // Java evaluates left to right, so the first byte read is the low byte. The high
                // byte is not masked, so values from 0x8000 come out negative.
                values[i] = (short) ((chunkData[pos++] & 255) + (chunkData[pos++] << 8));
            }
            if (values[0] < GameActor.actionIndexMap.length && GameActor.actionIndexMap[values[0]] != -1) {
                unlockTable[GameActor.actionIndexMap[values[0]]] = 1;
            }
        }
    }

    private static void resetGameState2() {
        ended = false;
        GameActor.resetEntities();
        clearActors();
        chunkData = null;
        GameActor.resetLevelState();
        trackSets = null;
        trackSetIds = null;
        trackSetTimes = null;
        trackOffsets = null;
        clearTileTables();
        fadeLevel = 0;
        shakeAmount = 0;
        GameActor.entityPool = null;
        activeCount = 0;
        cameraAnchor = null;
        cursorY = 0;
        cursorX = 0;
        lives = 0;
        GameActor.pendingReset = false;
        lastTileIndex = -1;
        boundMinX = 0;
        boundMaxX = 0;
        boundMinY = 0;
        boundMaxY = 0;
        GameActor.lockFlag = false;
        GameActor.lockA = 0;
        GameActor.lockB = 0;
        GameActor.lockC = 0;
        GameActor.lockD = 0;
        rainAngles = null;
        rainSpeeds = null;
        baseLayers[0] = null;
        baseLayers[1] = null;
        baseLayers[2] = null;
        if (headerSprite != null) {
            headerSprite.animator = null;
            headerSprite = null;
        }
        for (int i = 0; i < 53; i++) {
            if (spriteSets[i] != null) {
                spriteSets[i] = null;
            }
        }
        renderOffsetX = 0;
        renderOffsetY = 0;
        for (int i = 0; i < maxActors; i++) {
            if (drawList[i] != null) {
                drawList[i].animator = null;
                drawList[i] = null;
            }
        }
        // Only text slots firstEntryIndex to entryCount-1, 4 to 12 with the initial values, are
        // dropped. Earlier slots survive a reset.
        for (int slot = firstEntryIndex; slot < entryCount; slot++) {
            textTable[slot] = null;
        }
        if (followedActor != null) {
            followedActor.animator = null;
        }
        followedActor = null;
        counterActor = null;
        if (clouds != null) {
            for (int i = 0; i < clouds.length; i++) {
                clouds[i] = null;
            }
            clouds = null;
        }
        GameActor.effectPool = null;
        playerSprite = null;
        bgOffsetX = 36;
        bgOffsetY = 24;
        if (bubbles != null) {
            for (int i = 0; i < bubbles.length; i++) {
                bubbles[i] = null;
            }
            bubbles = null;
        }
        GameActor.altMode = false;
        introTimer = 0;
        endCountdown = 0;
        pauseState = 0;
        bossEntity = null;
        GameActor.selectedIndex = -1;
        auxEntity = null;
    }

    private static void initLevelState() {
        if (gameMode == 2) {
            healthCapacity = 88;
        } else {
            // Every three ranks add 12 capacity, and the remainder picks the counter step.
            // Example: bestRankA 7 gives 2*12+52 = 76 with step 1. The byte cast holds the value
            // only while bestRankA is below 21.
            healthCapacity = (byte) (bestRankA / 3 * 12 + 52);
        }
        counterStep = bestRankA % 3;
        player.health = healthCapacity;
        meterDelta = 0;
        meterDeltaB = 0;
        GameCore.bonusActive = false;
        GameActor.bonusTarget = null;
        GameActor.bonusTimer = 0;
        GameActor.bonusCount = 0;
        GameActor.bonusLevel = 0;
        GameActor.bonusReady = false;
        GameActor.bonusFlag = false;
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
        // chunkCount. One extra entry is read as the end marker. Example: offsets 10 and 14 give
        // size 4, so 5 ints (20 bytes) are read.
        if (segmentIndex == segmentCount - 1) {
            size = chunkCount - segmentOffsets[segmentIndex];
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
        int byte0 = resourceStream.read();
        if (byte0 >= 0) {
            bytesRead++;
        }
        int low8 = byte0 & 255;
        int byte1 = resourceStream.read();
        if (byte1 >= 0) {
            bytesRead++;
        }
        int low16 = low8 | ((byte1 & 255) << 8);
        int byte2 = resourceStream.read();
        if (byte2 >= 0) {
            bytesRead++;
        }
        int low24 = low16 | ((byte2 & 255) << 16);
        int byte3 = resourceStream.read();
        if (byte3 >= 0) {
            bytesRead++;
        }
        return low24 | ((byte3 & 255) << 24);
    }

  private static int cameraStepX;
  private static int cameraStepY;
  private static BitmapFont textFont;
  public static int currentState;
  public static int menuIndex;
  private static int tileColumn;
  private static int tileRow;
  static int cycleCounter;
  private static int keyIdleFrames;
  private static short[] trackCounters;
  static int speedLevel = 1;
  private static int[] tileUndoStack = new int[500];
  private static int tileUndoTop = -1;
  private static boolean soundPaused = false;
  private static int panelOffsetX = 0;
  private static int panelOffsetY = 0;
  static final int[] levelTypesCopy = {0, 0, 4, 0, 2, 4, 2, 3, 3};
  private static CanvasGraphics offscreenGraphics = null;
  private static int spriteLimit = 10;
  private static int commonTextGroup = 0;
  private static int screenTextGroup = 1;
  private static byte[][] soundData;
  private static MediaController[] sounds;
  private static boolean textScreenReady;
  private static Vector touchAreas;
  private static Vector softKeyAreas;
  private static ClickArea activeArea;
  
  private static void drawGradientBars()
  {
    // Mirrored pairs meet at x 240: a 72-pixel band from y 145, framed by 1-pixel lines at y 144
    // and y 217.
    fillGradient(graphics, 240, 145, 160, 72, -1429334016, 13506560, 0);
    fillGradient(graphics, 80, 145, 160, 72, 13506560, -1429334016, 0);
    

    fillGradient(graphics, 240, 144, 160, 1, -1427721419, 15119157, 0);
    fillGradient(graphics, 80, 144, 160, 1, 15119157, -1427721419, 0);
    

    fillGradient(graphics, 240, 217, 160, 1, -1427721419, 15119157, 0);
    fillGradient(graphics, 80, 217, 160, 1, 15119157, -1427721419, 0);
  }
  
  // Every one of the 9 entries needs a non-zero target reached by at least one of the three saved values.
  private static boolean allTimersDone()
  {
    for (int i = 0; i < 9; i++) {
      // Little-endian signed 16-bit target for entry i; entries are 2 bytes apart, so entry 8 uses
      // bytes 159-160.
      short a = (short)(saveData[(143 + i * 2)] & 0xFF | (saveData[(143 + i * 2 + 1)] & 0xFF) << 8);
      if (a != 0)
      {
        if ((short)(saveData[(161 + i * 2)] & 0xFF | (saveData[(161 + i * 2 + 1)] & 0xFF) << 8) >= a) {
          continue;
        }
        if ((short)(saveData[(179 + i * 2)] & 0xFF | (saveData[(179 + i * 2 + 1)] & 0xFF) << 8) >= a) {
          continue;
        }
        if ((short)(saveData[(197 + i * 2)] & 0xFF | (saveData[(197 + i * 2 + 1)] & 0xFF) << 8) >= a) {
          continue;
        }
      }
      // Reached both when the target is zero and when no saved value meets it.
      return false;
    }
    return true;
  }
  
  private static void resetTrackPositions()
  {
    // -1 marks a set as stopped; hasActiveTracks counts only values of 0 or more.
    lastCommand = -1;
    if (trackSetTimes != null) {
      for (int i = 0; i < trackSetTimes.length; i++) {
        trackSetTimes[i] = -1;
      }
    }
    if (trackSetIds != null) {
      for (int i = 0; i < trackSetIds.length; i++)
      {
        byte[][] setTracks = trackSets[i];
        for (int j = 0; j < setTracks.length; j++)
        {
          byte[] track = setTracks[j];
          int[] positions = trackOffsets[i];
          // start offset is stored in the last two bytes of each track
          positions[j] = ((track[(track.length - 1)] & 0xFF) << 8) + (track[(track.length - 2)] & 0xFF);
        }
      }
    }
  }
  
  private static boolean hasActiveTracks()
  {
    if (trackSetTimes != null) {
      for (int i = 0; i < trackSetTimes.length; i++) {
        if (trackSetTimes[i] >= 0) {
          return true;
        }
      }
    }
    // Finding no running set also ends cinematic mode.
    cinematic = false;
    return false;
  }
  
  private static void updateTracks()
  {
    cameraStepX = 0;
    cameraStepY = 0;
    boolean cancelPressed = ((keyFlags & KEY1) != 0);
    if (cancelPressed) {
      // The lock stays set for the rest of this call and blocks the restart below.
      inputLocked = true;
    }
    GameActor target = null;
    int setIndex = 0;
    while (setIndex < trackSetIds.length)
    {

      if (trackSetTimes[setIndex] >= 0)
      {
        boolean finished = true;
        byte[][] setTracks = trackSets[setIndex];
        // time is the value before the increment, so a set's first frame runs at time 0.
        int time = trackSetTimes[setIndex]++;
        int track = 0;
        while (track < setTracks.length)
        {
          GameActor actor = null;
          byte[] trackData = setTracks[track];
          // The last two bytes of a track hold its start offset, so entries end at length - 2.
          if (trackOffsets[setIndex][track] < trackData.length - 2)
          {
            // Byte 0 is the track kind: 1 moves the camera, 2 drives an existing actor found by
            // the id in bytes 2-3, 3 drives a pooled actor created on demand.
            byte trackKind = trackData[0];
            switch (trackKind)
            {
            case 2: 
              actor = findActor((trackData[2] & 0xFF) + ((trackData[3] & 0xFF) << 8));
              break;
            case 3: 
              short spriteSet = (short)((trackData[2] & 0xFF) + ((trackData[3] & 0xFF) << 8));
              // Pool key packs the sprite set, track set and track into one int: sprite set 5, set
              // 2, track 1 gives 327680 + 512 + 1 = 328193, so each track owns its own pooled actor.
              int packedIdx = (spriteSet << 16) + (setIndex << 8) + track;
              actor = findEnemy(packedIdx);
              if (actor == null)
              {
                player.createEffect(0, spriteSet, 0, 200);
                // createEffect leaves the new actor in cursor; it is cleared so a later spawn cannot
                // hand out the same actor.
                actor = GameActor.cursor;
                GameActor.cursor = null;
                actor.stageId = packedIdx;
                actor.active = false;
                // Only the first spriteLimit pooled actors are recorded in enemyList.
                if (bulletCount < poolSize)
                {
                  enemyList[(bulletCount++)] = actor;
                }
              }
              break;
            }
            if (actor != null) {
              actor.linked = true;
            }
            int moveX = 0;
            int moveY = 0;
            short targetScale = 0;
            short moveEnd = -1;
            short scaleEnd = -1;
            int p = trackOffsets[setIndex][track];
            // Each entry is a 2-byte little-endian frame time, a 1-byte operation count, then the
            // operations with their operands.
            short entryTime = (short)((trackData[p] & 0xFF) + ((trackData[(p + 1)] & 0xFF) << 8));
            p += 2;
            int opCount = trackData[(p++)];
            for (int i = 0; i < opCount; i++)
            {
              byte op = trackData[(p++)];
              // Operations of 100 and above are read by runScriptCommand, which returns how many
              // operand bytes it consumed.
              if (op >= 100)
              {
                p += runScriptCommand(op, trackData, p, time, entryTime);
              }
              else
              {
                switch (op)
                {
                case 11: 
                case 12: 
                case 21: 
                case 31: 
                case 41: 
                  {
                    short arg1 = (short)((trackData[p] & 0xFF) + ((trackData[(p + 1)] & 0xFF) << 8));p += 2;
                    short arg2 = (short)((trackData[p] & 0xFF) + ((trackData[(p + 1)] & 0xFF) << 8));p += 2;
                    if (time <= entryTime)
                    {
                      if (op == 21) {
                        // negative values keep the actor's current position
                        if (arg1 < 0) { moveX = actor.targetX; } else { moveX = arg1; }
                        if (arg2 < 0) { moveY = actor.posY; } else { moveY = arg2; }
                      }
                      else {
                        moveY = arg2;moveX = arg1;
                      }
                      // Op 12 gives a view centre; subtracting half of the 480x320 view gives its
                      // top-left, so 300,200 becomes 60,40.
                      if (op == 12) { moveX -= 240;moveY -= 160;
                      }
                      if ((op == 11) || (op == 12))
                      {
                        // Camera targets are clamped so the 480x320 view stays inside the map.
                        if (moveX < 0) { moveX = 0; } else if (moveX > mapPixelWidth - 480) { moveX = mapPixelWidth - 480; }
                        if (moveY < 0) { moveY = 0; } else if (moveY > mapPixelHeight - 320) { moveY = mapPixelHeight - 320; }
                      }
                      moveEnd = entryTime;
                    }
                    // A pooled actor whose first entry is at time 0 is placed at once.
                    if ((trackKind == 3) && (time == 0) && (entryTime == 0))
                    {
                      actor.targetX = arg1;
                      actor.posY = arg2;
                    }
                    break;
                  }
                case 22: 
                case 32: 
                case 42: 
                  // Frame and flag operations act only once their time is reached, but their
                  // operand bytes are always skipped so p stays aligned to the next operation.
                  if (entryTime <= time)
                  {
                    int frame = trackData[p];
                    if (op == 22) frame = (short)((trackData[p] & 0xFF) + ((trackData[(p + 1)] & 0xFF) << 8));
                    // Ops 32 and 42 read a signed byte, so -1 becomes frame 255.
                    if (frame < 0) frame += 256;
                    actor.setFrame(frame);
                  }
                  if (op == 22) { p += 2;
                  } else { p += 1;
                  }
                  break;
                case 23: 
                case 43: 
                  if (entryTime <= time)
                  {
                    actor.flags |= (trackData[p] & 0xFF) + ((trackData[(p + 1)] & 0xFF) << 8) + (trackData[(p + 2)] & 0xFF) << ((trackData[(p + 3)] & 0xFF) << 24) + 16 >> 16;
                    actor.active = ((actor.flags & 0x1) != 0);
                  }
                  p += 4;
                  break;
                case 24: 
                case 44: 
                  if (entryTime <= time)
                  {
                    actor.flags &= ~((trackData[p] & 0xFF) + ((trackData[(p + 1)] & 0xFF) << 8) + (trackData[(p + 2)] & 0xFF) << ((trackData[(p + 3)] & 0xFF) << 24) + 16 >> 16);
                    actor.active = ((actor.flags & 0x1) != 0);
                  }
                  p += 4;
                  break;
                case 25: 
                  {
                    short arg1 = (short)((trackData[p] & 0xFF) + ((trackData[(p + 1)] & 0xFF) << 8));p += 2;
                    if (time <= entryTime) {
                      scaleEnd = entryTime;targetScale = arg1;
                    }
                    break;
                  }
                case 34: 
                case 35: 
                case 36: 
                  {
                    int actorId = (trackData[p] & 0xFF) + ((trackData[(p + 1)] & 0xFF) << 8);
                    p += 2;
                    target = findActor(actorId);
                  }
                  // falls through to read the pattern arguments
                case 37: 
                case 38: 
                case 39: 
                  {
                    // Ops 34 and 37 take one 2-byte argument, 35 and 38 take two, 36 and 39 take
                    // three.
                    int argCount = (op - 34) % 3 + 1;
                    int setting = -1;
                    
                    if (argCount >= 1) {
                      setting = (trackData[p] & 0xFF) + ((trackData[(p + 1)] & 0xFF) << 8);
                      p += 2;
                    }
                    if (argCount >= 2) { p += 2;
                    }
                    if (argCount >= 3) { p += 2;
                    }
                    // An actor target read by ops 34-36 suppresses the level setting for this
                    // operation and is cleared.
                    if (target != null)
                    {
                      target = null;
                    }
                    else if (entryTime == time) {
                      applyLevelSetting(setting, argCount);
                    }
                    break;
                  }
                default: 
                  break;
                }
                
              }
              

            }
            

            // The offset moves past this entry only once its time is reached; before that the same
            // entry is read again next frame.
            if (entryTime == time) {
              trackOffsets[setIndex][track] = p;
            } else if (entryTime < time) {
              trackOffsets[setIndex][track] = p;
            }
            // A set stays alive while any of its tracks has entries left; a pooled actor is
            // removed when its track ends.
            if (trackOffsets[setIndex][track] < trackData.length - 2) {
              finished = false;
            } else if (trackKind == 3) {
              removeEntity(actor);
            }
            if (moveEnd >= 0) {
              if (trackKind == 1)
              {
                // The remaining distance is split over the frames left, this one included: camera
                // 0 to 100 with arrival frame 9 at time 0 moves 10 per frame and lands on frame 9.
                cameraStepX = (moveX - cameraX) / (moveEnd - time + 1);
                cameraX += cameraStepX;
                cameraStepY = (moveY - cameraY) / (moveEnd - time + 1);
                cameraY += cameraStepY;
              }
              else if (actor != null)
              {
                actor.targetX += (moveX - actor.targetX) / (moveEnd - time + 1);
                actor.posY += (moveY - actor.posY) / (moveEnd - time + 1);
                actor.computeBounds();
              }
            }
            if ((scaleEnd >= 0) && (actor != null))
            {
              // Scale eases toward targetScale the same way and is copied to the font scale and to
              // both scale bounds.
              actor.alpha += (targetScale - actor.alpha) / (scaleEnd - time + 1);
              BitmapFont scaleFont = actor.animator;
              int scale = actor.alpha;
              actor.alpha = scale;
              scaleFont.scaleY = scale;
              scaleFont.scaleX = scale;
              actor.alertTimer = scale;
              actor.computeBounds();
            }
          }
          track++;
        }
        // Every track of this set has run out, so its slot is released.
        if (finished)
        {
          releaseSlot(setIndex);
          // A pending command restarts the set from each track's stored start offset, unless input
          // was locked this run.
          if ((lastCommand >= 0) && (!inputLocked))
          {
            resetState(lastCommand);
            byte[][] tracks = trackSets[setIndex];
            for (int i = 0; i < tracks.length; i++)
            {
              byte[] trackData = tracks[i];
              trackOffsets[setIndex][i] = ((trackData[(trackData.length - 1)] & 0xFF) << 8) + (trackData[(trackData.length - 2)] & 0xFF);
            }
          }
        }
      }
      setIndex++;
    }
  }
  
  private static void resetSaveData()
  {
    // Bytes 0 and 1 survive the reset; everything else is zeroed before saving.
    byte keep0 = saveData[0];
    byte keep1 = saveData[1];
    saveData = new byte[512];
    saveData[0] = keep0;
    saveData[1] = keep1;
    accessSaveData(true);
    vibrationOn = true;
  }
  
  private static void advanceFrameCounters()
  {
    // keyIdleFrames counts frames since the last key press.
    if (keyFlags != 0) {
      keyIdleFrames = 0;
    }
    keyIdleFrames += 1;
    // The previous frame's flags are compared before being overwritten: a change sets the counter
    // to -1, so the increment below makes it 0.
    if (accumFlags != frameFlags) {
      cycleCounter = -1;
    }
    if (accumFlags != 0) {
      cycleCounter += 1;
    }
    accumFlags = frameFlags;
    // Hits collected during the frame become this frame's keys and are cleared, so each press is
    // seen for one frame only.
    keyFlags = hitFlags;
    clearFlags = extraFlags;
    hitFlags = 0;
    extraFlags = 0;
  }
  
  public static void resetInputState()
  {
    frameFlags = 0;
    accumFlags = 0;
    keyFlags = 0;
    clearFlags = 0;
    hitFlags = 0;
    extraFlags = 0;
    dragCount = 0;
    GameActor.clearInputFlags();
  }
  
  private static void drawTextScreen()
  {
    graphics.setClip(0, 0, 480, 320);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 480, 320);
    if ((gameState == 6) && (backgroundImage != null))
    {
      graphics.drawImage(backgroundImage, 0, 0, 0);
      drawFadeStrip(0, 0, 480, 320, -1342177280);
    }
    graphics.setClip(0, 0, 480, 280);
    String text;
    if (gameState == 6)
    {
      if (!menuBuilt)
      {
        ClickArea area = new ClickArea(0, 0, 480, 280, 5, (byte)0);
        clickAreas.addElement(area);
        activeArea = null;
        clickAreaState = gameState;
        menuBuilt = true;
      }
      text = getLabel(screenTextGroup, 0);
    }
    else
    {
      text = "222";
    }
    if (gameState == 24)
    {
      bodyFont.drawTextAt(graphics, text, 240, 160, 3);
    }
    else
    {
      // scroll the text upwards and wrap around once it has left the view
      graphics.setClip(0, 60, 480, 210);
      bodyFont.drawTextAt(graphics, text, 240, scrollY, 17);
      scrollY -= 3;
      // When the text's bottom is more than 6 pixels above the top, it restarts from y 280.
      if (bodyFont.getTextHeight(text, 480) + scrollY < -6) {
        scrollY = 280;
      }
    }
    graphics.setClip(0, 0, 480, 320);
    drawMenuLabels(gameState == 24 ? "" : getLabel(textIndexA, 18), gameState == 6 ? "" : getLabel(textIndexA, 17), true, false);
    if (((KEY2 & keyFlags) != 0) && (gameState == 20)) {
      changeScene(9);
    } else if (((KEY6 & keyFlags) != 0) && (gameState == 24)) {
      changeScene(27);
    } else if (((0x10020 & accumFlags) == 0) && (pressedButtonId != 5) && ((accumFlags & 0x4004) == 0)) {
      if ((0x8100 & accumFlags) != 0) {
        scrollY -= 5;
      } else if (((KEY1 & keyFlags) != 0) && (gameState != 24)) {
        goNextScreen();
      }
    }
  }
  
  private static void loadSounds()
  {
    try
    {
      loadResource("/17");
      for (int i = 0; i < 37; i++)
      {
        int size = readChunkSize(i);
        byte[] data;
        // A negative size means there is no chunk; that slot stays null.
        if (size < 0)
        {
          data = null;
        }
        else
        {
          data = new byte[size];
          readBytes(data, 0, data.length);
        }
        soundBuffers[i] = data;
      }
      if (resourceStream != null)
      {
        resourceStream.close();
        resourceStream = null;
      }
      bytesRead = 0;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    createSounds();
  }
  
  private static void createSounds()
  {
    for (int i = 0; i < soundBuffers.length; i++) {
      try
      {
        // Null or empty data leaves the sound slot empty.
        if ((soundBuffers[i] != null) && (soundBuffers[i].length > 0))
        {
          if ((soundBuffers[i][0] == 82) && (soundBuffers[i][1] == 73) && (soundBuffers[i][2] == 70) && (soundBuffers[i][3] == 70)) {
            // "RIFF" (wave data)
            players[i] = SoundFactory.createSound(new ByteArrayInputStream(soundBuffers[i]));
          } else if ((soundBuffers[i][0] == 77) && (soundBuffers[i][1] == 84) && (soundBuffers[i][2] == 104) && (soundBuffers[i][3] == 100)) {
            // "MThd" (MIDI data)
            players[i] = SoundFactory.createSound(new ByteArrayInputStream(soundBuffers[i]));
          } else {
            players[i] = SoundFactory.createSound(new ByteArrayInputStream(soundBuffers[i]));
          }
          // Raw bytes are dropped once the sound is built.
          soundBuffers[i] = null;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  private static int readBytes(byte[] buffer, int offset, int length)
    throws IOException
  {
    int pos = 0;
    int remaining = length;
    // read may return fewer bytes than asked, so it repeats until the whole length is in.
    while (remaining > 0)
    {
      int read = resourceStream.read(buffer, pos, remaining);
      remaining -= read;
      pos += read;
    }
    bytesRead += length;
    return length;
  }
  
  // Changes one map tile and pushes its old value and index on the undo stack.
  static void setMapTile(int col, int row, int value)
  {
    int index = mapWidth * row + col;
    if (index < levelHeader.length)
    {
      // Two ints per change, old value then index, so the 500-entry stack holds 250 changes and
      // popping yields the index first.
      tileUndoStack[(++tileUndoTop)] = levelHeader[index];
      tileUndoStack[(++tileUndoTop)] = index;
      levelHeader[index] = ((byte)value);
    }
  }
  
  // Redraws the given tile range into the wrapping 21x15 tile buffer.
  private static void drawTileRegion(int left, int top, int right, int bottom)
  {
    // The 504x360 buffer holds 21x15 tiles of 24 pixels; positions wrap, so column 25 lands in
    // buffer column 4 at x 96.
    backBufferGraphics.setClip(0, 0, 504, 360);
    for (; top <= bottom; top++)
    {
      tileRow = top;
      int bufferRow = top % 15;
      for (int col = left; col <= right; col++)
      {
        tileColumn = col;
        int bufferCol = col % 21;
        try
        {
          drawTiles(backBufferGraphics, bufferCol * 24, bufferRow * 24, mapWidth * top + col);
        }
        catch (Exception e)
        {
          System.out.println(e.getMessage());
        }
      }
    }
  }
  
  private static void highlightSoftKey(int id, boolean pressed)
  {
    for (int i = overlayItems.size() - 1; i >= 0; i--)
    {
      ClickArea area = (ClickArea)overlayItems.elementAt(i);
      if ((area.layer == id) && (id == 99))
      {
        // Id 99 is centred between the left edge and the area's right end, area.x + 320; id 100
        // between area.x and the right edge.
        drawHighlightBar(area.x + 320 >> 1, 320 - (font.getBaseHeight() >> 1), area.x + 320);
        break;
      }
      if ((area.layer == id) && (id == 100))
      {
        drawHighlightBar(area.x + (480 - area.x >> 1), 320 - (font.getBaseHeight() >> 1), 480 - area.x);
        break;
      }
    }
  }
  
  static void drawSlider(CanvasGraphics g, int x, int y, int halfWidth, int value)
  {
    g.setColor(5570570);
    g.fillRect(x - halfWidth - 1, y - 1, halfWidth * 2 + 2, 9);
    for (int i = 0; i < halfWidth; i++)
    {
      // Bands shrink toward the centre, blending from 236,21,0 at the edges toward 255,246,243.
      g.setColor((i * 19 / halfWidth + 236 << 16) + (i * 225 / halfWidth + 21 << 8) + (i * 243 / halfWidth + 0));
      g.fillRect(x - halfWidth + i, y, halfWidth * 2 - i * 2, 7);
    }
    g.setColor(5582336);
    // The knob sits value/10 pixels from the centre x, so 250 puts it 25 pixels right.
    g.fillRect(value / 10 + x - 2, y - 3, 5, 13);
    g.setColor(16777098);
    g.fillRect(value / 10 + x - 1, y - 2, 3, 11);
    g.setColor(16777215);
    g.fillRect(value / 10 + x - 0, y - 1, 1, 9);
  }
  
  // Fills a rectangle with a horizontal ARGB gradient, drawn in strips of 24 lines.
  private static void fillGradient(CanvasGraphics g, int x, int y, int width, int height, int startColor, int endColor, int flags)
  {
    int a0 = startColor >> 24 & 0xFF;
    int r0 = startColor >> 16 & 0xFF;
    int g0 = startColor >> 8 & 0xFF;
    int b0 = startColor & 0xFF;
    int a1 = endColor >> 24 & 0xFF;
    int r1 = endColor >> 16 & 0xFF;
    int g1 = endColor >> 8 & 0xFF;
    int b1 = endColor & 0xFF;
    g.setClip(x, y, width, height);
    for (int rowY = y; rowY < y + height; rowY += 24)
    {
      for (int line = 0; (line < 24) && ((height <= 24) || (rowY + 24 <= y + height) || (line <= rowY - y - height)); line++) {
        if (line == 0)
        {
          // Only the first line of a strip is computed; the other lines copy it, so pixelRow
          // must hold 480 x 24 pixels.
          for (int col = 0; col < 480; col++)
          {
            // Colour is interpolated across width per column; columns past width keep
            // extrapolating up to 480.
            int a = a0 - (a0 - a1) * col / width;
            int r = r0 - (r0 - r1) * col / width;
            int gr = g0 - (g0 - g1) * col / width;
            int b = b0 - (b0 - b1) * col / width;
            pixelRow[(line * 480 + col)] = ((a & 0xFF) << 24 | (r & 0xFF) << 16 | (gr & 0xFF) << 8 | b & 0xFF);
          }
        }
        else
        {
          System.arraycopy(pixelRow, 0, pixelRow, line * 480, 480);
        }
      }
      g.drawRgb(pixelRow, 0, 480, x, rowY, 480, 24, true);
    }
    // The full-screen clip is restored for later drawing.
    g.setClip(0, 0, 480, 320);
  }

    // GLOBALS

    private static int dialogScrollX;
    private static int dialogScrollY;
    public static int comboTimer;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int heldKeys;
    public static int repeatKeys;
    private static BitmapSurface panelImage;
    public static int bonusTimer;
    private static GameActor[] tempActors;
    public static GameActor focusedActor;
    public static GameActor activeZone;
    private static int shakeFrames;
    private static BitmapSurface fadeImage;
    // Off-screen tile cache, 504 x 360 pixels, wrapped around while scrolling
    private static BitmapSurface backBufferImage;
    public static CanvasGraphics backBufferGraphics;
    private static boolean fullRedraw;
    private static int drawnLeft;
    private static int drawnTop;
    private static int drawnRight;
    private static int drawnBottom;
    static boolean dirtyRegion;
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
    public static int bonusTicks;
    public static GameActor lastHit;
    private static int mapHeight;
    public static GameActor interactTarget;
    public static GameActor pendingTarget;
    private static int scrollIndex;
    public static int drawListCount;
    private static GameActor[] spawnedActors;
    public static int selectedItem;
    private static int dialogSelection;
    private static int dialogOptionCount;
    private static int cameraMarginX = 36;
    private static int cameraMarginY = 24;
    public static int[] levelStats = new int[5];
    private static int chapterCursor = 0;
    private static long randomSeed = System.currentTimeMillis();
    private static boolean checkpointReached;
    private static int checkpointIndex;
    private static int[] dialogOptionValues;
    private static int[] stripePixels;
    private static BitmapSurface stripeImage;
    private static int frameTop;
    private static int frameGapWidth;
    private static int frameGapHeight;
    private static int frameBottom;
    private static int frameStyle;

    private static void loadLevel(boolean isCheckpoint) {
        GameActor.idCounter = 0; // Reset ID tracker

        // Modes 1 and 2 ignore saved ranks and start from 0 and 255.
        if (gameMode == 1 || gameMode == 2) {
            bestRankA = 0;
            bestRankB = 255;
        } else if (isCheckpoint) {
            byte[] checkpoint = GameActor.checkpointData;
            // The first two checkpoint bytes, little-endian, are non-zero only once a checkpoint
            // has been saved. Bytes 16 and 17 then hold the ranks. Without a saved checkpoint the
            // ranks come from saveData as for a fresh start.
            if ((short) ((checkpoint[1] & 0xFF) << 8 | checkpoint[0] & 0xFF) != 0) {
                bestRankA = GameActor.checkpointData[16];
                bestRankB = GameActor.checkpointData[17];
            } else {
                bestRankA = saveData[selectedSlot + 14];
                bestRankB = saveData[selectedSlot * 9 + 17 + levelIndex];
            }
        } else {
            bestRankA = saveData[selectedSlot + 14];
            bestRankB = saveData[selectedSlot * 9 + 17 + levelIndex];
        }

        GameActor.cachedActor = null;
        short[] values = new short[20];
        GameActor.resetLevelState();

        // Flags are kept across a checkpoint reload so removed actors stay removed.
        if (!isCheckpoint) {
            for (int i = 0; i < maxActors; ++i) entityFlags[i] = 0;
        }

        GameActor.objectiveCount = 0;
        int currentId = 0;
        int recordPos = 0;

        GameActor.beginLoading();

        // Each record is a count byte followed by that many little-endian shorts. Records whose
        // first short is 77, 70, 28, 80, 64 or 62 are skipped whole, and 77 also passes its
        // parameters to readChunkParams. A record must hold at most 20 shorts to fit values.
        while (recordPos < chunkData.length) {
            int pos = recordPos + 1;
            byte valueCount = chunkData[recordPos];

            // The signature is only read when two bytes remain after the count.
            if (pos < chunkData.length - 1) {
                short signature = (short) ((chunkData[pos] & 0xFF) + (chunkData[pos + 1] << 8));

                if (signature == 77) {
                    int off = pos + 2;
                    GameActor.readChunkParams(chunkData, off);
                    // Shift binds looser than minus, so this is (valueCount - 1) * 2 bytes past
                    // off, which ends at the same place as the skips below.
                    recordPos = off + (valueCount - 1 << 1);
                    continue;
                }
                if (signature == 70) {
                    recordPos = pos + (valueCount << 1);
                    continue;
                }
                if (signature == 28) {
                    recordPos = pos + (valueCount << 1);
                    continue;
                }
                if (signature == 80) {
                    recordPos = pos + (valueCount << 1);
                    continue;
                }
                if (signature == 64) {
                    recordPos = pos + (valueCount << 1);
                    continue;
                }
                if (signature == 62) {
                    recordPos = pos + (valueCount << 1);
                    continue;
                }
            }

            for (int k = 0; k < valueCount; ++k) {
                values[k] = (short) ((chunkData[pos] & 0xFF) + (chunkData[pos + 1] << 8));
                pos += 2;
            }

            recordPos = pos;
            GameActor newActor;

            // Records whose first value is 0 are filtered on values[4]: mode 2 drops those with 0,
            // other modes drop those with 1. Mode 2 also keeps only first values 0 and 57.
            if (values[0] == 0) {
                if (gameMode == 2) {
                    if (values[4] == 0) continue;
                } else {
                    if (values[4] == 1) continue;
                }
            }

            if (gameMode == 2 && values[0] != 0 && values[0] != 57) {
                continue;
            }

            try {
                newActor = new GameActor(values);
            } catch (Exception e) {
                // A record whose actor cannot be built is skipped.
                e.printStackTrace();
                continue;
            }

            // Only actors with a non-zero type get a list index. A fresh load records each one's
            // starting state with saveEntry. A checkpoint reload instead reapplies the stored
            // state, except for type 65 with action 0.
            if (newActor.kind2 != 0) {
                newActor.listIndex = currentId++;
                if (!isCheckpoint) {
                    saveEntry(newActor, currentId - 1);
                } else {
                    // -99 marks an actor already removed before the checkpoint
                    if (entityData[(currentId - 1) * ACTOR_STRIDE] == -99) continue;
                    if (newActor.kind2 != 65 || newActor.state != 0) {
                        restoreEntry(newActor, currentId - 1);
                    }
                }
            }

            // The first actor of type 0 or 37 becomes the player and stays out of entities.
            // Later ones of those types are dropped.
            if (newActor.kind2 == 0 || newActor.kind2 == 37) {
                if (player == null) player = newActor;
            } else {
                if (newActor.kind2 == 13 && enemy == null) enemy = newActor;
                addEntity(newActor);
                newActor.listIndex = currentId - 1;
            }
        }
        GameActor.endLoading();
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
        if (pos < levelHeader.length) {
            levelHeader[pos] = (byte) value;
        }
    }

    private static void resetState(boolean isCheckpoint) {

        // Levels of type 4 and checkpoint reloads keep the current control mode; others reset it
        // to 2.
        if (!isCheckpoint && levelTypes[levelIndex] != 4) {
            controlMode = 2;
        }
        ended = false;
        GameActor.cameraLocked = false;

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
            } catch (Exception ignored) {
            }
        }

        // The player set by loadLevel is moved to the checkpoint. Bytes 2-7 hold X, Y and Z, 8-9
        // the mirror flag and 10-15 three stats, with stat 2 stored in thousands. Each restart
        // from a checkpoint adds one to scores[1], the retries.
        if (isCheckpoint) {
            scores[1]++;
            byte[] checkpoint = GameActor.checkpointData;
            if ((short) ((checkpoint[1] & 0xFF) << 8 | checkpoint[0] & 0xFF) != 0) {
                player.posX = (short) ((checkpoint[3] & 0xFF) << 8 | checkpoint[2] & 0xFF);
                player.posY = (short) ((checkpoint[5] & 0xFF) << 8 | checkpoint[4] & 0xFF);
                player.depth = (short) ((checkpoint[7] & 0xFF) << 8 | checkpoint[6] & 0xFF);
                player.updatePosition();
                player.setState(0);
                player.facingLeft = (short) ((checkpoint[9] & 0xFF) << 8 | checkpoint[8] & 0xFF) == 1;
                scores[0] = (short) ((checkpoint[11] & 0xFF) << 8 | checkpoint[10] & 0xFF);
                scores[3] = (short) ((checkpoint[13] & 0xFF) << 8 | checkpoint[12] & 0xFF);
                scores[2] = (short) ((checkpoint[15] & 0xFF) << 8 | checkpoint[14] & 0xFF) * 1000;
            } else {
                for (int i = 0; i < 5; i++) {
                    scores[i] = 0;
                }
                player.facingLeft = false;
            }
        } else {
            for (int i = 0; i < 5; i++) {
                scores[i] = 0;
            }
            // A fresh start clears the checkpoint marker so a later checkpoint reload falls back
            // to the saved ranks and zeroed stats.
            byte[] checkpoint = GameActor.checkpointData;
            checkpoint[0] = 0;
            checkpoint[1] = 0;
        }

        resetTrackPositions();
        GameActor.triggerActive = false;
        GameActor.triggerStep = 0;
        GameActor.triggerTimer = 0;
        GameActor.triggerX = 0;
        GameActor.triggerY = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        heldKeys = 0;
        repeatKeys = 0;
        initRandomTables();
        resetInputState();
        resetGameState();
        fadeLevel = 0;
        shakeFrames = 0;
        GameActor.grabbedEntity = null;
        scrollIndex = 0;
        activeZone = null;
        comboTimer = 0;
        comboCount = 0;
        menuTimer = 0;
        GameActor.grabbing = false;
        selectedItem = -1;
        if (tempActors != null) {
            for (int i = 0; i < tempActors.length; i++) {
                tempActors[i] = null;
            }
            tempActors = null;
        }
        GameActor.linkedActors = null;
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
        GameActor.resetEntities();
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
        GameActor.selectedIndex = -1;
        pendingTarget = null;
        // The state change and onLevelReady run last, after every field above has been reset.
        changeScene(8);
        initLevelState();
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
                    labels[0] = getLabel(textGroup, firstLine);
                    labels[1] = getLabel(textGroup, lastLine);
                } else {
                    dialogOptionCount = (lastLine < firstLine ? firstLine : lastLine) - firstLine + 1;
                    for (int k = 0; k < dialogOptionCount; k++) {
                        String s = getLabel(textGroup, firstLine + k);
                        // Each option line starts with a digit giving its value
                        lineColors[k] = s.charAt(0) - 48;
                        // For example, "2 Yes" gives value 2 and label "Yes".
                        labels[k] = s.substring(1, s.length()).trim();
                    }
                    dialogSelection = 0;
                }
            } else {
                labels[0] = getLabel(textGroup, firstLine);
            }
            dialogPage = 0;
            dialogLastPage = 1;
            dialogScrollX = 0;
            dialogScrollY = 0;
            opened = true;
        }
        return opened;
    }

    /** Shows text in the in-level popup: dialog type 0 of state 21, which FIRE or a tap closes. */
    static void showText(String text) {
        dialogType = 0;
        labels[0] = text;
        changeScene(21);
    }

    // Empty hooks; the callers pass nothing and read nothing back. Each comment says when its
    // hook is called. Up held with headroom stands the actor up (16 or 55):
    static void triggerCrawlAction() {
    }

    // A bar turn is queued or the switch to state 53 starts (state 52):
    static void setEffectFrame() {
    }

    // tryPortal has put the player and the camera at the destination portal:
    static void enterPortal() {
    }

    // The partner lands from the fixed-speed fall of state 43 (sound 14):
    static void refresh() {
    }

    public static void setTile(int x, int y, int value) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            levelHeader[mapWidth * y + x] = (byte) value;
        }
    }

    private static void drawBand(int x, int y, int width, int height) {
        if (stripeImage == null) {
            // The 480 x 10 stripe bitmap is built on first use and tiled every 10 px. A height
            // that is not a multiple of 10 is overdrawn by up to 9 px.
            stripeImage = new BitmapSurface(Bitmap.createBitmap(gradientPixels, 480, 10, Bitmap.Config.ARGB_4444));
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
            SaveStorage store = SaveStorage.open("/pop.sav", true);
            if (store.getValue() <= 0) {
                if (write) {
                    store.saveNext(saveData, 0);
                }
            } else if (write) {
                store.saveValue(1, saveData);
            } else {
                store.loadSlot(1, saveData, 0);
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
        int top = y - panelHeight - panelTop;
        int gapHeight = panelHeight;
        int bottomHeight = 320 - panelTop - gapHeight - top - panelGap;
        if (player.state == 14) {
            gapHeight = panelHeight / 2;
            top = y - panelHeight / 2 - panelTop;
        } else if (player.state != 37 && player.state != 38 && player.state != 180 && player.state != 133 && player.state != 134) {
            if (player.state == 52) {
                gapHeight = panelHeight / 2;
                top = y - panelTop;
            }
        } else {
            top = y - panelTop;
        }
        if (levelTypes[levelIndex] == 4) {
            top = y - 30 - panelTop;
            bottomHeight = 320 - panelTop - 60 - top;
            gapHeight = 60;
        }
        // The columns are 0 to the gap's left edge, the gap itself, and the gap's right edge to
        // the 480 px screen width.
        if (row == 0) {
            if (column == 0) {
                addCommand(0, 0, x - panelWidth / 2, panelTop + top, panelStyle, 1);
            } else if (column == 1) {
                addCommand(x - panelWidth / 2, 0, panelWidth, panelTop + top, panelStyle, 2);
            } else {
                addCommand(panelWidth / 2 + x, 0, 480 - x - panelWidth / 2, panelTop + top, panelStyle, 3);
            }
        }
        if (row == 1) {
            if (column == 0) {
                addCommand(0, panelTop + top, x - panelWidth / 2, gapHeight, panelStyle, 4);
            } else if (column == 1) {
                // The centre piece uses style 5 while the camera is locked outside type-4 levels,
                // and style 11 otherwise.
                if (GameActor.cameraLocked && levelTypes[levelIndex] != 4) {
                    addCommand(x - panelWidth / 2, panelTop + top, panelWidth, gapHeight, panelStyle, 5);
                } else {
                    addCommand(x - panelWidth / 2, panelTop + top, panelWidth, gapHeight, panelStyle, 11);
                }
            } else {
                addCommand(panelWidth / 2 + x, panelTop + top, 480 - x - panelWidth / 2, gapHeight, panelStyle, 6);
            }
        }
        if (row == 2) {
            if (column == 0) {
                addCommand(0, panelTop + top + gapHeight, x - panelWidth / 2, bottomHeight, panelStyle, 7);
            } else if (column == 1) {
                addCommand(x - panelWidth / 2, panelTop + top + gapHeight, panelWidth, bottomHeight, panelStyle, 8);
            } else {
                addCommand(x + panelWidth / 2, panelTop + top + gapHeight, 480 - x - panelWidth / 2, bottomHeight, panelStyle, 9);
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
                    drawTileRegion(leftCol, startRow, drawnLeft - 1, endRow);
                    rightCol = endCol;
                } else if (endCol > drawnRight) {
                    rightCol = drawnRight;
                    drawTileRegion(drawnRight + 1, startRow, endCol, endRow);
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
                    drawTileRegion(startCol, startRow, rightCol, drawnTop - 1);
                } else if (endRow > drawnBottom) {
                    drawTileRegion(startCol, drawnBottom + 1, rightCol, endRow);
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
            drawTileRegion(leftCol, startRow, endCol, endRow);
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
            // The dirty tile range is turned into pixels by multiplying by the 24 px tile size,
            // then split into a page of the 504 x 360 cache and an offset inside it. For example,
            // dirtyLeft 40 gives 960 px, which is page 1 at offset 456.
            dirtyLeftPx = dirtyLeft * 24;
            dirtyRightPx = (dirtyRight + 1) * 24;
            dirtyTopPx = dirtyTop * 24;
            dirtyBottomPx = (dirtyBottom + 1) * 24;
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
                graphics.drawImage(backBufferImage, 0 - srcX, 0 - srcY, 0);
            } else {
                graphics.setClip(0, 0, 480, 320 - wrapY);
                graphics.drawImage(backBufferImage, 0 - srcX, 0 - srcY, 0);
                int splitY = 320 - wrapY;
                graphics.setClip(0, splitY, 480, wrapY);
                graphics.drawImage(backBufferImage, 0 - srcX, splitY - 0, 0);
            }
        } else if (wrapY > srcY) {
            int splitX = 480 - wrapX;
            graphics.setClip(0, 0, splitX, 320);
            graphics.drawImage(backBufferImage, 0 - srcX, 0 - srcY, 0);
            graphics.setClip(splitX, 0, wrapX, 320);
            graphics.drawImage(backBufferImage, splitX - 0, 0 - srcY, 0);
        } else {
            int splitX = 480 - wrapX;
            graphics.setClip(0, 0, splitX, 320 - wrapY);
            graphics.drawImage(backBufferImage, 0 - srcX, 0 - srcY, 0);
            int splitY = 320 - wrapY;
            graphics.setClip(0, splitY, splitX, wrapY);
            graphics.drawImage(backBufferImage, 0 - srcX, splitY - 0, 0);
            graphics.setClip(splitX, 0, wrapX, 320 - wrapY);
            graphics.drawImage(backBufferImage, splitX - 0, 0 - srcY, 0);
            int cornerY = 320 - wrapY;
            graphics.setClip(splitX, cornerY, wrapX, wrapY);
            graphics.drawImage(backBufferImage, splitX - 0, cornerY - 0, 0);
        }
    }

    public static void setActiveZone(GameActor zone) {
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
                    setTile(left, row, 20);
                    setTile(left - 1, row, 20);
                    setTile(right, row, 20);
                    setTile(right + 1, row, 20);
                }
            }
            if (top != 0 && bottom != 0) {
                for (; left < right; left++) {
                    setTile(left, top, 20);
                    setTile(left, top - 1, 20);
                    setTile(left, bottom, 20);
                    setTile(left, bottom + 1, 20);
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
            // Type-4 levels repeat a 24 x 24 tile pattern through patternIndex, so x 50 and y 30
            // read patternIndex[2][6].
            if (levelTypes[levelIndex] == 4) {
                int col = x % 24;
                int row = y % 24;
                tile = levelHeader[patternIndex[col][row]];
            } else {
                tile = levelHeader[mapWidth * y + x];
            }
        } else {
            tile = 20;
        }
        return tile;
    }

    static void addToDrawList(GameActor actor) {
        int pos = 0;
        // In type-4 levels actors are kept in ascending posZ order. Type 41 with action 3 or more
        // goes to the front, and types 37 and 61 are placed behind those.
        if (levelTypes[levelIndex] == 4) {
            if (actor.kind2 != 41 || actor.state < 3) {
                for (; pos < drawCount
                        && (drawList[pos].depth < actor.depth || (actor.kind2 == 37 || actor.kind2 == 61) && drawList[pos].kind2 == 41 && drawList[pos].state >= 3); pos++) {}
            }
        } else {
            // Using <= places a new actor after others with the same drawOrder, keeping insertion
            // order among equals.
            for (; pos < drawCount && drawList[pos].layer <= actor.layer; pos++) {}
        }
        // drawList holds at most maxActors entries; nothing here checks the count.
        for (int k = drawCount; k > pos; k--) {
            drawList[k] = drawList[k - 1];
        }
        drawList[pos] = actor;
        drawCount++;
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

    private static void swapAltAction(GameActor actor) {
        // Actions 0, 5 and 32 map to 49, 47 and 48 when altLabels is set, and back when it is
        // cleared. Other actions are left unchanged, so repeated calls are harmless.
        if (altLabels) {
            switch (actor.state) {
                case 0:
                    actor.state = 49;
                    break;
                case 5:
                    actor.state = 47;
                    break;
                case 32:
                    actor.state = 48;
                    break;
                default:
                    break;
            }
        } else {
            switch (actor.state) {
                case 47:
                    actor.state = 5;
                    break;
                case 48:
                    actor.state = 32;
                    break;
                case 49:
                    actor.state = 0;
                    break;
                default:
                    break;
            }
        }
    }

  private static int promoLabelX = 480;
  private static int marqueeX = 480;
  private static boolean showPlus;

  /**
   * Returns 0 when both deltas are 0; the signs of the inputs do not change the result.
   */
  public static int approxDistance(int dx, int dy) {
    int max;
    int distance = 0;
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
      distance = (max + min) - (min >> 1) - (min >> 2) + (min >> 3);
    }
    return distance;
  }

  private static void drawHealthBar(GameActor actor) {
    int fillWidth;
    int x = 140;
    int height = 0;
    // Kinds 27 and 53 draw no bar; 34, 61 and 72 (variant 1 only) use a 200x5 bar at (140,305)
    // whose maximum depends on selectedSlot or the level type.
    if (!(actor.kind2 == 27 || actor.kind2 == 53)) {
      int width;
      int maxHealth;
      int y;
      if (actor.kind2 == 34) {
        maxHealth = actor.kind == 0 ? GameActor.barMaxA[selectedSlot] : GameActor.barMaxB[selectedSlot];
        height = 5;
        width = 200;
        y = 305;
      } else if (actor.kind2 == 61) {
        maxHealth = levelTypes[levelIndex] == 4 ? GameActor.barMaxC[0] : GameActor.barMaxC[1];
        height = 5;
        width = 200;
        y = 305;
      } else if (actor.kind2 == 72) {
        if (actor.kind != 1) {
          return;
        }
        maxHealth = GameActor.barMaxD[selectedSlot];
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
      if ((fillWidth = width * actor.health / maxHealth) == 0 && actor.health > 0) {
        fillWidth = 1;
      }
      graphics.fillRect(x + 1, y + 1, fillWidth, height - 1);
    }
  }

  static String getLabel(int tableIndex, int subIndex) {
    // Entries 9 and 39 of table textIndexA come from rows 0 and 1 of table entryCount
    // whatever altLabels is.
    if (tableIndex == textIndexA) {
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
  public static void addEntity(GameActor actor) {
    actor.listIndex = -98;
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
      font.drawTextAt(graphics, getLabel(textIndexA, itemActions[menuType]), 240, 10, 17);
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
      label = getLabel(textIndexA, menuItems[menuType][0]) + " " + (subState + 1);
      // A zero byte at 116+subState changes the title palette here, replaces the status line with
      // label 86 and leaves the second soft key empty at the end.
      if (gameMode == 1 && saveData[subState + 116] == 0) {
        font.setPalette(2);
      } else {
        font.setPalette(1);
      }
      font.drawTextAt(graphics, label, 240, popupY, 3);
      if ((pointerDown || showPlus) && activeArea != null && activeArea.layer == 503) {
        fillGradient(graphics, 80, popupY + 48 - 29, 160, 14 + rows * 30, 13506560, -1429334016, 0);
        fillGradient(graphics, 240, popupY + 48 - 29, 160, 14 + rows * 30, -1429334016, 13506560, 0);
      }
      if (gameMode == 1) {
        bodyFont.setPalette(0);
        // Same index mapping as the non-mode-1 branch below: 4 and 6 are skipped.
        if (subState < 4) {
          bodyFont.drawTextAt(graphics, getLabel(optionBankId, subState + 0), 240, popupY + 48 - 9, 3);
        } else if (subState == 4) {
          bodyFont.drawTextAt(graphics, getLabel(optionBankId, subState + 0 + 1), 240, popupY + 48 - 9, 3);
        } else {
          bodyFont.drawTextAt(graphics, getLabel(optionBankId, subState + 0 + 2), 240, popupY + 48 - 9, 3);
        }
        bodyFont.setPalette(1);
        if (saveData[subState + 116] == 0) {
          bodyFont.drawTextAt(graphics, getLabel(textIndexA, 86), 240, popupY + 48 + 30 - 9, 3);
        } else {
          // save data holds little-endian shorts
          int offset = subState * 2 + 125;
          int low = saveData[offset] & 0xFF;
          // A stored value above zero picks label 82, zero or negative picks 83; the same short is
          // shown as a time further down.
          int labelIndex = (short) ((saveData[offset + 1] & 0xFF) << 8 | low) > 0 ? 0 : 1;
          bodyFont.drawTextAt(graphics, getLabel(textIndexA, labelIndex + 82), 240, popupY + 48 + 30 - 9, 3);
        }
        bodyFont.setPalette(0);
        bodyFont.drawTextAt(graphics, getLabel(textIndexA, 84), 160, popupY + 48 + 60 - 9, 3);
        // levelTimes has 11 entries, so subState must stay below 11 in mode 1.
        bodyFont.drawTextAt(graphics, formatTime(levelTimes[subState]), 360, popupY + 48 + 60 - 9, 3);
        bodyFont.drawTextAt(graphics, getLabel(textIndexA, 85), 160, popupY + 48 + 90 - 9, 3);
        int offset = subState * 2 + 125;
        int low = saveData[offset] & 0xFF;
        bodyFont.drawTextAt(graphics, formatTime((short) ((saveData[offset + 1] & 0xFF) << 8 | low)), 360, popupY + 48 + 90 - 9, 3);
      } else {
        bodyFont.setPalette(0);
        // Option text index skips entries 4 and 6: subState 0-3 map to 0-3, 4 maps to 5, 5 and
        // above add 2.
        int textIndex = subState < 4 ? subState : subState == 4 ? subState + 1 : subState + 2;
        bodyFont.drawTextAt(graphics, getLabel(optionBankId, textIndex), 240, popupY + 48 - 9, 3);
        bodyFont.setPalette(1);
        bodyFont.drawTextAt(graphics, getLabel(textIndexA, (subState < saveData[selectedSlot + 8] ? 0 : 1) + 82), 160, popupY + 48 + 30 - 9, 3);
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
        bodyFont.drawTextAt(graphics, percent + "%", 388, popupY + 48 + 30 - 9, 6);
        backdrop.drawGlyph(graphics, 10, 0, 378, popupY + 48 + 30 - 9 + 1, 0, 0, 0);
      }
      fillGradient(graphics, 240, popupY + 48 + rows * 30 - 15, 160, 1, -1427721419, 15119157, 0);
      fillGradient(graphics, 80, popupY + 48 + rows * 30 - 15, 160, 1, 15119157, -1427721419, 0);
      // Arrow frames alternate every 5 frames; the up arrow shows only past the first entry, the
      // down arrow only before the last.
      if (subState > 0) {
        backdrop.drawGlyph(graphics, 25, frameCounter % 10 < 5 ? 0 : 1, 240, popupY - 48 + 9, 0, 0, 0);
      }
      if (subState < itemCount - 1) {
        backdrop.drawGlyph(graphics, 26, frameCounter % 10 < 5 ? 0 : 1, 240, popupY + popupHeight - 9, 0, 0, 0);
      }
      // Click areas are added once, until menuBuilt is cleared: 501 above the popup, 502 below it,
      // 503 the popup body that the focus test above matches.
      if (!menuBuilt) {
        clickAreas.addElement(new ClickArea(170, popupY - 48 - 12 - 50, 140, 80, 501, (byte) 0));
        background = null;
        clickAreas.addElement(new ClickArea(170, popupY + popupHeight + 12 - 30, 140, 80, 502, (byte) 0));
        background = null;
        clickAreas.addElement(new ClickArea(100, popupY - 20, 280, popupHeight, 503, (byte) 0));
        background = null;
        menuBuilt = true;
      }
    } else {
      if (menuType == 0 || menuType == 3 || menuType == 1 || menuType == 5) {
        label = getLabel(textIndexA, menuItems[menuType][0]);
        font.measureText(label);
        yOff = BitmapFont.textHeight + 101 - 4;
        if (menuType == 0 || menuType == 3) {
          // Menus 0 and 3 paint their panels into backBuffer only while firstFrame is set; it is
          // cleared once menuPage is 0 or 3 after the rows are drawn.
          if (firstFrame) {
            backdrop.drawSequenceFrame(backBuffer, 41, 33, 85, 0, 0, 0);
          }
        } else {
          backdrop.drawSequenceFrame(graphics, 41, 33, 85, 0, 0, 0);
        }
        backdrop.drawGlyph(graphics, 25, frameCounter % 10 < 5 ? 0 : 1, 240, 75, 0, 0, 0);
        backdrop.drawGlyph(graphics, 26, frameCounter % 10 < 5 ? 0 : 1, 240, 285, 0, 0, 0);
      }
      // Types 0, 1, 3 and 5 show a three-row window starting at firstVisibleRow; other types show
      // every item and reset firstVisibleRow to 0.
      if (menuType == 0 || menuType == 3 || menuType == 1 || menuType == 5) {
        visibleCount = 3;
      } else {
        visibleCount = menuItems[menuType].length;
        firstVisibleRow = 0;
      }
      i = firstVisibleRow;
      int yPos = 0;
      while (i < firstVisibleRow + visibleCount) {
        if ((pointerDown || showPlus) && activeArea != null && i == activeArea.layer) {
          drawDialogFrame(yOff + yPos * 54);
        }
        yPos++;
        i++;
      }
      yPos = 0;
      i = firstVisibleRow;
      while (i < firstVisibleRow + visibleCount) {
        label = getLabel(textIndexA, menuItems[menuType][i]);
        font.measureText(label);
        if (!menuBuilt) {
          if (menuType == 0 || menuType == 3 || menuType == 1 || menuType == 5) {
            clickAreas.addElement(new ClickArea(190, 25, 100, 80, 501, (byte) 0));
            background = null;
            clickAreas.addElement(new ClickArea(190, 255, 100, 80, 502, (byte) 0));
            background = null;
          }
          // List rows use their item index as click id, which is what activeArea.layer is
          // compared with; rows are 54 px apart.
          clickAreas.addElement(new ClickArea(80, (yOff - BitmapFont.textHeight + 4) + yPos * 54, 320, 46, i, (byte) 0));
          background = null;
          focusIndex = gameState;
          // menuBuilt is set only after the last visible row has its area, so one pass registers
          // the whole page.
          if (i == (firstVisibleRow + visibleCount) - 1) {
            menuBuilt = true;
          }
        }
        if ((pointerDown || showPlus) && activeArea != null && i == activeArea.layer) {
          drawDialogFrame(yOff + yPos * 54);
        }
        if (menuType == 0 || menuType == 3) {
          if (firstFrame) {
            backdrop.drawSequenceFrame(backBuffer, 42, 80, (yOff - BitmapFont.textHeight + 4) + yPos * 54, 0, 0, 0);
          }
        } else {
          backdrop.drawSequenceFrame(graphics, 42, 80, (yOff - BitmapFont.textHeight + 4) + yPos * 54, 0, 0, 0);
        }
        label = getLabel(textIndexA, menuItems[menuType][i]);
        if (Dialog.isDialogOpen() && menuItems[menuType][i] == 28) {
          if (Dialog.getDialogState() == 1) {
            label = getLabel(textIndexA, 91);
          } else if (Dialog.getDialogState() == 0) {
            label = getLabel(textIndexA, 90);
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
                inputStream.close();
              } catch (Exception ex) {
              }
            }
            Dialog.drawDialogImage(graphics, cachedImage, yOff - BitmapFont.textHeight / 2 + 8 + yPos * 54);
          }
        }
        if (menuItems[menuType][i] == 24) {
          font.drawTextAt(graphics, label + " : " + (isPaused ? getLabel(textIndexA, 22) : getLabel(textIndexA, 23)), 240, yOff + yPos * 54, 3);
        } else if (menuItems[menuType][i] == 87) {
          font.drawTextAt(graphics, label + " : " + (vibrationOn ? getLabel(textIndexA, 22) : getLabel(textIndexA, 23)), 240, yOff + yPos * 54, 3);
        } else if (menuItems[menuType][i] == 94) {
          // Unlike 24 and 87, this toggle shows label 22 when its flag is off.
          font.drawTextAt(graphics, label + " : " + (!altLabels ? getLabel(textIndexA, 22) : getLabel(textIndexA, 23)), 240, yOff + yPos * 54, 3);
        } else if (menuItems[menuType][i] == 28) {
          // Item 28 moves left 2 px per drawn frame unless the dialog state is 1, wrapping back to
          // 480 once below 0; the clip keeps it in a 256 px strip.
          graphics.setClip(112, yOff + yPos * 54 - 11, 256, 22);
          bodyFont.setPalette(0);
          if (subState == i) {
            font.drawTextAt(graphics, label, Dialog.getDialogState() != 1 ? (promoLabelX -= 2) : 240, yOff + yPos * 54, 3);
          } else {
            bodyFont.drawTextAt(graphics, label, Dialog.getDialogState() != 1 ? (promoLabelX -= 2) : 240, (yOff + yPos * 54) - 4, 3);
          }
          if (promoLabelX < 0) {
            promoLabelX = 480;
          }
          graphics.setClip(0, 0, 480, 320);
        } else if (BitmapFont.maxTextWidth > 270) {
          graphics.setClip(112, yOff + yPos * 54 - BitmapFont.textHeight, 256, BitmapFont.textHeight << 1);
          font.drawTextAt(graphics, label, marqueeX - 4, yOff + yPos * 54, 3);
          graphics.setClip(0, 0, 480, 320);
        } else {
          font.drawTextAt(graphics, label, 240, yOff + yPos * 54, 3);
        }
        yPos++;
        i++;
      }
      if (menuPage == 0 || menuPage == 3) {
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
          String goalText = getLabel(textIndexA, subState + 37);
          // Text wrapping to two or more lines scrolls up inside a 50 px strip, one px per frame
          // while its layout is taller than the strip, and restarts once textScroll passes the
          // measured value plus 50.
          if (bodyFont.getWrappedLines(goalText, 480) < 2) {
            bodyFont.drawTextWrapped(graphics, goalText, 240, 270, 470, 3);
          } else {
            graphics.setClip(0, 220, 480, 50);
            layout = bodyFont.layoutHeight(graphics, goalText, 270 - textScroll);
            if (layout > 50) {
              ++textScroll;
            }
            if (textScroll > bodyFont.getTextHeight(goalText, 470) + 50 && layout > 50) {
              textScroll = 0;
            }
            graphics.setClip(0, 0, 480, 320);
          }
        }
      } else if (menuType == 4 && subState > 0 && saveData[(subState + 6) - 1] == 0) {
        int layout;
        bodyFont.setPalette(0);
        String goalText = getLabel(textIndexA, subState + 32 - 1);
        if (bodyFont.getWrappedLines(goalText, 480) < 2) {
          bodyFont.drawTextWrapped(graphics, goalText, 240, 252, 470, 3);
        } else {
          graphics.setClip(0, 245, 480, 25);
          layout = bodyFont.layoutHeight(graphics, goalText, 270 - textScroll);
          if (layout > 25) {
            ++textScroll;
          }
          if (textScroll > bodyFont.getTextHeight(goalText, 470) + 25 && layout > 25) {
            textScroll = 0;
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
        drawMenuLabels(getLabel(textIndexA, 18), "", true, false);
        return;
      }
      playLabel = getLabel(textIndexA, 18);
    } else if (menuType == 8) {
      if (!(subState != 1 || allTimersDone())) {
        drawMenuLabels(getLabel(textIndexA, 18), "", true, false);
        return;
      }
      playLabel = getLabel(textIndexA, 18);
    } else if (menuType == 2) {
      if (!(gameMode != 1 || saveData[subState + 116] != 0)) {
        drawMenuLabels(getLabel(textIndexA, 18), "", true, false);
        return;
      }
      drawMenuLabels(getLabel(textIndexA, 18), getLabel(textIndexA, 88), true, false);
      return;
    } else {
      if (menuType == 5 || menuType == 6) {
        if (subState < 2) {
          playLabel = getLabel(textIndexA, 18);
        } else {
          playLabel = getLabel(textIndexA, 18);
        }
      } else if (menuType == 1 || menuType == 7 || menuType == 5 || menuType == 6) {
        playLabel = getLabel(textIndexA, 18);
      } else {
        playLabel = "";
      }
    }
    drawMenuLabels(playLabel, null, true, false);
  }

	public static int focusCenterX;
	public static int focusCenterY;
	private static int animTimer;
	public static boolean pendingExit;
	private static int mapPixelHeight;
	private static int menuTopY;
	private static int currentTextIndex = 1;

	public static void removeEntity(final GameActor actor) {
		if (actor == null) {
			return;
		}
		for (int i = 0; i < GameCore.entityCount; ++i) {
			if (GameCore.entities[i] == actor) {
				// Actors with slot -98 get no entityFlags write; any other slot is marked -99.
				if (actor.listIndex != -98) {
					GameCore.entityFlags[actor.listIndex] = -99;
				}
				GameCore.entities[i].releaseBuffers();
				GameCore.entities[i] = null;
				// The index goes onto the free stack for reuse. The first match returns, so an
				// actor listed twice needs two calls. Only the first entityCount entries are
				// searched.
				GameCore.freeSlots[GameCore.freeCount++] = i;
				return;
			}
		}
	}

	public static void changeScene(int newScene) {
		GameCore.clickAreas.removeAllElements();
		GameCore.overlayItems.removeAllElements();
		GameCore.leftSoftkeyText = null;
		GameCore.rightSoftkeyText = null;
		if (newScene == 21) {
			GameCore.savedFlags = 0;
		}
		if (newScene == 9 || newScene == 2) {
			GameCore.mapCanvas = null;
			GameCore.mapBuffer = null;
			GameCore.backBufferGraphics = null;
			GameCore.backBufferImage = null;
			GameCore.lastFocusX = -1;
			GameCore.lastFocusY = -1;
		}
		if (newScene == 9) {
			GameCore.textScroll = 93;
			stopCurrentTrack();
		} else if (newScene == 12 || newScene == 13) {
			stopCurrentTrack();
			GameCore.dialogPending = false;
			requestTransition(5, 1);
		} else if (newScene == 15) {
			stopCurrentTrack();
			GameCore.dialogPending = false;
			requestTransition(6, 1);
		} else if ((newScene == 8 || newScene == 21) && GameCore.gameState == 9) {
			GameCore.pendingExit = true;
			selectOption();
		} else if (newScene == 8 && GameCore.idleTimer == 17) {
			newScene = 17;
		}
		if (newScene == 6 || newScene == 20) {
			GameCore.scrollY = 280;
		}
		if (newScene == 6) {
			final String label = getLabel(GameCore.currentTextIndex, 0);
			final String version = GloftPOPZ.instance.getAppProperty("MIDlet-Version");
			// Replaces the first five-character "X.X.X" with a space and the MIDlet-Version
			// property. The result is written back into textTable, so later visits find no
			// placeholder.
			int pos = label.indexOf("X.X.X");
			if (pos != -1) {
				String prefix = label.substring(0, pos);
				pos += 5;
				GameCore.textTable[GameCore.currentTextIndex][0] = prefix + " " + version + label.substring(pos);
			}
		}
		if (newScene == 2) {
			// saveData is signed, so any nonzero value below 9, negatives included, selects 3.
			if (GameCore.saveData[GameCore.saveData[5] + 11] != 0 && GameCore.saveData[GameCore.saveData[5] + 11] < 9) {
				GameCore.menuPage = 3;
			} else {
				GameCore.menuPage = 0;
			}
			GameCore.subState = 0;
			GameCore.firstVisibleRow = 0;
			// Coming from one of these states keeps the current track; any other state stops it
			// and requests track 0.
			switch (GameCore.gameState) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 18:
			case 19:
			case 20:
			case 30:
				break;
			default:
				stopCurrentTrack();
				GameCore.dialogPending = false;
				requestTransition(0, 1);
				break;
			}
		}
		if (newScene == 14 || newScene == 7) {
			GameCore.dialogPending = false;
			stopCurrentTrack();
		}
		if (newScene == 14) {
			GameCore.menuPage = 1;
			GameCore.subState = 0;
			GameCore.firstVisibleRow = 0;
		}
		if (newScene == 9) {
			stopAllSounds();
			GameCore.pendingScene = null;
			GameCore.backgroundImage = null;
			GameCore.backBuffer = null;
			GameCore.bannerImage = null;
		}
		GameCore.hudVisible = false;
		// Uses newScene after the possible redirect to 17.
		if (newScene == 21 || newScene == 13 || newScene == 12 || newScene == 17 || newScene == 16) {
			GameCore.hudVisible = true;
		}
		if (GameCore.gameState != 21 || (GameCore.savedFlags & GameCore.accumFlags) == 0x0) {
			GameCore.frameFlags = 0;
			GameCore.accumFlags = 0;
			GameCore.keyFlags = 0;
			GameCore.clearFlags = 0;
			GameCore.hitFlags = 0;
			GameCore.extraFlags = 0;
			GameCore.dragCount = 0;
			GameActor.clearInputFlags();
		}
		GameCore.frameCounter = 0;
		GameCore.idleTimer = GameCore.gameState;
		GameCore.animTimer = GameCore.gameState;
		GameCore.gameState = newScene;
	}

	private static void applyLevelSetting(final int setting, final int argCount) {
		// Only argCount == 2 acts, and only setting from 0 to 3; other values do nothing.
		if (argCount != 1 && argCount == 2) {
			switch (setting) {
			case 0: {
				GameCore.fadeTarget = 160;
				break;
			}
			case 1: {
				GameCore.fadeTarget = 40;
				break;
			}
			case 2: {
				GameCore.fadeTarget = 0;
				break;
			}
			case 3: {
				changeScene(15);
				break;
			}
			}
		}
	}

	private static void updateCamera(final int mode) {
		final boolean findTarget = GameActor.findTarget();
		if (GameCore.pauseState == 0) {
			// The tilt keeps accumulating cameraDrift only while pauseState is 0.
			GameCore.cameraTilt += GameCore.cameraDrift;
		}
		if ((GameCore.defaultState & mode) != 0x0) {
			GameCore.player.reset();
			GameCore.cameraAnchor = null;
			GameCore.cursorY = 0;
			GameCore.cursorX = 0;
		}
		if (GameActor.altMode) {
			GameCore.followedActor = GameCore.enemy;
		} else {
			GameCore.followedActor = GameCore.player;
		}
		int maxStepX = 28;
		if (!GameCore.freeCamera) {
			boolean forceStepX;
			if ((GameCore.followedActor == GameCore.player
					&& (GameCore.followedActor.state == 30 || GameCore.followedActor.state == 31
							|| GameCore.followedActor.state == 32
							|| (GameActor.companion != null && GameActor.companion.kind2 == 34 && GameActor.companion.health > 0
									&& GameActor.companion.isOnLevelGround() && GameActor.companion.lifetime <= 180)
							|| GameCore.followedActor.state == 52 || GameCore.followedActor.state == 53
							|| GameCore.followedActor.state == 54 || GameCore.followedActor.state == 37
							|| GameCore.followedActor.state == 38 || GameCore.followedActor.state == 128
							|| GameCore.followedActor.state == 175 || GameCore.followedActor.state == 98
							|| GameCore.followedActor.state == 99 || GameCore.followedActor.state == 100
							|| GameCore.followedActor.state == 192 || GameCore.followedActor.state == 193
							|| GameCore.followedActor.state == 101
							|| (GameCore.followedActor.state >= 56 && GameCore.followedActor.state <= 63)
							|| GameCore.followedActor.state == 65 || GameCore.followedActor.kind2 == 37
							|| (GameCore.followedActor.child != null && GameCore.followedActor.child.kind2 == 47)))
					|| (GameCore.followedActor == GameCore.enemy
							&& (GameCore.followedActor.state == 9 || GameCore.followedActor.state == 19
									|| GameCore.followedActor.state == 20 || GameCore.followedActor.state == 22
									|| GameCore.followedActor.state == 23 || GameCore.followedActor.state == 24
									|| GameCore.followedActor.state == 25 || GameCore.followedActor.state == 33
									|| GameCore.followedActor.state == 34 || GameCore.followedActor.state == 35))) {
				forceStepX = true;
			} else {
				forceStepX = false;
			}
			boolean holdX = false;
			boolean holdY = false;
			if (GameCore.cameraAnchor != null && GameCore.cameraAnchor.hitBox != null) {
				switch (GameCore.cameraAnchor.anchorMode) {
				case 0: {
					GameCore.cameraX2 = GameCore.followedActor.posX - (GameCore.cameraAnchor.hitBox[2] - GameCore.cameraAnchor.posX);
					GameCore.cameraY2 = GameCore.followedActor.posY - (GameCore.cameraAnchor.hitBox[3] - GameCore.cameraAnchor.posY);
					forceStepX = (holdX = (holdY = true));
					break;
				}
				case 2: {
					// The offset of the hit box from the anchor actor becomes the followed actor's
					// place in the view. For example, hitBox[2] = 500 with x = 260 gives 240,
					// centring it horizontally. An offset of 1 holds that axis without moving it,
					// and 0 or less leaves the axis free.
					final int anchorOffsetX = GameCore.cameraAnchor.hitBox[2] - GameCore.cameraAnchor.posX;
					final int anchorOffsetY = GameCore.cameraAnchor.hitBox[3] - GameCore.cameraAnchor.posY;
					if (anchorOffsetX == 1) {
						holdX = true;
					} else if (anchorOffsetX > 1) {
						GameCore.cameraX2 = GameCore.followedActor.posX - anchorOffsetX;
						holdX = true;
					}
					if (anchorOffsetY == 1) {
						holdY = true;
						break;
					}
					if (anchorOffsetY > 1) {
						GameCore.cameraY2 = GameCore.followedActor.posY - anchorOffsetY;
						holdY = true;
						break;
					}
					break;
				}
				}
			}
			if (findTarget) {
				holdY = true;
			}
			// A nonzero cursorX is a one-shot target override, consumed here. 0 means none, so 0
			// itself cannot be requested.
			if (GameCore.cursorX != 0) {
				GameCore.cameraX2 = GameCore.cursorX;
				GameCore.cursorX = 0;
			} else if (!holdX) {
				if (GameCore.auxEntity != null && GameCore.auxEntity.tracking == 1 && GameCore.auxEntity.isOnLevelGround()) {
					GameCore.cameraX2 = (GameCore.auxEntity.posX + GameCore.followedActor.posX) / 2 - 240;
				} else if (GameCore.followedActor == GameCore.player
						&& (GameCore.followedActor.state == 30 || GameCore.followedActor.state == 31
								|| GameCore.followedActor.state == 32
								|| (GameCore.followedActor.state >= 56 && GameCore.followedActor.state <= 63)
								|| (GameCore.followedActor.state >= 71 && GameCore.followedActor.state <= 78)
								|| (GameCore.followedActor.state >= 137 && GameCore.followedActor.state <= 140)
								|| GameCore.followedActor.state == 142 || GameCore.followedActor.state == 133
								|| GameCore.followedActor.state == 134 || GameCore.followedActor.state == 65
								|| GameCore.followedActor.state == 37 || GameCore.followedActor.state == 38
								|| GameCore.followedActor.state == 128 || GameCore.followedActor.state == 175
								|| GameCore.followedActor.kind2 == 37)) {
					GameCore.cameraX2 = GameCore.followedActor.posX - 240;
				} else if (GameCore.followedActor.child != null && GameCore.followedActor.child.kind2 == 47) {
					GameCore.cameraX2 = GameCore.followedActor.posX - 240 + (GameCore.followedActor.facingLeft ? -48 : 48);
				} else if (GameActor.companion != null && GameActor.companion.kind2 == 34 && GameActor.companion.health > 0 && GameActor.companion.isOnLevelGround()
						&& GameActor.companion.lifetime <= 180) {
					GameCore.cameraX2 = (GameCore.followedActor.posX + GameActor.companion.posX - 480) / 2;
					maxStepX = 14;
				} else if (GameCore.enemy != null && (GameCore.enemy.state == 15 || GameCore.enemy.state == 9
						|| GameCore.enemy.state == 14 || GameCore.enemy.state == 13 || GameCore.enemy.state == 21
						|| GameCore.enemy.state == 27)) {
					GameCore.cameraX2 = (GameCore.followedActor.posX + GameCore.enemy.posX - 480) / 2;
				} else {
					// The actor sits 360 px from the left edge when facing left and 120 px when
					// facing right, leaving more view ahead of it.
					GameCore.cameraX2 = (GameCore.followedActor.facingLeft ? (GameCore.followedActor.posX - 360)
							: (GameCore.followedActor.posX - 120));
				}
			}
			if (GameCore.cursorY != 0) {
				GameCore.cameraY2 = GameCore.cursorY;
				GameCore.cursorY = 0;
				// A vertical override while the player is in phase 0 limits vertical steps to 7
				// for the next 10 frames instead of 28.
				if (GameCore.followedActor == GameCore.player && GameCore.followedActor.phase == 0) {
					GameCore.cooldown = 10;
				}
			} else if (!holdY) {
				if (GameCore.levelTypes[GameCore.levelIndex] != 4 && !GameCore.followedActor.grounded
						&& (!hasActiveTracks() || !GameCore.cinematic)) {
					GameCore.followedActor.snapToGrid();
				}
				if (GameCore.followedActor.state == 52) {
					GameCore.cameraY2 = GameCore.followedActor.posY - 160;
				} else if (GameCore.followedActor.state == 112 || GameCore.followedActor.state == 113
						|| GameCore.followedActor.state == 12
						|| (GameCore.followedActor.state >= 7 && GameCore.followedActor.state <= 11)
						|| (GameCore.followedActor.child != null && GameCore.followedActor.child.kind2 == 47)) {
					GameCore.cameraY2 = GameCore.followedActor.posY - 213;
				} else if (GameCore.enemy != null && (GameCore.enemy.state == 15 || GameCore.enemy.state == 9
						|| GameCore.enemy.state == 14 || GameCore.enemy.state == 13 || GameCore.enemy.state == 21
						|| GameCore.enemy.state == 27)) {
					GameCore.cameraY2 = (GameCore.followedActor.posY + GameCore.enemy.posY - 320) / 2;
				} else if ((GameCore.followedActor.state >= 71 && GameCore.followedActor.state <= 78)
						|| (GameCore.followedActor.state >= 137 && GameCore.followedActor.state <= 140)
						|| GameCore.followedActor.state == 142 || GameCore.followedActor.state == 133
						|| GameCore.followedActor.state == 134) {
					GameCore.cameraY2 = GameCore.followedActor.posY - 160;
				} else if (GameCore.followedActor == GameCore.enemy && GameCore.followedActor.state == 42) {
					GameCore.cameraY2 = GameCore.followedActor.posY - 160;
				} else if (GameCore.followedActor == GameCore.player
						&& (GameCore.followedActor.state == 164 || GameCore.followedActor.state == 165)) {
					if (GameCore.followedActor.bounds[1] < GameCore.cameraY2 + 96) {
						GameCore.cameraY2 = GameCore.followedActor.bounds[1] - 96;
					} else if (GameCore.followedActor.bounds[3] > GameCore.cameraY2 + 320 - 96) {
						GameCore.cameraY2 = GameCore.followedActor.bounds[3] + 96 - 320;
					}
				} else if (GameCore.levelTypes[GameCore.levelIndex] != 4
						&& (GameCore.followedActor.grounded || (GameCore.defaultState & mode) != 0x0)) {
					GameCore.cameraY2 = GameCore.followedActor.posY - 190;
				}
				if (GameCore.followedActor != GameCore.enemy || GameCore.followedActor.state != 42) {
					if (GameCore.followedActor.bounds[1] < GameCore.cameraY2 + 48) {
						GameCore.cameraY2 = GameCore.followedActor.bounds[1] - 48;
					} else if (GameCore.followedActor.bounds[3] > GameCore.cameraY2 + 320 - 48) {
						GameCore.cameraY2 = GameCore.followedActor.bounds[3] + 48 - 320;
					}
				}
			}
			if (GameCore.cameraAnchor != null && GameCore.cameraAnchor.camLimits != null
					&& GameCore.cameraAnchor.anchorMode == 1) {
				final int limitLeft = GameCore.cameraAnchor.camLimits[0];
				final int limitTop = GameCore.cameraAnchor.camLimits[1];
				final int limitRight = GameCore.cameraAnchor.camLimits[2];
				final int limitBottom = GameCore.cameraAnchor.camLimits[3];
				// The minimum limits are checked first, so when a limit span is narrower than the
				// view (480 by 320) the left or top limit wins.
				if (GameCore.cameraX2 < limitLeft) {
					GameCore.cameraX2 = limitLeft;
				} else if (GameCore.cameraX2 + 480 > limitRight) {
					GameCore.cameraX2 = limitRight - 480;
				}
				if (GameCore.cameraY2 < limitTop) {
					GameCore.cameraY2 = limitTop;
				} else if (GameCore.cameraY2 + 320 > limitBottom) {
					GameCore.cameraY2 = limitBottom - 320;
				}
			}
			// The horizontal step limit grows by one per frame while the followed actor's frame
			// keeps changing, up to maxStepX. It drops to maxStepX / 2 on a repeated frame.
			if (GameCore.lastFollowFrame != GameCore.followedActor.frameIndex) {
				if (GameCore.stepLimitX < maxStepX) {
					++GameCore.stepLimitX;
				}
			} else {
				GameCore.stepLimitX = maxStepX / 2;
			}
			if (GameCore.player.state == 60 || GameCore.player.state == 57 || GameCore.player.state == 58
					|| GameCore.player.state == 59 || GameCore.player.state == 62 || GameCore.player.state == 63
					|| GameCore.player.state == 56 || GameCore.player.state == 61) {
				GameCore.stepLimitX = 15;
			}
			GameCore.lastFollowFrame = GameCore.followedActor.frameIndex;
			if ((GameCore.defaultState & mode) != 0x0) {
				GameCore.cameraX = GameCore.cameraX2;
				GameCore.cameraY = GameCore.cameraY2;
				GameCore.followStepX = 0;
				GameCore.followStepY = 0;
				if (GameCore.levelTypes[GameCore.levelIndex] == 4) {
					GameCore.boundMinX = 0;
					GameCore.boundMaxX = 0;
					GameCore.boundMinY = 0;
					GameCore.boundMaxY = 320;
				} else {
					GameCore.boundMaxY = 0;
					GameCore.boundMaxX = 0;
					GameCore.boundMinY = 0;
					GameCore.boundMinX = 0;
				}
			} else {
				if (GameCore.followedActor.velX == 0 && (GameCore.bonusMapType & mode) == 0x0 && !forceStepX
						&& (GameCore.enemy == null
								|| (GameCore.enemy.state != 15 && GameCore.enemy.state != 9 && GameCore.enemy.state != 14
										&& GameCore.enemy.state != 13 && GameCore.enemy.state != 21
										&& GameCore.enemy.state != 27))) {
					GameCore.followStepX = 0;
				} else if (GameCore.levelTypes[GameCore.levelIndex] == 4) {
					GameCore.followStepX = GameCore.cameraX2 - GameCore.cameraX;
				} else {
					final int distanceX = GameCore.cameraX2 - GameCore.cameraX;
					final int limit = GameCore.stepLimitX;
					// Eases by half the remaining distance, capped at limit. A distance of 100
					// with limit 14 moves 14, and 10 moves 5. A distance of 1 gives a step of
					// 0, so the camera settles within a pixel.
					int step = distanceX / 2;
					if (step > limit) {
						step = limit;
					} else if (step < -limit) {
						step = -limit;
					}
					GameCore.followStepX = step;
				}
				int maxStepY;
				if (GameCore.cooldown > 0) {
					maxStepY = 7;
					--GameCore.cooldown;
				} else {
					maxStepY = 28;
				}
				final int stepY = (GameCore.cameraY2 - GameCore.cameraY) / 2;
				if (stepY > maxStepY) {
					GameCore.followStepY = maxStepY;
				} else if (stepY < -maxStepY) {
					GameCore.followStepY = -maxStepY;
				} else {
					GameCore.followStepY = stepY;
				}
				GameCore.cameraX += GameCore.followStepX;
				GameCore.cameraY += GameCore.followStepY;
			}
			if (findTarget) {
				GameCore.cameraY = (GameCore.cameraY2 = GameActor.current.posY - 320);
			}
		}
		// keep the view inside the map
		if (GameCore.cameraX < 0) {
			GameCore.cameraX = 0;
			GameCore.followStepX = 0;
		} else if (GameCore.cameraX > GameCore.mapPixelWidth - 480) {
			GameCore.cameraX = GameCore.mapPixelWidth - 480;
			GameCore.followStepX = 0;
		}
		if (GameCore.cameraY < 0) {
			GameCore.cameraY = 0;
			GameCore.followStepY = 0;
		} else if (GameCore.cameraY > GameCore.mapPixelHeight - 320) {
			GameCore.cameraY = GameCore.mapPixelHeight - 320;
			GameCore.followStepY = 0;
		}
		// While the intro runs, the view is centred horizontally on the followed actor, overriding
		// every clamp above.
		if (GameCore.introTimer > 0) {
			GameCore.cameraX = GameCore.followedActor.posX - 240;
			GameCore.cameraY = GameCore.cameraY2;
			GameCore.followStepX = 0;
		} else if (!hasActiveTracks()) {
			// A bound of 0 means no bound, so a real bound at 0 cannot be expressed. These bounds
			// are ignored during a boss.
			if (GameCore.boundMinX > 0 && GameCore.cameraX < GameCore.boundMinX) {
				GameCore.cameraX = GameCore.boundMinX;
				GameCore.followStepX = 0;
			} else if (GameCore.boundMaxX > 0 && GameCore.cameraX > GameCore.boundMaxX - 480) {
				GameCore.cameraX = GameCore.boundMaxX - 480;
				GameCore.followStepX = 0;
			}
			if (GameCore.boundMinY > 0 && GameCore.cameraY < GameCore.boundMinY) {
				GameCore.cameraY = GameCore.boundMinY;
				GameCore.followStepY = 0;
			} else if (GameCore.boundMaxY > 0 && GameCore.cameraY > GameCore.boundMaxY - 320) {
				GameCore.cameraY = GameCore.boundMaxY - 320;
				GameCore.followStepY = 0;
			}
		}
		// State 21 reports zero steps, but the position has already moved this frame.
		if (GameCore.gameState == 21) {
			GameCore.followStepX = 0;
			GameCore.followStepY = 0;
		}
		// shake the view vertically
		if (GameCore.shakeAmount > 0) {
			if (GameCore.steadyShake) {
				GameCore.cameraY += ((GameCore.frameCounter % 2 >= 1) ? GameCore.shakeAmount : (-GameCore.shakeAmount));
			} else {
				int shake = GameCore.shakeAmount;
				if ((GameCore.shakeAmount & 0x1) != 0x0) {
					shake = -shake;
				}
				GameCore.cameraY += shake;
				--GameCore.shakeAmount;
			}
		}
		// visible rectangle and focus point
		GameCore.counters[0] = GameCore.cameraX;
		GameCore.counters[1] = GameCore.cameraY;
		GameCore.counters[2] = GameCore.cameraX + 480;
		GameCore.counters[3] = GameCore.cameraY + 320;
		GameCore.focusCenterX = GameCore.cameraX + 240;
		GameCore.focusCenterY = GameCore.cameraY + 32;
	}

	private static void requestTransition(final int nextState, final int nextSubState) {
		// Ignored unless paused, the index is non-negative with a player present, and it differs
		// from currentScene. Otherwise nothing is queued.
		if (GameCore.isPaused && nextState >= 0 && GameCore.players[nextState] != null
				&& nextState != GameCore.currentScene) {
			GameCore.nextState = nextState;
			GameCore.nextSubState = nextSubState;
			GameCore.stopRequested = true;
			GameCore.trackDue = true;
		}
	}

	private static void loadBackground(final int n) {
		try {
			loadResource("/1");
			final BitmapFont sheet = new BitmapFont();
			final int size = readChunkSize(2);
			byte[] data;
			// A negative chunk size passes null to loadFontData.
			if (size < 0) {
				data = null;
			} else {
				data = new byte[size];
				readBytes(data, 0, data.length);
			}
			sheet.loadFontData(data, 0);
			GameCore.hudSprite = sheet;
			GameCore.hudSprite.loadFrameRange(0, 0, -1, -1);
			GameCore.backgroundImage = new BitmapSurface(Bitmap.createBitmap(480, 320, Bitmap.Config.RGB_565));
			final CanvasGraphics canvas = GameCore.backgroundImage.beginDraw();
			GameCore.backBuffer = canvas;
			final int width = GameCore.hudSprite.frameImages[0][0].width;
			final int height = GameCore.hudSprite.frameImages[0][0].height;
			for (int i = 0; i < GameCore.hudSprite.frameImages[0].length; ++i) {
				// Frames are laid out in three columns: frame 4 goes to (width, height), at column
				// 1, row 1.
				canvas.drawImageTransformed(GameCore.hudSprite.frameImages[0][i], 0, 0, width, height, 0, i % 3 * width,
						i / 3 * height, 0);
			}
			final BitmapFont sheet2 = new BitmapFont();
			final int size2 = readChunkSize(3);
			byte[] data2;
			if (size2 < 0) {
				data2 = null;
			} else {
				data2 = new byte[size2];
				readBytes(data2, 0, data2.length);
			}
			sheet2.loadFontData(data2, 0);
			GameCore.hudSprite = sheet2;
			GameCore.hudSprite.loadFrameRange(0, 0, -1, -1);
			// Keeps only chunk 3's first frame and drops the sheet's reference to it.
			GameCore.pendingScene = GameCore.hudSprite.frameImages[0][0];
			GameCore.hudSprite.frameImages[0][0] = null;
			GameCore.hudSprite = null;
			if (GameCore.resourceStream != null) {
				GameCore.resourceStream.close();
				GameCore.resourceStream = null;
			}
			GameCore.bytesRead = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void drawSnowflakes(final int centerX, final int centerY) {
		if (GameCore.levelTypes[GameCore.levelIndex] == 4) {
			GameCore.graphics.setClip(0, 0, 480, 320);
			GameCore.graphics.setColor(16777215);
			for (int i = 0; i < 10; ++i) {
				// The speed grows by speed * (cameraDrift * 32 / -2048) / 256 per frame. With
				// cameraDrift at -2048 that is 1/8, so a speed of 128 becomes 144 and the flake
				// drifts outward until it passes 256 and restarts.
				GameCore.rainSpeeds[i] += GameCore.rainSpeeds[i] * (GameCore.cameraDrift * 32 / -2048) >> 8;
				if (GameCore.rainSpeeds[i] >= 256) {
					GameCore.rainSpeeds[i] = random(20, 128);
				}
				final int radius = GameCore.rainSpeeds[i] * 140 >> 8;
				final int angle = GameCore.rainAngles[i];
				final int x = (GameCore.sinTable[angle & 0xFF] * radius >> 8) + 240;
				// Indices wrap at 256, and 64 - angle is the quarter-turn complement, giving the
				// other axis. The result is negated because screen y grows downward; flakes spread
				// around (240, 140) with a radius of speed * 140 / 256, for example 70 at speed
				// 128.
				final int y = -(radius * GameCore.sinTable[64 - angle & 0xFF] >> 8) + 140;
				final int size = GameCore.rainSpeeds[i] / 64;
				// Size is speed / 64, at least 1 pixel.
				GameCore.graphics.fillRect(x, y, (size < 1) ? 1 : size, (size < 1) ? 1 : size);
			}
		}
	}

	/**
	 * scoreIndex must be 0 to 4, the length of scores.
	 */
	public static void countKill(final int scoreIndex) {
		++GameCore.scores[scoreIndex];
	}

	private static void drawProgressBar(final int progress) {
		GameCore.graphics.setClip(0, 280, 480, 40);
		GameCore.graphics.setColor(4737096);
		GameCore.graphics.fillRect(0, 280, 480, 2);
		if (progress > 0) {
			GameCore.graphics.setColor(16711680);
			// progress counts out of 88: 44 gives a 240 px bar and "50%", and 88 fills all 480 px.
			GameCore.graphics.fillRect(0, 280, progress * 480 / 88, 2);
		}
		GameCore.font.drawTextAt(GameCore.graphics, progress * 100 / 88 + "%", 240, 290, 17);
	}

// Core game state with the menu, touch input and resource-loading routines that work on it.

	private static final int KEY1 = 131072 /* 0x20000 */, KEY2 = 262144 /* 0x40000 */, KEY3 = 1048576 /* 0x100000 */,
			KEY6 = 327712 /* 0x50020 */;

	private static void runMenuAction(int menuKey) {
		// While introDone is set, the highlighted item is waiting for confirmation. KEY1 cancels
		// it, and KEY2 performs the item at subState.
		if (introDone) {
			int actionFlags = ((KEY1 & keyFlags) != 0) ? 1 : 0;
			if (actionFlags != 0) {
				introDone = false;
				frameCounter = 0;
			} else {
				actionFlags = ((KEY2 & keyFlags) != 0) ? 1 : 0;
				if (actionFlags != 0) {
					playSound(19, true);
					introDone = false;
					if (menuItems[menuKey][subState] == 8) {
						gameState = 11;
					} else if (menuItems[menuKey][subState] == 13) {
						resetState(false);
					} else if (menuItems[menuKey][subState] == 0) {
						resetGameState2();
						changeScene(2);
					} else if (menuItems[menuKey][subState] == 80) {
						resetSaveData();
					} else if (menuItems[menuKey][subState] == 29 || menuItems[menuKey][subState] == 30
							|| menuItems[menuKey][subState] == 31) {
						// This erases the selected save slot. For slot 1 it clears bytes 9, 12 and
						// 15, then 26 to 34, then 179 to 196. The result is saved before a new
						// game starts at level 0.
						goNextScreen();
						saveData[selectedSlot + 8] = 0;
						saveData[selectedSlot + 11] = 0;
						saveData[selectedSlot + 14] = 0;
						for (int y = 0; y < 9; y++) {
							saveData[(selectedSlot * 9) + 17 + y] = 0;
							saveData[(selectedSlot * 9 * 2) + 161 + (y * 2) + 0] = 0;
							saveData[(selectedSlot * 9 * 2) + 161 + (y * 2) + 1] = 0;
						}
						accessSaveData(true);
						pendingScene = null;
						backgroundImage = null;
						levelIndex = 0;
						changeScene(9);
					}
				}
			}
		} else if (((KEY1 & keyFlags) != 0) || (menuKey == 1 && (KEY3 & keyFlags) != 0)) {
			if (menuKey == 2 || menuKey == 7 || menuKey == 5 || menuKey == 6 || menuKey == 4 || menuKey == 8) {
				goNextScreen();
				if (menuKey == 5) {
					// menuPage 3 is chosen only when the current slot's saved level is nonzero
					// and below 9.
					menuPage = saveData[saveData[5] + 11] != 0 && saveData[saveData[5] + 11] < 9 ? 3 : 0;
				}
			} else if (menuKey == 1) {
				changeScene(8);
				selectOption();
			}
		} else if ((KEY6 & keyFlags) != 0) {
			if (menuKey == 2) {
				// In gameMode 1 a level can be picked only if its unlock byte at 116 + index is
				// nonzero.
				if (gameMode != 1 || saveData[subState + 116] != 0) {
					playSound(19, true);
					// subState is copied first, so that levelIndex receives the entry that was
					// highlighted when the player confirmed.
					int i = subState;
					goNextScreen();
					goNextScreen();
					pendingScene = null;
					backgroundImage = null;
					levelIndex = i;
					changeScene(9);
				}
			} else {
				if (gameState == 2 && (menuPage == 0 || menuPage == 3)) {
					backgroundImage = null;
					backBuffer = null;
					isReady = true;
					firstFrame = true;
					loadBackground(0);
					drawFadeStrip(0, 0, 480, 320, -1342177280);
				}
				switch (menuItems[menuKey][subState]) {
					case 0:
						introDone = true;
						break;

					case 1:
						pushState();
						subState = 0;
						firstVisibleRow = 0;
						menuPage = 4;
						gameMode = 0;
						cheatMode = false;
						break;

					case 2:
						gameMode = 0;
						selectedSlot = saveData[5];
						byte slotLevel = saveData[selectedSlot + 11];
						pendingScene = null;
						backgroundImage = null;
						levelIndex = slotLevel;
						changeScene(9);
						break;

					case 3:
						gameMode = 0;
						pushState();
						subState = 0;
						menuPage = 4;
						cheatMode = true;
						break;

					case 4:
						pushState();
						subState = 0;
						menuPage = gameState == 14 ? 6 : 5;
						break;

					case 5:
						pushState();
						changeScene(4);
						subState = 0;
						lastPage = 0;
						break;

					case 6:
						pushState();
						subState = 0;
						menuPage = 7;
						break;

					case 7:
						pushState();
						changeScene(6);
						break;

					case 8:
						introDone = true;
						break;

					case 12:
						changeScene(8);
						selectOption();
						break;

					case 13:
						introDone = true;
						break;

					case 24:
						// Sound state and music state are always toggled together.
						isPaused = !isPaused;
						musicOn = !musicOn;
						frameCounter = 0;
						if (!isPaused) {
							stopCurrentTrack();
							currentScene = -1;
						} else if (gameState == 2) {
							requestTransition(0, 1);
						} else {
							playSound(36, false);
						}
						break;

					case 28:
						if (Dialog.canOpen()) {
							saveData[0] = 1;
							accessSaveData(true);
							pushState();
							changeScene(7);
							Dialog.show((getLabel(textIndexA, 26)) + "...", menuCursor);
						}
						break;

					case 29:
					case 30:
					case 31:
						selectedSlot = subState;
						// Slots 1 and 2 can be used only when their flag bytes, 6 and 7, are
						// nonzero.
						if ((selectedSlot == 1 && saveData[6] == 0) || (selectedSlot == 2 && saveData[7] == 0)) {
							return;
						}
						if (cheatMode) {
							// The starting item count is one more than the slot's saved value,
							// capped at 9.
							itemCount = saveData[selectedSlot + 8] + 1;
							if (itemCount > 9) {
								itemCount = 9;
							}
							pushState();
							subState = 0;
							menuPage = 2;
						} else if (saveData[selectedSlot + 8] > 0) {
							introDone = true;
						} else {
							goNextScreen();
							pendingScene = null;
							backgroundImage = null;
							levelIndex = 0;
							changeScene(9);
						}
						break;

					case 34:
						pushState();
						subState = 0;
						menuPage = 8;
						break;

					case 35:
						gameMode = 1;
						itemCount = 9;
						pushState();
						subState = 0;
						menuPage = 2;
						break;

					case 36:
						gameMode = 2;
						if (allTimersDone()) {
							goNextScreen();
							pendingScene = null;
							backgroundImage = null;
							levelIndex = 0;
							changeScene(9);
							break;
						}
						// An invalid selection returns here without playing the confirm sound.
						return;

					case 46:
					case 47:
						bonusCount = subState;
						pushState();
						changeScene(5);
						subState = 0;
						break;

					case 80:
						introDone = true;
						break;

					case 87:
						vibrationOn = !vibrationOn;
						frameCounter = 0;
						// Byte 3 stores the inverse of vibrationOn. Byte 4, below, stores altLabels
						// directly.
						saveData[3] = (byte) (vibrationOn ? 0 : 1);
						accessSaveData(true);
						break;

					case 92:
						pushState();
						changeScene(28);
						break;

					case 94:
						altLabels = !altLabels;
						frameCounter = 0;
						saveData[4] = (byte) (altLabels ? 1 : 0);
						accessSaveData(true);
						break;
				}
				playSound(19, true);
			}
		}
	}

	private static void loadLayers(int step) throws IOException {
		// Levels of type 4 skip building and caching the base layers. They are also the only
		// levels whose layerIndexA entries are -1 (levels 2 and 5), so those entries are never
		// read.
		if (levelTypes[levelIndex] == 4 && (step == 0 || step == 2)) {
			return;
		}
		// step == 0 must run before step == 2, because step 2 caches palettes on the fonts built
		// here.
		// Each level uses three consecutive layerIndexA entries, starting at levelIndex * 3.
		if (step == 0) {
			loadResource("/15");
			int chunkId = layerIndexA[(levelIndex * 3) + 0];
			BitmapFont layer = new BitmapFont();
			byte[] data;
			int size = readChunkSize(chunkId);
			if (size < 0) {
				data = null;
			} else {
				data = new byte[size];
				readBytes(data, 0, data.length);
			}
			layer.loadFontData(data, 0);
			baseLayers[0] = layer;
			chunkId = layerIndexA[(levelIndex * 3) + 1];
			layer = new BitmapFont();
			size = readChunkSize(chunkId);
			if (size < 0) {
				data = null;
			} else {
				data = new byte[size];
				readBytes(data, 0, data.length);
			}
			layer.loadFontData(data, 0);
			baseLayers[1] = layer;
			chunkId = layerIndexA[(levelIndex * 3) + 2];
			layer = new BitmapFont();
			size = readChunkSize(chunkId);
			if (size < 0) {
				data = null;
			} else {
				data = new byte[size];
				readBytes(data, 0, data.length);
			}
			layer.loadFontData(data, 0);
			baseLayers[2] = layer;
		} else if (step == 1) {
			// step == 1 closes "/15" and resets bytesRead before the next resource is opened.
			fullRedraw = true;
			if (resourceStream != null) {
				resourceStream.close();
				resourceStream = null;
			}
			bytesRead = 0;
		} else if (step == 2) {
			int palette = layerIndexB[(levelIndex * 3) + 0];
			baseLayers[0].setPalette(palette);
			baseLayers[0].loadFrameRange(palette, 0, -1, -1);
			baseLayers[0].releaseRawData();
			palette = layerIndexB[(levelIndex * 3) + 1];
			baseLayers[1].setPalette(palette);
			baseLayers[1].loadFrameRange(palette, 0, -1, -1);
			baseLayers[1].releaseRawData();
			baseLayers[2].loadFrameRange(0, 0, -1, -1);
			baseLayers[2].releaseRawData();
		}
	}

	// Registers a touch on the button centred at (x, y) when the cursor lies inside its box.
	public static void checkTouchButton(int x, int y) {
		// The hit box spans 38 pixels, from x - 20 to x + 18. For a button at (100, 100) it covers
		// 80 to 118 on both axes.
		int[] box = { x - 20, y - 20, x + 18, y + 18 };
		if (GameActor.containsPoint(pressX, pressY, box)) {
			hitFlags |= keyToAction(5);
			// In gameState 8, any hit other than KEY1 clears all pending input before it is
			// recorded.
			if (hasActiveTracks() && hitFlags != KEY1 && gameState == 8) {
				frameFlags = 0;
				accumFlags = 0;
				keyFlags = 0;
				clearFlags = 0;
				hitFlags = 0;
				extraFlags = 0;
				dragCount = 0;
				GameActor.clearInputFlags();
			}
			hitTimer = 5;
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
		}
	}

	/**
	 * The player is checked first. Only the first entityCount slots are searched, and null is
	 * returned when no id matches.
	 */
	public static GameActor findActor(int id) {
		if (player == null || player.stageId != id) {
			for (int k = 0; k < entityCount; k++) {
				if (entities[k] != null && entities[k].stageId == id) {
					return entities[k];
				}
			}
			return null;
		}
		return player;
	}

	// Handles touch turning of the player and draws the touch cursor and on-screen controls.
	public static void drawTouchOverlay(int x, int y) {
		if (!ended && gameState == 8) {
			if (pointerDown && !pointerReleased && levelTypes[levelIndex] != 4) {
				boolean canTurn;
				if (player.state != 42 && player.state != 44) {
					// Tiles are 24 pixels wide. The player may turn when both top corners are on
					// tile 4, or when either corner is on tile 3 or 5.
					int tileLeft = getTile(player.bounds[0] / 24, player.bounds[1] / 24);
					int tileRight = getTile(player.bounds[2] / 24, player.bounds[1] / 24);
					if ((tileLeft != 4 || tileRight != 4) && tileLeft != 3 && tileRight != 3 && tileLeft != 5
							&& tileRight != 5) {
						canTurn = false;
					} else {
						canTurn = true;
					}
				} else if (player.parent == null || (player.parent.kind == 1
						? (player.bounds[0] <= player.parent.bounds[0] || !player.facingLeft)
								&& (player.bounds[2] >= player.parent.bounds[2] || player.facingLeft)
						: player.parent.kind != 0)) {
					canTurn = false;
				} else {
					canTurn = true;
				}
				if (canTurn) {
					// The cursor is in screen space, so the camera offset is added to get world
					// coordinates.
					int tile = getTile((pressX + cameraX) / 24, (pressY + cameraY) / 24);
					if (tile == 4 || tile == 3 || tile == 5) {
						if (pressX + cameraX < player.bounds[0]) {
							player.facingLeft = true;
						} else if (pressX + cameraX > player.bounds[2]) {
							player.facingLeft = false;
						}
						// All pending input is dropped so that only the turn action, held for 14
						// ticks, is applied.
						frameFlags = 0;
						accumFlags = 0;
						keyFlags = 0;
						clearFlags = 0;
						hitFlags = 0;
						extraFlags = 0;
						dragCount = 0;
						GameActor.clearInputFlags();
						hitTimer = 14;
						hitFlags |= keyToAction(14);
						accumFlags |= hitFlags;
						frameFlags |= hitFlags;
					}
				}
			}
			if (pointerDown && !pointerReleased) {
				if (!collided) {
					graphics.setColor(5100522);
				} else {
					graphics.setColor(16711680);
				}
				// Four nested circles, each one pixel smaller, draw a ring four pixels thick. It
				// is red while collided is set.
				graphics.drawEllipse(pressX - radius / 2, pressY - radius / 2, radius, radius, 0);
				graphics.drawEllipse(pressX - (radius - 1) / 2, pressY - (radius - 1) / 2, radius - 1, radius - 1, 0);
				graphics.drawEllipse(pressX - (radius - 2) / 2, pressY - (radius - 2) / 2, radius - 2, radius - 2, 0);
				graphics.drawEllipse(pressX - (radius - 3) / 2, pressY - (radius - 3) / 2, radius - 3, radius - 3, 0);
				// While touching, the ring grows by 2 per frame until it reaches 21 or 22.
				if (radius < 21) {
					radius += 2;
				}
			} else if (radius >= 16) {
				if (!collided) {
					graphics.setColor(5100522);
				} else {
					graphics.setColor(16711680);
				}
				graphics.drawEllipse(pressX - radius / 2, pressY - radius / 2, radius, radius, 0);
				graphics.drawEllipse(pressX - (radius - 1) / 2, pressY - (radius - 1) / 2, radius - 1, radius - 1, 0);
				graphics.drawEllipse(pressX - (radius - 2) / 2, pressY - (radius - 2) / 2, radius - 2, radius - 2, 0);
				graphics.drawEllipse(pressX - (radius - 3) / 2, pressY - (radius - 3) / 2, radius - 3, radius - 3, 0);
				// After release, the ring shrinks by 2 per frame until the radius drops below 16.
				radius -= 2;
			}
			// The list is emptied once addCount reaches 200.
			if (addCount >= 200) {
				clickAreas.removeAllElements();
				addCount = 0;
			}
			// This draws the 3 by 3 grid of pad cells.
			drawDialogFramePart(x, y, 0, 0);
			drawDialogFramePart(x, y, 0, 1);
			drawDialogFramePart(x, y, 0, 2);
			drawDialogFramePart(x, y, 1, 0);
			drawDialogFramePart(x, y, 1, 1);
			drawDialogFramePart(x, y, 1, 2);
			drawDialogFramePart(x, y, 2, 0);
			drawDialogFramePart(x, y, 2, 1);
			drawDialogFramePart(x, y, 2, 2);
			if (altLabels) {
				if (levelTypes[levelIndex] == 4 && pauseState != 2) {
					addCommand(425, 222, 50, 50, fillColor, 13);
				} else if (GameActor.touchButtonsShown && buttonSprite1.posX == 437 && buttonSprite1.posY == 250) {
					addCommand(385, 262, 44, 44, fillColor, 12);
					addCommand(428, 222, 44, 44, fillColor, 13);
				}
			}
		}
	}

	private static GameActor findEnemy(int id) {
		for (int k = 0; k < bulletCount; k++) {
			if (enemyList[k] != null && enemyList[k].stageId == id) {
				return enemyList[k];
			}
		}
		return null;
	}

	private static void loadLevelPack(int level) throws IOException {
		loadResource(resourceNames[level]);
		int size = readChunkSize(0);
		byte[] data;
		if (size < 0) {
			data = null;
		} else {
			data = new byte[size];
			readBytes(data, 0, data.length);
		}
		int pageSize = readChunkSize(13);
		byte[] pages;
		if (pageSize < 0) {
			pages = null;
		} else {
			pages = new byte[pageSize];
			readBytes(pages, 0, pages.length);
		}
		// Both chunks are read before the stream is closed. chunkData and the page table are set
		// only after that.
		if (resourceStream != null) {
			resourceStream.close();
			resourceStream = null;
		}
		bytesRead = 0;
		chunkData = data;
		loadPageTable(pages);
	}

	// Runs one loading step; returns true once all steps are done.
	private static boolean loadStep(int step) {
		try {
			if (step == 11) {
				int textId = firstEntryIndex + levelIndex;
				loadResource("/14");
				int size = readChunkSize(textId);
				byte[] data;
				if (size < 0) {
					data = null;
				} else {
					data = new byte[size];
					readBytes(data, 0, data.length);
				}
				if (resourceStream != null) {
					resourceStream.close();
					resourceStream = null;
				}
				bytesRead = 0;
				loadTextTable(textId, data);
			} else if (step == 12) {
				initMapBuffer();
			} else if (step == 13) {
				loadLevelData(levelIndex);
			} else if (step < 18) {
				// Steps below 11 also arrive here, with a negative index that loadLayers ignores.
				loadLayers(step - 14);
			} else if (step == 18) {
				loadLevelPack(levelIndex);
			} else if (step == 19) {
				loadResource("/3");
				markUsedSprites();
				try {
					if (buttonSpriteB == null) {
						BitmapFont sprite = new BitmapFont();
						int size = readChunkSize(1);
						byte[] data;
						if (size < 0) {
							data = null;
						} else {
							data = new byte[size];
							readBytes(data, 0, data.length);
						}
						sprite.loadFontData(data, 0);
						buttonSpriteB = sprite;
						buttonSpriteB.loadFrameRange(0, 0, -1, -1);
						buttonSpriteB.releaseRawData();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (step < 73) {
				// Steps 20 to 72 map to sprite ids 0 to 52, which matches the 53 entries of
				// unlockTable.
				int spriteId = step - 20;
				if (spriteId == 37) {
					GameActor.initEntities();
				} else if (unlockTable[spriteId] == 1 || gameMode == 2) {
					// In gameMode 2 only this fixed set of sprite ids is loaded, whatever
					// unlockTable holds.
					if (gameMode == 2 && spriteId != 0 && spriteId != 20 && spriteId != 16 && spriteId != 36
							&& spriteId != 24 && spriteId != 41 && spriteId != 28 && spriteId != 7) {
						return false;
					}
					BitmapFont sprite = new BitmapFont();
					int size = readChunkSize(spriteId);
					byte[] data;
					if (size < 0) {
						data = null;
					} else {
						data = new byte[size];
						readBytes(data, 0, data.length);
					}
					sprite.loadFontData(data, 0);
					spriteSets[spriteId] = sprite;
					if (spriteId == 0) {
						spriteSets[spriteId].buildFrameImages(0, 0, 36);
						spriteSets[spriteId].loadFrameRange(0, 36, -1, -1);
						spriteSets[spriteId].releaseRawData();
					} else if (spriteId == 42) {
						spriteSets[spriteId].buildFrameImages(0, 0, -1);
						spriteSets[spriteId].releaseRawData();
					} else if (spriteId != 28 && spriteId != 8 && spriteId != 29 && spriteId != 26 && spriteId != 4
							&& spriteId != 49) {
						if (spriteId == 52) {
							return false;
						}
						for (int palette = 0; palette < spriteSets[spriteId].paletteCount; palette++) {
							spriteSets[spriteId].loadFrameRange(palette, 0, -1, -1);
						}
						spriteSets[spriteId].releaseRawData();
					}
				}
			} else if (step != 73 && step != 74 && step != 75) {
				if (step == 76) {
					BitmapFont sprite = new BitmapFont();
					int size = readChunkSize(26);
					byte[] data;
					if (size < 0) {
						data = null;
					} else {
						data = new byte[size];
						readBytes(data, 0, data.length);
					}
					sprite.loadFontData(data, 0);
					spriteSets[26] = sprite;
					spriteSets[26].loadFrameRange(0, 0, -1, -1);
					spriteSets[26].releaseRawData();
				} else if (step == 77) {
					if (levelTypes[levelIndex] == 4) {
						BitmapFont sprite = new BitmapFont();
						int size = readChunkSize(29);
						byte[] data;
						if (size < 0) {
							data = null;
						} else {
							data = new byte[size];
							readBytes(data, 0, data.length);
						}
						sprite.loadFontData(data, 0);
						spriteSets[29] = sprite;
						spriteSets[29].loadFrameRange(0, 0, -1, -1);
						spriteSets[29].releaseRawData();
					}
				} else if (step != 78 && step != 79) {
					if (step == 80) {
						if (resourceStream != null) {
							resourceStream.close();
							resourceStream = null;
						}
						bytesRead = 0;
					} else if (step == 82) {
						if (spriteSets[8] != null) {
							spriteSets[8].loadFrameRange(0, 0, -1, -1);
							spriteSets[8].releaseRawData();
						}
					} else if (step == 83) {
						if (spriteSets[52] != null) {
							spriteSets[52].loadFrameRange(0, 0, -1, -1);
							spriteSets[52].releaseRawData();
						}
						if (spriteSets[44] != null) {
							spriteSets[44].loadFrameRange(0, 0, -1, -1);
							spriteSets[44].releaseRawData();
						}
					} else if (step == 84) {
						if (spriteSets[28] != null) {
							spriteSets[28].loadFrameRange(0, 0, -1, -1);
							spriteSets[28].releaseRawData();
						}
					} else if (step == 85) {
						if (levelTypes[levelIndex] != 4) { initMapBuffer(); }
					} else if (step == 86) {
						if (levelTypes[levelIndex] == 4) {
							initRandomTables();
						}
					} else if (step == 87) {
						loadLevel(false);
					} else if (step > 87) {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	// Reads a chunk, then the map width and height stored as little-endian shorts in the next one.
	private static byte[] readMapChunk(int id) throws IOException {
		int size = readChunkSize(id);
		byte[] data;
		if (size < 0) {
			data = null;
		} else {
			data = new byte[size];
			readBytes(data, 0, data.length);
		}
		// This call is made only to move the stream to the next chunk, which holds the size
		// header. Each byte read is counted in bytesRead. For example, the bytes 0x40 0x01 give a
		// width of 0x0140, which is 320.
		readChunkSize(id + 1);
		int widthLow = resourceStream.read();
		if (widthLow >= 0) {
			bytesRead++;
		}
		int low = widthLow & 0xff;
		int widthHigh = resourceStream.read();
		if (widthHigh >= 0) {
			bytesRead++;
		}
		mapWidth = low | (widthHigh & 0xff) << 8;
		int heightLow = resourceStream.read();
		if (heightLow >= 0) {
			bytesRead++;
		}
		low = heightLow & 0xff;
		int heightHigh = resourceStream.read();
		if (heightHigh >= 0) {
			bytesRead++;
		}
		mapHeight = low | (heightHigh & 0xff) << 8;
		return data;
	}

	public static int stateTimer;
	private static long currentTime;
	private static long previousTime;

	private static boolean pauseGame;
	private static int loaded_ints;
	public static int menuValue;
	public static int menuValue2;
	public static int viewValue;
	private static boolean dragged;
	public static BitmapFont[] fonts;
	private static BitmapSurface scaledPlayer;
	public static int state;
	private static int lastState;
	private static int softkeyState;
	public static byte gameModeType;
	public static int gameSubMode;
	public static int bossCount;
	private static BitmapSurface backgroundSurface;
	private static int pauseMenuIndex;
	public static int playerState;
	public static boolean specialMode;
	public static int mapPixelWidth;

	private static int keyTypedFlags;
	private static int keyPressedFlags;
	private static int keyHandledFlags;
	private static int keyHeldFlags;
	private static int keyLatchFlags;
	private static int keyLastFlags;
	private static int keyReleasedFlags;
	private static int pressedButtonId;
	private static int releasedSoftkeyId;
	private static String leftSoftkeyText;
	private static String rightSoftkeyText;
	private static int pressX;
	private static int pressY;
	private static int releaseX;
	private static int releaseY;
	private static boolean pointerDown;
	private static boolean pointerReleased;
	private static int pointerKey;

	private static BitmapFont[] fontCache = new BitmapFont[3];
	static int inputSkipFrames = 2;
	public static int minOffset = -2048;
	private static int frameDivider = 2;
	private static int cacheIndex = -1;
	private static int layoutValue = 166;

	private static int tileSize = 24;

	private static int pendingIndex = -1;
	public static byte configByte = 52;
	private static int lastValue = -99999;

	private static String[] levelFiles = { "/5", "/6", "/7", "/8",
			"/9", "/10", "/11", "/12", "/13" };

	/**
	 * Per tile layer, one sprite index byte per map cell; 255 marks an empty cell.
	 */
	private static byte[][] layerData = new byte[3][];
	/**
	 * Per tile layer, two flag bits per map cell, four cells to a byte.
	 */
	private static byte[][] layerFlags = new byte[3][];

	public static int currentMusic;
	private static int resumeMusic;
	private static int touchAreasState;
	private static boolean drawTouchOverlay = true;
	public static volatile boolean directTouchMode;
	private static Vector softkeyAreas;

	private static ClickArea pressedArea;
	private static ClickArea releasedSoftkey;
	private static ClickArea pressedSoftkey;
	private static int touchedButton;
	private static int heldButton;
	private static boolean dragging;
	private static boolean touchBlocked;
	private static boolean redrawPending;

	private static void loadLevelData(int levelIndex)
			throws IOException
	{
		// Records 1, 4, 7 and 10 are always read. Records 6, 9 and 12 hold per-layer flags and may
		// be absent, in which case that layer's flags stay null.
		loadResource(levelFiles[levelIndex]);

		levelHeader = readMapChunk(1);

		// Each layer has a data record and an optional flag record
		layerData[0] = readMapChunk(4);
		// A negative length means the record is absent; no bytes are read for it.
		int length = readChunkSize(6);
		byte[] data;
		if (length < 0)
		{
			data = null;
		}
		else
		{
			data = new byte[length];
			readBytes(data, 0, data.length);
		}
		layerFlags[0] = data;

		layerData[1] = readMapChunk(7);
		int length1 = readChunkSize(9);
		byte[] data1;
		if (length1 < 0)
		{
			data1 = null;
		}
		else
		{
			data1 = new byte[length1];
			readBytes(data1, 0, data1.length);
		}
		layerFlags[1] = data1;

		layerData[2] = readMapChunk(10);
		int length2 = readChunkSize(12);
		byte[] data2;
		if (length2 < 0)
		{
			data2 = null;
		}
		else
		{
			data2 = new byte[length2];
			readBytes(data2, 0, data2.length);
		}
		layerFlags[2] = data2;

		// Pixel size is tiles times 24, e.g. 30 tiles give 720 pixels.
		mapPixelWidth = mapWidth * 24;

		// Type 4 levels always use a width of 21 tiles (504 pixels), whatever the map width is.
		if (levelTypes[levelIndex] == 4)
		{
			mapPixelWidth = 21 * 24;
		}

		mapPixelHeight = mapHeight * 24;

		// The stream is closed and the offset reset, so the next loadResource starts fresh.
		if (resourceStream != null)
		{
			resourceStream.close();
			resourceStream = null;
		}

		bytesRead = 0;

		// Header bytes of -1 are stored as 0, so later reads never see -1.
		for (int i = 0; i < levelHeader.length; i++)
		{
			if (levelHeader[i] == -1)
			{
				levelHeader[i] = 0;
			}
		}

		// -1 invalidates the cache left by the previous level.
		cacheIndex = -1;
	}

	@Override
	protected final void onKeyDown(int key)
	{
		// Key 7 and the digit keys are ignored
		if (key != 7 && (key < 48 || key > 57))
		{
			hitFlags |= keyToFlag(key);

			// In gameplay, during target action 177 or while a boss is counted, the press is
			// recorded but not latched or held. -131073 equals ~131072, so it covers every bit
			// except 131072.
			if (gameState == 8 && targetActor != null && targetActor.state == 177
					|| gameState == 8 && bossCount >= 1)
			{
				clearFlags(-131073);
			}
			else
			{
				accumFlags |= hitFlags;
				frameFlags |= hitFlags;
			}
		}
	}

	@Override
	protected final void onKeyUp(int key)
	{
		// The touch key is released together with the physical key. Held flags lose every bit
		// released so far, because extraFlags is not reset here.
		extraFlags |= keyToAction(pointerKey);
		extraFlags |= keyToFlag(key);

		frameFlags &= ~extraFlags;
	}

	// Pauses the playing track and any sound still playing, but keeps currentScene, so onHide can
	// still read which track was playing.
	private static void pauseAudio()
	{
		for (int i = 0; i < players.length; i++)
		{
			if (players[i] != null && players[i].getState() == 400)
			{
				players[i].pause();
			}
		}
	}

	// A cutscene has no pause menu to restart its music, so the track saved by onHide is played
	// again at once.
	private static void resumeSpecialMode()
	{
		playSound(resumeMusic, true);
	}

	@Override
	protected final void onHide()
	{
		pauseAudio();

		// The guard keeps a repeated hide from overwriting the saved music.
		if (!pauseGame)
		{
			pauseGame = true;
			resumeMusic = -1;

			// resumeMusic is set to -1 around the second pauseAudio and then restored to the track
			// that was playing. onShow uses it to restart music.
			int save = currentScene;
			pauseAudio();
			resumeMusic = save;

			// A touch button held when hidden is released, so it is not stuck down on return.
			if (heldButton != -1)
			{
				onKeyUp(heldButton);

				heldButton = -1;

				frameFlags = 0;
				accumFlags = 0;
				keyFlags = 0;
				clearFlags = 0;
				hitFlags = 0;
				extraFlags = 0;
				dragCount = 0;

				GameActor.clearInputFlags();
			}

			activeArea = null;
		}
	}

	@Override
	protected final void onShow()
	{
		if (pauseGame)
		{
			// States 1, 9, 15 and 26 keep their timer across a hide, so their progress is not
			// restarted.
			if (gameState != 1 && gameState != 9
					&& gameState != 15 && gameState != 26)
			{
				frameCounter = 0;
			}

			// Gameplay opens scene 14 on return, but only after the first input-skip frames. It
			// does not do so in sub-mode 1, while a boss is counted, or in boss special mode.
			// changeScene may reset resumeMusic, so it is saved around the call.
			if (gameState == 8 && (!hasActiveTracks() || !cinematic) && inputSkipFrames == 0
					&& gameSubMode != 1 && bossCount < 1)
			{
				pauseMenuIndex = 0;

				int save = resumeMusic;
				changeScene(14);
				resumeMusic = save;
			}
			else if (hasActiveTracks() && cinematic)
			{
				resumeSpecialMode();
			}

			// Resetting the clock keeps the hidden time out of the play-time total in run().
			currentTime = System.currentTimeMillis();
			pauseGame = false;

			if (resumeMusic == 0)
			{
				playSound(0, true);
				resumeMusic = -1;
			}

			frameFlags = 0;
			accumFlags = 0;
			keyFlags = 0;
			clearFlags = 0;
			hitFlags = 0;
			extraFlags = 0;
			dragCount = 0;

			GameActor.clearInputFlags();
		}
	}

	@Override
	public final void draw(CanvasGraphics g)
	{
		// Touch areas belong to one state. They are cleared on every state change and built again.
		if (touchAreasState != gameState)
		{
			clickAreas.removeAllElements();
			touchAreasState = gameState;
			menuBuilt = false;
		}

		int tappedId;
		// A tap is consumed once per frame. Its layer is exposed as pressedButtonId, or -1 when
		// there was none.
		if (pressedArea != null)
		{
			tappedId = pressedArea.layer;

			pressedArea = null;
		}
		else
		{
			tappedId = -1;
		}
		pressedButtonId = tappedId;

		int softkeyId;
		if (releasedSoftkey != null)
		{
			softkeyId = releasedSoftkey.layer;

			releasedSoftkey = null;
		}
		else
		{
			softkeyId = -1;
		}
		releasedSoftkeyId = softkeyId;

		try
		{
			GameCore.graphics = g;
			GameActor.graphics = g;
			stateTimer++;
			frameCounter++;

			switch (gameState)
			{
			case 0:
				loadGameData();
				break;
			case 1:
				updateLoading();
				break;
			case 2:
				drawPauseMenu();
				break;
			case 4:
				drawMainMenu();
				break;
			case 5:
				drawModeMenu();
				break;
			case 6:
			case 20:
				drawTextScreen();
				break;
			case 7:
				handleMenuInput();
				break;
			case 8:
				// Input is discarded for the first frames of gameplay
				if (inputSkipFrames > 0)
				{
					frameFlags = 0;
					accumFlags = 0;
					keyFlags = 0;
					clearFlags = 0;
					hitFlags = 0;
					extraFlags = 0;
					dragCount = 0;

					GameActor.clearInputFlags();
				}

				tickFrame();

				if (inputSkipFrames > 0)
				{
					inputSkipFrames--;
				}
				break;
			case 9:
				prepareGameScreen();
				break;
			case 12:
			case 13:
				drawMenu();
				break;
			case 14:
				drawGameFrame();
				break;
			case 15:
				updateAndDrawResults();
				break;
			case 17:
				drawMapFrame();
				updateCounter();
				break;
			case 18:
				drawTitleScreen();
				break;
			case 21:
				updateDialogScreen();
				break;
			case 23:
				drawIntro();
				break;
			case 24:
				drawTextScreen();
				break;
			case 26:
				drawUpdateScreen();
				break;
			case 27:
				drawLoadingScreen();
				break;
			case 28:
				drawOptionsMenu();
				break;
			default:
				break;
			}
			redrawPending = false;
			// The state above has taken the input of the soft key tapped last frame.
			actionFired = false;

			if (drawTouchOverlay)
			{
				handleFireButton();
			}

			// Softkey labels are dropped on a state change, except in boss special mode.
			if (softkeyState != gameState && (leftSoftkeyText != null || rightSoftkeyText != null)
					&& (!hasActiveTracks() || !cinematic))
			{
				softkeyState = gameState;

				rightSoftkeyText = null;
				leftSoftkeyText = null;
			}

			GameCore.graphics = null;

			advanceFrameCounters();

			// Each frame starts a new LoaderThread. An exception ends only the current frame.
			new LoaderThread().start();
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	protected final void onPointerDown(int x, int y)
	{
		Dialog.onPress(x, y);

		pointerReleased = false;
		pointerDown = true;
		pressX = x;
		pressY = y;

		// Softkeys are tested first, from the last one added. Layers 99 and 100 respond only when
		// their label is non-empty, and 808 only in gameplay.
		for (int k = overlayItems.size() - 1; k >= 0; k--)
		{
			ClickArea hotspot = ((ClickArea) overlayItems.elementAt(k));

			if (hotspot.contains(x, y)
					&& (hotspot.layer == 99 && leftSoftkeyText != null && !leftSoftkeyText.equals("")
							|| hotspot.layer == 100 && rightSoftkeyText != null && !rightSoftkeyText.equals("")
							|| gameState == 8 && hotspot.layer == 808))
			{
				pressedSoftkey = hotspot;

				return;
			}
		}

		if (!altLabels)
		{
			for (int k = clickAreas.size() - 1; k >= 0; k--)
			{
				ClickArea hotspot = ((ClickArea) clickAreas.elementAt(k));

				if (hotspot.contains(x, y))
				{
					pressedArea = hotspot;
					activeArea = hotspot;

					if (gameState == 8 && (!hasActiveTracks() || !cinematic) && !touchBlocked)
					{
						for (int i = 0; i < menuRects.length; i++)
						{
							// Column 4 of menuRects is the button's key and column 5 marks it
							// as holdable. Button 53 is recorded but sends no key.
							if (hotspot.layer == menuRects[i][4] && hotspot.layer == 53)
							{
								touchedButton = hotspot.layer;
								return;
							}

							if (hotspot.layer == menuRects[i][4] && hotspot.layer != 53)
							{
								touchedButton = hotspot.layer;

								// Sliding onto another button releases the held one first. Staying
								// on the held button sends no repeat press.
								if (heldButton != -1 && heldButton != touchedButton)
								{
									onKeyUp(heldButton);
									heldButton = -1;
								}
								else if (heldButton != -1 && heldButton == touchedButton)
								{
									return;
								}

								onKeyDown(hotspot.layer);

								// Buttons not marked as holdable are released at once
								if (menuRects[i][5] == 0)
								{
									onKeyUp(hotspot.layer);
									return;
								}

								heldButton = hotspot.layer;
								return;
							}
						}
					}

					return;
				}
			}

			return;
		}

		if (gameState == 2 || gameState == 14 || gameState == 3 || gameState == 28 || !dragging)
		{
			for (int k = clickAreas.size() - 1; k >= 0; k--)
			{
				ClickArea hotspot = ((ClickArea) clickAreas.elementAt(k));

				if (hotspot.contains(x, y))
				{
					pressedArea = hotspot;
					activeArea = hotspot;

					// Only states 8 and 16 turn a direct touch into key flags.
					if (gameState == 8 && hotspot.layer == 808 || gameState != 8 && gameState != 16
							|| touchBlocked || inputLocked)
					{
						return;
					}

					// A tap on an interactive object in range acts as FIRE instead of the cell.
					if (checkCollisions())
					{
						return;
					}

					hitFlags = keyToAction(hotspot.layer) | hitFlags;
					pointerKey = hotspot.layer;
					accumFlags |= hitFlags;
					frameFlags |= hitFlags;

					return;
				}
			}
		}
	}

	@Override
	protected final void onPointerMove(int x, int y)
	{
		Dialog.onDrag(x, y);

		// A drag clears the current areas and then repeats the press logic at the new point.
		dragging = true;
		activeArea = null;
		pressedSoftkey = null;

		onPointerDown(x, y);
	}

	@Override
	public final void run()
	{
		// 10 is Thread.MAX_PRIORITY.
		Thread.currentThread().setPriority(10);

		if (gameState == 11)
		{
			GloftPOPZ.instance.quit();
		}
		else
		{
			if (!pauseGame)
			{
				previousTime = currentTime;
				currentTime = System.currentTimeMillis();

				// Accumulate play time, ignoring long gaps
				if (gameState == 8
						&& !hasActiveTracks()
						&& currentTime > previousTime
						&& currentTime - previousTime < 3000L)
				{
					scores[2] = (int) (scores[2] + (currentTime - previousTime));
				}

				requestRedraw();

				try
				{
					Thread.sleep(5L);
				}
				catch (Exception exception)
				{
				}
			}

			// The loop is posted again even while paused, so it keeps running.
			GameRuntime.setTask(this);
		}
	}

	// The body of the LoaderThread that draw() starts each frame: the music queued by
	// requestTransition is started, repeated or stopped off the frame.
	static void runThread()
	{
		updateMusicPlayback();
	}

	@Override
	protected final void onPointerUp(int x, int y)
	{
		if (heldButton != -1)
		{
			onKeyUp(heldButton);

			heldButton = -1;
		}

		Dialog.onRelease(x, y);

		dragging = false;
		pointerDown = false;
		accumFlags = 0;
		extraFlags |= keyToAction(pointerKey);
		frameFlags &= ~extraFlags;

		pointerReleased = true;
		releaseX = x;
		releaseY = y;

		for (int k = overlayItems.size() - 1; k >= 0; k--)
		{
			ClickArea hotspot = ((ClickArea) overlayItems.elementAt(k));

			if (!hotspot.contains(x, y))
			{
				continue;
			}

			// Layer 808 in gameplay sends flag 1048576 on release.
			if (gameState == 8 && hotspot.layer == 808)
			{
				hitFlags = keyToFlag(1048576) | hitFlags;

				accumFlags |= hitFlags;
				frameFlags |= hitFlags;
			}
			else if (hotspot.layer == 99 && leftSoftkeyText != null && !leftSoftkeyText.equals("")
					|| hotspot.layer == 100 && rightSoftkeyText != null && !rightSoftkeyText.equals(""))
			{
				releasedSoftkey = hotspot;
			}
			break;
		}

		for (int k = clickAreas.size() - 1; k >= 0; k--)
		{
			ClickArea hotspot = ((ClickArea) clickAreas.elementAt(k));

			if (hotspot.contains(x, y))
			{
				pressedArea = hotspot;

				// The in-level dialog acts on release, not on press.
				if (gameState == 21)
				{
					hitFlags = keyToAction(hotspot.layer) | hitFlags;

					pointerKey = hotspot.layer;

					accumFlags |= hitFlags;
					frameFlags |= hitFlags;
				}

				break;
			}
		}

		activeArea = null;
		pressedSoftkey = null;
	}
}
