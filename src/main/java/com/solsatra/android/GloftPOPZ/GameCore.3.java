package com.solsatra.android.GloftPOPZ;
import java.io.InputStream;
import java.util.Vector;

/**
 * Static screen controller: each draw method paints one menu or the world on the shared painter,
 * then reads the keyFlags bitmask collected for the frame.
 */
final class GameCore extends BaseGameScreen implements Callback, Runnable
{
    public static int frameCounter;
    private static long lastFrameTime;
    private static boolean pendingFlag;
    public static int cameraX;
    public static int cameraY;
    public static int cameraX2;
    public static int cameraY2;
    private static int scrollTargetX;
    private static int scrollTargetY;

    private static BitmapFont font;
    private static BitmapFont bodyFont;
    public static BitmapFont[] spriteSets;
    private static BitmapSurface backgroundImage;
    private static CanvasGraphics screenPainter;
    public static int gameState;
    private static int idleTimer;
    public static byte fadeLevel;
    private static int subState;
    private static boolean introDone;
    public static int lives;
    private static int[] sinTable;
    private static int cursorX2;
    public static Actor spriteSource;
    public static Actor enemy;
    public static int entityCount;
    public static int drawCount;
    private static int bulletCount;
    private static int keyFlags;
    private static String language;
    private static InputStream resourceStream;
    private static int bytesRead;
    private static int lastInput;
    private static boolean cursorActive;
    private static boolean hasTouched;
    static BitmapFont backdrop = null;
    public static int pendingAction = 0;
    private static int layerIndex = 1;
    private static int menuCursor = 0;
    private static int lastPage = 0;
    private static int bonusCount = 0;
    private static int bannerY = 166;
    private static int arrowOffsetX = 150;
    private static final int[] baseScores = { 200, 300, 500 };
    private static final int[] bonusSmall = { 50, 100, 150 };
    private static final int[] bonusMedium = { 150, 200, 300 };
    private static final int[] bonusGoals = { 100, 150, 200 };
    private static int frameCount = 0;
    private static int[][] menuItems = { { 1, 3, 34, 28, 5, 4, 6, 7, 8 }, { 12, 13, 4, 6, 0, 8 }, { 10 }, { 2, 1, 3, 34, 28, 5, 4, 6, 7, 8 }, { 29, 30, 31 }, { 24, 87, 80, 92, 94 }, { 24, 87, 94 }, { 46, 47 }, { 35, 36 } };
    public static Actor[] entities = new Actor[GameCore.maxActors];
    public static Actor[] drawList = new Actor[GameCore.maxActors];
    private static Actor[] enemyList = new Actor[GameCore.spriteLimit];
    private static int textIndexA = 0;
    private static int textIndexB = 1;
    private static int optionBankId = 2;
    static int layerBase = 3;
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
    private static boolean menuBuilt;
    public static volatile boolean altLabels;
    private static Vector menuItems2;
    private static ClickArea background;
    private static ClickArea focusRegion;
    private static boolean adShown;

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
            menuItems2.addElement(area1);
            background = null;
            ClickArea area2 = new ClickArea(420, 55, 60, 60, 1, (byte) 0);
            menuItems2.addElement(area2);
            background = null;
            ClickArea area3 = new ClickArea(210, 85, 60, 60, 2, (byte) 0);
            menuItems2.addElement(area3);
            background = null;
            ClickArea area4 = new ClickArea(210, 255, 60, 60, 3, (byte) 0);
            menuItems2.addElement(area4);
            background = null;
            clickAreaState = gameState;
            menuBuilt = true;
        }
        screenPainter.setClip(0, 0, 480, 320);
        screenPainter.drawImage(backgroundImage, 0, 0, 0);
        drawFadeStrip(0, 0, 480, 320, -1342177280);
        font.setCurrentFrame(1);
        font.drawTextAt(screenPainter, getLabel(textIndexA, 5), 240, 10, 17);
        font.setCurrentFrame(0);

        if (lastPage == 3)
        {
            font.drawTextAt(screenPainter, getLabel(textIndexA, 35), 240, 82, 3);
        }
        else if (lastPage == 4)
        {
            font.drawTextAt(screenPainter, getLabel(textIndexA, 36), 240, 82, 3);
        }
        else
        {
            font.drawTextWrapped(screenPainter, getLabel(textIndexA, lastPage + 29), 240, 82, 600, 3);
        }

        // The arrow frames alternate every five frames: frame 0 while frameCounter % 10 is 0 to 4,
        // frame 1 while it is 5 to 9.
        backdrop.drawFrame(screenPainter, 27, (frameCounter % 10 < 5) ? 0 : 1, 40, 80, 0, 0, 0);
        backdrop.drawFrame(screenPainter, 28, (frameCounter % 10 < 5) ? 0 : 1, 440, 80, 0, 0, 0);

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
            font.drawTextAt(screenPainter, getLabel(textIndexA, 73), 3, 150, 20);
            font.drawTextAt(screenPainter, timeText, 477, 150, 24);
            font.drawTextAt(screenPainter, getLabel(textIndexA, 70), 3, 177, 20);
            font.drawTextAt(screenPainter, "" + (int)(short)((saveData[217] & 255) | (saveData[218] & 255) << 8), 477, 177, 24);
        }
        else
        {
            for (int i = 0; i < 5; ++i)
            {
                font.drawTextAt(screenPainter, getLabel(textIndexA, menuItems[2][0]) + " " + (subState + i + 1), 18, i * 27 + 123, 20);
                // Each page holds nine 16-bit little-endian values starting at offset 44, 18 bytes
                // per page. For example, page 2, subState 1, row 0 reads bytes 82 and 83. The
                // short cast keeps the sign.
                font.drawTextAt(screenPainter, formatNumber((short)(saveData[lastPage * 9 * 2 + 44 + (subState + i) * 2] & 255 | (saveData[lastPage * 9 * 2 + 44 + (subState + i) * 2 + 1] & 255) << 8)), 462, i * 27 + 123, 24);
            }

            // subState ranges 0 to 4, so the five visible rows cover entries 0 to 8. The arrows
            // show only when more rows exist in that direction.
            if (subState > 0)
            {
                backdrop.drawFrame(screenPainter, 25, (frameCounter % 10 < 5) ? 0 : 1, 240, 123, 0, 0, 0);
            }

            if (subState < 4)
            {
                backdrop.drawFrame(screenPainter, 26, (frameCounter % 10 < 5) ? 0 : 1, 240, 268, 0, 0, 0);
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
        else if ((keyFlags & 0x20000) != 0)
        {
            goNextScreen();
        }

        handleSoftKey1();
    }

    /**
     * Draws one paged help text in a centered panel. pos is the page count: 13 when bonusCount is
     * 0, otherwise 8.
     */
    private static void drawModeMenu()
    {
        if (!menuBuilt)
        {
            ClickArea scaleOp = new ClickArea(130, 210, 110, 100, 0, (byte) 0);
            menuItems2.addElement(scaleOp);
            background = null;
            ClickArea area2 = new ClickArea(245, 210, 110, 100, 1, (byte) 0);
            menuItems2.addElement(area2);
            background = null;
            clickAreaState = gameState;
            menuBuilt = true;
        }

        int pos = (bonusCount == 0) ? 13 : 8;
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

        screenPainter.setClip(0, 0, 480, 320);

        // The screen is solid black when idleTimer is 14 or no background image is loaded.
        if (idleTimer == 14 || backgroundImage == null)
        {
            screenPainter.setColor(0);
            screenPainter.fillRect(0, 0, 480, 320);
        }
        else
        {
            screenPainter.drawImage(backgroundImage, 0, 0, 0);
            drawFadeStrip(0, 0, 480, 320, -1342177280);
        }

        font.setCurrentFrame(1);
        font.drawTextAt(screenPainter, getLabel(textIndexA, 6), 240, 10, 17);

        int msgLines = bodyFont.getWrappedLines(msg, 470);
        // The panel is centered on y 160. For example, 3 lines of height 20 give panelTop 160 -
        // 4*20/2 = 120 and panelHeight 3*20 + 31 = 91.
        int panelTop = 160 - (msgLines + 1) * bodyFont.getLineHeight() / 2;
        int panelHeight = msgLines * bodyFont.getLineHeight() + 31;

        drawFadeStrip(0, panelTop - 5, 480, panelHeight, Integer.MIN_VALUE);
        screenPainter.setColor(3306690);
        // Paired one-pixel lines edge the panel top, the title separator 30 px lower, and the
        // panel bottom.
        screenPainter.fillRect(0, panelTop - 7, 480, 1);
        screenPainter.setColor(5100522);
        screenPainter.fillRect(0, panelTop - 6, 480, 1);
        screenPainter.setColor(3306690);
        screenPainter.fillRect(0, panelTop + 23, 480, 1);
        screenPainter.setColor(5100522);
        screenPainter.fillRect(0, panelTop + 24, 480, 1);
        screenPainter.setColor(5100522);
        screenPainter.fillRect(0, panelTop + panelHeight + 5, 480, 1);
        screenPainter.setColor(3306690);
        screenPainter.fillRect(0, panelTop + panelHeight + 6, 480, 1);

        int y = panelTop - 1;
        bodyFont.setCurrentFrame(1);
        bodyFont.drawTextCentered(screenPainter, getLabel(textIndexA, bonusCount == 0 ? 46 : 47), 240, y, 17);

        y += 32;
        bodyFont.setCurrentFrame(0);
        bodyFont.drawTextWrapped(screenPainter, msg, 240, y, 470, 17);
        // subState + 1 is added as an int before string concatenation, so page 0 of 13 shows
        // "1/13".
        bodyFont.drawTextCentered(screenPainter, subState + 1 + "/" + pos, 240, 285 - (bodyFont.getLineHeight() >> 1), 17);
        backdrop.drawFrame(screenPainter, 27, (frameCounter % 10 < 5) ? 0 : 1, 192, 285, 0, 0, 0);
        backdrop.drawFrame(screenPainter, 28, (frameCounter % 10 < 5) ? 0 : 1, 288, 285, 0, 0, 0);
        drawMenuLabels(getLabel(textIndexA, 18), "", true, false);

        if ((keyFlags & 0x20000) != 0)
        {
            goNextScreen();
        }
        else if ((keyFlags & 0x1010) != 0)
        {
            // Page changes wrap within 0 to pos - 1.
            --subState;

            if (subState < 0)
            {
                subState = pos - 1;
            }
        }
        else if ((keyFlags & 0x2040) != 0)
        {
            ++subState;

            if (subState >= pos)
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
            menuItems2.addElement(area1);
            background = null;
            ClickArea area2 = new ClickArea(arrowOffsetX + 240 - 20, bannerY - 50, 100, 100, 1, (byte) 0);
            menuItems2.addElement(area2);
            background = null;
            ClickArea area3 = new ClickArea(240 - arrowOffsetX + 30, bannerY - 50, (arrowOffsetX << 1) - 50, 100, 2, (byte) 0);
            menuItems2.addElement(area3);
            background = null;
            clickAreaState = gameState;
            menuBuilt = true;
        }

        screenPainter.setClip(0, 0, 480, 320);

        if (backgroundImage == null)
        {
            screenPainter.setColor(0);
            screenPainter.fillRect(0, 0, 480, 320);
        }
        else
        {
            screenPainter.drawImage(backgroundImage, 0, 0, 0);
            drawFadeStrip(0, 0, 480, 320, -1342177280);
        }

        font.setCurrentFrame(1);
        font.drawTextAt(screenPainter, getLabel(textIndexA, 92), 240, 10, 17);
        screenPainter.setColor(3306690);
        screenPainter.fillRect(0, 133, 480, 1);
        screenPainter.setColor(5100522);
        screenPainter.fillRect(0, 134, 480, 1);
        screenPainter.setColor(5100522);
        screenPainter.fillRect(0, 195, 480, 1);
        screenPainter.setColor(3306690);
        screenPainter.fillRect(0, 196, 480, 1);
        font.setCurrentFrame(0);
        font.drawTextWrapped(screenPainter, getLabel(textIndexA, 93), 240, 152, 470, 17);
        backdrop.drawFrame(screenPainter, 27, (frameCounter % 10 < 5) ? 0 : 1, 240 - arrowOffsetX, bannerY, 0, 0, 0);
        backdrop.drawFrame(screenPainter, 28, (frameCounter % 10 < 5) ? 0 : 1, arrowOffsetX + 240, bannerY, 0, 0, 0);
        drawMenuLabels(null, getLabel(textIndexA, 2), true, false);

        // The option text is redrawn on a dialog frame while the middle area (layer 2) has focus
        // under touch or cursor input.
        if ((cursorActive || adShown) && focusRegion != null && focusRegion.layer == 2)
        {
            drawDialogFrame(166);
            font.setCurrentFrame(1);
            font.drawTextWrapped(screenPainter, getLabel(textIndexA, 93), 240, 152, 470, 17);
        }

        handleHeaderButtons();

        if ((keyFlags & 0x50020) != 0)
        {
            // The choice is stored as menuCursor + 1, so 0 in saveData[2] still means no language
            // was chosen. That first choice goes to scene 26, while later ones continue to the
            // next screen.
            if (saveData[2] == 0)
            {
                saveData[2] = (byte)(menuCursor + 1);
                writeSaveData(true);
                changeScene(26);
            }
            else
            {
                saveData[2] = (byte)(menuCursor + 1);
                writeSaveData(true);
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
        screenPainter.setClip(0, 0, 480, 320);
        screenPainter.setColor(0);
        screenPainter.fillRect(0, 0, 480, 320);
        font.drawTextCentered(screenPainter, getLabel(textIndexA, 69), 240, 160, 3);
        drawMenuLabels("", getLabel(textIndexA, 17), true, false);

        if ((keyFlags & 0x50020) != 0)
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
        else if ((keyFlags & 0x20000) != 0)
        {
            response = 26;
        }
        else if ((keyFlags & 0x50020) != 0)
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
            Dialog.draw(screenPainter);
        }
    }

    /**
     * Draws menu page frameCount. frameCount indexes menuItems, so it must stay within 0 to 8.
     */
    private static void drawGameFrame()
    {
        stopCurrentTrack();
        screenPainter.setClip(0, 0, 480, 320);
        screenPainter.setColor(0);
        screenPainter.fillRect(0, 0, 480, 320);
        backdrop.drawFrame(screenPainter, 17, 0, 0, 0, 0, 0, 0);
        backdrop.drawFrame(screenPainter, 17, 0, 240, 0, 0, 0, 0);
        font.setCurrentFrame(0);
        drawPage(frameCount, 240);

        if (introDone)
        {
            drawMessageBox();
        }

        // Any key, or a touch with a recorded position, resets frameCounter to 0.
        if (keyFlags != 0 || (hasTouched && lastInput != -1))
        {
            frameCounter = 0;
        }

        if (!introDone)
        {
            // Stage items are sized by the entry count of the current page until introDone is set.
            initStageItems(menuItems[frameCount].length);
        }

        runMenuAction(frameCount);
        handleSoftKey2();
    }

    /**
     * Builds the sorted draw list, renders it, then draws overlays: stack markers, the aiming
     * line, health bars and the message box.
     */
    private static void drawWorld()
    {
        screenPainter.setClip(0, 0, 480, 320);
        // drawCount is cleared each frame, so drawList is rebuilt from scratch.
        drawCount = 0;

        for (int i = 0; i < entityCount; ++i)
        {
            if (entities[i] != null)
            {
                Actor actor = entities[i];

                // Inactive entities are still drawn when flag 16 or flag 256 is set.
                if (actor.isActive() || (actor.flags & 16) != 0 || (actor.flags & 256) != 0)
                {
                    insertSorted(actor);
                }
            }
        }

        // Boss-side actors join the list only during a boss fight. Those with flag 128 set are
        // left out, as is the player.
        if (isBossActive())
        {
            for (int i = 0; i < bulletCount; ++i)
            {
                if (enemyList[i] != null)
                {
                    Actor actor = enemyList[i];

                    if (actor.isActive() && (actor.flags & 128) == 0)
                    {
                        insertSorted(actor);
                    }
                }
            }
        }

        if ((spriteSource.flags & 128) == 0)
        {
            insertSorted(spriteSource);
        }

        for (int i = 0; i < drawCount; ++i)
        {
            Actor actor = drawList[i];

            // Type 7 actors, and a type 7 child, go through drawAttached before the parent
            // renders. Other children render after their parent.
            if (actor.type == 7)
            {
                drawAttached(actor);
            }

            if (actor.child != null && actor.child.type == 7)
            {
                drawAttached(actor.child);
            }

            actor.render();

            if (actor.child != null && actor.child.isActive() && (actor.child.flags & 128) == 0)
            {
                actor.child.render();
            }
        }

        Actor viewer = spriteSource;

        if (Actor.followEnemy)
        {
            viewer = enemy;
        }

        for (int i = 0; i < entityCount; ++i)
        {
            // Only self-owned, inactive type 65 actors below the viewer with a variant set get a
            // marker at y 300.
            if (entities[i] != null && entities[i] != null && entities[i].type == 65 && entities[i].owner == entities[i] && entities[i].variant != -1 && viewer.posY < entities[i].posY && !entities[i].isActive())
            {
                int[] bounds = new int[4];

                // Total height: top piece, repeated middle pieces and bottom piece
                entities[i].animation.getSequenceBounds(bounds, 3, 0, 0, 0, 0, 0);
                // Height is the top piece plus the middle piece times stackCount plus the bottom
                // piece. For example, 10 + 8*3 + 6 = 40.
                int topHeight = bounds[3] - bounds[1] + 0;
                entities[i].animation.getSequenceBounds(bounds, 2, 0, 0, 0, 0, 0);
                int stackHeight = topHeight + (bounds[3] - bounds[1]) * entities[i].stackCount;
                entities[i].animation.getSequenceBounds(bounds, 4, 0, 0, 0, 0, 0);
                int totalHeight = bounds[3] - bounds[1] + stackHeight;

                // The marker shows only while the viewer is within the stack's vertical span.
                if (viewer.posY > entities[i].posY - totalHeight)
                {
                    spriteSets[7].drawFrame(screenPainter, 44, entities[i].variant, entities[i].posX - cameraX, 300, 0, 0, 0);
                }
            }
        }

        if (enemy != null && enemy.moveType >= 46 && enemy.moveType <= 50)
        {
            screenPainter.setColor(16777215);
            screenPainter.drawLine(Actor.lineStartX - cameraX, Actor.lineStartY - cameraY, Actor.lineEndX - cameraX, Actor.lineEndY - cameraY);
            boolean reversed = Actor.lineEndX - Actor.lineStartX <= 0;

            // Place a frame every 16 pixels along the line, following its angle
            for (int x = Actor.lineStartX + (reversed ? -1 : 1) * 8; !reversed && x < Actor.lineEndX || reversed && x > Actor.lineEndX; x = (reversed ? -1 : 1) * 16 + x)
            {
                int doubledDx = (x - Actor.lineStartX) * 2;
                int complementAngle;

                // The loops add 360 until the angle is non-negative. The lookup then maps 0 to 359
                // degrees onto 256 entries, so 90 degrees reads index 64.
                for (complementAngle = 90 - Actor.lineAngle; complementAngle < 0; complementAngle += 360)
                {
                }

                int scaled = doubledDx * sinTable[complementAngle % 360 * 256 / 360];
                int angle;

                for (angle = Actor.lineAngle; angle < 0; angle += 360)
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
                int y = Actor.lineStartY - dy;
                enemy.animation.drawFrame(screenPainter, 53, Actor.animFrame, x - cameraX, y - cameraY, 0, 0, 0);
            }

            // One animation frame is shared by every marker and advances once per draw, wrapping
            // at the length of sequence 53.
            ++Actor.animFrame;

            if (Actor.animFrame >= enemy.animation.getSequenceCount(53))
            {
                Actor.animFrame = 0;
            }
        }

        for (int i = 0; i < entityCount; ++i)
        {
            if (entities[i] != null)
            {
                Actor actor = entities[i];

                if (actor != null)
                {
                    // Types 27, 53, 61, 72 and type 34 variant 1 get a health bar only once
                    // finishedAnim is set and hitPoints is positive. Otherwise only type 34
                    // qualifies, with lives left and health, and variant 1 also needs charge.
                    if (actor.type != 27 && actor.type != 53 && (actor.type != 34 || actor.variant != 1) && actor.type != 61 && actor.type != 72 || !actor.finishedAnim || actor.hitPoints <= 0)
                    {
                        if (actor.type == 34 && actor.variant == 0 && lives > 0 && actor.hitPoints > 0)
                        {
                            drawEntityHealth(actor);
                        }
                        else if (actor.type == 34 && actor.variant == 1 && lives > 0 && actor.hitPoints > 0 && actor.charge > 0)
                        {
                            drawEntityHealth(actor);
                        }
                    }
                    else
                    {
                        drawEntityHealth(actor);
                    }
                }
            }
        }

        if (Actor.messageTimer > 0 && !isBossActive())
        {
            int boxX;
            int boxY;

            // The box sits midway between the player and the target, else over the attached actor,
            // else over the player. It is 22 px above coords[1] and shown only outside boss
            // fights.
            if (Actor.target != null)
            {
                boxX = (spriteSource.posX + Actor.target.posX) / 2;
                boxY = Actor.target.coords[1] - 22;
            }
            else if (spriteSource.attached != null)
            {
                boxX = spriteSource.attached.posX;
                boxY = spriteSource.attached.coords[1] - 22;
            }
            else
            {
                boxX = spriteSource.posX;
                boxY = spriteSource.coords[1] - 22;
            }

            drawPixelBox(screenPainter, boxX - cameraX, boxY - cameraY, 40, Actor.messageTimer);
        }
    }
}
