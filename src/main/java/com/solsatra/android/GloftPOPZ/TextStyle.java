/*
 * Builds text styles on one shared anti-aliased Paint. Measurement runs under a lock on that
 * Paint. getInstance lazily returns one default style, while createSmall makes a new smaller style
 * on each call. applyTo copies typeface, size and emulated bold or italic onto a given Paint.
 */
package com.solsatra.android.GloftPOPZ;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class TextStyle {
    private static Paint paint = new Paint();
    private static Typeface[] typefaces = new Typeface[8];
    private static byte[] styles = new byte[8];
    private static float[] textSizes = new float[]{14.0f, 11.0f, 18.0f};
    private static TextStyle instance = null;
    private byte size;
    private byte lineHeight;

    static {
        paint.setAntiAlias(true);
        for (int i = 0; i < 8; i++) {
            // Bit 4 picks the monospace family and the low two bits the Typeface style, so i=6 is
            // monospace italic.
            typefaces[i] = Typeface.create((i & 4) != 0 ? "monospace" : null, i & 3);
            // style bits the typeface could not provide are emulated on the paint
            styles[i] = (byte) ((i & 3) & (typefaces[i].getStyle() ^ -1));
        }
    }

    private TextStyle(int i, int i2, int size) {
        this.size = (byte) size;
        synchronized (paint) {
            Paint styled = applyTo(paint);
            int ascent = Math.round(styled.ascent());
            // Ascent is negative, so ascent -13 with descent 4 gives a line height of 17.
            this.lineHeight = (byte) (Math.round(styled.descent()) - ascent);
        }
    }

    public static TextStyle getInstance() {
        if (instance == null) {
            instance = new TextStyle(0, 0, 0);
        }
        return instance;
    }

    public static TextStyle createSmall() {
        return new TextStyle(0, 0, 8);
    }

    public final Paint applyTo(Paint paint) {
        int style = styles[0];
        paint.setTypeface(typefaces[0]);
        // Size 0 maps to index 0 (14) and size 8 to index 1 (11); a size of 24 or more would
        // exceed the array.
        paint.setTextSize(textSizes[this.size >> 3]);
        paint.setFakeBoldText((style & 1) != 0);
        paint.setTextSkewX((style & 2) != 0 ? 0.25f : 0.0f);
        return paint;
    }

    public final int getHeight() {
        return this.lineHeight;
    }
}
