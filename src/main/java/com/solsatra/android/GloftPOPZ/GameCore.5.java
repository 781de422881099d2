package com.solsatra.android.GloftPOPZ;

import android.graphics.BitmapFactory;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class GameCore extends BaseGameScreen implements Callback, Runnable {
	
	public static int frameCounter;
	private static boolean isLoading;
	public static int cameraX;
	public static int cameraY;
	public static int cameraX2;
	public static int cameraY2;
	private static int loadStage;
	private static int cursorMode;
	private static int animTick;
	public static int cameraTilt;
	public static int screenOffsetX;
	public static int screenOffsetY;
	private static boolean freeCamera;
	private static BitmapFont font;
	private static BitmapFont bodyFont;
	public static BitmapFont[] spriteSets;
	private static BitmapSurface backgroundImage;
	private static BitmapSurface pendingScene;
	private static CanvasGraphics graphics;
    public static int gameState;
	private static int pendingState;
	private static int pendingSubState;
	public static byte menuMode;
	public static int eventCode;
	private static int subState;
	public static Actor configData;
	public static Actor activeMusic;
	private static boolean dataReady;
	private static boolean introDone;
	private static BitmapSurface hudImage;
	private static CanvasGraphics backBuffer;
	public static int levelIndex;
	private static int optionCount;
	private static BitmapSurface overlayImage;
	public static int fadeTarget;
	private static int fadeOffset;
	public static int endCountdown;
	public static int screenWidth;
	private static byte[] levelHeader;
	private static int mapCols;
	private static int mapRows;
	public static Actor player;
	private static int keyFlags;
	private static String language;
	private static InputStream resourceStream;
	private static int bytesRead;
	private static int lastInput;
	private static boolean hasTouched;
	
	static BitmapFont backdrop = null;
	private static BitmapFont iconSprites = null;
	
	private static int controlMode = 2;
	
	public static int dirtyFlag = 0;
	
	public static int[] keyStates = new int[4];
	private static int startState = 1;
	private static int defaultState = 2;
	/**
	 * Holds the (old value, index) pairs that restoreBytes pops, so 500 slots hold 250 logged
	 * writes.
	 */
	private static int[] byteStack = new int[500];
	private static int lastCommand = -1;
	
	private static long lastLogoTime = -1L;
	private static int menuCursor = 0;
	private static boolean isReady = false;
	private static int scrollLimit = 166;
	
	static final int[] levelTypeTable = new int[]{0, 0, 4, 0, 2, 4, 2, 3, 3};
	
	private static final int[] baseScores = new int[]{200, 300, 500};
	
	private static int animSequence = -1;
	private static int animFrame = 0;
	private static int frameCounter2 = 0;
	private static int goalStatus = 0;
	public static int selectedSlot = 0;
	private static int itemCount = 0;
	/**
	 * Rows are indexed by itemCount and hold label ids; row 2 has a single entry, so its length is
	 * taken from optionCount instead.
	 */
	private static int[][] menuItems = {{1, 3, 34, 28, 5, 4, 6, 7, 8}, {12, 13, 4, 6, 0, 8}, {10},
			{2, 1, 3, 34, 28, 5, 4, 6, 7, 8}, {29, 30, 31}, {24, 87, 80, 92, 94}, {24, 87, 94}, {46, 47}, {35, 36}};
	
	private static int[] savedStates = new int[8];
	private static int[] savedMenus = new int[8];
	private static int[] savedSubStates = new int[8];
	private static int stackIndex = -1;
	
	static int gameMode = 0;
	
	static boolean isEnabled = true;
	
	private static int textIndexA = 0;

	private static int textIndexB = 1;

	private static int optionBankId = 2;

	static int layerBase = 3;

	private static int entryCount = 13;

	private static int idleTicks = 0;

	private static byte[] saveDataBuffer = new byte[512];
	
	private static MediaController[] players;
	private static boolean musicOn;
	private static boolean isPaused;
	private static MediaController activePlayer;
	private static volatile int volumeLevel;
	private static int nextState;
	private static int nextSubState;
	private static boolean trackDue;
	private static boolean dialogPending;
	private static int dialogState;
	private static long randomTrackTime;
	private static BitmapSurface bannerImage;
	private static int focusIndex;
	private static boolean menuBuilt;
	private static boolean extraItemsBuilt;
	public static volatile boolean altLabels;
	private static Vector menuItems2;
	private static Vector extraItems;
	private static ClickArea background;
	private static BitmapSurface movePadImage;
	private static BitmapSurface actionPadImage;
	private static BitmapSurface actionPadPressed;
	private static BitmapSurface gridImage;
	private static BitmapSurface gridPressed;
	
	private static void drawMenu2() {

		if (!menuBuilt) {
			ClickArea area = new ClickArea(0, 0, 480, 320, 0, (byte) 0);
			menuItems2.addElement(area);
			background = null;

			focusIndex = gameState;

			menuBuilt = true;
		}

		if (backgroundImage == null) {
			loadBackground(0);
			isReady = true;
			drawFadeStrip(0, 0, 480, 320, -1342177280);
			backdrop.drawAnimFrame(backBuffer, 17, 0, 0, 0, 0, 0, 0);
			backdrop.drawAnimFrame(backBuffer, 17, 0, 240, 0, 0, 0, 0);
		}

		graphics.drawImage(backgroundImage, 0, 0, 0);

		if (frameCounter <= 88) {
			drawProgressBar(frameCounter);
		} else if (frameCounter > 103 && frameCounter % 10 < 5) {
			font.drawPage(graphics, getLabel(textIndexA, 9), 240, 266, 17);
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
				if (animSequence == -1 || animFrame >= spriteSets[23].getFrameCount(animSequence)) {
					animSequence = 0;
					animFrame = 0;
					frameCounter2 = 0;
				}

				spriteSets[23].drawAnimFrame(graphics, animSequence, animFrame, 240, y, 0, 0, 0);
				++frameCounter2;
				if (frameCounter2 >= spriteSets[23].getFrameDuration(animSequence, animFrame)) {
					++animFrame;
					frameCounter2 = 0;
				}
			} else {
				// The sprite slides from x 510 at frame 91 to 510 - 11*270/12 = 263 at frame 102,
				// then rests at 240 from frame 103.
				int x = 510 - (frameCounter - 91) * 270 / 12;
				if (animSequence == -1 || animFrame >= spriteSets[0].getFrameCount(animSequence)) {
					animSequence = 2;
					animFrame = 0;
					frameCounter2 = 0;
				}

				spriteSets[0].drawAnimFrame(graphics, animSequence, animFrame, x, 280, 1, 0, 0);
				++frameCounter2;
				if (frameCounter2 >= spriteSets[0].getFrameDuration(animSequence, animFrame)) {
					++animFrame;
					frameCounter2 = 0;
				}

				// Clears the sequence on the last slide frame so that frame 103 starts a new
				// sequence (160 + clampValue(0, 3)) instead of finishing the walk.
				if (frameCounter == 102) {
					animSequence = -1;
					animFrame = 0;
					frameCounter2 = 0;
				}
			}
		} else if (levelTypeTable[levelIndex] == 4) {
			if (animSequence == -1 || animFrame >= spriteSets[23].getFrameCount(animSequence)) {
				animSequence = 0;
				animFrame = 0;
				frameCounter2 = 0;
			}

			spriteSets[23].drawAnimFrame(graphics, animSequence, animFrame, 240, 230, 0, 0, 0);
			++frameCounter2;
			if (frameCounter2 >= spriteSets[23].getFrameDuration(animSequence, animFrame)) {
				++animFrame;
				frameCounter2 = 0;
			}
		} else {
			if (animSequence == -1 || animFrame >= spriteSets[0].getFrameCount(animSequence)) {
				animSequence = clampValue(0, 3) + 160;
				animFrame = 0;
				frameCounter2 = 0;
			}

			spriteSets[0].drawAnimFrame(graphics, animSequence, animFrame, 240, 265, 1, 0, 0);
			++frameCounter2;
			if (frameCounter2 >= spriteSets[0].getFrameDuration(animSequence, animFrame)) {
				++animFrame;
				frameCounter2 = 0;
			}
		}

		if (gameMode == 2) {
			font.setPalette(0);
			font.drawString(graphics, getLabel(textIndexA, 36), 240, 13, 17);
			graphics.setClip(0, 95, 480, 95);
			bodyFont.setPalette(0);
			String text = getLabel(optionBankId, 22);

			// The text starts at y 190 and moves up one pixel per frame while it is taller than
			// the 95-pixel window. It wraps to the start after its own height plus 95 pixels have
			// scrolled by.
			int textHeight = bodyFont.drawScrollingText(graphics, text, 190 - goalStatus);

			// In this mode scrolling waits until the progress bar has finished at frame 88.
			if (frameCounter > 88 && textHeight > 95) {
				++goalStatus;
			}

			if (goalStatus > bodyFont.getTextHeight(text, 470) + 95) {
				goalStatus = 0;
			}

			graphics.setClip(0, 0, 480, 320);
		} else {
			font.setPalette(0);
			font.drawString(graphics, getLabel(textIndexA, 10) + " " + (levelIndex + 1), 240, 3, 17);
			// Level 4 skips one label entry and later levels skip two, so levelIndex 5 uses entry
			// 7. The descriptions below use the same skips from entry 11.
			if (levelIndex < 4) {
				font.drawString(graphics, getLabel(optionBankId, levelIndex + 0), 240, 23, 17);
			} else if (levelIndex == 4) {
				font.drawString(graphics, getLabel(optionBankId, levelIndex + 0 + 1), 240, 23, 17);
			} else {
				font.drawString(graphics, getLabel(optionBankId, levelIndex + 0 + 2), 240, 23, 17);
			}

			if (gameMode == 0) {
				bodyFont.setPalette(1);
				bodyFont.drawString(graphics, getLabel(textIndexA, 79) + (language.equals("FR") ? " :" : ":"), 15, 62, 20);
				bodyFont.setPalette(0);
				bodyFont.drawString(graphics, getLabel(textIndexA, selectedSlot + 29), 465, 62, 24);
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

			int textHeight = bodyFont.drawScrollingText(graphics, text, 190 - goalStatus);

			if (textHeight > 95) {
				++goalStatus;
			}

			if (goalStatus > bodyFont.getTextHeight(text, 470) + 95) {
				goalStatus = 0;
			}

			graphics.setClip(0, 0, 480, 320);
		}

	}
	
	private static void prepareGameScreen() {
		
		drawMenu2();
		// The level starts only once loadAsset reports ready. A key in mask 0x10020 also needs
		// frame 103 or later, while a touch with lastInput 0 does not.
		if (loadAsset(frameCounter) && ((0x10020 & keyFlags) != 0 && frameCounter > 103 || (hasTouched && lastInput == 0))) {
			// Menu images are dropped before the level is built.
			backBuffer = null;
			backgroundImage = null;
			bannerImage = null;
			byte[] flags = Actor.stateBytes;
			flags[0] = 0;
			flags[1] = 0;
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
					stream = ResourceLoader.getResourceAsStream("/mov_pad_lkd.png");
					new BitmapSurface(BitmapFactory.decodeStream(stream));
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
					stream = ResourceLoader.getResourceAsStream("/act_pad_psd.png");
					actionPadPressed = new BitmapSurface(BitmapFactory
							.decodeStream(stream));
					stream = ResourceLoader.getResourceAsStream("/act_pad_lkd.png");
					new BitmapSurface(BitmapFactory.decodeStream(stream));
				} catch (Exception ex) {
					System.out.println("Error: Problem in creating action_pad.png image!!!");
				}
			}

			if (gridImage == null) {
				try {
					InputStream stream = ResourceLoader.getResourceAsStream("/grd.png");
					gridImage = new BitmapSurface(BitmapFactory.decodeStream(stream));
					stream = ResourceLoader.getResourceAsStream("/grd_psd.png");
					gridPressed = new BitmapSurface(BitmapFactory.decodeStream(stream));
					stream = ResourceLoader.getResourceAsStream("/grd_lkd.png");
					new BitmapSurface(BitmapFactory.decodeStream(stream));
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
		drawPage(itemCount, 240);
		font.setPalette(0);
		if (introDone) {
			drawMessageBox();
		} else {
			// Row 2 is the only row whose visible count comes from optionCount rather than the row
			// length.
			initStageItems(itemCount == 2 ? optionCount : menuItems[itemCount].length);
		}

		runMenuAction(itemCount);
		handleHeaderButtons();
	}
	
	private static void pushState() {
		// Pre-increment: the first push uses slot 0, and the arrays allow 8 nested levels.
		++stackIndex;
		savedStates[stackIndex] = gameState;
		savedMenus[stackIndex] = itemCount;
		savedSubStates[stackIndex] = subState;
		subState = 0;
		idleTicks = 0;
		subState = 0;
		menuBuilt = false;
		menuItems2.removeAllElements();
	}

	
	private static void goNextScreen() {
		// Reads the slot saved by the matching pushState before popping it.
		gameState = savedStates[stackIndex];
		itemCount = savedMenus[stackIndex];
		subState = savedSubStates[stackIndex];
		idleTicks = 0;
		subState = 0;
		--stackIndex;
		frameCounter = 0;
		menuBuilt = false;
		menuItems2.removeAllElements();
	}
	
	private static void loadGameData() throws IOException {
		
		spriteSets = new BitmapFont[53];
		loadResources();
		loadCoreResources();
		
		// 检查IGP
		Dialog.init(GloftPOPZ.instance, GloftPOPZ.game);
		
		System.out.println("   ---------->>>IGP: "+Dialog.isAvailable());
		if(Dialog.isAvailable() == false) {
			
			// Without IGP, entry 28 is removed from both menus
			int[] temp = new int[menuItems[0].length -1];
			int skip = 0;
			for (int index = 0; index < menuItems[0].length -1; index++) {
			
				if (menuItems[0][index] == 28) 
					skip = 1;
			
				temp[index] = menuItems[0][index+skip];
			}
			
			menuItems[0] = temp;
			
			
			int[] temp2 = new int[menuItems[3].length -1];
			int skip2 = 0;
			for (int index = 0; index < menuItems[3].length -1; index++) {
			
				if (menuItems[3][index] == 28) 
					skip2 = 1;
			
				temp2[index] = menuItems[3][index+skip2];
			}
			
			menuItems[3] = temp2;
		}
		
		String censored = GloftPOPZ.instance.getAppProperty("GL-Censored");
		if (censored != null) {
			censored.trim().toLowerCase().compareTo("true");
		}
		
		changeScene(1);
		
	}

	public static void selectOption() {
		if (isLoading) {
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
			Actor.boundsEnabled = true;
			// Type 4 levels limit actors to a 384-pixel-wide band centered on the screen, from y
			// 90 to 190.
			Actor.boundsLeft = screenWidth / 2 - 192;
			Actor.boundsRight = screenWidth / 2 + 192;
			Actor.boundsTop = 90;
			Actor.boundsBottom = 190;
			// Camera tilt keeps 8 fraction bits, so posX 100 becomes 25600.
			cameraTilt = player.posX << 8;
		}

		cameraY = cameraX = 0;
		cameraY2 = cameraX2 = 0;
		cursorMode = 0;
		loadStage = 0;
		freeCamera = false;
		animTick = 0;
		updateCamera(defaultState);
	}
	
	// 释放音效
	public static void releaseSound() {
		// activeMusic must be non-null here; only mode 1 logged header writes that need restoring.
		if (activeMusic.mode == 1) {
			restoreBytes();
		}

		activeMusic = null;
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
		menuItems2.removeAllElements();
		focusIndex = -100;
		menuBuilt = false;
		if (extraItemsBuilt) {
			extraItems.removeAllElements();
			extraItemsBuilt = false;
		}

		String message = getLabel(textIndexA, 14);
		// The message depends on the focused entry: 13 and 80 get their own texts, and every other
		// entry gets entry 14.
		if (menuItems[itemCount][subState] == 13) {
			message = getLabel(textIndexA, 27);
		} else if (menuItems[itemCount][subState] == 80) {
			message = getLabel(textIndexA, 44);
		}

		int lineCount = font.getLineCount(message, 470);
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

		font.drawWrappedPage(graphics, message, 240, 160, 470, 3);
		graphics.setClip(0, 280, 480, 40);
		drawMenuLabels(getLabel(textIndexA, 16), getLabel(textIndexA, 15), true, true);
	}
	
	private static void updateLoading() throws IOException {
		try {
			if (hudImage == null) {
				InputStream imageStream = ResourceLoader.getResourceAsStream("/logo.png");
				hudImage = new BitmapSurface(BitmapFactory.decodeStream(imageStream));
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
			saveData(false);
			// saveData(false) must fill saveDataBuffer before bytes 3, 4 and 2 are read here and
			// below.
			isEnabled = (saveDataBuffer[3] == 0);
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
			
			backdropSprite.load(backdropData, 0);
			backdrop = backdropSprite;
			BitmapFont iconSprite = new BitmapFont();
			int iconSize = readChunkSize(5);
			byte[] iconData = iconSize < 0 ? null : new byte[iconSize];
			
			if (iconData != null) 
				readBytes(iconData, 0, iconData.length);
			
			iconSprite.load(iconData, 0);
			iconSprites = iconSprite;
			iconSprites.buildCache(0, 0, -1, -1);
			iconSprites.releaseRawData();
		} else if (frameCounter != 35 && frameCounter != 36) {
			if (frameCounter == 37) {
				if (resourceStream != null) {
					resourceStream.close();
					resourceStream = null;
				}
				bytesRead = 0;
			} else if (frameCounter == 38) {
				backdrop.buildCache(0, 0, -1, -1);
				backdrop.releaseRawData();
			} else if (frameCounter != 39) {
				if (frameCounter == 40) {
					initSpriteHolders();
				} else if (frameCounter >= 50 && System.currentTimeMillis() - lastLogoTime > 4000L) {
					if (saveDataBuffer[4] == 1) {
						altLabels = true;
					} else {
						altLabels = false;
					}

					hudImage = null;
					// A zero byte 2 sends play to scene 28; otherwise the stored value minus one
					// becomes menuCursor.
					if (saveDataBuffer[2] == 0) {
						changeScene(28);
					} else {
						menuCursor = saveDataBuffer[2] - 1;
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
			bodyFont.drawPage(graphics, getLabel(textIndexA, 40), 240, 240, 3);
		} else if (frameCounter < 160) {
			bodyFont.drawPage(graphics, getLabel(textIndexA, 41), 240, 160, 3);
		} else if (frameCounter < 240) {
			bodyFont.drawPage(graphics, getLabel(textIndexA, 42), 240, 160, 3);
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
			menuItems2.addElement(area);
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
			font.drawPage(graphics, getLabel(textIndexA, 9), 240, 160, 17);
		}

		bodyFont.drawPage(graphics, getLabel(textIndexA, 43), 240, 275, 3);
		// Uses the same key mask and touch test as prepareGameScreen, but has no frame wait.
		if ((keyFlags & 0x10020) != 0 || (hasTouched && lastInput == 0)) {
			changeScene(2);
		}
	}
	
	/**
	 * Stores value little-endian in four bytes starting at offset and returns offset + 4. For
	 * example 0x01020304 is stored as 04 03 02 01.
	 */
	private static int readIntAt(byte[] data, int offset, int value) {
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

				((VolumeControl) ((VolumeControl) activePlayer.getVolumeControl("VolumeControl")))
						.setVolumePercent(volumeLevel);
				players[index].start();
			} catch (Exception ex) {
				;
			}
		}
	}

}
