/*
 * Rectangle tagged with a layer number, used to test whether a point falls inside it.
 */
package com.solsatra.android.GloftPOPZ;

final class ClickArea {
    public int x;
    private int y;
    private int width;
    private int height;
    public int layer;

    ClickArea(int x, int y, int width, int height, int layer) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.layer = layer;
    }

    /**
     * Builds the same area as the five-argument constructor.
     */
    ClickArea(int x, int y, int width, int height, int layer, byte b) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.layer = layer;
    }

    /**
     * All four edges are exclusive: with x=10 and width=20, only x from 11 to 29 counts as inside.
     */
    public final boolean contains(int x, int y) {
        return x > this.x && x < this.x + this.width && y > this.y && y < this.y + this.height;
    }
}
