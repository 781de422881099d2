package com.solsatra.android.GloftPOPZ;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class GameCore extends BaseGameScreen implements Callback, Runnable
{
	public static int stateTimer;
	private static long currentTime;
	private static long previousTime;

	private static boolean pauseGame;
	public static int cameraX;
	public static int cameraX2;
	public static int cameraY2;
	private static int loaded_ints;
	public static int menuValue;
	public static int menuValue2;
	public static int viewValue;
	private static boolean dragged;
	public static BitmapFont[] fonts;
	private static BitmapSurface scaledPlayer;
	private static CanvasGraphics graphics;
	public static int state;
	private static int lastState;
	private static int softkeyState;
	public static byte gameModeType;
	public static int gameSubMode;
	public static int bossCount;
	private static BitmapSurface backgroundSurface;
	private static int pauseMenuIndex;
	public static Actor player;
	public static int playerState;
	public static boolean specialMode;
	private static int mapWidth;
	private static int mapHeight;
	public static int mapPixelWidth;
	private static int mapPixelHeight;
	private static byte[] levelHeader;
	public static Actor targetActor;

	private static int keyTypedFlags;
	private static int keyPressedFlags;
	private static int keyHandledFlags;
	private static int keyHeldFlags;
	private static int keyLatchFlags;
	private static int keyLastFlags;
	private static int keyReleasedFlags;

	private static InputStream resourceStream;
	private static int resourceOffset;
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
	private static int inputSkipFrames = 2;
	public static int frameCounter = 0;
	public static int minOffset = -2048;
	private static int frameDivider = 2;
	private static int cacheIndex = -1;
	private static int layoutValue = 166;

	static final int[] levelTypes = { 0, 0, 4, 0, 2, 4, 2, 3, 3 };

	private static int tileSize = 24;

	public static int[] scores = new int[5];

	private static int pendingIndex = -1;
	public static byte configByte = 52;
	private static int lastValue = -99999;

	private static String[] levelFiles = { "/5", "/6", "/7", "/8",
			"/9", "/10", "/11", "/12", "/13" };

	private static byte[][] layerData = new byte[3][];
	private static byte[][] layerFlags = new byte[3][];

	public static int currentMusic;
	private static int resumeMusic;
	private static int touchAreasState;
	private static boolean touchAreasBuilt;
	private static boolean drawTouchOverlay;
	public static volatile boolean directTouchMode;
	private static Vector touchAreas;
	private static Vector softkeyAreas;

	private static ClickArea pressedArea;
	private static ClickArea activeArea;
	private static ClickArea releasedSoftkey;
	private static ClickArea pressedSoftkey;
	private static int touchedButton;
	private static int heldButton;
	private static int[][] buttonLayout;
	private static boolean dragging;
	private static boolean touchBlocked;
	private static boolean redrawPending;

	private static void loadLevelData(int levelIndex)
			throws IOException
	{
		// Records 1, 4, 7 and 10 are always read. Records 6, 9 and 12 hold per-layer flags and may
		// be absent, in which case that layer's flags stay null.
		openResource(levelFiles[levelIndex]);

		levelHeader = readRecord(1);

		// Each layer has a data record and an optional flag record
		layerData[0] = readRecord(4);
		// A negative length means the record is absent; no bytes are read for it.
		int length = openRecord(6);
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

		layerData[1] = readRecord(7);
		int length1 = openRecord(9);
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

		layerData[2] = readRecord(10);
		int length2 = openRecord(12);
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

		// The stream is closed and the offset reset, so the next openResource starts fresh.
		if (resourceStream != null)
		{
			resourceStream.close();
			resourceStream = null;
		}

		resourceOffset = 0;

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
	protected final void onKeyPressed(int key)
	{
		// Key 7 and the digit keys are ignored
		if (key != 7 && (key < 48 || key > 57))
		{
			keyPressedFlags |= keyToFlag(key);

			// In gameplay, during target action 177 or while a boss is counted, the press is
			// recorded but not latched or held. -131073 equals ~131072, so it covers every bit
			// except 131072.
			if (state == 8 && targetActor != null && targetActor.actionState == 177
					|| state == 8 && bossCount >= 1)
			{
				clearFlags(-131073);
			}
			else
			{
				keyLatchFlags |= keyPressedFlags;
				keyHeldFlags |= keyPressedFlags;
			}
		}
	}

	@Override
	protected final void onKeyReleased(int key)
	{
		// The touch key is released together with the physical key. Held flags lose every bit
		// released so far, because keyReleasedFlags is not reset here.
		keyReleasedFlags |= keyToAction(pointerKey);
		keyReleasedFlags |= keyToFlag(key);

		keyHeldFlags &= ~keyReleasedFlags;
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
			int save = currentMusic;
			pauseAudio();
			resumeMusic = save;

			// A touch button held when hidden is released, so it is not stuck down on return.
			if (heldButton != -1)
			{
				onKeyReleased(heldButton);

				heldButton = -1;

				keyHeldFlags = 0;
				keyLatchFlags = 0;
				keyTypedFlags = 0;
				keyLastFlags = 0;
				keyPressedFlags = 0;
				keyReleasedFlags = 0;
				keyHandledFlags = 0;

				Actor.resetInput();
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
			if (state != 1 && state != 9
					&& state != 15 && state != 26)
			{
				stateTimer = 0;
			}

			// Gameplay opens scene 14 on return, but only after the first input-skip frames. It
			// does not do so in sub-mode 1, while a boss is counted, or in boss special mode.
			// changeScene may reset resumeMusic, so it is saved around the call.
			if (state == 8 && (!isBossActive() || !specialMode) && inputSkipFrames == 0
					&& gameSubMode != 1 && bossCount < 1)
			{
				pauseMenuIndex = 0;

				int save = resumeMusic;
				changeScene(14);
				resumeMusic = save;
			}
			else if (isBossActive() && specialMode)
			{
				resumeSpecialMode();
			}

			// Resetting the clock keeps the hidden time out of the play-time total in run().
			currentTime = System.currentTimeMillis();
			pauseGame = false;

			if (resumeMusic == 0)
			{
				playSound(0, 1);
				resumeMusic = -1;
			}

			keyHeldFlags = 0;
			keyLatchFlags = 0;
			keyTypedFlags = 0;
			keyLastFlags = 0;
			keyPressedFlags = 0;
			keyReleasedFlags = 0;
			keyHandledFlags = 0;

			Actor.resetInput();
		}
	}

	@Override
	public final void draw(CanvasGraphics g)
	{
		// Touch areas belong to one state. They are cleared on every state change and built again.
		if (touchAreasState != state)
		{
			touchAreas.removeAllElements();
			touchAreasState = state;
			touchAreasBuilt = false;
		}

		int freeButtonId;
		// A tap is consumed once per frame. Its layer is exposed as pressedButtonId, or -1 when
		// there was none.
		if (pressedArea != null)
		{
			freeButtonId = pressedArea.layer;

			pressedArea = null;
		}
		else
		{
			freeButtonId = -1;
		}
		pressedButtonId = freeButtonId;

		int currentButtonId;
		if (releasedSoftkey != null)
		{
			currentButtonId = releasedSoftkey.layer;

			releasedSoftkey = null;
		}
		else
		{
			currentButtonId = -1;
		}
		releasedSoftkeyId = currentButtonId;

		try
		{
			GameCore.graphics = g;
			Actor.graphics = g;
			stateTimer++;
			frameCounter++;

			switch (state)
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
				drawCinematic();
				break;
			case 7:
				handleMenuInput();
				break;
			case 8:
				// Input is discarded for the first frames of gameplay
				if (inputSkipFrames > 0)
				{
					keyHeldFlags = 0;
					keyLatchFlags = 0;
					keyTypedFlags = 0;
					keyLastFlags = 0;
					keyPressedFlags = 0;
					keyReleasedFlags = 0;
					keyHandledFlags = 0;

					Actor.resetInput();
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
				drawMapFrame();
				break;
			case 14:
				drawUpdateScreen();
				break;
			case 15:
				drawLoadingScreen();
				break;
			case 17:
				updateDialogScreen();
				updateDialogOverlay();
				break;
			case 18:
				drawOptionsMenu();
				break;
			case 21:
				drawTitleScreen();
				break;
			case 23:
				drawIntro();
				break;
			case 24:
				drawCinematic();
				break;
			case 26:
				updateExtraScreen();
				break;
			case 27:
				updateInfoScreen();
				break;
			case 28:
				updateSettingsScreen();
				break;
			default:
				break;
			}
			redrawPending = false;

			if (drawTouchOverlay)
			{
				handleFireButton();
			}

			// Softkey labels are dropped on a state change, except in boss special mode.
			if (softkeyState != state && (leftSoftkeyText != null || rightSoftkeyText != null)
					&& (!isBossActive() || !specialMode))
			{
				softkeyState = state;

				rightSoftkeyText = null;
				leftSoftkeyText = null;
			}

			GameCore.graphics = null;

			advanceFrameCounters();

			// Each frame starts a new FrameThread. An exception ends only the current frame.
			new FrameThread().start();
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	protected final void onPointerPressed(int x, int y)
	{
		Dialog.onPress(x, y);

		pointerReleased = false;
		pointerDown = true;
		pressX = x;
		pressY = y;

		// Softkeys are tested first, from the last one added. Layers 99 and 100 respond only when
		// their label is non-empty, and 808 only in gameplay.
		for (int k = softkeyAreas.size() - 1; k >= 0; k--)
		{
			ClickArea hotspot = ((ClickArea) softkeyAreas.elementAt(k));

			if (hotspot.contains(x, y)
					&& (hotspot.layer == 99 && leftSoftkeyText != null && !leftSoftkeyText.equals("")
							|| hotspot.layer == 100 && rightSoftkeyText != null && !rightSoftkeyText.equals("")
							|| state == 8 && hotspot.layer == 808))
			{
				pressedSoftkey = hotspot;

				return;
			}
		}

		if (!directTouchMode)
		{
			for (int k = touchAreas.size() - 1; k >= 0; k--)
			{
				ClickArea hotspot = ((ClickArea) touchAreas.elementAt(k));

				if (hotspot.contains(x, y))
				{
					pressedArea = hotspot;
					activeArea = hotspot;

					if (state == 8 && (!isBossActive() || !specialMode) && !touchBlocked)
					{
						for (int i = 0; i < buttonLayout.length; i++)
						{
							// Column 4 of buttonLayout is the button's key and column 5 marks it
							// as holdable. Button 53 is recorded but sends no key.
							if (hotspot.layer == buttonLayout[i][4] && hotspot.layer == 53)
							{
								touchedButton = hotspot.layer;
								return;
							}

							if (hotspot.layer == buttonLayout[i][4] && hotspot.layer != 53)
							{
								touchedButton = hotspot.layer;

								// Sliding onto another button releases the held one first. Staying
								// on the held button sends no repeat press.
								if (heldButton != -1 && heldButton != touchedButton)
								{
									onKeyReleased(heldButton);
									heldButton = -1;
								}
								else if (heldButton != -1 && heldButton == touchedButton)
								{
									return;
								}

								onKeyPressed(hotspot.layer);

								// Buttons not marked as holdable are released at once
								if (buttonLayout[i][5] == 0)
								{
									onKeyReleased(hotspot.layer);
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

		if (state == 2 || state == 14 || state == 3 || state == 28 || !dragging)
		{
			for (int k = touchAreas.size() - 1; k >= 0; k--)
			{
				ClickArea hotspot = ((ClickArea) touchAreas.elementAt(k));

				if (hotspot.contains(x, y))
				{
					pressedArea = hotspot;
					activeArea = hotspot;

					// Only states 8 and 16 turn a direct touch into key flags.
					if (state == 8 && hotspot.layer == 808 || state != 8 && state != 16
							|| touchBlocked || isInputLocked())
					{
						return;
					}

					keyPressedFlags = keyToAction(hotspot.layer) | keyPressedFlags;
					pointerKey = hotspot.layer;
					keyLatchFlags |= keyPressedFlags;
					keyHeldFlags |= keyPressedFlags;

					return;
				}
			}
		}
	}

	@Override
	protected final void onPointerDragged(int x, int y)
	{
		Dialog.onDrag(x, y);

		// A drag clears the current areas and then repeats the press logic at the new point.
		dragging = true;
		activeArea = null;
		pressedSoftkey = null;

		onPointerPressed(x, y);
	}

	@Override
	public final void run()
	{
		// 10 is Thread.MAX_PRIORITY.
		Thread.currentThread().setPriority(10);

		if (state == 11)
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
				if (state == 8
						&& !isBossActive()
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
			FrameScheduler.post((Runnable) this);
		}
	}

	@Override
	protected final void onPointerUp(int x, int y)
	{
		if (heldButton != -1)
		{
			onKeyReleased(heldButton);

			heldButton = -1;
		}

		Dialog.onRelease(x, y);

		dragging = false;
		pointerDown = false;
		keyLatchFlags = 0;
		keyReleasedFlags |= keyToAction(pointerKey);
		keyHeldFlags &= ~keyReleasedFlags;

		pointerReleased = true;
		releaseX = x;
		releaseY = y;

		for (int i2 = softkeyAreas.size() - 1; i2 >= 0; i2--)
		{
			ClickArea hotspot = ((ClickArea) softkeyAreas.elementAt(i2));

			if (!hotspot.contains(x, y))
			{
				continue;
			}

			// Layer 808 in gameplay sends flag 1048576 on release.
			if (state == 8 && hotspot.layer == 808)
			{
				keyPressedFlags = keyToFlag(1048576) | keyPressedFlags;

				keyLatchFlags |= keyPressedFlags;
				keyHeldFlags |= keyPressedFlags;
			}
			else if (hotspot.layer == 99 && leftSoftkeyText != null && !leftSoftkeyText.equals("")
					|| hotspot.layer == 100 && rightSoftkeyText != null && !rightSoftkeyText.equals(""))
			{
				releasedSoftkey = hotspot;
			}
			break;
		}

		for (int i2 = touchAreas.size() - 1; i2 >= 0; i2--)
		{
			ClickArea hotspot = ((ClickArea) touchAreas.elementAt(i2));

			if (hotspot.contains(x, y))
			{
				pressedArea = hotspot;

				// The title screen acts on release, not on press.
				if (state == 21)
				{
					keyPressedFlags = keyToAction(hotspot.layer) | keyPressedFlags;

					pointerKey = hotspot.layer;

					keyLatchFlags |= keyPressedFlags;
					keyHeldFlags |= keyPressedFlags;
				}

				break;
			}
		}

		activeArea = null;
		pressedSoftkey = null;
	}
}
