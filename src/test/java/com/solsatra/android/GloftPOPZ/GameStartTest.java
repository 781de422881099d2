package com.solsatra.android.GloftPOPZ;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
        int left = 240 - logo.getWidth() / 2, top = 160 - logo.getHeight() / 2;
        assertEquals(logo.getPixel(20, 10), host.window.getPixel(left + 20, top + 10));
        assertEquals(0xFFFFFFFF, host.window.getPixel(5, 5));
    }
}
