/*
 * Checks BitmapUtil under Robolectric against a temporary folder tree, the app's bundled assets
 * and bitmaps built in memory. Each test covers one helper, including the null results for a
 * missing folder or asset and whether the source bitmap is recycled.
 */
package com.cyvemex.pugglepupslwp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {

    @Test
    public void listFilesDescendsOnlyWhenAskedAndGivesNullForAMissingFolder() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        File top = new File(dir, "top.jpg");
        File inner = new File(dir, "sub/inner.jpg");
        // The tree holds top.jpg and sub/inner.jpg. LWPService.ImageFilter must reject the sub
        // folder itself for the recursive count to be 2.
        assertTrue(inner.getParentFile().mkdir() && top.createNewFile() && inner.createNewFile());

        assertArrayEquals(new File[] { top }, BitmapUtil.listFiles(dir, false, LWPService.ImageFilter));
        assertEquals(2, BitmapUtil.listFiles(dir, true, LWPService.ImageFilter).length);
        assertNull(BitmapUtil.listFiles(new File(dir, "missing"), false, LWPService.ImageFilter));
    }

    @Test
    public void assetIsSubsampledWithinBothBoundsAndMissingOneGivesNull() {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

        // The expected sizes follow from a 480 x 800 source. A minimum side of 800 keeps sample
        // size 1, a minimum of 200 halves the width to 240, and a 10000-pixel cap pushes the
        // sample size to 8, giving 60 x 100.
        Bitmap whole = BitmapUtil.makeBitmapFromAsset(800, 480 * 800, assets, "gfx/defaultimage1.jpg", null);
        assertEquals(480, whole.getWidth());
        Bitmap bySide = BitmapUtil.makeBitmapFromAsset(200, 480 * 800, assets, "gfx/defaultimage1.jpg", null);
        assertEquals(240, bySide.getWidth());
        Bitmap byPixels = BitmapUtil.makeBitmapFromAsset(200, 100 * 100, assets, "gfx/defaultimage1.jpg", null);
        assertEquals(60, byPixels.getWidth());
        assertEquals(100, byPixels.getHeight());

        assertNull(BitmapUtil.makeBitmapFromAsset(800, 480 * 800, assets, "gfx/missing.jpg", null));
    }

    @Test
    public void transformCoversTheTargetCroppingTheMiddleOrCentresWithoutScalingUp() {
        // A blue 300 x 100 source with a red stripe at x 0 to 9 and a green one at x 145 to 154,
        // so the colour of a pixel shows which part of the source ended up there.
        Bitmap wide = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 10; x++) {
                wide.setPixel(x, y, Color.RED);
                wide.setPixel(145 + x, y, Color.GREEN);
            }
        }

        // Scale 2 makes a 600 x 200 bitmap cropped from x 250. Output x 50 comes from source x
        // 150, inside the green stripe, and output x 0 comes from source x 125, which is blue.
        Bitmap cropped = BitmapUtil.transform(new Matrix(), wide, 100, 200, true, false);
        assertEquals(100, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        assertEquals(Color.BLUE, cropped.getPixel(0, 100));
        assertEquals(Color.GREEN, cropped.getPixel(50, 100));
        assertFalse(wide.isRecycled());

        // Without scaleUp the source is drawn unscaled at (50, 50) on a blank 400 x 200 bitmap.
        // (0, 0) stays transparent and (50, 100) shows source (0, 50), which is red. recycle is
        // set, so the source is recycled.
        Bitmap centred = BitmapUtil.transform(new Matrix(), wide, 400, 200, false, true);
        assertEquals(400, centred.getWidth());
        assertEquals(0, centred.getPixel(0, 0));
        assertEquals(Color.RED, centred.getPixel(50, 100));
        assertTrue(wide.isRecycled());
    }
}
