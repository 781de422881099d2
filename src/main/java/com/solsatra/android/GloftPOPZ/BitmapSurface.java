/*
 * Wraps an Android Bitmap, records its fixed size and hands out one reusable CanvasGraphics for
 * drawing into it. decode builds a surface from encoded image bytes. beginDraw creates the canvas
 * wrapper on first use. On later calls it restores the canvas to the save taken by the previous
 * beginDraw, so clip and transform changes from one pass do not carry into the next.
 */
package com.solsatra.android.GloftPOPZ;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public final class BitmapSurface {
    public final int height;
    public final int width;
    private CanvasGraphics canvasWrapper;
    public Bitmap bitmap;
    private int saveCount;

    public BitmapSurface(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    public static BitmapSurface decode(byte[] data, int offset, int length) {
        return new BitmapSurface(BitmapFactory.decodeByteArray(data, offset, length));
    }

    public final CanvasGraphics beginDraw() {
        // A Canvas can only draw into a mutable bitmap, and BitmapFactory returns immutable ones
        // by default, so surfaces from decode fail here.
        if (!this.bitmap.isMutable()) {
            throw new IllegalStateException();
        } else if (this.canvasWrapper == null) {
            this.canvasWrapper = new CanvasGraphics(new Canvas(this.bitmap));
        } else if (this.saveCount > 0) {
            this.canvasWrapper.canvas.restoreToCount(this.saveCount);
        }
        this.saveCount = this.canvasWrapper.canvas.save();
        return this.canvasWrapper;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }
}
