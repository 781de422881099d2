/*
 * Two Robolectric tests of drawing. The first boots the launcher activity through GameHost, runs
 * ten frames and checks that the game sits in state 1 with the logo centred on white. The second
 * draws a red image through CanvasGraphics under a 10x10 clip and checks pixels just inside and
 * outside that clip.
 */
package com.solsatra.android.GloftPOPZ;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStartTest {
    @Test
    public void launcherActivityReachesTheLoadingStateAndDrawsTheLogo() throws Exception {
        GameHost host = new GameHost();
        host.frames(10);
        assertEquals(1, GameCore.gameState);
        // The logo is drawn centred at (240,160) on white, through the screen's RGB_565 buffer.
        Bitmap logo = BitmapFactory.decodeStream(ResourceLoader.getResourceAsStream("/logo.png"))
                .copy(Bitmap.Config.RGB_565, false);
        // For example, a 100-pixel-wide logo gives left = 240 - 50 = 190.
        int left = 240 - logo.getWidth() / 2, top = 160 - logo.getHeight() / 2;
        assertEquals(logo.getPixel(20, 10), host.window.getPixel(left + 20, top + 10));
        assertEquals(0xFFFFFFFF, host.window.getPixel(5, 5));
    }

    @Test
    public void aSubRegionOfAnImageIsDrawnOnlyInsideTheClip() {
        Bitmap screen = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFFFF0000);
        CanvasGraphics g = new CanvasGraphics(new Canvas(screen));
        g.setClip(0, 0, 10, 10);
        g.drawImageTransformed(new BitmapSurface(image), 0, 0, 4, 4, 0, 8, 8, 0);
        // (9,9) is the last pixel inside the 10x10 clip, so it is red.
        assertEquals(0xFFFF0000, screen.getPixel(9, 9));
        // A new ARGB_8888 bitmap starts at transparent 0, so (11,11) outside the clip keeps that
        // value.
        assertEquals(0, screen.getPixel(11, 11));
    }
}
