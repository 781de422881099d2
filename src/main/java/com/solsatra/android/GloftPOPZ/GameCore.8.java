package com.solsatra.android.GloftPOPZ;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class GameCore
  extends BaseGameScreen
  implements Callback, Runnable
{
  public static int cameraX;
  public static int cameraY;
  private static int cameraStepX;
  private static int cameraStepY;
  private static BitmapFont textFont;
  private static BitmapSurface backgroundImage;
  private static Painter mapCanvas;
  public static int currentState;
  public static int menuIndex;
  private static int menuTimer;
  public static boolean cinematic;
  private static BitmapSurface overlayImage;
  public static Painter mapBuffer;
  private static int mapColumns;
  public static int GAME_WIDTH;
  private static int GAME_HEIGHT;
  private static byte[] mapTiles;
  private static int tileColumn;
  private static int tileRow;
  public static Actor player;
  private static int bulletCount;
  private static boolean inputLocked;
  private static int lastCommand;
  private static int keyFlags;
  private static int hitFlags;
  private static int dragCount;
  private static int frameFlags;
  private static int accumFlags;
  static int cycleCounter;
  private static int clearFlags;
  private static int extraFlags;
  private static int frameCount;
  private static int scrollY;
  private static InputStream resourceStream;
  private static int bytesRead;
  private static byte[][][] mapLayers;
  private static short[] mapWidths;
  private static short[] trackCounters;
  private static int[][] entryOffsets;
  private static int pointerState;
  static BitmapFont menuFont = null;
  private static int speedLevel = 1;
  private static int[] tileUndoStack = new int[500];
  private static int tileUndoTop = -1;
  private static boolean soundPaused = false;
  private static int panelOffsetX = 0;
  private static int panelOffsetY = 0;
  private static int panelWidth = 166;
  private static int panelHeight = 150;
  static final int[] bonusTable = {0, 0, 4, 0, 2, 4, 2, 3, 3};
  private static Painter offscreenGraphics = null;
  static boolean isEnabled = true;
  private static int spriteLimit = 10;
  private static Actor[] enemyList = new Actor[spriteLimit];
  private static int commonTextGroup = 0;
  private static int screenTextGroup = 1;
  private static byte[] saveData = new byte[512];
  private static byte[][] soundData;
  private static Sound[] sounds;
  private static int[] gradientPixels;
  private static int previousState;
  private static boolean textScreenReady;
  private static Vector touchAreas;
  private static Vector softKeyAreas;
  private static TouchArea activeArea;
  
  private static void drawGradientBars()
  {
    // Mirrored pairs meet at x 240: a 72-pixel band from y 145, framed by 1-pixel lines at y 144
    // and y 217.
    drawHud(mapCanvas, 240, 145, 160, 72, -1429334016, 13506560, 0);
    drawHud(mapCanvas, 80, 145, 160, 72, 13506560, -1429334016, 0);
    

    drawHud(mapCanvas, 240, 144, 160, 1, -1427721419, 15119157, 0);
    drawHud(mapCanvas, 80, 144, 160, 1, 15119157, -1427721419, 0);
    

    drawHud(mapCanvas, 240, 217, 160, 1, -1427721419, 15119157, 0);
    drawHud(mapCanvas, 80, 217, 160, 1, 15119157, -1427721419, 0);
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
    if (trackCounters != null) {
      for (int i = 0; i < trackCounters.length; i++) {
        trackCounters[i] = -1;
      }
    }
    if (mapWidths != null) {
      for (int i = 0; i < mapWidths.length; i++)
      {
        byte[][] levels = mapLayers[i];
        for (int j = 0; j < levels.length; j++)
        {
          byte[] track = levels[j];
          int[] positions = entryOffsets[i];
          // start offset is stored in the last two bytes of each track
          positions[j] = (track[(track.length - 1)] << 8 & 0xFF) + (track[(track.length - 2)] & 0xFF);
        }
      }
    }
  }
  
  private static boolean hasActiveTracks()
  {
    if (trackCounters != null) {
      for (int i = 0; i < trackCounters.length; i++) {
        if (trackCounters[i] >= 0) {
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
    boolean cInput = ((keyFlags & 0x20000) != 0);
    if (cInput) {
      // The lock stays set for the rest of this call and blocks the restart below.
      inputLocked = true;
    }
    Actor target = null;
    int actorIndex = 0;
    while (actorIndex < mapWidths.length)
    {

      if (trackCounters[actorIndex] >= 0)
      {
        int w = 1;
        byte[][] levels = mapLayers[actorIndex];
        // time is the value before the increment, so a set's first frame runs at time 0.
        int time = trackCounters[actorIndex]++;
        int track = 0;
        while (track < levels.length)
        {
          Actor actor = null;
          byte[] level = levels[track];
          // The last two bytes of a track hold its start offset, so entries end at length - 2.
          if (entryOffsets[actorIndex][track] < level.length - 2)
          {
            // Byte 0 is the track kind: 1 moves the camera, 2 drives an existing actor found by
            // the id in bytes 2-3, 3 drives a pooled actor created on demand.
            byte b_type = level[0];
            switch (b_type)
            {
            case 2: 
              actor = findActor((level[2] & 0xFF) + ((level[3] & 0xFF) << 8));
              break;
            case 3: 
              short a_index = (short)((level[2] & 0xFF) + ((level[3] & 0xFF) << 8));
              // Pool key packs the actor index, track set and track into one int: index 5, set 2,
              // track 1 gives 327680 + 512 + 1 = 328193, so each track owns its own pooled actor.
              int packedIdx = (a_index << 16) + (actorIndex << 8) + track;
              actor = findPooled(packedIdx);
              if (actor == null)
              {
                player.spawn(0, a_index, 0, 200);
                // spawn leaves the new actor in Actor.spare; it is cleared so a later spawn cannot
                // hand out the same actor.
                actor = Actor.spare;
                Actor.spare = null;
                actor.key = packedIdx;
                actor.active = false;
                // Only the first spriteLimit pooled actors are recorded in enemyList.
                if (bulletCount < spriteLimit)
                {
                  enemyList[(bulletCount++)] = actor;
                }
              }
              break;
            }
            if (actor != null) {
              actor.linked = true;
            }
            int vx = 0;
            int vy = 0;
            short vlife = 0;
            short tlife = -1;
            short tmove = -1;
            int p = entryOffsets[actorIndex][track];
            // Each entry is a 2-byte little-endian frame time, a 1-byte operation count, then the
            // operations with their operands.
            short len = (short)((level[p] & 0xFF) + ((level[(p + 1)] & 0xFF) << 8));
            p += 2;
            int num = level[(p++)];
            for (int i = 0; i < num; i++)
            {
              byte b_op = level[(p++)];
              // Operations of 100 and above are read by readItemField, which returns how many
              // operand bytes it consumed.
              if (b_op >= 100)
              {
                p += readItemField(b_op, level, p, time, len);
              }
              else
              {
                switch (b_op)
                {
                case 11: 
                case 12: 
                case 21: 
                case 31: 
                case 41: 
                  {
                    short arg1 = (short)((level[p] & 0xFF) + ((level[(p + 1)] & 0xFF) << 8));p += 2;
                    short arg3 = (short)((level[p] & 0xFF) + ((level[(p + 1)] & 0xFF) << 8));p += 2;
                    if (time <= len)
                    {
                      if (b_op == 21) {
                        // negative values keep the actor's current position
                        if (arg1 < 0) { vx = actor.targetX; } else { vx = arg1; }
                        if (arg3 < 0) { vy = actor.targetY; } else { vy = arg3; }
                      }
                      else {
                        vy = arg3;vx = arg1;
                      }
                      // Op 12 gives a view centre; subtracting half of the 480x320 view gives its
                      // top-left, so 300,200 becomes 60,40.
                      if (b_op == 12) { vx -= 240;vy -= 160;
                      }
                      if ((b_op == 11) || (b_op == 12))
                      {
                        // Camera targets are clamped so the 480x320 view stays inside the map.
                        if (vx < 0) { vx = 0; } else if (vx > GAME_WIDTH - 480) { vx = GAME_WIDTH - 480; }
                        if (vy < 0) { vy = 0; } else if (vy > GAME_HEIGHT - 320) { vy = GAME_HEIGHT - 320; }
                      }
                      tlife = len;
                    }
                    // A pooled actor whose first entry has zero length is placed at once.
                    if ((b_type == 3) && (time == 0) && (len == 0))
                    {
                      actor.targetX = arg1;
                      actor.targetY = arg3;
                    }
                    break;
                  }
                case 22: 
                case 32: 
                case 42: 
                  // Frame and flag operations act only once their time is reached, but their
                  // operand bytes are always skipped so p stays aligned to the next operation.
                  if (len <= time)
                  {
                    int frame = level[p];
                    if (b_op == 22) frame = (short)((level[p] & 0xFF) + ((level[(p + 1)] & 0xFF) << 8));
                    // Ops 32 and 42 read a signed byte, so -1 becomes frame 255.
                    if (frame < 0) frame += 256;
                    actor.setFrame(frame);
                  }
                  if (b_op == 22) { p += 2;
                  } else { p += 1;
                  }
                  break;
                case 23: 
                case 43: 
                  if (len <= time)
                  {
                    actor.bits |= (level[p] & 0xFF) + ((level[(p + 1)] & 0xFF) << 8) + (level[(p + 2)] & 0xFF) << ((level[(p + 3)] & 0xFF) << 24) + 16 >> 16;
                    actor.active = ((actor.bits & 0x1) != 0);
                  }
                  p += 4;
                  break;
                case 24: 
                case 44: 
                  if (len <= time)
                  {
                    actor.bits &= ~((level[p] & 0xFF) + ((level[(p + 1)] & 0xFF) << 8) + (level[(p + 2)] & 0xFF) << ((level[(p + 3)] & 0xFF) << 24) + 16 >> 16);
                    actor.active = ((actor.bits & 0x1) != 0);
                  }
                  p += 4;
                  break;
                case 25: 
                  {
                    short arg1 = (short)((level[p] & 0xFF) + ((level[(p + 1)] & 0xFF) << 8));p += 2;
                    if (time <= len) {
                      tmove = len;vlife = arg1;
                    }
                    break;
                  }
                case 34: 
                case 35: 
                case 36: 
                  {
                    int actorId = (level[p] & 0xFF) + ((level[(p + 1)] & 0xFF) << 8);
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
                    int pat_index = (b_op - 34) % 3 + 1;
                    int pat_offset = -1;
                    
                    if (pat_index >= 1) {
                      pat_offset = (level[p] & 0xFF) + ((level[(p + 1)] & 0xFF) << 8);
                      p += 2;
                    }
                    if (pat_index >= 2) { p += 2;
                    }
                    if (pat_index >= 3) { p += 2;
                    }
                    // An actor target read by ops 34-36 suppresses the level setting for this
                    // operation and is cleared.
                    if (target != null)
                    {
                      target = null;
                    }
                    else if (len == time) {
                      applyLevelSetting(pat_offset, pat_index);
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
            if (len == time) {
              entryOffsets[actorIndex][track] = p;
            } else if (len < time) {
              entryOffsets[actorIndex][track] = p;
            }
            // A set stays alive while any of its tracks has entries left; a pooled actor is
            // removed when its track ends.
            if (entryOffsets[actorIndex][track] < level.length - 2) {
              w = 0;
            } else if (b_type == 3) {
              removeEntity(actor);
            }
            if (tlife >= 0) {
              if (b_type == 1)
              {
                // The remaining distance is split over the frames left, this one included: camera
                // 0 to 100 with arrival frame 9 at time 0 moves 10 per frame and lands on frame 9.
                cameraStepX = (vx - cameraX) / (tlife - time + 1);
                cameraX += cameraStepX;
                cameraStepY = (vy - cameraY) / (tlife - time + 1);
                cameraY += cameraStepY;
              }
              else if (actor != null)
              {
                actor.targetX += (vx - actor.targetX) / (tlife - time + 1);
                actor.targetY += (vy - actor.targetY) / (tlife - time + 1);
                actor.refresh();
              }
            }
            if ((tmove >= 0) && (actor != null))
            {
              // Scale eases toward vlife the same way and is copied to the font scale and to both
              // scale bounds.
              actor.scaleValue += (vlife - actor.scaleValue) / (tmove - time + 1);
              BitmapFont scaleFont = actor.scaleFont;
              int scale = actor.scaleValue;
              actor.scaleStart = scale;
              scaleFont.scaleY = scale;
              scaleFont.scaleX = scale;
              actor.scaleEnd = scale;
              actor.refresh();
            }
          }
          track++;
        }
        // Every track of this set has run out, so its slot is released.
        if (w != 0)
        {
          releaseSlot(actorIndex);
          // A pending command restarts the set from each track's stored start offset, unless input
          // was locked this run.
          if ((lastCommand >= 0) && (!inputLocked))
          {
            resetState(lastCommand);
            byte[][] tracks = mapLayers[actorIndex];
            for (int i = 0; i < tracks.length; i++)
            {
              byte[] level = tracks[i];
              entryOffsets[actorIndex][i] = (level[(level.length - 1)] << 8 & 0xFF) + (level[(level.length - 2)] & 0xFF);
            }
          }
        }
      }
      actorIndex++;
    }
  }
  
  private static void resetSaveData()
  {
    // Bytes 0 and 1 survive the reset; everything else is zeroed before saving.
    byte t = saveData[0];
    byte t2 = saveData[1];
    saveData = new byte[512];
    saveData[0] = t;
    saveData[1] = t2;
    writeSave(true);
    isEnabled = true;
  }
  
  private static void advanceFrameCounters()
  {
    // frameCount counts frames since the last key press.
    if (keyFlags != 0) {
      frameCount = 0;
    }
    frameCount += 1;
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
    Actor.clearAll();
  }
  
  private static void drawTextScreen()
  {
    mapCanvas.setClip(0, 0, 480, 320);
    mapCanvas.setColor(0);
    mapCanvas.fillRect(0, 0, 480, 320);
    if ((currentState == 6) && (backgroundImage != null))
    {
      mapCanvas.drawImage(backgroundImage, 0, 0, 0);
      fillAlphaRect(0, 0, 480, 320, -1342177280);
    }
    mapCanvas.setClip(0, 0, 480, 280);
    String text;
    if (currentState == 6)
    {
      if (!textScreenReady)
      {
        TouchArea area = new TouchArea(0, 0, 480, 280, 5, (byte)0);
        touchAreas.addElement(area);
        activeArea = null;
        previousState = currentState;
        textScreenReady = true;
      }
      text = getLabel(screenTextGroup, 0);
    }
    else
    {
      text = "222";
    }
    if (currentState == 24)
    {
      textFont.drawString(mapCanvas, text, 240, 160, 3);
    }
    else
    {
      // scroll the text upwards and wrap around once it has left the view
      mapCanvas.setClip(0, 60, 480, 210);
      textFont.drawString(mapCanvas, text, 240, scrollY, 17);
      scrollY -= 3;
      // When the text's bottom is more than 6 pixels above the top, it restarts from y 280.
      if (textFont.getTextHeight(text, 480) + scrollY < -6) {
        scrollY = 280;
      }
    }
    mapCanvas.setClip(0, 0, 480, 320);
    drawMenuLabels(currentState == 24 ? "" : getLabel(commonTextGroup, 18), currentState == 6 ? "" : getLabel(commonTextGroup, 17), true, false);
    if (((0x40000 & keyFlags) != 0) && (currentState == 20)) {
      changeState(9);
    } else if (((0x50020 & keyFlags) != 0) && (currentState == 24)) {
      changeState(27);
    } else if (((0x10020 & accumFlags) == 0) && (pointerState != 5) && ((accumFlags & 0x4004) == 0)) {
      if ((0x8100 & accumFlags) != 0) {
        scrollY -= 5;
      } else if (((0x20000 & keyFlags) != 0) && (currentState != 24)) {
        leaveTextScreen();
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
        soundData[i] = data;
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
    for (int i = 0; i < soundData.length; i++) {
      try
      {
        // Null or empty data leaves the sound slot empty.
        if ((soundData[i] != null) && (soundData[i].length > 0))
        {
          if ((soundData[i][0] == 82) && (soundData[i][1] == 73) && (soundData[i][2] == 70) && (soundData[i][3] == 70)) {
            // "RIFF" (wave data)
            sounds[i] = SoundFactory.createSound(new ByteArrayInputStream(soundData[i]));
          } else if ((soundData[i][0] == 77) && (soundData[i][1] == 84) && (soundData[i][2] == 104) && (soundData[i][3] == 100)) {
            // "MThd" (MIDI data)
            sounds[i] = SoundFactory.createSound(new ByteArrayInputStream(soundData[i]));
          } else {
            sounds[i] = SoundFactory.createSound(new ByteArrayInputStream(soundData[i]));
          }
          // Raw bytes are dropped once the sound is built.
          soundData[i] = null;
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
    int index = mapColumns * row + col;
    if (index < mapTiles.length)
    {
      // Two ints per change, old value then index, so the 500-entry stack holds 250 changes and
      // popping yields the index first.
      tileUndoStack[(++tileUndoTop)] = mapTiles[index];
      tileUndoStack[(++tileUndoTop)] = index;
      mapTiles[index] = ((byte)value);
    }
  }
  
  // Redraws the given tile range into the wrapping 21x15 tile buffer.
  private static void drawTileRegion(int left, int top, int right, int bottom)
  {
    // The 504x360 buffer holds 21x15 tiles of 24 pixels; positions wrap, so column 25 lands in
    // buffer column 4 at x 96.
    mapBuffer.setClip(0, 0, 504, 360);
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
          drawMapTile(mapBuffer, bufferCol * 24, bufferRow * 24, mapColumns * top + col);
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
    for (int i = softKeyAreas.size() - 1; i >= 0; i--)
    {
      TouchArea area = (TouchArea)softKeyAreas.elementAt(i);
      if ((area.areaId == id) && (id == 99))
      {
        // Id 99 is centred between area.x and x 320, id 100 between area.x and the right edge.
        drawKeyHighlight(area.x + 320 >> 1, 320 - (menuFont.getHeight() >> 1), area.x + 320);
        break;
      }
      if ((area.areaId == id) && (id == 100))
      {
        drawKeyHighlight(area.x + (480 - area.x >> 1), 320 - (menuFont.getHeight() >> 1), 480 - area.x);
        break;
      }
    }
  }
  
  static void drawSlider(Painter g, int x, int y, int halfWidth, int value)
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
  private static void drawHud(Painter g, int x, int y, int width, int height, int startColor, int endColor, int flags)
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
          // Only the first line of a strip is computed; the other lines copy it, so gradientPixels
          // must hold 480 x 24 pixels.
          for (int col = 0; col < 480; col++)
          {
            // Colour is interpolated across width per column; columns past width keep
            // extrapolating up to 480.
            int a = a0 - (a0 - a1) * col / width;
            int r = r0 - (r0 - r1) * col / width;
            int gr = g0 - (g0 - g1) * col / width;
            int b = b0 - (b0 - b1) * col / width;
            gradientPixels[(line * 480 + col)] = ((a & 0xFF) << 24 | (r & 0xFF) << 16 | (gr & 0xFF) << 8 | b & 0xFF);
          }
        }
        else
        {
          System.arraycopy(gradientPixels, 0, gradientPixels, line * 480, 480);
        }
      }
      g.drawRGB(gradientPixels, 0, 480, x, rowY, 480, 24, true);
    }
    // The full-screen clip is restored for later drawing.
    g.setClip(0, 0, 480, 320);
  }
}
