package com.solsatra.android.GloftPOPZ;

final class ClickArea {
    public int x;
    private int y;
    private int width;
    private int height;
    public int layer;

    ClickArea(int i, int i2, int i3, int i4, int i5) {
        this.x = i;
        this.y = i2;
        this.width = i3;
        this.height = i4;
        this.layer = i5;
    }

    /**
     * The trailing byte is ignored; this builds the same area as the five-argument constructor.
     */
    ClickArea(int i, int i2, int i3, int i4, int i5, byte b) {
        this.x = i;
        this.y = i2;
        this.width = i3;
        this.height = i4;
        this.layer = i5;
    }

    /**
     * Edges are exclusive, so a point on the border is outside.
     */
    public final boolean contains(int i, int i2) {
        return i > this.x && i < this.x + this.width && i2 > this.y && i2 < this.y + this.height;
    }
}
