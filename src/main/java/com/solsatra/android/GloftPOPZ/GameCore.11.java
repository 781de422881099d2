package com.solsatra.android.GloftPOPZ;

import android.graphics.Bitmap;
import java.io.InputStream;
import java.util.Vector;

final class GameCore extends BaseGameScreen implements Callback, Runnable {
	public static int frameCounter;
	public static int cameraX;
	public static int cameraY;
	public static int cameraX2;
	public static int cameraY2;
	private static int loadStage;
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
	public static int focusCenterX;
	public static int focusCenterY;
	private static boolean freeCamera;
	private static BitmapFont font;
	private static BitmapSurface backgroundImage;
	private static BitmapSurface pendingScene;
	private static CanvasGraphics graphics;
	public static int gameState;
	private static int idleTimer;
	private static int animTimer;
	public static boolean hudVisible;
	public static byte fadeLevel;
	public static int pauseState;
	private static int subState;
	public static Actor configData;
	private static int cooldown;
	public static Actor activeMusic;
	private static int loadStep;
	private static boolean isLoadingMap;
	private static BitmapFont hudSprite;
	private static CanvasGraphics backBuffer;
	public static int levelIndex;
	public static boolean cinematic;
	private static BitmapSurface backBuffer2;
	private static BitmapSurface mapImage;
	public static CanvasGraphics mapCanvas2;
	public static boolean pendingExit;
	public static int fadeTarget;
	public static int lives;
	public static int introTimer;
	public static int screenWidth;
	private static int mapPixelHeight;
	private static int[] sinTable;
	private static int cursorX2;
	public static Actor player;
	public static Actor enemy;
	public static Actor auxEntity;
	public static int entityCount;
	private static int keyFlags;
	private static int hitFlags;
	private static int dragCount;
	private static int frameFlags;
	private static int accumFlags;
	private static int clearFlags;
	private static int extraFlags;
	private static int menuTopY;
	private static InputStream resourceStream;
	private static int bytesRead;
	private static String inputText;
	private static String pendingText;
	private static int[] rainAngles;
	private static int[] rainSpeeds;
	public static int cameraDrift = -2048;
	public static int[] counters = new int[4];
	private static int defaultState = 2;
	private static int bonusMapType = 4;
	private static int bannerY = 166;
	static final int[] levelTypes = { 0, 0, 4, 0, 2, 4, 2, 3, 3 };
	private static CanvasGraphics mapCanvas = null;
	public static int[] scores = new int[5];
	private static int animFrame = 0;
	private static int goalStatus = 0;
	private static int frameCount = 0;
	public static byte mapScale = 52;
	private static int lastFocusX = -99999;
	private static int lastFocusY = -99999;
	public static Actor[] entities = new Actor[GameCore.maxActors];
	private static int[] freeSlots = new int[GameCore.maxActors];
	private static int freeCount = 0;
	public static byte[] entityFlags = new byte[GameCore.maxActors];
	private static int currentTextIndex = 1;
	private static String[][] textTable = new String[GameCore.slotsPerScreen * 7][];
	private static int idleTicks = 0;
	private static byte[] saveData = new byte[512];
	private static MediaController[] players;
	private static boolean isPaused;
	public static int currentScene;
	private static int nextState;
	private static int nextSubState;
	private static boolean stopRequested;
	private static boolean trackDue;
	private static boolean dialogPending;
	static int savedFlags;
	private static BitmapSurface bannerImage;
	private static Vector menuItems2;
	private static Vector overlayItems;

	public static void removeEntity(final Actor actor) {
		if (actor == null) {
			return;
		}
		for (int i = 0; i < GameCore.entityCount; ++i) {
			if (GameCore.entities[i] == actor) {
				// Actors with slot -98 get no entityFlags write; any other slot is marked -99.
				if (actor.slot != -98) {
					GameCore.entityFlags[actor.slot] = -99;
				}
				GameCore.entities[i].deactivate();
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
		GameCore.menuItems2.removeAllElements();
		GameCore.overlayItems.removeAllElements();
		GameCore.inputText = null;
		GameCore.pendingText = null;
		if (newScene == 21) {
			GameCore.savedFlags = 0;
		}
		if (newScene == 9 || newScene == 2) {
			GameCore.mapCanvas = null;
			GameCore.backBuffer2 = null;
			GameCore.mapCanvas2 = null;
			GameCore.mapImage = null;
			GameCore.lastFocusX = -1;
			GameCore.lastFocusY = -1;
		}
		if (newScene == 9) {
			GameCore.goalStatus = 93;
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
			GameCore.menuTopY = 280;
		}
		if (newScene == 6) {
			final String label = getLabel(GameCore.currentTextIndex, 0);
			final String getAppProperty = GloftPOPZ.instance.getAppProperty("MIDlet-Version");
			// Replaces the first five-character "X.X.X" with a space and the MIDlet-Version
			// property. The result is written back into textTable, so later visits find no
			// placeholder.
			int i = label.indexOf("X.X.X");
			if (i != -1) {
				String string = label.substring(0, i);
				i += 5;
				GameCore.textTable[GameCore.currentTextIndex][0] = string + " " + getAppProperty + label.substring(i);
			}
		}
		if (newScene == 2) {
			// saveData is signed, so any nonzero value below 9, negatives included, selects 3.
			if (GameCore.saveData[GameCore.saveData[5] + 11] != 0 && GameCore.saveData[GameCore.saveData[5] + 11] < 9) {
				GameCore.frameCount = 3;
			} else {
				GameCore.frameCount = 0;
			}
			GameCore.subState = 0;
			GameCore.idleTicks = 0;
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
			GameCore.frameCount = 1;
			GameCore.subState = 0;
			GameCore.idleTicks = 0;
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
			Actor.resetFlags();
		}
		GameCore.frameCounter = 0;
		GameCore.idleTimer = GameCore.gameState;
		GameCore.animTimer = GameCore.gameState;
		GameCore.gameState = newScene;
	}

	private static void applyLevelSetting(final int n, final int n2) {
		// Only n2 == 2 acts, and only n from 0 to 3; other values do nothing.
		if (n2 != 1 && n2 == 2) {
			switch (n) {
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

	private static void updateCamera(final int n) {
		final boolean findTarget = Actor.findTarget();
		if (GameCore.pauseState == 0) {
			// The tilt keeps accumulating cameraDrift only while pauseState is 0.
			GameCore.cameraTilt += GameCore.cameraDrift;
		}
		if ((GameCore.defaultState & n) != 0x0) {
			GameCore.player.reset();
			GameCore.activeMusic = null;
			GameCore.cursorY = 0;
			GameCore.cursorX = 0;
		}
		if (Actor.useAltPlayer) {
			GameCore.configData = GameCore.enemy;
		} else {
			GameCore.configData = GameCore.player;
		}
		int n2 = 28;
		if (!GameCore.freeCamera) {
			boolean b;
			if ((GameCore.configData == GameCore.player
					&& (GameCore.configData.type == 30 || GameCore.configData.type == 31
							|| GameCore.configData.type == 32
							|| (Actor.hero != null && Actor.hero.kind == 34 && Actor.hero.health > 0
									&& Actor.hero.isAlive() && Actor.hero.lifetime <= 180)
							|| GameCore.configData.type == 52 || GameCore.configData.type == 53
							|| GameCore.configData.type == 54 || GameCore.configData.type == 37
							|| GameCore.configData.type == 38 || GameCore.configData.type == 128
							|| GameCore.configData.type == 175 || GameCore.configData.type == 98
							|| GameCore.configData.type == 99 || GameCore.configData.type == 100
							|| GameCore.configData.type == 192 || GameCore.configData.type == 193
							|| GameCore.configData.type == 101
							|| (GameCore.configData.type >= 56 && GameCore.configData.type <= 63)
							|| GameCore.configData.type == 65 || GameCore.configData.kind == 37
							|| (GameCore.configData.attached != null && GameCore.configData.attached.kind == 47)))
					|| (GameCore.configData == GameCore.enemy
							&& (GameCore.configData.type == 9 || GameCore.configData.type == 19
									|| GameCore.configData.type == 20 || GameCore.configData.type == 22
									|| GameCore.configData.type == 23 || GameCore.configData.type == 24
									|| GameCore.configData.type == 25 || GameCore.configData.type == 33
									|| GameCore.configData.type == 34 || GameCore.configData.type == 35))) {
				b = true;
			} else {
				b = false;
			}
			boolean b2 = false;
			boolean b3 = false;
			if (GameCore.activeMusic != null && GameCore.activeMusic.hitBox != null) {
				switch (GameCore.activeMusic.anchorMode) {
				case 0: {
					GameCore.cameraX2 = GameCore.configData.x - (GameCore.activeMusic.hitBox[2] - GameCore.activeMusic.x);
					GameCore.cameraY2 = GameCore.configData.y - (GameCore.activeMusic.hitBox[3] - GameCore.activeMusic.y);
					b = (b2 = (b3 = true));
					break;
				}
				case 2: {
					// The offset of the hit box from the anchor actor becomes the followed actor's
					// place in the view. For example, hitBox[2] = 500 with x = 260 gives 240,
					// centring it horizontally. An offset of 1 holds that axis without moving it,
					// and 0 or less leaves the axis free.
					final int n3 = GameCore.activeMusic.hitBox[2] - GameCore.activeMusic.x;
					final int n4 = GameCore.activeMusic.hitBox[3] - GameCore.activeMusic.y;
					if (n3 == 1) {
						b2 = true;
					} else if (n3 > 1) {
						GameCore.cameraX2 = GameCore.configData.x - n3;
						b2 = true;
					}
					if (n4 == 1) {
						b3 = true;
						break;
					}
					if (n4 > 1) {
						GameCore.cameraY2 = GameCore.configData.y - n4;
						b3 = true;
						break;
					}
					break;
				}
				}
			}
			if (findTarget) {
				b3 = true;
			}
			// A nonzero cursorX is a one-shot target override, consumed here. 0 means none, so 0
			// itself cannot be requested.
			if (GameCore.cursorX != 0) {
				GameCore.cameraX2 = GameCore.cursorX;
				GameCore.cursorX = 0;
			} else if (!b2) {
				if (GameCore.auxEntity != null && GameCore.auxEntity.tracking == 1 && GameCore.auxEntity.isAlive()) {
					GameCore.cameraX2 = (GameCore.auxEntity.x + GameCore.configData.x) / 2 - 240;
				} else if (GameCore.configData == GameCore.player
						&& (GameCore.configData.type == 30 || GameCore.configData.type == 31
								|| GameCore.configData.type == 32
								|| (GameCore.configData.type >= 56 && GameCore.configData.type <= 63)
								|| (GameCore.configData.type >= 71 && GameCore.configData.type <= 78)
								|| (GameCore.configData.type >= 137 && GameCore.configData.type <= 140)
								|| GameCore.configData.type == 142 || GameCore.configData.type == 133
								|| GameCore.configData.type == 134 || GameCore.configData.type == 65
								|| GameCore.configData.type == 37 || GameCore.configData.type == 38
								|| GameCore.configData.type == 128 || GameCore.configData.type == 175
								|| GameCore.configData.kind == 37)) {
					GameCore.cameraX2 = GameCore.configData.x - 240;
				} else if (GameCore.configData.attached != null && GameCore.configData.attached.kind == 47) {
					GameCore.cameraX2 = GameCore.configData.x - 240 + (GameCore.configData.facingLeft ? -48 : 48);
				} else if (Actor.hero != null && Actor.hero.kind == 34 && Actor.hero.health > 0 && Actor.hero.isAlive()
						&& Actor.hero.lifetime <= 180) {
					GameCore.cameraX2 = (GameCore.configData.x + Actor.hero.x - 480) / 2;
					n2 = 14;
				} else if (GameCore.enemy != null && (GameCore.enemy.type == 15 || GameCore.enemy.type == 9
						|| GameCore.enemy.type == 14 || GameCore.enemy.type == 13 || GameCore.enemy.type == 21
						|| GameCore.enemy.type == 27)) {
					GameCore.cameraX2 = (GameCore.configData.x + GameCore.enemy.x - 480) / 2;
				} else {
					// The actor sits 360 px from the left edge when facing left and 120 px when
					// facing right, leaving more view ahead of it.
					GameCore.cameraX2 = (GameCore.configData.facingLeft ? (GameCore.configData.x - 360)
							: (GameCore.configData.x - 120));
				}
			}
			if (GameCore.cursorY != 0) {
				GameCore.cameraY2 = GameCore.cursorY;
				GameCore.cursorY = 0;
				// A vertical override while the player is in phase 0 limits vertical steps to 7
				// for the next 10 frames instead of 28.
				if (GameCore.configData == GameCore.player && GameCore.configData.phase == 0) {
					GameCore.cooldown = 10;
				}
			} else if (!b3) {
				if (GameCore.levelTypes[GameCore.levelIndex] != 4 && !GameCore.configData.grounded
						&& (!isBossActive() || !GameCore.cinematic)) {
					GameCore.configData.snap();
				}
				if (GameCore.configData.type == 52) {
					GameCore.cameraY2 = GameCore.configData.y - 160;
				} else if (GameCore.configData.type == 112 || GameCore.configData.type == 113
						|| GameCore.configData.type == 12
						|| (GameCore.configData.type >= 7 && GameCore.configData.type <= 11)
						|| (GameCore.configData.attached != null && GameCore.configData.attached.kind == 47)) {
					GameCore.cameraY2 = GameCore.configData.y - 213;
				} else if (GameCore.enemy != null && (GameCore.enemy.type == 15 || GameCore.enemy.type == 9
						|| GameCore.enemy.type == 14 || GameCore.enemy.type == 13 || GameCore.enemy.type == 21
						|| GameCore.enemy.type == 27)) {
					GameCore.cameraY2 = (GameCore.configData.y + GameCore.enemy.y - 320) / 2;
				} else if ((GameCore.configData.type >= 71 && GameCore.configData.type <= 78)
						|| (GameCore.configData.type >= 137 && GameCore.configData.type <= 140)
						|| GameCore.configData.type == 142 || GameCore.configData.type == 133
						|| GameCore.configData.type == 134) {
					GameCore.cameraY2 = GameCore.configData.y - 160;
				} else if (GameCore.configData == GameCore.enemy && GameCore.configData.type == 42) {
					GameCore.cameraY2 = GameCore.configData.y - 160;
				} else if (GameCore.configData == GameCore.player
						&& (GameCore.configData.type == 164 || GameCore.configData.type == 165)) {
					if (GameCore.configData.bounds[1] < GameCore.cameraY2 + 96) {
						GameCore.cameraY2 = GameCore.configData.bounds[1] - 96;
					} else if (GameCore.configData.bounds[3] > GameCore.cameraY2 + 320 - 96) {
						GameCore.cameraY2 = GameCore.configData.bounds[3] + 96 - 320;
					}
				} else if (GameCore.levelTypes[GameCore.levelIndex] != 4
						&& (GameCore.configData.grounded || (GameCore.defaultState & n) != 0x0)) {
					GameCore.cameraY2 = GameCore.configData.y - 190;
				}
				if (GameCore.configData != GameCore.enemy || GameCore.configData.type != 42) {
					if (GameCore.configData.bounds[1] < GameCore.cameraY2 + 48) {
						GameCore.cameraY2 = GameCore.configData.bounds[1] - 48;
					} else if (GameCore.configData.bounds[3] > GameCore.cameraY2 + 320 - 48) {
						GameCore.cameraY2 = GameCore.configData.bounds[3] + 48 - 320;
					}
				}
			}
			if (GameCore.activeMusic != null && GameCore.activeMusic.camLimits != null
					&& GameCore.activeMusic.anchorMode == 1) {
				final int n5 = GameCore.activeMusic.camLimits[0];
				final int n6 = GameCore.activeMusic.camLimits[1];
				final int n7 = GameCore.activeMusic.camLimits[2];
				final int n8 = GameCore.activeMusic.camLimits[3];
				// The minimum limits are checked first, so when a limit span is narrower than the
				// view (480 by 320) the left or top limit wins.
				if (GameCore.cameraX2 < n5) {
					GameCore.cameraX2 = n5;
				} else if (GameCore.cameraX2 + 480 > n7) {
					GameCore.cameraX2 = n7 - 480;
				}
				if (GameCore.cameraY2 < n6) {
					GameCore.cameraY2 = n6;
				} else if (GameCore.cameraY2 + 320 > n8) {
					GameCore.cameraY2 = n8 - 320;
				}
			}
			// The horizontal step limit grows by one per frame while the followed actor's frame
			// keeps changing, up to n2. It drops to n2 / 2 on a repeated frame.
			if (GameCore.animPhase != GameCore.configData.frame) {
				if (GameCore.animTick < n2) {
					++GameCore.animTick;
				}
			} else {
				GameCore.animTick = n2 / 2;
			}
			if (GameCore.player.type == 60 || GameCore.player.type == 57 || GameCore.player.type == 58
					|| GameCore.player.type == 59 || GameCore.player.type == 62 || GameCore.player.type == 63
					|| GameCore.player.type == 56 || GameCore.player.type == 61) {
				GameCore.animTick = 15;
			}
			GameCore.animPhase = GameCore.configData.frame;
			if ((GameCore.defaultState & n) != 0x0) {
				GameCore.cameraX = GameCore.cameraX2;
				GameCore.cameraY = GameCore.cameraY2;
				GameCore.loadStage = 0;
				GameCore.cursorMode = 0;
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
				if (GameCore.configData.idle == 0 && (GameCore.bonusMapType & n) == 0x0 && !b
						&& (GameCore.enemy == null
								|| (GameCore.enemy.type != 15 && GameCore.enemy.type != 9 && GameCore.enemy.type != 14
										&& GameCore.enemy.type != 13 && GameCore.enemy.type != 21
										&& GameCore.enemy.type != 27))) {
					GameCore.loadStage = 0;
				} else if (GameCore.levelTypes[GameCore.levelIndex] == 4) {
					GameCore.loadStage = GameCore.cameraX2 - GameCore.cameraX;
				} else {
					final int n9 = GameCore.cameraX2 - GameCore.cameraX;
					final int animTick = GameCore.animTick;
					// Eases by half the remaining distance, capped at animTick. A distance of 100
					// with animTick 14 moves 14, and 10 moves 5. A distance of 1 gives a step of
					// 0, so the camera settles within a pixel.
					int step = n9 / 2;
					if (step > animTick) {
						step = animTick;
					} else if (step < -animTick) {
						step = -animTick;
					}
					GameCore.loadStage = step;
				}
				int n10;
				if (GameCore.cooldown > 0) {
					n10 = 7;
					--GameCore.cooldown;
				} else {
					n10 = 28;
				}
				final int n11 = (GameCore.cameraY2 - GameCore.cameraY) / 2;
				if (n11 > n10) {
					GameCore.cursorMode = n10;
				} else if (n11 < -n10) {
					GameCore.cursorMode = -n10;
				} else {
					GameCore.cursorMode = n11;
				}
				GameCore.cameraX += GameCore.loadStage;
				GameCore.cameraY += GameCore.cursorMode;
			}
			if (findTarget) {
				GameCore.cameraY = (GameCore.cameraY2 = Actor.current.y - 320);
			}
		}
		// keep the view inside the map
		if (GameCore.cameraX < 0) {
			GameCore.cameraX = 0;
			GameCore.loadStage = 0;
		} else if (GameCore.cameraX > GameCore.screenWidth - 480) {
			GameCore.cameraX = GameCore.screenWidth - 480;
			GameCore.loadStage = 0;
		}
		if (GameCore.cameraY < 0) {
			GameCore.cameraY = 0;
			GameCore.cursorMode = 0;
		} else if (GameCore.cameraY > GameCore.mapPixelHeight - 320) {
			GameCore.cameraY = GameCore.mapPixelHeight - 320;
			GameCore.cursorMode = 0;
		}
		// While the intro runs, the view is centred horizontally on the followed actor, overriding
		// every clamp above.
		if (GameCore.introTimer > 0) {
			GameCore.cameraX = GameCore.configData.x - 240;
			GameCore.cameraY = GameCore.cameraY2;
			GameCore.loadStage = 0;
		} else if (!isBossActive()) {
			// A bound of 0 means no bound, so a real bound at 0 cannot be expressed. These bounds
			// are ignored during a boss.
			if (GameCore.boundMinX > 0 && GameCore.cameraX < GameCore.boundMinX) {
				GameCore.cameraX = GameCore.boundMinX;
				GameCore.loadStage = 0;
			} else if (GameCore.boundMaxX > 0 && GameCore.cameraX > GameCore.boundMaxX - 480) {
				GameCore.cameraX = GameCore.boundMaxX - 480;
				GameCore.loadStage = 0;
			}
			if (GameCore.boundMinY > 0 && GameCore.cameraY < GameCore.boundMinY) {
				GameCore.cameraY = GameCore.boundMinY;
				GameCore.cursorMode = 0;
			} else if (GameCore.boundMaxY > 0 && GameCore.cameraY > GameCore.boundMaxY - 320) {
				GameCore.cameraY = GameCore.boundMaxY - 320;
				GameCore.cursorMode = 0;
			}
		}
		// State 21 reports zero steps, but the position has already moved this frame.
		if (GameCore.gameState == 21) {
			GameCore.loadStage = 0;
			GameCore.cursorMode = 0;
		}
		// shake the view vertically
		if (GameCore.loadStep > 0) {
			if (GameCore.isLoadingMap) {
				GameCore.cameraY += ((GameCore.frameCounter % 2 >= 1) ? GameCore.loadStep : (-GameCore.loadStep));
			} else {
				int n12 = GameCore.loadStep;
				if ((GameCore.loadStep & 0x1) != 0x0) {
					n12 = -n12;
				}
				GameCore.cameraY += n12;
				--GameCore.loadStep;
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
			final int n2 = readChunkSize(2);
			byte[] array;
			// A negative chunk size passes null to loadFontData.
			if (n2 < 0) {
				array = null;
			} else {
				array = new byte[n2];
				readBytes(array, 0, array.length);
			}
			sheet.loadFontData(array, 0);
			GameCore.hudSprite = sheet;
			GameCore.hudSprite.loadFrameRange(0, 0, -1, -1);
			GameCore.backgroundImage = new BitmapSurface(Bitmap.createBitmap(480, 320, Bitmap.Config.RGB_565));
			final CanvasGraphics beginDraw = GameCore.backgroundImage.beginDraw();
			GameCore.backBuffer = beginDraw;
			final int width = GameCore.hudSprite.frameImages[0][0].width;
			final int height = GameCore.hudSprite.frameImages[0][0].height;
			for (int i = 0; i < GameCore.hudSprite.frameImages[0].length; ++i) {
				// Frames are laid out in three columns: frame 4 goes to (width, height), at column
				// 1, row 1.
				beginDraw.drawImage(GameCore.hudSprite.frameImages[0][i], 0, 0, width, height, 0, i % 3 * width,
						i / 3 * height, 0);
			}
			final BitmapFont sheet2 = new BitmapFont();
			final int n3 = readChunkSize(3);
			byte[] array2;
			if (n3 < 0) {
				array2 = null;
			} else {
				array2 = new byte[n3];
				readBytes(array2, 0, array2.length);
			}
			sheet2.loadFontData(array2, 0);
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

	private static void drawSnowflakes(final int n, final int n2) {
		if (GameCore.levelTypes[GameCore.levelIndex] == 4) {
			GameCore.graphics.setClip(0, 0, 480, 320);
			GameCore.graphics.setColor(16777215);
			for (int i = 0; i < 10; ++i) {
				final int[] rainSpeeds = GameCore.rainSpeeds;
				final int n3 = i;
				// The speed grows by speed * (cameraDrift * 32 / -2048) / 256 per frame. With
				// cameraDrift at -2048 that is 1/8, so a speed of 128 becomes 144 and the flake
				// drifts outward until it passes 256 and restarts.
				rainSpeeds[n3] += GameCore.rainSpeeds[i] * (GameCore.cameraDrift * 32 / -2048) >> 8;
				if (GameCore.rainSpeeds[i] >= 256) {
					GameCore.rainSpeeds[i] = clampValue(20, 128);
				}
				final int n4 = GameCore.rainSpeeds[i] * 140 >> 8;
				final int n5 = GameCore.rainAngles[i];
				final int n6 = (GameCore.sinTable[n5 & 0xFF] * n4 >> 8) + 240;
				// Indices wrap at 256, and 64 - angle is the quarter-turn complement, giving the
				// other axis. The result is negated because screen y grows downward; flakes spread
				// around (240, 140) with a radius of speed * 140 / 256, for example 70 at speed
				// 128.
				final int n7 = -(n4 * GameCore.sinTable[64 - n5 & 0xFF] >> 8) + 140;
				final int n8 = GameCore.rainSpeeds[i] / 64;
				// Size is speed / 64, at least 1 pixel.
				GameCore.graphics.fillRect(n6, n7, (n8 < 1) ? 1 : n8, (n8 < 1) ? 1 : n8);
			}
		}
	}

	/**
	 * n must be 0 to 4, the length of scores.
	 */
	public static void countKill(final int n) {
		final int[] scores = GameCore.scores;
		final int n2 = n;
		++scores[n2];
	}

	private static void drawProgressBar(final int n) {
		GameCore.graphics.setClip(0, 280, 480, 40);
		GameCore.graphics.setColor(4737096);
		GameCore.graphics.fillRect(0, 280, 480, 2);
		if (n > 0) {
			GameCore.graphics.setColor(16711680);
			// n counts out of 88: 44 gives a 240 px bar and "50%", and 88 fills all 480 px.
			GameCore.graphics.fillRect(0, 280, n * 480 / 88, 2);
		}
		GameCore.font.drawTextAt(GameCore.graphics, n * 100 / 88 + "%", 240, 290, 17);
	}
}
