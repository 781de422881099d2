/*
 * Loads a packed sprite resource from a byte array and draws its images, module-built frames,
 * animations and bitmap text on a CanvasGraphics. loadFontData parses the sections its flag bits
 * enable into per-instance tables. decodeFrame expands one image through the current palette into
 * a static scratch buffer. drawSprite draws an image from prebuilt surfaces, a shared ring cache
 * or a fresh decode, and scales or rotates it through drawPixels. drawGlyph and drawSequenceFrame
 * reach drawSprite through drawModule, which also paints part of one sprite set into a paged back
 * buffer; text maps characters to frames with charToGlyph, and layoutText wraps lines and passes
 * each to drawTextLine through the static clipStart and clipEnd range. loadFontData must run
 * before any drawing, and every instance's beginCache must run before initCache.
 */
package com.solsatra.android.GloftPOPZ;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

final class BitmapFont
{
    /**
     * Width of the widest line and total height from the last measureText call. Both are shared by
     * every instance, and drawTextLine reads them right after measuring to place anchored text.
     */
    static int maxTextWidth;
    static int textHeight;
    /**
     * Scratch output of decodeFrame, reused by every decode on every instance, so its contents
     * hold only until the next decode. Its 25600 entries fit an image of up to 160 by 160 pixels.
     */
    private static int[] pixelBuffer = new int[25600];
    /**
     * Decoded surfaces for each slot, indexed by cache key. Only slot 2 gets an array, from
     * initCache, and an entry stays null until drawSprite decodes it or after it is evicted.
     */
    private static BitmapSurface[][] imageCache = new BitmapSurface[4][];
    /**
     * Ring of the keys currently held in imageCache for each slot, in the order they were filled;
     * -1 marks a free position.
     */
    private static short[][] cacheKeys = new short[4][];
    /**
     * Next free key for each slot. beginCache hands out ranges from it, and its final value sizes
     * imageCache.
     */
    private static int[] cacheOffsets = new int[4];
    /**
     * Ring position that the next decoded surface takes, wrapping at cacheSize.
     */
    private static int[] cacheIndex = new int[4];
    /**
     * Ring length for each slot; initCache sets 30 for slot 2, so at most 30 surfaces stay decoded
     * there at once.
     */
    private static int[] cacheSize = new int[4];
    /**
     * -1 gives proportional spacing from each glyph's image width. Any other value becomes the
     * advance for every character, with narrower glyphs centred in it.
     */
    private static int fixedCharWidth = -1;
    /**
     * Start and end indices of the part of the string that drawTextLine and measureText process;
     * -1 means the start or the end of the string. layoutText sets both for each wrapped line and
     * puts them back to -1 afterwards.
     */
    private static int clipStart = -1;
    private static int clipEnd = -1;
    /**
     * Maps each destination column to a source x for nearest-neighbour scaling in drawPixels; its
     * 512 entries bound the scaled width.
     */
    private static int[] scanlineMap = new int[512];
    /**
     * Palette blocks for the single-image format (flag 0x20000000): paletteCount blocks, each
     * paletteSize * 3 + 4 bytes followed by paletteSize + 4 bytes, which loadFrameRange copies
     * into compressedData.
     */
    private byte[] rawData;
    /**
     * Number of palettes read from the data. It sizes frameImages and, through beginCache, this
     * instance's cache key range.
     */
    int paletteCount;
    private int paletteSize;
    /**
     * Index into palettes and frameImages used by decodeFrame and drawSprite. Text markup switches
     * it between 0 and 1.
     */
    private int currentPalette;
    /**
     * Set when any palette entry lacks its top bit. Surfaces are then built as ARGB_4444 instead
     * of RGB_565, and the flag is passed to drawRgb.
     */
    private boolean useArgb4444;
    /**
     * Section flags from the header: 0x1 images, 0x100 modules and frames, 0x10000 animations,
     * 0x1000000 palettes with encoded pixels, 0x20000000 a single encoded image file with palette
     * blocks. Bits 0x400 and 0x10 widen coordinates and sizes, and 0x2 adds per-image origins.
     */
    private int flags;
    /**
     * Selects which decode loop decodeFrame runs; a value matching no branch leaves pixelBuffer
     * unchanged.
     */
    private short compressionType;
    /**
     * For compression 25840 only: codeMask takes the palette index from the low codeShift bits of
     * a byte, and the remaining high bits give the run length.
     */
    private int codeMask;
    private int codeShift;
    /**
     * Encoded pixels of all images stored end to end, each starting at dataOffsets[image]. In the
     * single-image format it holds the one encoded file instead, and dataOffsets stays null.
     */
    private byte[] compressedData;
    private int[] dataOffsets;
    /**
     * Prebuilt surfaces per palette and image. When the current palette has an array here,
     * drawSprite uses it before any cache or decode.
     */
    BitmapSurface[][] frameImages;
    /**
     * Per-image pixels from the last scaled draw, matched by cacheId and transform in drawPixels.
     * After a rotated draw these arrays are replaced by one-entry arrays whose only key is the
     * angle.
     */
    private int[][] pixelCache;
    private int[] cachedIds;
    private int[] cachedFlags;
    /**
     * First key of this instance inside the slot-2 key range reserved by beginCache.
     */
    private int cacheBase;
    /**
     * True after a '{' and false after a '}' while text is drawn.
     */
    boolean inMarkup;
    int imageCount;
    /**
     * Per-image source x and y inside the single atlas surface; filled only when flag 0x2 is set.
     */
    private byte[] originX;
    private byte[] originY;
    /**
     * Image sizes stored as shorts. Most readers mask with 0xFFFF, so values up to 65535 read
     * unsigned.
     */
    short[] frameWidths;
    short[] frameHeights;
    private byte[] frameTypes;
    /**
     * Colours for rectangle images, allocated when the first rectangle is found; bitmap images
     * leave their entry 0.
     */
    private int[] frameColors;
    /**
     * Module count of each frame, read unsigned, so a frame has at most 255 modules.
     */
    private byte[] moduleCounts;
    /**
     * Index of each frame's first module record in frameInfo, counted in records of four shorts.
     */
    private short[] moduleStart;
    /**
     * Prefix sums of the per-frame rectangle counts, one entry longer than the frame count, so
     * frame f owns rectangles frameStart[f] up to but not including frameStart[f + 1].
     */
    private short[] frameStart;
    /**
     * Rectangle records of four bytes, or eight with flag 0x400, read by getFrameBounds.
     */
    private byte[] frameData;
    /**
     * Module records of four sign-extended shorts: image low byte, x, y and an info byte. Readers
     * mask the bytes with 0xFF.
     */
    private short[] frameInfo;
    /**
     * Frame count of each animation; sequenceOffset gives the animation's first entry in
     * sequenceData.
     */
    private byte[] sequenceFrames;
    private short[] sequenceOffset;
    /**
     * Five-byte animation entries: frame index low byte, a byte returned by getSequenceFrameDelay,
     * signed x and y offsets, and a byte whose bits 0xC0 are frame index bits 8 and 9 and whose
     * bits 0xF are XORed into the transform.
     */
    private byte[] sequenceData;
    /**
     * One colour table per palette, holding ARGB ints built by loadFontData.
     */
    private int[][] palettes;
    /**
     * Horizontal and vertical scale in percent, where 100 means unscaled. Outside level type 4
     * they change module offsets and bounds, and drawSprite puts both back to 100 on every bitmap
     * draw.
     */
    int scaleX;
    int scaleY;
    /**
     * When nonzero, drawSprite rotates the image about its centre, using this value as the angle.
     * In level type 4 drawSprite clears it and shifts the draw by half the image size instead.
     */
    int pivotFlag;
    /**
     * Image cache slot used by drawSprite; -1 until beginCache sets it to 2. A set slot also stops
     * decodeFrame from flipping pixels.
     */
    private int cacheSlot;
    /**
     * The text line step is lineGap + lineHeight; when line heights are summed, the gap below the
     * last line is left out.
     */
    private int lineGap;
    private int lineHeight;
    /**
     * Extra pixels added after every character and every space.
     */
    private int letterSpacing;
    
    /**
     * Starts unscaled, unrotated and uncached, with a text line step of 29 pixels (gap 5 plus
     * height 24) and no letter spacing.
     */
    BitmapFont() {
        this.scaleX = 100;
        this.scaleY = 100;
        this.pivotFlag = 0;
        this.cacheSlot = -1;
        this.lineGap = 5;
        this.lineHeight = 24;
        this.letterSpacing = 0;
    }
    
    /**
     * Wraps s into lines no wider than maxWidth at spaces and '^', then draws or measures them by
     * mode. Mode 0 draws all lines and returns the height, and mode 2 draws lineCount lines from
     * firstLine and returns the line total. Without drawing, mode 1 returns the height, 3 the line
     * total, 4 the widest line width and 5 the end index of the last line in the firstLine range.
     * The height is lines times the step minus one gap: 3 lines with gap 5 and height 24 give 29 *
     * 3 - 5 = 82.
     */
    private int layoutText(final CanvasGraphics canvasGraphics, final String s, final int x, int y, final int maxWidth, int firstLine, int lineCount, final int limit, final int anchor, final int mode) {
        final int length = s.length();
        // Holds the index that ends each line, at the space or '^' where it breaks; the last line
        // ends at the string length. At most 200 lines are recorded.
        final int[] lineEnds = new int[200];
        int lineIndex = 0;
        // Width of the current line up to its last space, so that on overflow everything after
        // that space moves to the next line.
        int widthBeforeSpace = 0;
        int maxLineWidth = 0;
        // Set when the width carried onto a new line became the widest so far; cleared by each
        // later space or '^'.
        int wrapWidened = 0;
        int lineWidth = 0;
        for (int i = 0; i < length; ++i) {
            final int ch = s.charAt(i);
            if (ch == 32) {
                wrapWidened = 0;
                // Each space becomes the tentative break of the current line and is overwritten by
                // later spaces. The last space before an overflow therefore stays as the line end.
                lineEnds[lineIndex] = i;
                if (lineWidth > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
                // A space is as wide as the image of frame 0's first module, so frame 0 acts as
                // the space glyph.
                final int spaceWidth = (BitmapFont.fixedCharWidth != -1) ? BitmapFont.fixedCharWidth : this.getGlyphWidth(0, 0);
                widthBeforeSpace = lineWidth;
                lineWidth = this.letterSpacing + spaceWidth + lineWidth;
            }
            else if (ch == 94) {
                // '^' forces a line break
                wrapWidened = 0;
                if (lineWidth > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
                lineEnds[lineIndex++] = i;
                widthBeforeSpace = 0;
                lineWidth = 0;
            }
            else if (ch != 123 && ch != 125) {
                // Braces are markup and take no width. Any other character advances by its glyph
                // width plus letterSpacing.
                int glyph = charToGlyph(ch);
                if (glyph > this.moduleCounts.length) {
                    glyph = 31;
                }
                lineWidth += ((BitmapFont.fixedCharWidth != -1) ? BitmapFont.fixedCharWidth : ((glyph == -1) ? (this.frameWidths[0] & 0xFFFF) : this.getGlyphWidth(glyph, 0))) + this.letterSpacing;
                // On overflow the new line starts with everything after the last space. With
                // widthBeforeSpace 80, lineWidth 110 and letterSpacing 0, the new line is 30 wide:
                // the space plus the word so far.
                if (lineWidth > maxWidth) {
                    lineWidth = lineWidth - widthBeforeSpace - this.letterSpacing;
                    ++lineIndex;
                    if (lineWidth > maxLineWidth) {
                        wrapWidened = 1;
                        maxLineWidth = lineWidth;
                        widthBeforeSpace = 0;
                    }
                    else {
                        widthBeforeSpace = 0;
                    }
                }
            }
        }
        // When a wrap raised the widest width, no space or '^' came after it, and there are at
        // least two breaks, that wrap is dropped. lineTotal is then one less, and the final line
        // end below is written over it.
        if (wrapWidened != 0 && lineIndex > 1) {
            --lineIndex;
        }
        final int lineTotal = lineIndex + 1;
        lineEnds[lineIndex] = length;
        final int widest = (lineWidth > maxLineWidth) ? lineWidth : maxLineWidth;
        final int lineStep = this.lineGap + this.lineHeight;
        int height;
        // Modes 2 and 3 size the block by lineCount, the page length, instead of by the number of
        // wrapped lines.
        if (mode != 2 && mode != 3) {
            height = lineStep * lineTotal - this.lineGap;
        }
        else {
            height = lineStep * lineCount - this.lineGap;
        }
        int result;
        // Modes 1, 3 and 4 only measure and fall through to the return; mode 5 returns from here.
        if (mode != 0 && mode != 2) {
            if (mode == 5) {
                result = 0;
                for (int line = firstLine; line < ((firstLine + lineCount > lineTotal) ? lineTotal : (firstLine + lineCount)); ++line) {
                    result = lineEnds[line];
                }
                return result;
            }
        }
        else {
            // Anchor 0x2 centres the whole block on y and 0x20 puts its bottom at y. The per-line
            // draws below then get y as their top.
            if ((anchor & 0x2) != 0x0) {
                y -= height >> 1;
            }
            else if ((anchor & 0x20) != 0x0) {
                y -= height;
            }
            if (mode == 0) {
                lineCount = lineTotal;
                firstLine = 0;
            }
            // '{' and '}' in the text change currentPalette while drawing, so the palette in use
            // before the call is restored after it.
            final int savedPalette = this.currentPalette;
            for (int line = firstLine; line < ((firstLine + lineCount > lineTotal) ? lineTotal : (firstLine + lineCount)); ++line) {
                // Lines whose top falls outside 0 to 320 are not drawn, but they still take up
                // their step.
                if ((line - firstLine) * lineStep + y >= 0 && (line - firstLine) * lineStep + y <= 320) {
                    // A line starts one past the previous line's end, which skips the space or '^'
                    // the break sat on.
                    BitmapFont.clipStart = (line > 0) ? (lineEnds[line - 1] + 1) : 0;
                    BitmapFont.clipEnd = lineEnds[line];
                    // '~' splits a line into a left-aligned and a right-aligned part
                    final int tilde = s.indexOf("~", BitmapFont.clipStart);
                    if (tilde > -1 && tilde < BitmapFont.clipEnd) {
                        final int savedEnd = BitmapFont.clipEnd;
                        BitmapFont.clipEnd = tilde;
                        // The left part goes at x 20 with anchor 20 (left, top). The right part
                        // goes at x 460 with anchor 24, whose 0x8 bit makes drawTextLine end it at
                        // 460.
                        this.drawTextLine(canvasGraphics, s, 20, y + (line - firstLine) * lineStep, -1, 20);
                        BitmapFont.clipStart = tilde + 1;
                        BitmapFont.clipEnd = savedEnd;
                        this.drawTextLine(canvasGraphics, s, 460, y + (line - firstLine) * lineStep, -1, 24);
                    }
                    else {
                        // limit is passed on only when it falls inside this line, where it cuts
                        // the line short. The anchor keeps horizontal bits 0x1, 0x4 and 0x8, sets
                        // 0x10, and drops the vertical bits already applied to y above.
                        this.drawTextLine(canvasGraphics, s, x, y + (line - firstLine) * lineStep, (limit > BitmapFont.clipEnd) ? -1 : limit, (anchor & 0xD) | 0x10);
                    }
                }
            }
            this.currentPalette = savedPalette;
            BitmapFont.clipStart = -1;
            // Reset so that later drawTextAt and measureText calls cover the whole string again.
            BitmapFont.clipEnd = -1;
        }
        // Mode 4 returns the widest line, modes 2 and 3 the line count, and the remaining modes
        // the height.
        return (mode != 2 && mode != 3) ? ((mode == 4) ? widest : height) : lineTotal;
    }
    
    /**
     * Copies the surface's pixels into a new array with Bitmap.getPixels and hands them to
     * drawPixels with the same size, anchor, transform and angle.
     */
    private void drawImage(final CanvasGraphics canvasGraphics, final int index, final int cacheId, final BitmapSurface bitmapSurface, final int x, final int y, final int width, final int height, final int anchor, final int transform, final int alpha, final int angle, final boolean reserved) {
        final int srcWidth = bitmapSurface.width;
        final int srcHeight = bitmapSurface.height;
        final int[] pixels = new int[srcWidth * srcHeight];
        bitmapSurface.bitmap.getPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        this.drawPixels(canvasGraphics, index, cacheId, pixels, srcWidth, srcHeight, x, y, width, height, anchor, transform, 255, angle, false);
    }
    
    /**
     * Draws source, srcWidth by srcHeight pixels, scaled to width by height. With angle 0 it
     * scales by nearest neighbour and honours mirror bits 0x1 and 0x2. Otherwise it scales and
     * rotates by angle about the point chosen by the anchor bits. The unrotated result is cached
     * per index when the level type is 4.
     */
    private void drawPixels(final CanvasGraphics canvasGraphics, final int index, final int cacheId, final int[] source, final int srcWidth, final int srcHeight, int x, int y, final int width, final int height, final int anchor, final int transform, final int alpha, final int angle, final boolean reserved) {
        if (angle == 0) {
            // The unrotated path reuses pixelCache[index] only in level type 4, and only when both
            // cacheId and transform match the last draw of this index; a cacheId of -1 never
            // matches.
            if (GameCore.levelIndex < 9 && GameCore.levelTypes[GameCore.levelIndex] == 4 && cacheId != -1 && this.cachedIds[index] == cacheId && this.cachedFlags[index] == transform && this.pixelCache[index] != null) {
                canvasGraphics.drawImage(new BitmapSurface(Bitmap.createBitmap(this.pixelCache[index], width, height, Bitmap.Config.ARGB_4444)), x, y, 0);
            }
            else {
                final int[] scaled = new int[width * height];
                // Builds the column map with an accumulator: srcX moves on once for each width's
                // worth of srcWidth added. With srcWidth 4 and width 8 the map is 0, 0, 1, 1, 2,
                // 2, 3, 3. Mirror bit 0x1 fills the map from the right.
                int srcX = 0;
                // Mirror bit 0x2 writes rows from the bottom up: it starts at the last row and
                // steps back one width per row.
                int dst = ((transform & 0x2) == 0x0) ? 0 : ((height - 1) * width);
                final int dstStep = ((transform & 0x2) == 0x0) ? width : -width;
                int accX = 0;
                for (int col = 0; col < width; ++col) {
                    if ((transform & 0x1) == 0x0) {
                        BitmapFont.scanlineMap[col] = srcX;
                    }
                    else {
                        BitmapFont.scanlineMap[width - col - 1] = srcX;
                    }
                    accX += srcWidth;
                    while (accX >= width) {
                        accX -= width;
                        ++srcX;
                    }
                }
                // Rows use the same accumulator; srcRow is the offset of the current source row,
                // so it grows in steps of srcWidth.
                int accY = 0;
                int srcRow = 0;
                for (int row = 0; row < height; ++row) {
                    for (int col = 0; col < width; ++col) {
                        scaled[dst + col] = source[BitmapFont.scanlineMap[col] + srcRow];
                    }
                    accY += srcHeight;
                    while (accY >= height) {
                        accY -= height;
                        srcRow += srcWidth;
                    }
                    dst += dstStep;
                }
                canvasGraphics.drawImage(new BitmapSurface(Bitmap.createBitmap(scaled, width, height, Bitmap.Config.ARGB_4444)), x, y, 0);
                // Keeps the scaled pixels so that the next matching draw in level type 4 skips
                // resampling.
                if (GameCore.levelIndex < 9 && GameCore.levelTypes[GameCore.levelIndex] == 4) {
                    this.cachedIds[index] = cacheId;
                    this.cachedFlags[index] = transform;
                    this.pixelCache[index] = scaled;
                }
            }
        }
        else {
            // A negative size moves the origin back by that size and uses its magnitude.
            int absWidth;
            if (width < 0) {
                absWidth = -width;
                x += width;
            }
            else {
                absWidth = width;
            }
            int absHeight;
            if (height < 0) {
                absHeight = -height;
                y += height;
            }
            else {
                absHeight = height;
            }
            int outHeight;
            int cos;
            int outWidth;
            int sin;
            if (angle != 0) {
                cos = GameCore.cos(angle);
                sin = GameCore.sin(angle);
                // rotated corners in 8.8 fixed point
                final int cornerX1 = absHeight * sin;
                final int cornerY1 = absHeight * cos;
                final int cornerX2 = absWidth * cos + absHeight * sin;
                final int cornerY2 = absHeight * cos - absWidth * sin;
                final int cornerX3 = absWidth * cos;
                final int cornerY3 = -absWidth * sin;
                // The output box spans the rotated corners and the origin; shifting right by 8
                // turns the fixed-point span into pixels. With cos 256 and sin 0 the box is
                // exactly absWidth by absHeight.
                final int minX = Math.min(0, Math.min(cornerX1, Math.min(cornerX2, cornerX3)));
                final int minY = Math.min(0, Math.min(cornerY1, Math.min(cornerY2, cornerY3)));
                final int maxX = Math.max(0, Math.max(cornerX1, Math.max(cornerX2, cornerX3)));
                outHeight = Math.max(0, Math.max(cornerY1, Math.max(cornerY2, cornerY3))) - minY >> 8;
                outWidth = maxX - minX >> 8;
            }
            else {
                sin = 0;
                cos = 0;
                outHeight = absHeight;
                outWidth = absWidth;
            }
            if (GameCore.levelIndex < 9 && GameCore.levelTypes[GameCore.levelIndex] == 4 && angle == 0 && cacheId != -1 && this.pixelCache != null && this.cachedIds != null && this.cachedFlags != null && this.pixelCache[index] != null && this.cachedIds[index] == cacheId && this.cachedFlags[index] == transform) {
                canvasGraphics.drawRgb(this.pixelCache[index], 0, outWidth, x, y, outWidth, outHeight, true);
            }
            else {
                final int halfOutWidth = outWidth >> 1;
                final int halfOutHeight = outHeight >> 1;
                final int halfWidth = absWidth >> 1;
                final int halfHeight = absHeight >> 1;
                int srcOffsetX;
                int dstOffsetX;
                // The anchor bits pick the pivot: 0x1 and 0x2 centre it, and 0x8 and 0x20 move it
                // to the right and bottom edges. srcOffset is the pivot in scaled source space and
                // dstOffset the same pivot in the output box; x and y move so the box lands on the
                // pivot.
                if ((anchor & 0x1) != 0x0) {
                    srcOffsetX = halfWidth;
                    x -= halfOutWidth;
                    dstOffsetX = halfOutWidth;
                }
                else {
                    srcOffsetX = 0;
                    dstOffsetX = 0;
                }
                int srcOffsetY;
                int dstOffsetY;
                if ((anchor & 0x2) != 0x0) {
                    srcOffsetY = halfHeight;
                    y -= halfOutHeight;
                    dstOffsetY = halfOutHeight;
                }
                else {
                    srcOffsetY = 0;
                    dstOffsetY = 0;
                }
                if ((anchor & 0x8) != 0x0) {
                    x -= outWidth;
                    srcOffsetX += absWidth;
                    dstOffsetX += outWidth;
                }
                if ((anchor & 0x20) != 0x0) {
                    srcOffsetY += absHeight;
                    y -= outHeight;
                    dstOffsetY += outHeight;
                }
                // Reuses the last rotated output when its stored angle equals this angle, drawing
                // it as an ARGB_4444 bitmap of the output size.
                if (angle != 0 && this.cachedIds != null && this.cachedIds[0] == angle && this.pixelCache != null) {
                    canvasGraphics.drawImage(new BitmapSurface(Bitmap.createBitmap(this.pixelCache[0], outWidth, outHeight, Bitmap.Config.ARGB_4444)), x, y, 0);
                }
                else {
                    // stepX and stepY are the 8.8 fixed-point scale from source to target, and
                    // each source pixel covers the difference of the shifted accumulators. With
                    // srcWidth 10 and absWidth 15, stepX is 384 and source columns alternately
                    // cover 1 and 2 target columns.
                    final int stepX = (absWidth << 8) / srcWidth;
                    final int stepY = (absHeight << 8) / srcHeight;
                    final int size = outWidth * outHeight;
                    final int[] output = new int[size];
                    int rowSin = 0;
                    int dstRow = 0;
                    int rowCos = 0;
                    int accY = 0;
                    for (int srcY = 0; srcY < srcHeight; ++srcY) {
                        final int srcRowStart = srcY * srcWidth;
                        final int repeatY = (accY + stepY >> 8) - (accY >> 8);
                        int dstCol = 0;
                        int accX = 0;
                        for (int srcX = 0; srcX < srcWidth; ++srcX) {
                            int color = source[srcX + srcRowStart];
                            // magenta marks transparent pixels
                            if ((0xFFFFFF & color) == 0xFF00FF) {
                                color = 0;
                            }
                            final int repeatX = (accX + stepX >> 8) - (accX >> 8);
                            for (int dy = 0; dy < repeatY; ++dy) {
                                int rowBase;
                                if (angle != 0) {
                                    // For rotation, each target point is taken relative to the
                                    // pivot, rotated by sin and cos, shifted back by 8 bits, and
                                    // placed relative to the output pivot.
                                    rowBase = dstRow + dy - srcOffsetY;
                                    rowSin = rowBase * sin;
                                    rowCos = rowBase * cos;
                                }
                                else {
                                    rowBase = (dstRow + dy) * outWidth;
                                }
                                for (int dx = 0; dx < repeatX; ++dx) {
                                    int px;
                                    int rowOffset;
                                    if (angle != 0) {
                                        final int relX = dstCol + dx - srcOffsetX;
                                        px = (relX * cos + rowSin >> 8) + dstOffsetX;
                                        rowOffset = ((rowCos - relX * sin >> 8) + dstOffsetY) * outWidth;
                                        // An x outside 0 to outWidth is folded back by whole
                                        // widths, and rowOffset shifts by one for each fold.
                                        while (px > outWidth) {
                                            px -= outWidth;
                                            ++rowOffset;
                                        }
                                        while (px < 0) {
                                            px += outWidth;
                                            --rowOffset;
                                        }
                                        // Points that fall outside the buffer are dropped. Each
                                        // rotated point is written to two adjacent cells: px +
                                        // rowOffset + 1 here and px + rowOffset below.
                                        if (px + rowOffset < 0 || px + rowOffset + 1 >= size) {
                                            continue;
                                        }
                                        output[px + rowOffset + 1] = color;
                                    }
                                    else {
                                        px = dstCol + dx;
                                        rowOffset = rowBase;
                                    }
                                    output[px + rowOffset] = color;
                                }
                            }
                            dstCol += repeatX;
                            accX += stepX;
                        }
                        accY += stepY;
                        dstRow += repeatY;
                    }
                    canvasGraphics.drawRgb(output, 0, outWidth, x, y, outWidth, outHeight, true);
                    if (GameCore.levelIndex < 9 && GameCore.levelTypes[GameCore.levelIndex] == 4 && angle == 0 && cacheId != -1 && this.pixelCache != null && this.cachedIds != null && this.cachedFlags != null) {
                        this.cachedIds[index] = cacheId;
                        this.cachedFlags[index] = transform;
                        this.pixelCache[index] = output;
                    }
                    // A rotated draw keeps only its latest output. A different angle drops the
                    // per-image arrays and replaces them with one-entry arrays keyed by this
                    // angle.
                    if (angle != 0) {
                        if (this.cachedIds != null && this.cachedIds[0] != angle) {
                            this.pixelCache = null;
                            this.cachedIds = null;
                        }
                        if (this.pixelCache == null) {
                            this.pixelCache = new int[1][];
                            this.cachedIds = new int[1];
                            this.pixelCache[0] = output;
                            this.cachedIds[0] = angle;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Draws the characters between clipStart and clipEnd, or the whole string, from x, y without
     * wrapping. A '^' starts a new line one step down at the original x, and braces switch the
     * palette. For anchor bits 0x8, 0x1, 0x20 and 0x2, the same range is measured with measureText
     * so that x or y can be moved to the right edge, centre, bottom or middle.
     */
    private void drawTextLine(final CanvasGraphics canvasGraphics, final String s, int x, int y, final int limit, final int anchor) {
        if ((anchor & 0x2B) != 0x0) {
            this.measureText(s);
            if ((anchor & 0x8) != 0x0) {
                x -= BitmapFont.maxTextWidth;
            }
            else if ((anchor & 0x1) != 0x0) {
                x -= BitmapFont.maxTextWidth >> 1;
            }
            if ((anchor & 0x20) != 0x0) {
                y -= BitmapFont.textHeight;
            }
            else if ((anchor & 0x2) != 0x0) {
                y -= BitmapFont.textHeight >> 1;
            }
        }
        // A positive limit below the end of the range stops drawing at that string index.
        if (limit > 0 && BitmapFont.clipEnd > limit) {
            BitmapFont.clipEnd = limit;
        }
        int pos = (BitmapFont.clipStart >= 0) ? BitmapFont.clipStart : 0;
        final int end = (BitmapFont.clipEnd >= 0) ? BitmapFont.clipEnd : s.length();
        int penX = x;
        for (; pos < end; ++pos) {
            final int ch = s.charAt(pos);
            // A space draws nothing and advances by the image width of frame 0's first module plus
            // letterSpacing.
            if (ch == 32) {
                penX += this.letterSpacing + this.getGlyphWidth(0, 0);
            }
            else if (ch == 94) {
                y = this.lineGap + this.lineHeight + y;
                penX = x;
            }
            else if (ch == 123) {
                // '{' switches to the highlight palette, '}' back
                this.currentPalette = 1;
                this.inMarkup = true;
            }
            else if (ch == 125) {
                this.currentPalette = 0;
                this.inMarkup = false;
            }
            else {
                int glyph = charToGlyph(ch);
                if (glyph > this.moduleCounts.length) {
                    glyph = 31;
                }
                if (BitmapFont.fixedCharWidth != -1) {
                    // With a fixed width the glyph is centred in its cell. Fixed width 10 and
                    // glyph width 6 shift it right by 2 before drawing, then the pen moves a
                    // further 8 plus letterSpacing, 10 in total.
                    penX += (BitmapFont.fixedCharWidth - ((glyph == -1) ? (this.frameWidths[0] & 0xFFFF) : this.getGlyphWidth(glyph, 0))) / 2;
                }
                // The glyph is the frame whose index charToGlyph returned, drawn with all its
                // modules at the pen position.
                this.drawSequenceFrame(canvasGraphics, glyph, penX, y, 0, 0, 0);
                penX = this.letterSpacing + ((BitmapFont.fixedCharWidth != -1) ? (BitmapFont.fixedCharWidth - (BitmapFont.fixedCharWidth - ((glyph == -1) ? (this.frameWidths[0] & 0xFFFF) : this.getGlyphWidth(glyph, 0))) / 2) : ((glyph == -1) ? (this.frameWidths[0] & 0xFFFF) : this.getGlyphWidth(glyph, 0))) + penX;
            }
        }
    }
    
    /**
     * Fills array with the left, top, right and bottom of one module. Module records are four
     * shorts starting at (moduleStart[frame] + module) * 4: image low byte, x, y and info. Info
     * bits 0xC0 are image bits 8 and 9, so info 0x40 with low byte 5 gives image 261. Bit 0x10
     * marks a nested frame and bits 0xF a transform.
     */
    private void getSubframeRect(final int[] array, final int frame, final int module) {
        final int offset = this.moduleStart[frame] + module << 2;
        final int info = this.frameInfo[offset + 3] & 0xFF;
        final int image = (info & 0xC0) << 2 | (this.frameInfo[offset] & 0xFF);
        if ((info & 0x10) != 0x0) {
            // A nested frame reports the union of its own modules' boxes through getFrameBounds.
            this.getFrameBounds(array, image, -1, 0, 0, 0);
        }
        else {
            // A plain module's box is its stored offset plus the size of its image.
            array[0] = this.frameInfo[offset + 1];
            array[1] = this.frameInfo[offset + 2];
            array[2] = array[0] + this.getGlyphWidth(frame, module);
            array[3] = array[1] + this.getGlyphHeight(frame, module);
        }
    }
    
    /**
     * Draws one module of frame at x, y: it reads the module record, applies scale and mirroring
     * to the offset, then either recurses into a nested frame or draws the image with drawSprite.
     * The module's transform bits are XORed into transform, so two horizontal mirrors cancel.
     * offsetX and offsetY are used only by the back-buffer path below and are passed on to nested
     * frames.
     */
    private void drawModule(final CanvasGraphics canvasGraphics, final int frame, final int module, final int x, final int y, final int transform, final int offsetX, final int offsetY) {
        final int offset = this.moduleStart[frame] + module << 2;
        final int info = this.frameInfo[offset + 3] & 0xFF;
        final int image = (info & 0xC0) << 2 | (this.frameInfo[offset] & 0xFF);
        int dx = this.frameInfo[offset + 1];
        int dy = this.frameInfo[offset + 2];
        // Scaling applies only when the level type is not 4.
        if (GameCore.levelIndex < 9 && GameCore.levelTypes[GameCore.levelIndex] != 4 && (this.scaleX != 100 || this.scaleY != 100)) {
            dx = dx * this.scaleX / 100;
            dy = dy * this.scaleY / 100;
        }
        int drawX;
        // Mirroring reflects the module about x. With offset 10, image width 20 and x 100, it
        // covers 110 to 130 unmirrored and 70 to 90 mirrored, since the width is also taken off
        // below.
        if ((transform & 0x1) != 0x0) {
            drawX = x - dx;
        }
        else {
            drawX = dx + x;
        }
        int drawY;
        if ((transform & 0x2) != 0x0) {
            drawY = y - dy;
        }
        else {
            drawY = dy + y;
        }
        if ((info & 0x10) != 0x0) {
            this.drawSequenceFrame(canvasGraphics, image, drawX, drawY, transform ^ (info & 0xF), offsetX, offsetY);
        }
        else {
            int width = this.frameWidths[image] & 0xFFFF;
            int height = this.frameHeights[image] & 0xFFFF;
            if (GameCore.levelIndex < 9 && GameCore.levelTypes[GameCore.levelIndex] != 4 && (this.scaleX != 100 || this.scaleY != 100)) {
                width = width * this.scaleX / 100;
                height = height * this.scaleY / 100;
            }
            if ((transform & 0x1) != 0x0) {
                drawX -= width;
            }
            if ((transform & 0x2) != 0x0) {
                drawY -= height;
            }
            if (this == GameCore.spriteSets[21] && frame <= 10) {
                // draws into the wrapping 504x360 background buffer, split across tile edges
                final int right = this.frameWidths[image] + drawX;
                final int bottom = this.frameHeights[image] + drawY;
                // Drawn only when the image overlaps the dirty rectangle (shifted by the offsets)
                // and does not lie wholly inside it with a margin of 16 by 24 pixels. A set
                // dirtyRegion overrides the inner-margin test.
                if (drawX < GameCore.dirtyRightPx - offsetX && right > GameCore.dirtyLeftPx - offsetX && drawY < GameCore.dirtyBottomPx - offsetY && bottom > GameCore.dirtyTopPx - offsetY && (!(drawX >= GameCore.dirtyLeftPx - offsetX + 16 && right <= GameCore.dirtyRightPx - offsetX - 16 && drawY >= GameCore.dirtyTopPx - offsetY + 24 && bottom <= GameCore.dirtyBottomPx - offsetY - 24) || GameCore.dirtyRegion)) {
                    // Finds the 504 by 360 page holding the image's top-left corner and the page
                    // holding its far corner. localX and localY give its position inside the first
                    // page, moved back one page when that page lies before the first dirty page.
                    final int col = (drawX + offsetX) / 504;
                    final int endCol = (right + offsetX) / 504;
                    final int row = (drawY + offsetY) / 360;
                    final int endRow = (bottom + offsetY) / 360;
                    int localX = drawX - (col * 504 - offsetX);
                    int localY = drawY - (row * 360 - offsetY);
                    if (col < GameCore.dirtyLeftPage) {
                        localX -= 504;
                    }
                    if (row < GameCore.dirtyTopPage) {
                        localY -= 360;
                    }
                    // On the first dirty page the clip starts at the dirty offset, and on a later
                    // page it ends at the far dirty offset; otherwise it spans the whole page.
                    GameCore.backBufferGraphics.setClip((col <= GameCore.dirtyLeftPage) ? GameCore.dirtyLeftOffset : 0, (row <= GameCore.dirtyTopPage) ? GameCore.dirtyTopOffset : 0, (col > GameCore.dirtyLeftPage) ? GameCore.dirtyRightOffset : 504, (row > GameCore.dirtyTopPage) ? GameCore.dirtyBottomOffset : 360);
                    this.drawSprite(GameCore.backBufferGraphics, image, localX, localY, transform ^ (info & 0xF));
                    // An image that crosses into the next page row, column or both is drawn again
                    // one page up, left or diagonally, so up to four draws produce its wrapped
                    // parts.
                    if (row != endRow && row >= GameCore.dirtyTopPage && endRow <= GameCore.dirtyBottomPage) {
                        GameCore.backBufferGraphics.setClip((col <= GameCore.dirtyLeftPage) ? GameCore.dirtyLeftOffset : 0, 0, (col > GameCore.dirtyLeftPage) ? GameCore.dirtyRightOffset : 504, GameCore.dirtyBottomOffset);
                        this.drawSprite(GameCore.backBufferGraphics, image, localX, localY - 360, transform ^ (info & 0xF));
                    }
                    if (col != endCol && col >= GameCore.dirtyLeftPage && endCol <= GameCore.dirtyRightPage) {
                        GameCore.backBufferGraphics.setClip(0, (row <= GameCore.dirtyTopPage) ? GameCore.dirtyTopOffset : 0, GameCore.dirtyRightOffset, (row > GameCore.dirtyTopPage) ? GameCore.dirtyBottomOffset : 360);
                        this.drawSprite(GameCore.backBufferGraphics, image, localX - 504, localY, transform ^ (info & 0xF));
                        if (row != endRow && row >= GameCore.dirtyTopPage && endRow <= GameCore.dirtyBottomPage) {
                            GameCore.backBufferGraphics.setClip(0, 0, GameCore.dirtyRightOffset, GameCore.dirtyBottomOffset);
                            this.drawSprite(GameCore.backBufferGraphics, image, localX - 504, localY - 360, transform ^ (info & 0xF));
                        }
                    }
                    // dirtyRegion forces only one draw and is cleared after it.
                    if (GameCore.dirtyRegion) {
                        GameCore.dirtyRegion = false;
                    }
                }
            }
            else {
                this.drawSprite(canvasGraphics, image, drawX, drawY, transform ^ (info & 0xF));
            }
        }
    }
    
    /**
     * Width of the image used by module module of frame, found through the record's low byte and
     * info bits 0xC0. Text passes module 0 of a glyph frame.
     */
    private int getGlyphWidth(final int frame, final int module) {
        final int offset = this.moduleStart[frame] + module << 2;
        final int low = this.frameInfo[offset] & 0xFF;
        final int image = (this.frameInfo[offset + 3] & 0xFF & 0xC0) << 2 | low;
        return this.frameWidths[image] & 0xFFFF;
    }
    
    /**
     * Same lookup as getGlyphWidth, but returns only the low byte of the height.
     */
    private int getGlyphHeight(final int frame, final int module) {
        final int offset = this.moduleStart[frame] + module << 2;
        final int low = this.frameInfo[offset] & 0xFF;
        final int image = (this.frameInfo[offset + 3] & 0xFF & 0xC0) << 2 | low;
        return this.frameHeights[image] & 0xFF;
    }
    
    /**
     * Sets up slot 2 as a ring of 30 keys, all -1 so that the first 30 decodes evict nothing. The
     * surface array is sized to every key handed out by beginCache, so all instances must reserve
     * their keys first.
     */
    public static void initCache(final int ignoredSlot) {
        BitmapFont.cacheSize[2] = 30;
        BitmapFont.cacheKeys[2] = new short[30];
        for (int i = 0; i < BitmapFont.cacheKeys[2].length; ++i) {
            BitmapFont.cacheKeys[2][i] = -1;
        }
        BitmapFont.imageCache[2] = new BitmapSurface[BitmapFont.cacheOffsets[2]];
    }
    
    /**
     * Maps a character code to a glyph frame index. Single code points are tested before the
     * ranges, and the ranges from the highest down, so the order must stay. Codes above 32 map to
     * code - 32 ('A' gives 33). Codes from 191 map to code - 100 ('À' gives 92), and codes from
     * 1040 to code - 884 ('А' gives 156). 32 and below pass through unchanged. Callers replace
     * indices above moduleCounts.length with 31.
     */
    private static int charToGlyph(final int n) {
        int n2 = 0;
        if (n == 169) {
            n2 = 122;
        }
        else if (n == 174) {
            n2 = 129;
        }
        else if (n == 161) {
            n2 = 123;
        }
        else if (n == 176) {
            n2 = 154;
        }
        else if (n == 223) {
            n2 = 155;
        }
        else if (n == 304 || n == 305) {
            n2 = 222;
        }
        else if (n == 286 || n == 287) {
            n2 = 223;
        }
        else if (n == 350 || n == 351) {
            n2 = 224;
        }
        else if (n == 260 || n == 261) {
            n2 = 225;
        }
        else if (n == 280 || n == 281) {
            n2 = 226;
        }
        else if (n == 262 || n == 263) {
            n2 = 227;
        }
        else if (n == 321 || n == 322) {
            n2 = 228;
        }
        else if (n == 323 || n == 324) {
            n2 = 229;
        }
        else if (n == 346 || n == 347) {
            n2 = 230;
        }
        else if (n == 377 || n == 378) {
            n2 = 231;
        }
        else if (n == 379 || n == 380) {
            n2 = 232;
        }
        else if (n == 268 || n == 269) {
            n2 = 233;
        }
        else if (n == 270 || n == 271) {
            n2 = 234;
        }
        else if (n == 282 || n == 283) {
            n2 = 235;
        }
        else if (n == 327 || n == 328) {
            n2 = 236;
        }
        else if (n == 344 || n == 345) {
            n2 = 237;
        }
        else if (n == 352 || n == 353) {
            n2 = 238;
        }
        else if (n == 356 || n == 357) {
            n2 = 239;
        }
        else if (n == 366 || n == 367) {
            n2 = 240;
        }
        else if (n == 221 || n == 253) {
            n2 = 241;
        }
        else if (n == 381 || n == 382) {
            n2 = 242;
        }
        else if (n == 1025) {
            // 1025 falls below 1040 and 8470 above it, so both are caught here before the range
            // tests; the range rule would give 8470 the index 7586.
            n2 = 220;
        }
        else if (n == 8470) {
            n2 = 64;
        }
        else if (n >= 1040) {
            n2 = n - 1040 + 156;
        }
        else if (n >= 191) {
            // For example 'é' (233) gives 133.
            n2 = n - 191 + 91;
        }
        else if (n > 32) {
            n2 = n - 32;
        }
        else {
            n2 = n;
        }
        return n2;
    }
    
    /**
     * Draws s wrapped at 470 from y, centred on x 240 with a top anchor, and returns the block
     * height.
     */
    final int layoutHeight(final CanvasGraphics canvasGraphics, final String s, final int y) {
        return this.layoutText(canvasGraphics, s, 240, y, 470, -1, -1, -1, 17, 0);
    }
    
    /**
     * Measures s wrapped at maxWidth and returns its height (mode 1).
     */
    final int getTextHeight(final String s, final int maxWidth) {
        return this.layoutText(null, s, 0, 0, maxWidth, -1, -1, -1, 20, 1);
    }
    
    /**
     * Returns the string index that ends the five lines starting at firstLine, wrapped at 370.
     */
    final int getPageEnd(final String s, final int ignoredWidth, final int firstLine) {
        return this.layoutText(null, s, 0, 0, 370, firstLine, 5, -1, 20, 5);
    }
    
    /**
     * Draws one image. Draws not aimed at the buffer are skipped when x is past 480 or y lies
     * outside -100..320. Images below 7 of sprite 36 are drawn only with GameActor.enabled.
     * Frame types are 2 for a filled rectangle, 1 for an outlined rectangle and 0 for a bitmap.
     * Transform bit 0x4 swaps the width and height of rectangles.
     */
    final void drawSprite(final CanvasGraphics canvasGraphics, int image, int x, int y, final int transform) {
        if ((canvasGraphics == GameCore.backBufferGraphics || (x <= 480 && y >= -100 && y <= 320)) && (this != GameCore.spriteSets[36] || GameActor.enabled || image >= 7)) {
            if (this.frameTypes[image] == 2) {
                final int width = this.frameWidths[image] & 0xFFFF;
                final int height = this.frameHeights[image] & 0xFFFF;
                canvasGraphics.setColor(this.frameColors[image]);
                if ((transform & 0x4) != 0x0) {
                    canvasGraphics.fillRect(x, y, height, width);
                }
                else {
                    canvasGraphics.fillRect(x, y, width, height);
                }
            }
            else if (this.frameTypes[image] == 1) {
                final int width = this.frameWidths[image] & 0xFFFF;
                final int height = this.frameHeights[image] & 0xFFFF;
                canvasGraphics.setColor(this.frameColors[image]);
                if ((transform & 0x4) != 0x0) {
                    canvasGraphics.drawRect(x, y, height, width);
                }
                else {
                    canvasGraphics.drawRect(x, y, width, height);
                }
            }
            else if (this.frameTypes[image] == 0) {
                final int width = this.frameWidths[image] & 0xFFFF;
                int height = this.frameHeights[image] & 0xFFFF;
                if (width > 0 && height > 0) {
                    BitmapSurface surface;
                    // Surfaces come from prebuilt frameImages for the current palette first, then
                    // from the slot's ring cache, and otherwise from a fresh decode on each call.
                    if (this.frameImages != null && this.frameImages[this.currentPalette] != null) {
                        // In the single-image format every image shares surface 0, and originX,
                        // originY and the image size cut it out below.
                        if ((this.flags & 0x20000000) != 0x0) {
                            surface = this.frameImages[this.currentPalette][0];
                        }
                        else {
                            surface = this.frameImages[this.currentPalette][image];
                        }
                    }
                    else if (this.cacheSlot >= 0) {
                        // shared ring cache of decoded images, keyed by sprite, image and palette
                        final int key = this.cacheBase + image + this.currentPalette * this.imageCount;
                        // With cacheBase 100, image 5, palette 1 and imageCount 40 the key is 145.
                        // On a miss the oldest key in the ring is evicted and its surface dropped
                        // before this key takes its place.
                        if (BitmapFont.imageCache[this.cacheSlot][key] == null) {
                            final int slot = BitmapFont.cacheIndex[this.cacheSlot];
                            final short evicted = BitmapFont.cacheKeys[this.cacheSlot][slot];
                            if (evicted >= 0) {
                                BitmapFont.imageCache[this.cacheSlot][evicted] = null;
                            }
                            BitmapFont.cacheKeys[this.cacheSlot][slot] = (short)key;
                            BitmapFont.cacheIndex[this.cacheSlot] = (BitmapFont.cacheIndex[this.cacheSlot] + 1) % BitmapFont.cacheSize[this.cacheSlot];
                            // With a cache slot set, decodeFrame does not flip, so the cached
                            // surface stays unflipped and the transform is applied when it is
                            // drawn.
                            final int[] pixels = this.decodeFrame(image, transform);
                            // If decoding yields nothing, the key is already in the ring but its
                            // surface stays null, and nothing is drawn.
                            if (pixels == null) {
                                return;
                            }
                            BitmapFont.imageCache[this.cacheSlot][key] = new BitmapSurface(Bitmap.createBitmap(pixels, width, height, this.useArgb4444 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565));
                        }
                        surface = BitmapFont.imageCache[this.cacheSlot][key];
                        image = key;
                    }
                    else {
                        surface = null;
                    }
                    if (surface == null) {
                        final int[] pixels = this.decodeFrame(image, transform);
                        // The decoded pixels are drawn only when some part reaches past 0 to the
                        // right and downward, or when scaling is active outside level type 4.
                        if (pixels != null && ((width + x > 0 && height + y > 0) || (GameCore.levelIndex < 9 && GameCore.levelTypes[GameCore.levelIndex] != 4 && (this.scaleX != 100 || this.scaleY != 100)))) {
                            int offset = 0;
                            // In level type 4, rotation and scale are cleared; a set pivotFlag shifts
                            // the draw by half the image size instead.
                            if (GameCore.levelIndex < 9 && GameCore.levelTypes[GameCore.levelIndex] == 4) {
                                if (this.pivotFlag != 0) {
                                    x = (width >> 1) + x;
                                    y = (height >> 1) + y;
                                }
                                this.pivotFlag = 0;
                                this.scaleY = 100;
                                this.scaleX = 100;
                            }
                            if (this.scaleX != 100 || this.scaleY != 100) {
                                this.scaleY = 100;
                                this.scaleX = 100;
                            }
                            if (this.pivotFlag != 0) {
                                // A set pivotFlag rotates the image by that angle about its
                                // centre. Anchor 3 sets bits 0x1 and 0x2, and the point passed is
                                // the image centre.
                                this.drawPixels(canvasGraphics, image, -1, pixels, width, height, x + (width >> 1), y + (height >> 1), width, height, 3, transform, 255, this.pivotFlag, false);
                            }
                            else if (this.scaleX == 100 && this.scaleY == 100) {
                                // clip against the top and left edges before drawing
                                if (y < 0) {
                                    // Clipping at the top skips whole rows: y -5 with width 20
                                    // starts 100 pixels in and draws 5 fewer rows. A negative x
                                    // skips that many columns of each row, and width stays the row
                                    // stride.
                                    offset = 0 - y * width;
                                    height += y;
                                    y = 0;
                                }
                                int visibleWidth;
                                if (x < 0) {
                                    offset -= x;
                                    visibleWidth = width + x;
                                    x = 0;
                                }
                                else {
                                    visibleWidth = width;
                                }
                                try {
                                    canvasGraphics.drawRgb(pixels, offset, width, x, y, visibleWidth, height, this.useArgb4444);
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            else {
                                final int scaledWidth = (width << 8) * this.scaleX / 100 >> 8;
                                final int scaledHeight = (height << 8) * this.scaleY / 100 >> 8;
                                final int drawWidth = (scaledWidth <= 0) ? 1 : scaledWidth;
                                final int drawHeight = (scaledHeight <= 0) ? 1 : scaledHeight;
                                this.drawPixels(canvasGraphics, image, (this.scaleX != this.scaleY) ? -1 : this.scaleX, pixels, width, height, x, y, drawWidth, drawHeight, 20, transform, 255, 0, false);
                            }
                        }
                    }
                    else {
                        int surfaceWidth = surface.width;
                        int surfaceHeight = surface.height;
                        int srcY;
                        int srcX;
                        if ((this.flags & 0x20000000) != 0x0) {
                            // Atlas images take their rectangle inside the shared surface from the
                            // origin bytes and their own size.
                            srcX = this.originX[image] & 0xFF;
                            srcY = this.originY[image] & 0xFF;
                            surfaceWidth = this.frameWidths[image] & 0xFFFF;
                            surfaceHeight = this.frameHeights[image] & 0xFFFF;
                        }
                        else {
                            srcY = 0;
                            srcX = 0;
                        }
                        if (GameCore.levelIndex < 9 && GameCore.levelTypes[GameCore.levelIndex] == 4) {
                            if (this.pivotFlag != 0) {
                                x = (surfaceWidth >> 1) + x;
                                y = (surfaceHeight >> 1) + y;
                            }
                            this.pivotFlag = 0;
                            this.scaleY = 100;
                            this.scaleX = 100;
                        }
                        if (this.scaleX != 100 || this.scaleY != 100) {
                            this.scaleY = 100;
                            this.scaleX = 100;
                        }
                        if (this.pivotFlag != 0) {
                            this.drawImage(canvasGraphics, image, -1, surface, x + (surfaceWidth >> 1), y + (surfaceHeight >> 1), surfaceWidth, surfaceHeight, 3, transform, 255, this.pivotFlag, false);
                        }
                        else if (this.scaleX == 100 && this.scaleY == 100) {
                            // The mirror bits map to drawImageTransformed codes: 0x1 alone gives
                            // 2, 0x2 alone gives 1, both give 3, and neither gives 0.
                            if ((transform & 0x1) != 0x0) {
                                if ((transform & 0x2) != 0x0) {
                                    canvasGraphics.drawImageTransformed(surface, srcX, srcY, surfaceWidth, surfaceHeight, 3, x, y, 0);
                                }
                                else {
                                    canvasGraphics.drawImageTransformed(surface, srcX, srcY, surfaceWidth, surfaceHeight, 2, x, y, 0);
                                }
                            }
                            else if ((transform & 0x2) != 0x0) {
                                canvasGraphics.drawImageTransformed(surface, srcX, srcY, surfaceWidth, surfaceHeight, 1, x, y, 0);
                            }
                            else {
                                canvasGraphics.drawImageTransformed(surface, srcX, srcY, surfaceWidth, surfaceHeight, 0, x, y, 0);
                            }
                        }
                        else {
                            final int scaledWidth = (surfaceWidth << 8) * this.scaleX / 100 >> 8;
                            final int scaledHeight = (surfaceHeight << 8) * this.scaleY / 100 >> 8;
                            final int drawWidth = (scaledWidth <= 0) ? 1 : scaledWidth;
                            final int drawHeight = (scaledHeight <= 0) ? 1 : scaledHeight;
                            this.drawImage(canvasGraphics, image, (this.scaleX != this.scaleY) ? -1 : this.scaleX, surface, x, y, drawWidth, drawHeight, 20, transform, 255, 0, false);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Draws every module of frame in record order, so later modules are drawn over earlier ones.
     */
    final void drawSequenceFrame(final CanvasGraphics canvasGraphics, final int frame, final int x, final int y, final int transform, final int offsetX, final int offsetY) {
        final int count = this.moduleCounts[frame] & 0xFF;
        for (int module = 0; module < count; ++module) {
            this.drawModule(canvasGraphics, frame, module, x, y, transform, offsetX, offsetY);
        }
    }
    
    /**
     * Draws frame frame of animation anim. It reads the five-byte entry and builds the frame index
     * from bytes 0 and 4. It shifts the position by the entry's x and y, negated unless mirrored,
     * and draws with the entry's transform bits XORed in. With entry x 6, no mirroring and offsetX
     * 0, frameX is -6 and the frame is drawn at x + 6; the adjusted offsets go on as offsetX and
     * offsetY.
     */
    final void drawGlyph(final CanvasGraphics canvasGraphics, int anim, final int frame, final int x, final int y, final int transform, final int offsetX, final int offsetY) {
        BitmapFont bitmapFont;
        // animations 90-93 of the first sprite live in a separate sprite
        for (bitmapFont = this; bitmapFont == GameCore.spriteSets[0] && anim >= 90 && anim <= 93; bitmapFont = GameCore.buttonSpriteB, anim %= 90) {}
        final int offset = (frame + bitmapFont.sequenceOffset[anim]) * 5;
        final int frameIndex = (bitmapFont.sequenceData[offset] & 0xFF) | (bitmapFont.sequenceData[offset + 4] & 0xC0) << 2;
        int frameX;
        if ((transform & 0x1) != 0x0) {
            frameX = offsetX + bitmapFont.sequenceData[offset + 2];
        }
        else {
            frameX = offsetX - bitmapFont.sequenceData[offset + 2];
        }
        int frameY;
        if ((transform & 0x2) != 0x0) {
            frameY = offsetY + bitmapFont.sequenceData[offset + 3];
        }
        else {
            frameY = offsetY - bitmapFont.sequenceData[offset + 3];
        }
        bitmapFont.drawSequenceFrame(canvasGraphics, frameIndex, x - frameX, y - frameY, transform ^ (bitmapFont.sequenceData[offset + 4] & 0xF), frameX, frameY);
    }
    
    /**
     * Draws s on one line at x, y without wrapping, covering the clip range when layoutText has
     * set one.
     */
    final void drawTextAt(final CanvasGraphics canvasGraphics, final String s, final int x, final int y, final int anchor) {
        this.drawTextLine(canvasGraphics, s, x, y, -1, anchor);
    }
    
    /**
     * Sets maxTextWidth to the widest '^'-separated line and textHeight to the height of image 1
     * plus one line step per '^'. With an image height of 20 and default spacing, "AB^C" gives 49.
     * Braces take no width.
     */
    final void measureText(final String s) {
        BitmapFont.maxTextWidth = 0;
        BitmapFont.textHeight = this.frameHeights[1] & 0xFF;
        int pos = (BitmapFont.clipStart >= 0) ? BitmapFont.clipStart : 0;
        final int end = (BitmapFont.clipEnd >= 0) ? BitmapFont.clipEnd : s.length();
        int lineWidth = 0;
        for (; pos < end; ++pos) {
            final int ch = s.charAt(pos);
            if (ch == 32) {
                lineWidth += this.letterSpacing + ((BitmapFont.fixedCharWidth != -1) ? BitmapFont.fixedCharWidth : this.getGlyphWidth(0, 0));
            }
            else if (ch == 94) {
                if (lineWidth > BitmapFont.maxTextWidth) {
                    BitmapFont.maxTextWidth = lineWidth;
                }
                BitmapFont.textHeight += this.lineGap + this.lineHeight;
                lineWidth = 0;
            }
            else if (ch != 123 && ch != 125) {
                int glyph = charToGlyph(ch);
                if (glyph > this.moduleCounts.length) {
                    glyph = 31;
                }
                lineWidth += ((BitmapFont.fixedCharWidth != -1) ? BitmapFont.fixedCharWidth : ((glyph == -1) ? (this.frameWidths[0] & 0xFFFF) : this.getGlyphWidth(glyph, 0))) + this.letterSpacing;
            }
        }
        if (lineWidth > BitmapFont.maxTextWidth) {
            BitmapFont.maxTextWidth = lineWidth;
        }
    }
    
    /**
     * Box of one image placed at the origin: 0, 0, width, height.
     */
    final void getFrameSize(final int[] array, final int image) {
        array[0] = 0;
        array[1] = 0;
        array[2] = (this.frameWidths[image] & 0xFFFF);
        array[3] = (this.frameHeights[image] & 0xFFFF);
    }
    
    /**
     * Fills array with the left, top, right and bottom of either one rectangle of frame image
     * (when module is not -1) or the union of all its modules' boxes. The box is placed relative
     * to x, y and reflected by mirror bits 0x1 and 0x2. A rectangle with left 3 and width 10 at x
     * 0 gives 3 to 13, or -13 to -3 mirrored. A module index past the frame's rectangles gives all
     * zeros.
     */
    final void getFrameBounds(final int[] array, final int image, final int module, final int transform, final int x, final int y) {
        if (module != -1) {
            final int index = this.frameStart[image] + module;
            if (this.frameStart[image + 1] <= index) {
                array[3] = 0;
                array[2] = 0;
                array[1] = 0;
                array[0] = 0;
                return;
            }
            short left;
            int height;
            int width;
            short top;
            // With flag 0x400 a rectangle is eight bytes, least significant first: signed 16-bit
            // left and top and unsigned 16-bit width and height. Otherwise it is four bytes with
            // signed left and top.
            if ((this.flags & 0x400) != 0x0) {
                final int pos = index << 3;
                left = (short)((this.frameData[pos] & 0xFF) | (this.frameData[pos + 1] & 0xFF) << 8);
                top = (short)((this.frameData[pos + 2] & 0xFF) | (this.frameData[pos + 3] & 0xFF) << 8);
                width = (this.frameData[pos + 4] & 0xFF) + ((this.frameData[pos + 5] & 0xFF) << 8);
                height = (this.frameData[pos + 6] & 0xFF) + ((this.frameData[pos + 7] & 0xFF) << 8);
            }
            else {
                final int pos = index << 2;
                left = this.frameData[pos];
                top = this.frameData[pos + 1];
                width = this.frameData[pos + 2] & 0xFF;
                height = this.frameData[pos + 3] & 0xFF;
            }
            final int boundsTop = ((transform & 0x2) != 0x0) ? (top + height + y) : (y - top);
            array[0] = -(((transform & 0x1) != 0x0) ? (left + width + x) : (x - left));
            array[1] = -boundsTop;
            array[2] = width + array[0];
            array[3] = height + array[1];
        }
        else {
            // The union starts as an empty box at 0, 0, so it always contains the origin. Boxes
            // (-5, 0, 5, 10) and (2, 3, 12, 8) give minX -5, width 17, minY 0 and height 10.
            int width = 0;
            final int count = this.moduleCounts[image] & 0xFF;
            int minX = 0;
            int height = 0;
            int minY = 0;
            for (int i = 0; i < count; ++i) {
                this.getSubframeRect(array, image, i);
                if (array[0] < minX) {
                    width = width + minX - array[0];
                    minX = array[0];
                }
                if (array[1] < minY) {
                    height = height + minY - array[1];
                    minY = array[1];
                }
                if (array[2] > minX + width) {
                    width = array[2] - minX;
                }
                if (array[3] > minY + height) {
                    height = array[3] - minY;
                }
            }
            final int boundsTop = ((transform & 0x2) != 0x0) ? (minY + height + y) : (y - minY);
            array[0] = -(((transform & 0x1) != 0x0) ? (minX + width + x) : (x - minX));
            array[1] = -boundsTop;
            array[2] = width + array[0];
            array[3] = height + array[1];
        }
        // Scaling applies only when the level type is not 4.
        if (GameCore.levelIndex < 9 && GameCore.levelTypes[GameCore.levelIndex] != 4 && (this.scaleX != 100 || this.scaleY != 100)) {
            array[0] = array[0] * this.scaleX / 100;
            array[1] = array[1] * this.scaleY / 100;
            array[2] = array[2] * this.scaleX / 100;
            array[3] = array[3] * this.scaleY / 100;
        }
    }
    
    /**
     * Bounds of frame frame of animation anim, computed as getFrameBounds does, using the entry's
     * offset (negated unless mirrored) as the position and with the entry's transform bits XORed
     * in. Module -1 takes the whole frame.
     */
    final void getSequenceBounds(final int[] array, final int anim, final int frame, final int module, final int transform, final int x, final int y) {
        int offset = (this.sequenceOffset[anim] + frame) * 5;
        final int low = this.sequenceData[offset] & 0xFF;
        final int frameIndex = (this.sequenceData[offset + 4] & 0xC0) << 2 | low;
        final int frameX = ((transform & 0x1) != 0x0) ? this.sequenceData[offset + 2] : (0 - this.sequenceData[offset + 2]);
        final int frameY = ((transform & 0x2) != 0x0) ? this.sequenceData[offset + 3] : (0 - this.sequenceData[offset + 3]);
        offset += 4;
        this.getFrameBounds(array, frameIndex, module, transform ^ (this.sequenceData[offset] & 0xF), frameX, frameY);
    }
    
    /**
     * Drops the encoded pixel data once surfaces are built. decodeFrame then returns null, so
     * drawing works only from frameImages. In the single-image format rawData goes too, so every
     * palette must be loaded with loadFrameRange before this call.
     */
    final void releaseRawData() {
        this.compressedData = null;
        this.dataOffsets = null;
        if ((this.flags & 0x20000000) != 0x0) {
            this.rawData = null;
        }
    }
    
    /**
     * Height of image 1, low byte only.
     */
    final int getBaseHeight() {
        return this.frameHeights[1] & 0xFF;
    }
    
    /**
     * Reserves paletteCount * imageCount keys in the shared slot-2 range. It must run before
     * initCache, which sizes the array from the total.
     */
    final void beginCache() {
        this.cacheBase = BitmapFont.cacheOffsets[2];
        BitmapFont.cacheOffsets[2] += this.paletteCount * this.imageCount;
        this.cacheSlot = 2;
    }
    
    /**
     * Vertical distance between wrapped lines, 29 by default.
     */
    final int getLineHeight() {
        return this.lineGap + this.lineHeight;
    }
    
    /**
     * Returns the number of lines of s wrapped at maxWidth.
     */
    final int getWrappedLines(final String s, final int maxWidth) {
        return this.layoutText(null, s, 0, 0, maxWidth, -1, -1, -1, 20, 3);
    }
    
    /**
     * Decodes images 0 through last (the whole set for -1) with palette 0 into ARGB_4444 surfaces
     * in frameImages[0]; sizes are taken from their low byte only. Some sprite sets have their
     * alpha reworked first.
     */
    final void buildFrameImages(final int ignoredPalette, final int ignoredFirst, final int last) {
        final int lastImage = (last == -1) ? (this.imageCount - 1) : last;
        if (this.frameImages == null) {
            this.frameImages = new BitmapSurface[this.paletteCount][];
        }
        if (this.frameImages[0] == null) {
            this.frameImages[0] = new BitmapSurface[this.imageCount];
        }
        final int savedPalette = this.currentPalette;
        // decodeFrame reads the palette from currentPalette, so it is set to 0 for the loop and
        // restored afterwards.
        this.currentPalette = 0;
        for (int i = 0; i <= lastImage; ++i) {
            final int width = this.frameWidths[i] & 0xFF;
            final int height = this.frameHeights[i] & 0xFF;
            if (width > 0 && height > 0) {
                final int[] pixels = this.decodeFrame(i, 0);
                if (pixels != null) {
                    if ((this == GameCore.spriteSets[0] && i < 36) || this == GameCore.spriteSets[4] || (this == GameCore.spriteSets[49] && i < 27)) {
                        // alpha derived from brightness
                        for (int j = 0; j < width * height; ++j) {
                            // The new alpha is a quarter of the channel sum, ANDed with the
                            // pixel's own alpha: 0xFF808080 sums to 384, giving alpha 96 (0x60)
                            // and pixel 0x60808080.
                            pixels[j] = ((pixels[j] >> 16 & 0xFF) + (pixels[j] >> 8 & 0xFF) + (pixels[j] & 0xFF) >> 2 << 24 | 0xFFFFFF) & pixels[j];
                        }
                    }
                    else if (this == GameCore.spriteSets[42]) {
                        for (int j = 0; j < width * height; ++j) {
                            // ANDing with 0xA0FFFFFF keeps only alpha bits 0xA0, so opaque pixels
                            // get alpha 0xA0 and the colour is unchanged.
                            pixels[j] = 0xA0FFFFFF & pixels[j];
                        }
                    }
                    else if (this == null) {
                        for (int j = 0; j < width * height; ++j) {
                            pixels[j] = (255 - ((pixels[j] >> 16 & 0xFF) + (pixels[j] >> 8 & 0xFF) + (pixels[j] & 0xFF)) / 3 << 24 | 0xFFFFFF) & pixels[j];
                        }
                    }
                    // createBitmap copies the pixels, so the shared decode buffer can be reused
                    // for the next image.
                    this.frameImages[0][i] = new BitmapSurface(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_4444));
                }
            }
        }
        this.currentPalette = savedPalette;
    }
    
    /**
     * Builds surfaces for one palette. With encoded pixels (flag 0x1000000) it decodes bitmap
     * images from first to the last image into frameImages[palette]. In the single-image format it
     * writes the palette's blocks from rawData into compressedData and decodes the whole file with
     * BitmapFactory into frameImages[palette][0].
     */
    final void loadFrameRange(final int palette, int first, final int ignoredEnd, final int ignoredMode) {
        final int lastImage = this.imageCount - 1;
        if (this.frameImages == null) {
            this.frameImages = new BitmapSurface[this.paletteCount][];
        }
        if ((this.flags & 0x1000000) != 0x0) {
            if (this.frameImages[palette] == null) {
                this.frameImages[palette] = new BitmapSurface[this.imageCount];
            }
            final int savedPalette = this.currentPalette;
            this.currentPalette = palette;
            for (; first <= lastImage; ++first) {
                final int width = this.frameWidths[first] & 0xFFFF;
                final int height = this.frameHeights[first] & 0xFFFF;
                if (this.frameTypes[first] == 0 && width > 0 && height > 0) {
                    final int[] pixels = this.decodeFrame(first, 0);
                    if (pixels != null) {
                        this.frameImages[palette][first] = new BitmapSurface(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_4444));
                    }
                }
            }
            this.currentPalette = savedPalette;
        }
        if ((this.flags & 0x20000000) != 0x0) {
            if (this.frameImages[palette] == null) {
                this.frameImages[palette] = new BitmapSurface[1];
            }
            // patch the PNG's palette and transparency chunks with the selected palette
            final int paletteBytes = this.paletteSize * 3 + 4;
            final int alphaBytes = this.paletteSize + 4;
            System.arraycopy(this.rawData, (paletteBytes + alphaBytes) * palette, this.compressedData, 41, paletteBytes);
            System.arraycopy(this.rawData, (paletteBytes + alphaBytes) * palette + paletteBytes, this.compressedData, paletteBytes + 41 + 8, alphaBytes);
            this.frameImages[palette][0] = new BitmapSurface(BitmapFactory.decodeByteArray(this.compressedData, 0, this.compressedData.length));
        }
    }
    
    /**
     * Wraps at 480 and draws every line at x, y with the given anchor.
     */
    final void drawTextCentered(final CanvasGraphics canvasGraphics, final String s, final int x, final int y, final int anchor) {
        this.layoutText(canvasGraphics, s, x, y, 480, -1, -1, -1, anchor, 0);
    }
    
    final void drawTextWrapped(final CanvasGraphics canvasGraphics, final String s, final int ignoredX, final int y, final int maxWidth, final int anchor) {
        // Draws at x 240 and y, wrapped at maxWidth and anchored by anchor.
        this.layoutText(canvasGraphics, s, 240, y, maxWidth, -1, -1, -1, anchor, 0);
    }
    
    /**
     * Byte 1 of the animation entry, read unsigned.
     */
    final int getSequenceFrameDelay(final int anim, final int frame) {
        return this.sequenceData[(this.sequenceOffset[anim] + frame) * 5 + 1] & 0xFF;
    }
    
    /**
     * Draws five lines starting at firstLine at x 50, y, wrapped at 370, with limit as the character limit.
     */
    final void drawTextPage(final CanvasGraphics canvasGraphics, final String s, final int y, final int firstLine, final int limit) {
        this.layoutText(canvasGraphics, s, 50, y, 370, firstLine, 5, limit, 20, 2);
    }
    
    /**
     * Parses the sections that flags enables, in a fixed order: images; modules, rectangles and
     * frames; animations; palettes with encoded pixels; then a single encoded file with palette
     * blocks. Multi-byte fields are least significant byte first. An exception stops parsing
     * silently and keeps whatever was read so far.
     */
    final void loadFontData(final byte[] array, final int offset) {
        try {
            final int flagsLow = (array[2] & 0xFF) + ((array[3] & 0xFF) << 8) + ((array[4] & 0xFF) << 16);
            int pos = offset + 6;
            // Flags are bytes 2 to 5 of array, least significant first.
            this.flags = flagsLow + ((array[5] & 0xFF) << 24);
            if ((this.flags & 0x1) != 0x0) {
                ++pos;
                final int countLow = array[6] & 0xFF;
                ++pos;
                this.imageCount = countLow + ((array[7] & 0xFF) << 8);
                if (this.imageCount > 0) {
                    // The per-image scaling caches are created only when the level type is 4 at
                    // load time.
                    if (GameCore.levelIndex < 9 && GameCore.levelTypes[GameCore.levelIndex] == 4) {
                        this.pixelCache = new int[this.imageCount][];
                        this.cachedIds = new int[this.imageCount];
                        this.cachedFlags = new int[this.imageCount];
                    }
                    // Origin arrays are allocated for flag 0x2 or 0x20, but they are filled only
                    // under 0x2.
                    if ((this.flags & 0x22) != 0x0) {
                        this.originX = new byte[this.imageCount];
                        this.originY = new byte[this.imageCount];
                    }
                    this.frameWidths = new short[this.imageCount];
                    this.frameHeights = new short[this.imageCount];
                    this.frameTypes = new byte[this.imageCount];
                    // Each image record starts with a marker byte: 255 for an outlined rectangle
                    // or 254 for a filled one, each followed by a four-byte colour, and anything
                    // else for a bitmap with optional origin bytes. Its size follows as two bytes,
                    // or four with flag 0x10.
                    for (int j = 0; j < this.imageCount; ++j) {
                        if ((array[pos] & 0xFF) == 255) {
                            // outlined rectangle with a colour
                            ++pos;
                            this.frameTypes[j] = 1;
                            if (this.frameColors == null) {
                                this.frameColors = new int[this.imageCount];
                            }
                            this.frameColors[j] = (array[pos] & 0xFF) + ((array[pos + 1] & 0xFF) << 8) + ((array[pos + 2] & 0xFF) << 16) + ((array[pos + 3] & 0xFF) << 24);
                            pos += 4;
                        }
                        else if ((array[pos] & 0xFF) == 254) {
                            // filled rectangle with a colour
                            ++pos;
                            this.frameTypes[j] = 2;
                            if (this.frameColors == null) {
                                this.frameColors = new int[this.imageCount];
                            }
                            this.frameColors[j] = (array[pos] & 0xFF) + ((array[pos + 1] & 0xFF) << 8) + ((array[pos + 2] & 0xFF) << 16) + ((array[pos + 3] & 0xFF) << 24);
                            pos += 4;
                        }
                        else {
                            ++pos;
                            this.frameTypes[j] = 0;
                            if ((this.flags & 0x2) != 0x0) {
                                this.originX[j] = array[pos];
                                this.originY[j] = array[pos + 1];
                                pos += 2;
                            }
                        }
                        if ((this.flags & 0x10) != 0x0) {
                            this.frameWidths[j] = (short)((array[pos] & 0xFF) + ((array[pos + 1] & 0xFF) << 8));
                            this.frameHeights[j] = (short)(((array[pos + 3] & 0xFF) << 8) + (array[pos + 2] & 0xFF));
                            pos += 4;
                        }
                        else {
                            this.frameWidths[j] = (short)(array[pos] & 0xFF);
                            this.frameHeights[j] = (short)(array[pos + 1] & 0xFF);
                            pos += 2;
                        }
                    }
                }
            }
            if ((this.flags & 0x100) != 0x0) {
                final int moduleCount = (array[pos] & 0xFF) + ((array[pos + 1] & 0xFF) << 8);
                pos += 2;
                if (moduleCount > 0) {
                    // Module records are the image low byte, then x and y as signed bytes or, with
                    // flag 0x400, as 16-bit values, then the info byte. The bytes are stored
                    // sign-extended, which is why readers mask them.
                    this.frameInfo = new short[moduleCount << 2];
                    for (int k = 0; k < moduleCount; ++k) {
                        this.frameInfo[k * 4] = array[pos];
                        ++pos;
                        if ((this.flags & 0x400) != 0x0) {
                            this.frameInfo[k * 4 + 1] = (short)(((array[pos + 1] & 0xFF) << 8) + (array[pos] & 0xFF));
                            this.frameInfo[k * 4 + 2] = (short)(((array[pos + 3] & 0xFF) << 8) + (array[pos + 2] & 0xFF));
                            pos += 4;
                        }
                        else {
                            this.frameInfo[k * 4 + 1] = array[pos];
                            this.frameInfo[k * 4 + 2] = array[pos + 1];
                            pos += 2;
                        }
                        this.frameInfo[k * 4 + 3] = array[pos];
                        ++pos;
                    }
                }
                final int rectCount = (array[pos] & 0xFF) + ((array[pos + 1] & 0xFF) << 8);
                pos += 2;
                if (rectCount > 0) {
                    if ((this.flags & 0x400) != 0x0) {
                        // Rectangles are copied raw: eight bytes each with flag 0x400, otherwise
                        // four.
                        this.frameData = new byte[(rectCount << 2) * 2];
                        System.arraycopy(array, pos, this.frameData, 0, this.frameData.length);
                        pos = this.frameData.length + pos;
                    }
                    else {
                        this.frameData = new byte[rectCount << 2];
                        System.arraycopy(array, pos, this.frameData, 0, this.frameData.length);
                        pos = this.frameData.length + pos;
                    }
                }
                final int frameTotal = (array[pos] & 0xFF) + ((array[pos + 1] & 0xFF) << 8);
                pos += 2;
                if (frameTotal > 0) {
                    this.moduleCounts = new byte[frameTotal];
                    this.moduleStart = new short[frameTotal];
                    this.frameStart = new short[frameTotal + 1];
                    this.frameStart[0] = 0;
                    short rectTotal = 0;
                    // Frame records are five bytes: module count, a skipped byte, the first module
                    // index and the rectangle count. Rectangle counts 2 and 3 give frameStart 0,
                    // 2, 5.
                    for (int l = 0; l < frameTotal; ++l) {
                        this.moduleCounts[l] = array[pos];
                        this.moduleStart[l] = (short)((array[pos + 2] & 0xFF) + ((array[pos + 3] & 0xFF) << 8));
                        rectTotal += array[pos + 4];
                        pos += 5;
                        this.frameStart[l + 1] = rectTotal;
                    }
                }
            }
            if ((this.flags & 0x10000) != 0x0) {
                final int entryCount = (array[pos] & 0xFF) + ((array[pos + 1] & 0xFF) << 8);
                pos += 2;
                if (entryCount > 0) {
                    this.sequenceData = new byte[entryCount * 5];
                    System.arraycopy(array, pos, this.sequenceData, 0, this.sequenceData.length);
                    pos = this.sequenceData.length + pos;
                }
                final int animCount = (array[pos] & 0xFF) + ((array[pos + 1] & 0xFF) << 8);
                pos += 2;
                if (animCount > 0) {
                    this.sequenceFrames = new byte[animCount];
                    this.sequenceOffset = new short[animCount];
                    // Animation records are four bytes: frame count, a skipped byte and the first
                    // entry index.
                    for (int m = 0; m < animCount; ++m) {
                        this.sequenceFrames[m] = array[pos];
                        this.sequenceOffset[m] = (short)((array[pos + 2] & 0xFF) + ((array[pos + 3] & 0xFF) << 8));
                        pos += 4;
                    }
                }
            }
            if ((this.flags & 0x1000000) != 0x0) {
                final short paletteFormat = (short)((array[pos] & 0xFF) + ((array[pos + 1] & 0xFF) << 8));
                pos += 2;
                this.paletteCount = array[pos] & 0xFF;
                ++pos;
                int colorCount = array[pos] & 0xFF;
                ++pos;
                // A colour count of 0 stands for 256.
                if (colorCount == 0) {
                    colorCount = 256;
                }
                this.palettes = new int[this.paletteCount][];
                for (int p = 0; p < this.paletteCount; ++p) {
                    this.palettes[p] = new int[colorCount];
                    // Only format 21781 entries are read, two bytes each. Other formats leave the
                    // tables zero and consume no palette bytes.
                    if (paletteFormat == 21781) {
                        // ARGB1555 entries
                        for (int c = 0; c < colorCount; ++c) {
                            final int value = (array[pos] & 0xFF) + ((array[pos + 1] & 0xFF) << 8);
                            pos += 2;
                            int alpha = -16777216;
                            if ((0x8000 & value) != 0x8000) {
                                this.useArgb4444 = true;
                                alpha = 0;
                            }
                            // Each 5-bit channel moves to the top of its byte: 0xFC00 has bit 15
                            // set, red 31 and no green or blue, giving 0xFFF80000. An entry
                            // without bit 15 becomes fully transparent and switches the instance
                            // to ARGB_4444.
                            this.palettes[p][c] = (value & 0x1F) << 3 | (alpha | (value & 0x7C00) << 9 | (value & 0x3E0) << 6);
                        }
                    }
                }
                this.compressionType = (short)(((array[pos + 1] & 0xFF) << 8) + (array[pos] & 0xFF));
                pos += 2;
                if (this.compressionType == 25840) {
                    // codeShift is the bit count of colorCount - 1, and codeMask is that many one
                    // bits. 16 colours give shift 4 and mask 15, so byte 0x35 means index 5
                    // repeated 3 + 1 = 4 times.
                    int bits = colorCount - 1;
                    this.codeMask = 1;
                    this.codeShift = 0;
                    while (bits != 0) {
                        bits >>= 1;
                        this.codeMask <<= 1;
                        ++this.codeShift;
                    }
                    --this.codeMask;
                }
                // Each image's data is a two-byte size followed by that many bytes. A first pass
                // sums the sizes into dataOffsets to size compressedData, and a second pass copies
                // the bytes end to end.
                if (this.imageCount > 0) {
                    this.dataOffsets = new int[this.imageCount];
                    int index = 0;
                    int scan = pos;
                    int total = 0;
                    while (index < this.imageCount) {
                        final int size = (array[scan] & 0xFF) + ((array[scan + 1] & 0xFF) << 8);
                        this.dataOffsets[index] = total;
                        ++index;
                        total = size + total;
                        scan = scan + 2 + size;
                    }
                    this.compressedData = new byte[total];
                    for (int n = 0; n < this.imageCount; ++n) {
                        final int size = (array[pos] & 0xFF) + ((array[pos + 1] & 0xFF) << 8);
                        System.arraycopy(array, pos + 2, this.compressedData, this.dataOffsets[n], size);
                        pos = size + pos + 2;
                    }
                }
            }
            if ((this.flags & 0x20000000) != 0x0) {
                // The single-image section holds a two-byte size and the encoded file, then the
                // palette count and palette size (0 meaning 256), then one block per palette.
                final int pngSize = (array[pos] & 0xFF) + ((array[pos + 1] & 0xFF) << 8);
                pos += 2;
                this.compressedData = new byte[pngSize];
                System.arraycopy(array, pos, this.compressedData, 0, pngSize);
                pos = pngSize + pos;
                this.paletteCount = array[pos] & 0xFF;
                ++pos;
                this.paletteSize = array[pos] & 0xFF;
                ++pos;
                if (this.paletteSize == 0) {
                    this.paletteSize = 256;
                }
                // With paletteSize 16 a block is 16 * 3 + 4 + 16 + 4 = 72 bytes.
                final int blockSize = this.paletteSize * 3 + 4 + this.paletteSize + 4;
                this.rawData = new byte[this.paletteCount * blockSize];
                System.arraycopy(array, pos, this.rawData, 0, blockSize * this.paletteCount);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Expands the image's encoded bytes through the current palette into the shared pixelBuffer
     * and returns that buffer. It returns null when there is no encoded data or no table for the
     * palette. The result is overwritten by the next decode on any instance, so callers turn it
     * into a bitmap or draw it at once. Flips for transform bits 0x1 and 0x2 are applied here only
     * when no cache slot is set.
     */
    final int[] decodeFrame(final int image, final int transform) {
        int[] result;
        if (this.compressedData != null && this.dataOffsets != null) {
            final int width = this.frameWidths[image] & 0xFFFF;
            final int height = this.frameHeights[image] & 0xFFFF;
            final int[] pixelBuffer = BitmapFont.pixelBuffer;
            final int[] palette = this.palettes[this.currentPalette];
            if (palette == null) {
                result = null;
            }
            else {
                final byte[] data = this.compressedData;
                final int start = this.dataOffsets[image];
                final int total = width * height;
                if (this.compressionType == 25840) {
                    // each byte packs a palette index and a run length
                    int src = start;
                    int dst = 0;
                    while (dst < total) {
                        final int code = data[src++] & 0xFF;
                        final int color = palette[this.codeMask & code];
                        int run = code >> this.codeShift;
                        // run-- >= 0 writes run + 1 pixels, so a run field of 0 still gives one
                        // pixel.
                        while (run-- >= 0) {
                            pixelBuffer[dst++] = color;
                        }
                    }
                }
                else if (this.compressionType == 10225) {
                    // A byte above 127 means a run: the next byte is a palette index repeated code
                    // - 128 times. A smaller byte is one pixel's palette index.
                    int src = start;
                    int dst = 0;
                    while (dst < total) {
                        int code = data[src++] & 0xFF;
                        if (code > 127) {
                            final int color = palette[data[src++] & 0xFF];
                            code -= 128;
                            while (code-- > 0) {
                                pixelBuffer[dst++] = color;
                            }
                        }
                        else {
                            pixelBuffer[dst++] = palette[code];
                        }
                    }
                }
                else if (this.compressionType == 22258) {
                    // A byte above 127 is followed by code - 128 literal palette indices. A
                    // smaller byte is a count followed by one index repeated that many times.
                    int src = start;
                    int dst = 0;
                    while (dst < total) {
                        int code = data[src++] & 0xFF;
                        if (code > 127) {
                            code -= 128;
                            while (code-- > 0) {
                                pixelBuffer[dst++] = palette[data[src] & 0xFF];
                                ++src;
                            }
                        }
                        else {
                            final int color = palette[data[src++] & 0xFF];
                            while (code-- > 0) {
                                pixelBuffer[dst++] = color;
                            }
                        }
                    }
                }
                else if (this.compressionType == 5632) {
                    // Two 4-bit indices per byte, high nibble first; the masks keep the byte's
                    // sign extension out of the index.
                    int src = start;
                    int dst = 0;
                    while (dst < total) {
                        pixelBuffer[dst++] = palette[data[src] >> 4 & 0xF];
                        pixelBuffer[dst++] = palette[data[src] & 0xF];
                        ++src;
                    }
                }
                else if (this.compressionType == 1024) {
                    // Four 2-bit indices per byte, most significant pair first.
                    int src = start;
                    int dst = 0;
                    while (dst < total) {
                        pixelBuffer[dst++] = palette[data[src] >> 6 & 0x3];
                        pixelBuffer[dst++] = palette[data[src] >> 4 & 0x3];
                        pixelBuffer[dst++] = palette[data[src] >> 2 & 0x3];
                        pixelBuffer[dst++] = palette[data[src] & 0x3];
                        ++src;
                    }
                }
                else if (this.compressionType == 512) {
                    // Eight 1-bit indices per byte, most significant bit first.
                    int src = start;
                    int dst = 0;
                    while (dst < total) {
                        pixelBuffer[dst++] = palette[data[src] >> 7 & 0x1];
                        pixelBuffer[dst++] = palette[data[src] >> 6 & 0x1];
                        pixelBuffer[dst++] = palette[data[src] >> 5 & 0x1];
                        pixelBuffer[dst++] = palette[data[src] >> 4 & 0x1];
                        pixelBuffer[dst++] = palette[data[src] >> 3 & 0x1];
                        pixelBuffer[dst++] = palette[data[src] >> 2 & 0x1];
                        pixelBuffer[dst++] = palette[data[src] >> 1 & 0x1];
                        pixelBuffer[dst++] = palette[data[src] & 0x1];
                        ++src;
                    }
                }
                else if (this.compressionType == 22018) {
                    // One byte per pixel, used directly as the palette index.
                    int src = start;
                    int dst = 0;
                    while (dst < total) {
                        pixelBuffer[dst] = palette[data[src] & 0xFF];
                        ++dst;
                        ++src;
                    }
                }
                if (this.cacheSlot < 0) {
                    // The horizontal mirror swaps columns from both ends inward in every row; the
                    // vertical mirror below swaps whole rows the same way.
                    if ((transform & 0x1) != 0x0) {
                        int right = width - 1;
                        for (int left = 0; left < right; ++left, --right) {
                            for (int row = 0; row < total; row += width) {
                                final int swap = pixelBuffer[row + left];
                                pixelBuffer[row + left] = pixelBuffer[row + right];
                                pixelBuffer[row + right] = swap;
                            }
                        }
                    }
                    if ((transform & 0x2) != 0x0) {
                        int bottom = (height - 1) * width;
                        for (int top = 0; top < bottom; top += width, bottom -= width) {
                            for (int col = 0; col < width; ++col) {
                                final int swap = pixelBuffer[top + col];
                                pixelBuffer[top + col] = pixelBuffer[bottom + col];
                                pixelBuffer[bottom + col] = swap;
                            }
                        }
                    }
                }
                result = pixelBuffer;
            }
        }
        else {
            result = null;
        }
        return result;
    }
    
    /**
     * Returns the frame count of sequence anim.
     */
    final int getSequenceCount(final int anim) {
        return this.sequenceFrames[anim] & 0xFF;
    }
    
    /**
     * Later decodes and surface lookups use this palette, so it must be below paletteCount and
     * have a table loaded.
     */
    final void setPalette(final int palette) {
        this.currentPalette = palette;
    }
    
    /**
     * Changes the gap between wrapped lines for later layout and measuring.
     */
    final void setLineGap(final int lineGap) {
        this.lineGap = lineGap;
    }
    
    /**
     * Pixels added after every character and space in later layout, measuring and drawing.
     */
    final void setLetterSpacing(final int letterSpacing) {
        this.letterSpacing = letterSpacing;
    }
}
