/*
 * Wraps an Android Canvas with a Paint and a Path to draw with integer coordinates and anchor
 * flags: text, whole or partial bitmaps with eight transforms, lines, rectangles, triangles, an
 * ellipse outline and pixel arrays. Each drawing call sets anti-aliasing and fill or stroke style
 * on the shared Paint first, while the colour and font set through setColor, setColorRgb and
 * setFont stay on that Paint for later calls. For images, anchor 8 and 1 move left by the full or
 * half width, and 0x20 and 2 move up by the full or half height. setClip keeps one saved canvas
 * state in a static count that every instance shares, and restores to it before each new clip.
 */
package com.solsatra.android.GloftPOPZ;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

public final class CanvasGraphics {
    public Canvas canvas;
    /**
     * rgbColor holds the current 24-bit colour; the clip fields track the last setClip rectangle,
     * and canvasWidth and canvasHeight are the canvas size used to trim clips.
     */
    private int rgbColor, clipX, clipY, clipWidth, canvasWidth, clipHeight, canvasHeight;
    private Paint paint;
    private Path path;
    /**
     * Save count from the last setClip, -1 until one has run; because it is static, it is shared
     * across instances and canvases.
     */
    private static int clipSaveCount = -1;
    // When set, transformed images are drawn through canvas matrix operations instead of pixel copies.
    private static boolean useFastDraw = true;

    /**
     * The canvas stays null until a caller assigns the public field, which must happen before any
     * drawing call.
     */
    public CanvasGraphics() {
        initPaint();
    }

    public CanvasGraphics(Canvas cvs) {
        attachCanvas(cvs);
        initPaint();
    }

    /**
     * The clip starts as the whole canvas.
     */
    private void attachCanvas(Canvas canvas) {
        this.canvas = canvas;
        clipWidth = canvas.getWidth();
        clipHeight = canvas.getHeight();
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
    }

    private void drawTextInternal(String txt, int len, int x, int y, int anchor) {
        // Default anchor is top-left when no vertical or horizontal anchor is given.
        if ((anchor & 0x10) == 0 && (anchor & 0x20) == 0 && (anchor & 2) == 0) anchor |= 0x10;
        if ((anchor & 4) == 0 && (anchor & 1) == 0 && (anchor & 8) == 0) anchor |= 4;
        // Horizontal anchors map to Paint alignment, so x becomes the left edge, the right edge or
        // the centre of the text.
        if ((anchor & 4) != 0) paint.setTextAlign(Paint.Align.LEFT);
        else if ((anchor & 8) != 0) paint.setTextAlign(Paint.Align.RIGHT);
        else if ((anchor & 1) != 0) paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so subtracting it moves the baseline down until y is the text top;
        // with an ascent of -12 and y 20 the baseline lands at 32, anchor 2 gives 26, and 0x20
        // leaves y as the baseline.
        if ((anchor & 0x10) != 0) y -= paint.ascent();
        else if ((anchor & 2) != 0) y -= (paint.ascent() / 2);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(txt, 0, len, x, y, paint);
    }

    /**
     * Draws the whole bitmap with its anchor point at (x, y). Centering halves by shift, so
     * a width of 31 moves left by 15.
     */
    public final void drawImage(BitmapSurface surface, int x, int y, int anchor) {
        int w = surface.width, h = surface.height;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        if ((anchor & 8) != 0) x -= w;
        if ((anchor & 0x20) != 0) y -= h;
        if ((anchor & 2) != 0) y -= (h >> 1);
        if ((anchor & 1) != 0) x -= (w >> 1);
        canvas.drawBitmap(surface.bitmap, x, y, paint);
    }

    /**
     * Draws the w x h region at (srcX, srcY) at (dstX, dstY) with transform 0..7. A width or
     * height of 0 or less draws nothing.
     */
    public final void drawImageTransformed(BitmapSurface surface, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY, int anchor) {
        if (w <= 0 || h <= 0) return;
        if (useFastDraw) {
            // Every non-zero transform saves here, so the matrix changes below are undone by the
            // restore at the end.
            if (transform != 0) canvas.save();
            // Transforms above 3 swap width and height.
            if (transform <= 3) {
                // Centring uses half of the drawn size; with w 40, h 20, anchor 1 and transform 5,
                // dstX moves left by 10, not 20.
                if ((anchor & 1) != 0) dstX -= (w >> 1);
                else if ((anchor & 8) != 0) dstX -= w;
                if ((anchor & 2) != 0) dstY -= (h >> 1);
                else if ((anchor & 0x20) != 0) dstY -= h;
            } else {
                if ((anchor & 1) != 0) dstX -= (h >> 1);
                else if ((anchor & 8) != 0) dstX -= h;
                if ((anchor & 2) != 0) dstY -= (w >> 1);
                else if ((anchor & 0x20) != 0) dstY -= w;
            }
            // Each case mirrors or rotates about a corner of the destination box and moves dst to
            // that corner, so the bitmap lands back inside the box. For case 2, scale(-1, 1)
            // around dstX+w maps x to 2(dstX+w)-x, so a bitmap drawn from dstX+w to dstX+2w fills
            // dstX to dstX+w.
            switch (transform) {
                case 1: { canvas.scale(1, -1, dstX, dstY + h); dstY = dstY + h; } break;
                case 2: { canvas.scale(-1, 1, dstX + w, dstY); dstX = dstX + w; } break;
                case 3: { canvas.rotate(180, dstX + w, dstY + h); dstX = dstX + w; dstY = dstY + h; } break;
                case 4: { canvas.rotate(-90, dstX, dstY); canvas.scale(-1, 1, dstX, dstY); } break;
                case 5: { canvas.rotate(90, dstX + h, dstY); dstX += h; } break;
                case 6: { canvas.rotate(-90, dstX, dstY + w); dstY += w; } break;
                case 7: { canvas.rotate(90, dstX + h, dstY + w); canvas.scale(-1, 1, dstX + h, dstY + w); dstX += h; dstY += w; } break;
            }
            // A sub-region is drawn by clipping the current clip to the w x h box and offsetting
            // the whole bitmap by (srcX, srcY). The save restores the clip afterwards.
            if (w != surface.width || h != surface.height) {
                canvas.save(Canvas.CLIP_SAVE_FLAG);
                canvas.clipRect(dstX, dstY, dstX + w, dstY + h);
                // Offsetting by the source origin puts source pixel (srcX, srcY) at (dstX, dstY);
                // src 32,0 at dst 100,50 draws the bitmap from 68,50.
                canvas.drawBitmap(surface.bitmap, dstX - srcX, dstY - srcY, null);
                canvas.restore();
            } else canvas.drawBitmap(surface.bitmap, dstX, dstY, null);
            // Transform 0 skipped the save above, so it must also skip the restore.
            if (transform == 0) return;
        } else {
            int[] pixels = null;
            boolean mirrored = false;
            // This path applies the anchor with the unswapped width and height for every
            // transform.
            if ((anchor & 8) != 0) dstX -= w;
            if ((anchor & 0x20) != 0) dstY -= h;
            if ((anchor & 2) != 0) dstY -= (h >> 1);
            if ((anchor & 1) != 0) dstX -= (w >> 1);
            if (transform != 0) canvas.save();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            canvas.save();
            Rect src = null;
            Rect dst = null;

            // Mirrored transforms flip the bitmap's pixels in place and restore them after drawing.
            if (transform == 2 || transform == 1 || transform == 4 || transform == 7) {
                // The mirror reads the w x h block at the bitmap's origin, whatever srcX and srcY
                // are.
                pixels = new int[w * h];
                surface.bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                Bitmap target = surface.bitmap;
                // An immutable bitmap is replaced by a new mutable w x h bitmap so setPixels can
                // write, and the surface keeps that replacement.
                if (!target.isMutable()) {
                    target = Bitmap.createBitmap(w, h, surface.bitmap.getConfig());
                    surface.bitmap = target;
                }
                surface.bitmap.setPixels(mirrorPixels(pixels, w, h), 0, w, 0, 0, w, h);
                mirrored = true;
            }

            switch (transform) {
                case 0:
                    src = new Rect(srcX, srcY, srcX + w, srcY + h);
                    dst = new Rect(dstX, dstY, dstX + w, dstY + h);
                    break;
                case 1:
                    src = new Rect(-srcX, srcY, -srcX + w, srcY + h);
                    dst = new Rect(dstX - w, dstY + h, dstX + w - w, dstY + h + h);
                    canvas.rotate(180, dstX, dstY + h);
                    break;
                case 2:
                    src = new Rect(-srcX, srcY, -srcX + w, srcY + h);
                    dst = new Rect(dstX, dstY, dstX + w, dstY + h);
                    break;
                case 3:
                    src = new Rect(srcX, srcY, srcX + w, srcY + h);
                    dst = new Rect(dstX - w, dstY + h, dstX, dstY + h + h);
                    canvas.rotate(180, dstX, dstY + h);
                    break;
                case 4:
                    src = new Rect(-srcX, srcY, -srcX + w, srcY + h);
                    dst = new Rect(dstX - w, dstY, dstX + w - w, dstY + h);
                    canvas.rotate(-90, dstX, dstY);
                    break;
                case 5:
                    src = new Rect(srcX, srcY, srcX + w, srcY + h);
                    dst = new Rect(dstX - h, dstY, dstX + w - h, dstY + h);
                    canvas.rotate(90, dstX, dstY + h);
                    break;
                case 6:
                    src = new Rect(srcX, srcY, srcX + w, srcY + h);
                    dst = new Rect(dstX - w, dstY, dstX + w - w, dstY + h);
                    canvas.rotate(-90, dstX, dstY);
                    break;
                case 7:
                    src = new Rect(-srcX, srcY, -srcX + w, srcY + h);
                    dst = new Rect(dstX - h, dstY, dstX + w - h, dstY + h);
                    canvas.rotate(90, dstX, dstY + h);
                    break;
                default:
                    src = new Rect(srcX, srcY, srcX + w, srcY + h);
                    dst = new Rect(dstX, dstY, dstX + w, dstY + h);
                    break;
            }

            canvas.drawBitmap(surface.bitmap, src, dst, paint);
            // Writing the saved pixels back means the mirror does not persist in the bitmap after
            // this draw.
            if (mirrored) surface.bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        }
        // Restores the save from the start of the call; the fast path reaches here only for
        // non-zero transforms.
        canvas.restore();
    }

    public final void setFont(TextStyle font) {
        // A null font falls back to the TextStyle instance.
        if (font == null) font = TextStyle.getInstance();
        font.applyTo(paint);
    }

    public final void drawString(String text, int x, int y, int anchor) {
        drawTextInternal(text, text.length(), x, y, anchor);
    }

    public final void drawRgb(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // The int array is handed straight to Canvas.drawBitmap, with processAlpha deciding
        // whether the top byte is used as alpha.
        canvas.drawBitmap(rgb, offset, scanlength, x, y, width, height, processAlpha, paint);
    }

    public final void drawEllipse(int x, int y, int width, int height, int flags) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The full outline is drawn as an arc that starts at 360 and sweeps -360 degrees inside
        // the width x height box.
        int right = x + width, bottom = y + height, startAngle = 360;
        float sweepAngle = -360;
        final RectF rect = new RectF(x, y, right, bottom);
        canvas.drawArc(rect, startAngle, sweepAngle, false, paint);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Resetting the shared path keeps earlier shapes from accumulating; a filled path is
        // closed implicitly.
        path.reset();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    public final void setColorRgb(int red, int green, int blue) {
        // Rejects any component outside 0..255: OR-ing them and shifting right by 8 leaves bits
        // set if any component is above 255 or negative.
        if (((red | green | blue) >> 8) != 0) throw new IllegalArgumentException();
        rgbColor = red << 16 | green << 8 | blue;
        // Alpha is forced opaque.
        paint.setColor(0xff000000 | rgbColor);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        // A zero-length line becomes a filled 1x1 rectangle.
        if (x1 == x2 && y1 == y2) {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x1, y1, (x1 + 1), (y1 + 1), paint);
        } else {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            // The endpoints are ordered so the start has the smaller or equal y; when the y values
            // are equal, (x1, y1) stays the start.
            int endY = y1, endX = x1, startY = y2, startX = x2;
            if (endY <= startY) {
                endY = y2;
                startY = y1;
                endX = x2;
                startX = x1;
            }
            // The half-pixel offsets put the 1-pixel stroke on pixel centres, so it covers whole
            // pixels.
            canvas.drawLine(startX + 0.5f, startY + 0.5f, endX + 0.5f, endY + 0.5f, paint);
        }
    }

    public final void drawRect(int x, int y, int width, int height) {
        // OR keeps the sign bit, so this is true when either size is negative, and the next test
        // is zero only when both sizes are zero.
        if ((width | height) < 0) return;
        if ((width | height) == 0) {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, (x + 1), (y + 1), paint);
            return;
        }
        // A zero width or height becomes a line of the other length; width 0, height 5 draws from
        // y to y+5.
        if (width == 0) {
            drawLine(x, y, x, (y + height));
            return;
        }
        if (height == 0) {
            drawLine(x, y, (x + width), y);
            return;
        }
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The outline covers width+1 by height+1 pixels, while fillRect covers exactly width by
        // height.
        canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, paint);
    }

    public final void fillRect(int x, int y, int width, int height) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /**
     * Trims the clip to the canvas: a negative origin shrinks the size by the overshoot, so x -10
     * with width 50 becomes x 0 with width 40, and an edge at or past the canvas size is cut to
     * it.
     */
    public final void setClip(int x, int y, int width, int height) {
        try {
            if (x < 0) {
                width += x;
                x = 0;
            }
            if (y < 0) {
                height += y;
                y = 0;
            }
            clipX = x;
            clipY = y;
            if ((x + width) >= canvasWidth) width = canvasWidth - x;
            clipWidth = width;
            if ((y + height) >= canvasHeight) height = canvasHeight - y;
            clipHeight = height;
            int right = x + width, bottom = y + height;
            try {
                // Restoring to the previous setClip's count undoes that clip and any later saves,
                // so clips replace each other and do not nest.
                if (clipSaveCount > 0) canvas.restoreToCount(clipSaveCount);
            } catch (Exception e) {
                Log.e("SetClip ERROR", "SetClip() canvas.restore Exception!!!");
            }
            // The new count is kept for the next call, and REPLACE sets the clip outright.
            clipSaveCount = canvas.save();
            canvas.clipRect(clipX, clipY, right, bottom, Region.Op.REPLACE);
        } catch (Exception e) {
            Log.e("SetClip ERROR", e.getMessage());
        }
    }

    public final void setColor(int color) {
        // The top byte is dropped, so any alpha in color is ignored and the colour is drawn
        // opaque.
        rgbColor = color & 0xFFFFFF;
        paint.setColor(0xff000000 | rgbColor);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setDither(false);
        paint.setStrokeWidth(1f);
        // Square caps extend each stroke end by half the 1-pixel width.
        paint.setStrokeCap(Paint.Cap.SQUARE);
        TextStyle.getInstance();
        path = new Path();
    }

    // Mirrors each row of a w x h pixel block horizontally.
    private static int[] mirrorPixels(int[] src, int w, int h) {
        int[] result = new int[src.length];
        for (int row = 0; row < h; row++) {
            // Column col takes source column w-col-1; with w 3, a row a,b,c becomes c,b,a.
            for (int col = 0; col < w; col++) result[row * w + col] = src[row * w + (w - col - 1)];
        }
        return result;
    }
}
