package com.solsatra.android.GloftPOPZ;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class GameCore extends BaseGameScreen implements GameInputListener, Runnable {
	public static int frameCounter;
	private static boolean isLoading;
	public static int boundMaxX;
	private static BitmapFont font;
	private static BitmapFont bodyFont;
	public static BitmapFont[] spriteSets;
	private static BitmapSurface backgroundImage;
	private static CanvasGraphics graphics;
	public static int    gameState;
	public static boolean hudVisible;
	public static byte fadeLevel;
	public static boolean bonusActive;
	
	public static int    pauseState;
	
	public static int endCountdown;
	private static BitmapSurface curtainImage;
	private static Actor[] activeSprites;
	private static int    subState;
	public static Actor launcherSprite;
	private static BitmapFont hudSprite;
	
	public static int levelIndex;
	public static int fadeTarget;
	private static int fadeOffset;
	
	private static Actor headerSprite;
	private static Actor hudActorB;
	public static Actor buttonSprite1;
	private static Actor buttonSprite2;	
	public static Actor counterActor;
	private static Actor progressActor;	
	public static Actor playerSprite;
	public static Actor player;
	public static Actor enemy;
	public static Actor bossEntity;
	
	public static int drawCount;
	private static int keyFlags;
	private static int hitFlags;
	private static int dragCount;
	private static int frameFlags;
	private static int accumFlags;
	private static int clearFlags;
	private static int extraFlags;
	private static String currentResource;
	private static InputStream resourceStream;
	private static int bytesRead;
	private static short songHeaderA;
	private static short segmentCount;
	private static short[] segmentOffsets;
	private static int segmentIndex;
	private static int lastInput;
	private static int pendingAction;
	private static int cursorX3;
	private static int cursorY3;
	private static boolean cursorActive;
	private static Actor helperSprite;
	private static int dialogType;
	private static int dialogPage;
	private static int dialogLastPage;
	static int charIndex;
	private static int charStep;
	private static boolean dialogWrapped;
	private static int[] rainAngles;
	private static int[] rainSpeeds;
	private static boolean hasTouched;
	private static int hitTimer;
	public static boolean collided;
	static BitmapFont uiSprite = null;
	private static int stepSize = 4;
	private static int scrollOffset = 0;
	private static int panelWidth = 166;
	static final int[] levelTypes = { 0, 0, 4, 0, 2, 4, 2, 3, 3 };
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
	public static Actor[] drawList = new Actor[maxActors];
	public static byte[] entityData = new byte[maxActors * 14];
	private static int objectDataCount = 0;
	private static String[][] textTable = new String[textBankCount * 7][];
	private static SoundPlayer[] players;
	private static boolean isPaused;
	private static SoundPlayer activePlayer;
	private static volatile int volumeLevel;
	public static int currentScene;				// biến lưu bài nhạc đang chạy
	static final int SOUND_COUNT = 18;
	private static int nextState;					// biến tạm lưu bài nhạc tiếp theo sẽ chạy
	private static int nextSubState;
	private static boolean stopRequested;		// true khi có yêu cầu dừng nhạc
	private static boolean trackDue;			// true khi cần thay đổi bài nhạc

	private static int lastTrack;
	private static int[] trackDurations;
	private static boolean durationsInit;
	private static long trackStartTime;
	private static boolean dialogPending;
	private static int dialogState;
	private static long randomTrackTime;
	private static int randomSlot;
	private static byte[][] randomTrackTable;
	public static String[] labels;
	private static int[] lineColors;
	private static int[] gradientPixels;
	static int savedFlags;
	private static int focusIndex;
	private static boolean menuBuilt;
	public static volatile boolean altLabels;
	private static Vector menuItems2;
	private static ClickArea background;
	private static ClickArea focusRegion;
	private static ClickArea activePanel;
	private static boolean adShown;
	private static boolean actionFired;
	
	/**
	 * Layout of ext: a 32-bit count, then count string lengths, then the string bodies back to
	 * back. Any exception is swallowed, which can leave textTable[index] holding nulls after the
	 * failing entry.
	 */
	private static void loadTextTable(int index, byte[] ext) {
	        if (ext == null) {
	            return;
	        }
	        try {
	            ByteArrayInputStream stream = new ByteArrayInputStream(ext);
	            DataInputStream reader = new DataInputStream(stream);
	            DataInputStream utfReader = null;

	            // The count is a 32-bit little-endian value; bytes 03 00 00 00 give 3 strings.
	            int count = (reader.read() & 0xFF) | ((reader.read() & 0xFF) << 8)
	                    | ((reader.read() & 0xFF) << 16) | ((reader.read() & 0xFF) << 24);

	            short[] endOffsets = new short[count];
	            for (int i = 0; i < count; i++) {
	                // Each entry is the byte length of one string, stored 16-bit little-endian. A
	                // length above 32767 turns negative after the short cast, and the resulting
	                // exception ends the load.
	                endOffsets[i] = (short) ((reader.read() & 0xFF) | ((reader.read() & 0xFF) << 8));
	            }

	            textTable[index] = new String[count];
	            for (int i = 0; i < count; i++) {
	                int length = endOffsets[i];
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
	
	private static void applyDamage(Actor actor, int slot) {
		// Each slot is a 14-byte record, so slot 2 starts at byte 28; slot must be below
		// maxActors.
		int base = slot * ACTOR_STRIDE;
		// Bytes 2-3 and 4-5 are little-endian positions.
		int hp = (entityData[base + 3] & 0xFF) << 8 | (entityData[base + 2] & 0xFF);
		actor.posX = (short) hp;
		actor.posY= (short) ((entityData[base + 5] & 0xFF) << 8 | (entityData[base + 4] & 0xFF));
		actor.action = readByte(entityData, base + 6);
		actor.flags = readByte(entityData, base + 10);
		// Type 56 in action 4 is switched to action 1, phase 1, with flag 16, and stepped once;
		// its variant bytes are not copied.
		if (actor.type != 56 || actor.action != 4) {
			actor.variant = entityData[base];
			actor.subVariant = entityData[base + 1];
			return;
		}
		actor.action = 1;
		actor.actionPhase = 1;
		actor.flags |= 16;
		actor.step();
		
	}
	
	static void drawPixelBox(CanvasGraphics g, int x, int y, int maxWidth, int width) {
		g.setClip(0, 0, 480, 320);		
		int SZ = maxWidth - 1;
		// The fill is capped one pixel short of the outline. With maxWidth 40 and width 50, 39
		// pixels are filled from x - 19.
		final int ex = (width > SZ) ? SZ : width;
		g.setColor(0xffffff);
		g.drawRect(x - maxWidth/2, y, maxWidth, 5);
		g.setColor(0xff0000);
		g.fillRect(x - maxWidth/2 + 1, y + 1, ex, 4);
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
            songHeaderA = (short) ((lowA & 0xff) | ((highA & 0xff) << 8));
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
        playSound( 7 , -1);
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

        // lastTrack is forgotten only while loading.
        if (isLoading) {
            lastTrack = -1;
        }
    }
	
	public static void updateMusicPlayback() {
		if (isLoading) {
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

                        ((VolumeController) activePlayer.getVolumeControl("VolumeControl"))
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
                randomSlot = randomRange(0, 5);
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

                        ((VolumeController) activePlayer.getVolumeControl("VolumeControl"))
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
        helperSprite = new Actor();
        helperSprite.sprite = uiSprite;
        helperSprite.posX = 0;

        for (int i = 0; i < gradientPixels.length; i++) {
            gradientPixels[i] = -1073741824;
        }
    }
	
private static void updateDialogScreen() {
		
		graphics.setClip(0, 0, 480, 320);
	    // The tap area is added only once; menuBuilt must be cleared before the screen is built
	    // again.
	    if (!menuBuilt && !cursorActive && !adShown) {
	        ClickArea area;
	        if (dialogType == 0) {
	            area = new ClickArea(0, 0, 480, 320, 0, (byte) 0);
	            menuItems2.addElement(area);
	            background = null;
	        } else {
	            // Non-popup dialogs leave the bottom 46 pixels outside the tap area, where the
	            // softkeys are drawn.
	            area = new ClickArea(0, 0, 480, 274, 0, (byte) 0);
	            menuItems2.addElement(area);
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
		            drawFadeStrip(0, yPos, 480, boxHeight);
		            uiSprite.drawFrame(graphics, 31, frameCounter % uiSprite.getFrameCount(24), 438,
		                    yPos + boxHeight - 25, 0, 0, 0);
		        } else {
		            drawFadeStrip(0, yPos, 480, 480);
		        }

		        if (dialogType != 4 && dialogType != 5) {
		            bodyFont.drawWrapped(graphics, labels[0], 240, yPos + boxHeight / 2, 480 - 10, 3);
		        } else {
		            bodyFont.drawWrapped(graphics, labels[0], 240, yPos + 240, 480 - 10, 3);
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
					helperSprite.setAnimation(8);
				} else if (lineColors[dialogPage] == 2) {
					yPos = 10;
					helperSprite.setAnimation(9);
				} else if (lineColors[dialogPage] == 3) {
					yPos = 10;
					helperSprite.setAnimation(2);
				} else {
					yPos = 0;
				}

				int boxHeight = 140;
				int boxWidth = 480;

				drawFadeStrip(0, yPos, boxWidth, boxHeight);
				helperSprite.posY = yPos + 0;
				helperSprite.render(0, 0);

				// Continuation is requested only past a page's first block; a fresh page always
				// starts with no open markup.
				if (dialogWrapped && charIndex > 0) {
					bodyFont.setContinued(1);
				} else {
					bodyFont.setContinued(0);
				}

				bodyFont.setSpacing(4);
				bodyFont.drawPage(graphics, labels[dialogPage], yPos + 4, charIndex, charStep);
				bodyFont.setSpacing(3);
				drawSoftkeys(getLabel(objectDataCount, 20), getLabel(objectDataCount, 17), false, false);

				if ((0x50020 & keyFlags) != 0) {
					int totalChars = bodyFont.getPageLength(labels[dialogPage], 370, charIndex);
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

						int totalLines = bodyFont.getLineCount(labels[dialogPage], 370);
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
				} else if (((0x20000 & keyFlags) != 0)) {
					dialogPage = dialogLastPage;
					dialogWrapped = false;
				} else {

					if (charStep < bodyFont.getPageLength(labels[dialogPage], 370, charIndex)) {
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
                rainSpeeds[i] = randomRange(20, 256);
            }
        }
    }
	
	private static void updateTitleAnimation() {
	   
		fadeTarget = 80;

		 int SCREEN_CENTER = 240;
		 int DIST_LEFT = 720;          // Bắt đầu bên phải ngoài màn hình
		 int DIST_TOP = -240;
		 int DIST_BOTTOM = SCREEN_CENTER;
		 int TITLE_DELAY = 8;
		 int STEP = 40;
		 int FINAL_Y = 40;
		

		    int topY = SCREEN_CENTER;
		    int leftX = SCREEN_CENTER;
		    // charIndex doubles as the frame counter here: frames 1-8 keep both labels off screen
		    // and flash a white band on even counts.
		    if(charIndex < 8 )
		    {
		    	charIndex++;
		    	if(charIndex%2 < 1)
		    	{
		    		graphics.setColor(0xffffff);
					graphics.fillRect(0, 80, 480, 160);
					topY = DIST_TOP;
					leftX = DIST_LEFT;
				}
				else
				{
					topY = DIST_TOP;
					leftX =DIST_LEFT;
				}
				
		    }
		    else if (charIndex < TITLE_DELAY + 12) {
		        charIndex++;

		        // charIndex has already been incremented, so the first label's x goes from -200 at
		        // count 9 to 240 (centre) at count 20.
		        topY = DIST_TOP + STEP * (charIndex - TITLE_DELAY);
		        leftX = DIST_LEFT;

		    } else if (charIndex < TITLE_DELAY + 24) {
		        charIndex++;

		        // The second label's x goes from 680 at count 21 to 240 at count 32. After that
		        // both stay centred.
		        leftX = DIST_LEFT - STEP * (charIndex - TITLE_DELAY - 12);
		        topY = DIST_BOTTOM;

		    } else {
		        topY = leftX = SCREEN_CENTER;
		    }
	    graphics.setClip(0, 0, 480, 320);
	    // topY is passed as the x coordinate, so both labels slide horizontally.
	    font.drawString(graphics, labels[0], topY, FINAL_Y, 3);
	    font.drawString(graphics, labels[1], leftX, 260, 3);

	    graphics.setColor(0);
	    graphics.fillRect(0, 270, 480, 50);
	    drawSoftkeys(
	                getLabel(objectDataCount, 2), "", false, false);
	    if((0x20000&keyFlags) != 0)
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
	            Actor.clearInput();
	        }
	    }	 
	}
	
	private static boolean checkCollisions() {
        try {
            collided = false;
            int startAt = 0;
            int endAt = drawCount;
            // The first matching entry in drawList order decides the result; an exception ends the
            // scan and returns the current collided value.
            for (int index = startAt; index < endAt; index++) {
			
                if (drawList[index].type != 0x1B && drawList[index].type != 0x35 && drawList[index].type != 0x22 && drawList[index].type != 0x3D && drawList[index].type != 72) {
                    if (drawList[index].type == 0x26) {
                        int dx2 = drawList[index].posX - player.posX;
                        // The cursor is in screen coordinates; adding the camera converts it to
                        // world coordinates. This type only reports collided and returns false,
                        // with no input flags.
                        if (Math.abs(dx2) < 80 && Actor.hitTest(cursorX3 + Actor.cameraX, cursorY3 + Actor.cameraY, drawList[index].hitBox)) {
                            collided = true;
                            return false;
                        }
                    } else if ((drawList[index].type == 51 || drawList[index].type == 33)) {
                        // Distance is measured from the enemy instead of the player when
                        // useAltTarget is set. Variant 2 never collides, and type 33 uses an x
                        // shifted by 11.
                        Actor target = ((!Actor.useAltTarget)) ? player : enemy;
                        int checkPos = drawList[index].posX;
                        if (drawList[index].type == 33)
                        {
                        	if( drawList[index].variant != 2)
                        	{
                        		checkPos += 11;
                        	}
                        	else
                        		continue;
                        }
                        else if (drawList[index].variant == 2) {
                        	continue;
						}
                        int dx1 = checkPos - target.posX;
                        if (Math.abs(dx1) < 42 && Actor.hitTest(cursorX3 + Actor.cameraX, cursorY3 + Actor.cameraY, drawList[index].hitBox)) {
                            hitFlags |= keyToAction(5);
							// During a boss in state 8, any result other than exactly 0x20000
							// wipes all pending input.
							if (isBossActive() && hitFlags != 0x20000 && gameState == 8) {
								keyFlags = hitFlags = clearFlags = extraFlags = dragCount = accumFlags = frameFlags = 0;
								Actor.clearInput();
							}
							hitTimer = 5;
							accumFlags |= hitFlags;
							frameFlags |= hitFlags;
				            collided = true;
							return true;
                        }
                    }
                } else if (drawList[index].progress <= drawList[index].progressMax && (player.posX >= drawList[index].posX || !player.facingRight) && (player.posX <= drawList[index].posX || player.facingRight) && Actor.hitTest(cursorX3 + Actor.cameraX, cursorY3 + Actor.cameraY, (drawList[index].hitBox))) {
					hitFlags |= keyToAction(5);
					if (isBossActive() && hitFlags != 0x20000 && gameState == 8) {
						keyFlags = hitFlags = clearFlags = extraFlags = dragCount = accumFlags = frameFlags = 0;
						Actor.clearInput();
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
		if (cursorActive || adShown) {
			// A panel under the cursor is activated whether or not a touch happened.
			if (activePanel != null){
				activateRegion(activePanel.layer, true);
			}
		}
		
		if (!hasTouched || pendingAction == -1) {
            return;
        }

        actionFired = true;

        // 99 and 100 are pseudo-actions mapped to key codes 4 and -6. actionFired is set even for
        // other values.
        if (pendingAction == 99) {
        	hitFlags |= keyToFlag(4);
			// The whole of hitFlags, not just the new bit, is merged into accumFlags and
			// frameFlags.
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        } else if (pendingAction == 100) {
        	hitFlags |= keyToFlag(-6);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        }
	}
	
	private static void handleHeaderButtons() {
        try {
            if ((cursorActive || adShown) && focusRegion != null) {
            	
                if (focusRegion.layer != 501 && focusRegion.layer != 502
                        && focusRegion.layer != 503) {
                    subState = focusRegion.layer;
                }

                if (commandMode == 4 || commandMode == 8) {
                    queuedCommand = 23;
                }
            } else {
                // 501-503 are fixed buttons. Any other value first selects that item, and a second
                // touch on the selected item confirms it.
                if (hasTouched && lastInput != -1) {
                    if (lastInput == 501 || lastInput == 502 || lastInput == 503) {
                        if (lastInput == 501) {
                            hitFlags |= keyToFlag(50);
                            accumFlags |= hitFlags;
                            frameFlags |= hitFlags;
                        } else if (lastInput == 502) {
                            hitFlags |= keyToFlag(56);
                            accumFlags |= hitFlags;
                            frameFlags |= hitFlags;
                        } else if (lastInput == 503) {
                            hitFlags |= keyToFlag(53);
                            accumFlags |= hitFlags;
                            frameFlags |= hitFlags;
                        }
                    } else if (subState != lastInput) {
                        subState = lastInput;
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
        if (!hasTouched || lastInput == -1) {
            return;
        }

        if (lastInput == 0) {
        	hitFlags |= keyToFlag(52);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        } else if (lastInput == 1) {
        	hitFlags |= keyToFlag(54);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        } else if (lastInput == 2) {
        	hitFlags |= keyToFlag(50);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        } else if (lastInput == 3) {
        	hitFlags |= keyToFlag(56);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        }
    }

	private static void handleSoftKey2() {
        if (!hasTouched || lastInput == -1) {
            return;
        }

        if (lastInput == 0) {
        	hitFlags |= keyToFlag(52);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        } else if (lastInput == 1) {
        	hitFlags |= keyToFlag(54);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        }
    }

	private static void handleSoftKey3() {
        if (!hasTouched || lastInput == -1) {
            return;
        }

        if (lastInput == 0) {
        	hitFlags |= keyToFlag(52);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        } else if (lastInput == 1) {
        	hitFlags |= keyToFlag(54);
			accumFlags |= hitFlags;
			frameFlags |= hitFlags;
        } else if (lastInput == 2) {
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
        headerSprite = new Actor();
        headerSprite.sprite = uiSprite;
        headerSprite.setAnimation(7);
        headerSprite.posX = 0;
        headerSprite.posY = 0;

        hudActorB = null;
        hudActorB = new Actor();
        hudActorB.sprite = uiSprite;
        hudActorB.setAnimation(8);
        hudActorB.posX = 216;
        hudActorB.posY = 80;

        buttonSprite1 = null;
        buttonSprite1 = new Actor();
        buttonSprite1.sprite = uiSprite;
        buttonSprite1.setAnimation(14);
        buttonSprite1.posX = 537;
        buttonSprite1.posY = 250;

        // altLabels chooses between two vertical layouts for both buttons.
        if (!altLabels) {
            buttonSprite1.posY = 83;
        }

        buttonSprite2 = null;
        buttonSprite2 = new Actor();
        buttonSprite2.sprite = uiSprite;
        buttonSprite2.setAnimation(13);
        buttonSprite2.posX = 390;
        buttonSprite2.posY = 220;

        if (!altLabels) {
            buttonSprite2.posY = 64;
        }
        counterActor = new Actor();
        // spriteSets[26] must be loaded before this runs.
        counterActor.sprite = spriteSets[26];
        progressActor = null;
        playerSprite = null;
    }
}
