package com.solsatra.android.GloftPOPZ;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// Core game state with the menu, touch input and resource-loading routines that work on it.
final class GameCore extends BaseGameScreen implements Callback, Runnable {

	public static int frameCounter, cameraX, cameraY;

	private static BitmapFont bodyFont;
	public static BitmapFont[] spriteSets;
	private static BitmapSurface backgroundImage, pendingScene;
	private static CanvasGraphics graphics;

	public static int gameState;

	public static byte fadeLevel;

	public static int pauseState;

	private static Actor[] activeSprites;

	private static int subState;

	private static boolean introDone;

	private static CanvasGraphics backBuffer;

	public static int levelIndex;

	private static int itemCount;

	public static CanvasGraphics mapCanvas2;

	private static boolean bufferReady;

	public static Actor buttonSprite1;

	private static int mapWidth, mapHeight;

	public static Actor player;

	public static Actor enemy;

	public static int entityCount;

	private static int bulletCount;

	private static byte[] chunkData;

	private static int keyFlags, hitFlags, dragCount, frameFlags, accumFlags, clearFlags;

	private static int extraFlags;

	private static InputStream resourceStream;

	private static int bytesRead;

	private static int cursorX3, cursorY3;

	private static boolean cursorActive, hasTouched;

	private static int hitTimer;

	public static boolean collided;

	private static int addCount;

	static  BitmapFont buttonSpriteB = null;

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
						commitSave(true);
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
					// frameCount 3 is chosen only when the current slot's saved level is nonzero
					// and below 9.
					frameCount = saveData[saveData[5] + 11] != 0 && saveData[saveData[5] + 11] < 9 ? 3 : 0;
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
				if (gameState == 2 && (frameCount == 0 || frameCount == 3)) {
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
						idleTicks = 0;
						frameCount = 4;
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
						frameCount = 4;
						cheatMode = true;
						break;

					case 4:
						pushState();
						subState = 0;
						frameCount = gameState == 14 ? 6 : 5;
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
						frameCount = 7;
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
							commitSave(true);
							pushState();
							changeScene(7);
							Dialog.show((getLabel(objectDataCount, 26)) + "...", menuCursor);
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
							frameCount = 2;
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
						frameCount = 8;
						break;

					case 35:
						gameMode = 1;
						itemCount = 9;
						pushState();
						subState = 0;
						frameCount = 2;
						break;

					case 36:
						gameMode = 2;
						if (isSelectionValid()) {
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
						isEnabled = !isEnabled;
						frameCounter = 0;
						// Byte 3 stores the inverse of isEnabled. Byte 4, below, stores altLabels
						// directly.
						saveData[3] = (byte) (isEnabled ? 0 : 1);
						commitSave(true);
						break;

					case 92:
						pushState();
						changeScene(28);
						break;

					case 94:
						altLabels = !altLabels;
						frameCounter = 0;
						saveData[4] = (byte) (altLabels ? 1 : 0);
						commitSave(true);
						break;
				}
				playSound(19, true);
			}
		}
	}

	private static BitmapFont[] baseLayers = new BitmapFont[3];

	public static int[] counters = new int[4];

	private static int layerIndex = 1;

	private static void loadLayers(int i) throws IOException {
		// Levels of type 4 skip building and caching the base layers. They are also the only
		// levels whose layerIndexA entries are -1 (levels 2 and 5), so those entries are never
		// read.
		if (levelTypes[levelIndex] == 4 && (i == 0 || i == 2)) {
			return;
		}
		// i == 0 must run before i == 2, because step 2 caches palettes on the fonts built here.
		// Each level uses three consecutive layerIndexA entries, starting at levelIndex * 3.
		if (i == 0) {
			loadResource("/15");
			BitmapFont[] dst = baseLayers;
			int idx = layerIndexA[(levelIndex * 3) + 0];
			BitmapFont f = new BitmapFont();
			byte[] data;
			int n = readChunkSize(idx);
			if (n < 0) {
				data = null;
			} else {
				data = new byte[n];
				readBytes(data, 0, data.length);
			}
			f.load(data, 0);
			dst[0] = f;
			dst = baseLayers;
			idx = layerIndexA[(levelIndex * 3) + 1];
			f = new BitmapFont();
			n = readChunkSize(idx);
			if (n < 0) {
				data = null;
			} else {
				data = new byte[n];
				readBytes(data, 0, data.length);
			}
			f.load(data, 0);
			dst[1] = f;
			dst = baseLayers;
			idx = layerIndexA[(levelIndex * 3) + 2];
			f = new BitmapFont();
			n = readChunkSize(idx);
			if (n < 0) {
				data = null;
			} else {
				data = new byte[n];
				readBytes(data, 0, data.length);
			}
			f.load(data, 0);
			dst[2] = f;
		} else if (i == 1) {
			// i == 1 closes "/15" and resets bytesRead before the next resource is opened.
			bufferReady = true;
			if (resourceStream != null) {
				resourceStream.close();
				resourceStream = null;
			}
			bytesRead = 0;
		} else if (i == 2) {
			int idx = layerIndexB[(levelIndex * 3) + 0];
			baseLayers[0].setPalette(idx);
			baseLayers[0].cachePalette(idx, 0, -1, -1);
			baseLayers[0].releaseRawData();
			idx = layerIndexB[(levelIndex * 3) + 1];
			baseLayers[1].setPalette(idx);
			baseLayers[1].cachePalette(idx, 0, -1, -1);
			baseLayers[1].releaseRawData();
			baseLayers[2].cachePalette(0, 0, -1, -1);
			baseLayers[2].releaseRawData();
		}
	}

	private static int lastCommand = -1;

	private static int actionCount = 0;

	private static int menuCursor = 0;

	private static boolean isReady = false;

	private static int lastPage = 0;

	private static int bonusCount = 0;

	private static int bannerY = 166;

	private static byte[] layerIndexA = { 2, 3, 4, 2, 3, 4, -1, -1, -1, 2, 3, 4, 0, 1, 4, -1, -1, -1, 0, 1, 4, 5, 6, 7, 5,
			6, 7 };

	private static byte[] layerIndexB = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0 };

	static final int[] levelTypes = { 0, 0, 4, 0, 2, 4, 2, 3, 3 };

	public static int selectedSlot = 0;

	private static int frameCount = 0;

	private static int[][] menuItems = { { 1, 3, 34, 28, 5, 4, 6, 7, 8 }, { 12, 13, 4, 6, 0, 8 }, { 10 },
			{ 2, 1, 3, 34, 28, 5, 4, 6, 7, 8 }, { 29, 30, 31 }, { 24, 87, 80, 92, 94 }, { 24, 87, 94 }, { 46, 47 },
			{ 35, 36 } };

	private static boolean cheatMode = false;

	static int gameMode = 0;

	static boolean isEnabled = true;

	public static Actor[] entities = new Actor[GameCore.maxActors];

	private static Actor[] enemyList = new Actor[GameCore.poolSize];

	private static String[] resourceNames = { "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13" };

	private static int[] unlockTable = new int[53];

	private static int objectDataCount = 0;

	static int firstEntryIndex = 4;

	private static int idleTicks = 0;

	private static boolean firstFrame = true;

	private static byte[] saveData = new byte[512];

	private static boolean musicOn;

	private static boolean isPaused;

	public static int currentScene;

	private static int fillColor;

	public static volatile boolean altLabels;

	private static Vector menuItems2;

	private static boolean ended;

	private static int radius;

	// Registers a touch on the button centred at (x, y) when the cursor lies inside its box.
	public static void checkTouchButton(int x, int y) {
		// The hit box spans 38 pixels, from x - 20 to x + 18. For a button at (100, 100) it covers
		// 80 to 118 on both axes.
		int[] box = { x - 20, y - 20, x + 18, y + 18 };
		if (Actor.pointInRect(cursorX3, cursorY3, box)) {
			hitFlags |= keyToAction(5);
			// In gameState 8, any hit other than 131072 clears all pending input before it is
			// recorded.
			if (shouldClearInput() && hitFlags != 131072 && gameState == 8) {
				frameFlags = 0;
				accumFlags = 0;
				keyFlags = 0;
				clearFlags = 0;
				hitFlags = 0;
				extraFlags = 0;
				dragCount = 0;
				Actor.clearInput();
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
	public static Actor findActor(int id) {
		if (player == null || player.id != id) {
			for (int k = 0; k < entityCount; k++) {
				if (entities[k] != null && entities[k].id == id) {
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
			if (cursorActive && !hasTouched && levelTypes[levelIndex] != 4) {
				boolean canTurn;
				if (player.action != 42 && player.action != 44) {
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
				} else if (player.platform == null || (player.platform.kind == 1
						? (player.bounds[0] <= player.platform.bounds[0] || !player.facingLeft)
								&& (player.bounds[2] >= player.platform.bounds[2] || player.facingLeft)
						: player.platform.kind != 0)) {
					canTurn = false;
				} else {
					canTurn = true;
				}
				if (canTurn) {
					// The cursor is in screen space, so the camera offset is added to get world
					// coordinates.
					int tile = getTile((cursorX3 + cameraX) / 24, (cursorY3 + cameraY) / 24);
					if (tile == 4 || tile == 3 || tile == 5) {
						if (cursorX3 + cameraX < player.bounds[0]) {
							player.facingLeft = true;
						} else if (cursorX3 + cameraX > player.bounds[2]) {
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
						Actor.clearInput();
						hitTimer = 14;
						hitFlags |= keyToAction(14);
						accumFlags |= hitFlags;
						frameFlags |= hitFlags;
					}
				}
			}
			if (cursorActive && !hasTouched) {
				if (!collided) {
					graphics.setColor(5100522);
				} else {
					graphics.setColor(16711680);
				}
				// Four nested circles, each one pixel smaller, draw a ring four pixels thick. It
				// is red while collided is set.
				graphics.drawCircle(cursorX3 - radius / 2, cursorY3 - radius / 2, radius, radius, 0);
				graphics.drawCircle(cursorX3 - (radius - 1) / 2, cursorY3 - (radius - 1) / 2, radius - 1, radius - 1, 0);
				graphics.drawCircle(cursorX3 - (radius - 2) / 2, cursorY3 - (radius - 2) / 2, radius - 2, radius - 2, 0);
				graphics.drawCircle(cursorX3 - (radius - 3) / 2, cursorY3 - (radius - 3) / 2, radius - 3, radius - 3, 0);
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
				graphics.drawCircle(cursorX3 - radius / 2, cursorY3 - radius / 2, radius, radius, 0);
				graphics.drawCircle(cursorX3 - (radius - 1) / 2, cursorY3 - (radius - 1) / 2, radius - 1, radius - 1, 0);
				graphics.drawCircle(cursorX3 - (radius - 2) / 2, cursorY3 - (radius - 2) / 2, radius - 2, radius - 2, 0);
				graphics.drawCircle(cursorX3 - (radius - 3) / 2, cursorY3 - (radius - 3) / 2, radius - 3, radius - 3, 0);
				// After release, the ring shrinks by 2 per frame until the radius drops below 16.
				radius -= 2;
			}
			// The list is emptied once addCount reaches 200.
			if (addCount >= 200) {
				menuItems2.removeAllElements();
				addCount = 0;
			}
			// This draws the 3 by 3 grid of pad cells.
			drawPadCell(x, y, 0, 0);
			drawPadCell(x, y, 0, 1);
			drawPadCell(x, y, 0, 2);
			drawPadCell(x, y, 1, 0);
			drawPadCell(x, y, 1, 1);
			drawPadCell(x, y, 1, 2);
			drawPadCell(x, y, 2, 0);
			drawPadCell(x, y, 2, 1);
			drawPadCell(x, y, 2, 2);
			if (altLabels) {
				if (levelTypes[levelIndex] == 4 && pauseState != 2) {
					drawTouchButton(425, 222, 50, 50, fillColor, 13);
				} else if (Actor.touchButtonsShown && buttonSprite1.posX == 437 && buttonSprite1.posY == 250) {
					drawTouchButton(385, 262, 44, 44, fillColor, 12);
					drawTouchButton(428, 222, 44, 44, fillColor, 13);
				}
			}
		}
	}

	private static Actor findEnemy(int id) {
		for (int k = 0; k < bulletCount; k++) {
			if (enemyList[k] != null && enemyList[k].id == id) {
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
				loadStageAssets();
			} else if (step == 13) {
				loadLevelData(levelIndex);
			} else if (step < 18) {
				// Steps below 11 also arrive here, with a negative index that loadLayers ignores.
				loadLayers(step - 14);
			} else if (step == 18) {
				loadLevelPack(levelIndex);
			} else if (step == 19) {
				loadResource("/3");
				loadCommonData();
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
						sprite.load(data, 0);
						buttonSpriteB = sprite;
						buttonSpriteB.cachePalette(0, 0, -1, -1);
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
					Actor.loadSharedSprites();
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
					sprite.load(data, 0);
					spriteSets[spriteId] = sprite;
					if (spriteId == 0) {
						spriteSets[spriteId].cachePaletteRange(0, 0, 36);
						spriteSets[spriteId].cachePalette(0, 36, -1, -1);
						spriteSets[spriteId].releaseRawData();
					} else if (spriteId == 42) {
						spriteSets[spriteId].cachePaletteRange(0, 0, -1);
						spriteSets[spriteId].releaseRawData();
					} else if (spriteId != 28 && spriteId != 8 && spriteId != 29 && spriteId != 26 && spriteId != 4
							&& spriteId != 49) {
						if (spriteId == 52) {
							return false;
						}
						for (int palette = 0; palette < spriteSets[spriteId].paletteCount; palette++) {
							spriteSets[spriteId].cachePalette(palette, 0, -1, -1);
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
					sprite.load(data, 0);
					spriteSets[26] = sprite;
					spriteSets[26].cachePalette(0, 0, -1, -1);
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
						sprite.load(data, 0);
						spriteSets[29] = sprite;
						spriteSets[29].cachePalette(0, 0, -1, -1);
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
							spriteSets[8].cachePalette(0, 0, -1, -1);
							spriteSets[8].releaseRawData();
						}
					} else if (step == 83) {
						if (spriteSets[52] != null) {
							spriteSets[52].cachePalette(0, 0, -1, -1);
							spriteSets[52].releaseRawData();
						}
						if (spriteSets[44] != null) {
							spriteSets[44].cachePalette(0, 0, -1, -1);
							spriteSets[44].releaseRawData();
						}
					} else if (step == 84) {
						if (spriteSets[28] != null) {
							spriteSets[28].cachePalette(0, 0, -1, -1);
							spriteSets[28].releaseRawData();
						}
					} else if (step == 85) {
						if (levelTypes[levelIndex] != 4) {}
					} else if (step == 86) {
						if (levelTypes[levelIndex] == 4) {
							initSpecialLevel();
						}
					} else if (step == 87) {
						prepareLevel(false);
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

}
