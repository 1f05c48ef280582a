/*
 * Robolectric tests of a wallpaper engine built by LiveWallpaperRun.createEngine. Attaching a
 * surface and then making the engine visible picks an image sized to that surface. Frames are
 * drawn every 41 ms while the wallpaper is visible. A new image arrives after 30 seconds, after a
 * preference change, on a new surface or on a double tap. A cached download listed in the image
 * database is preferred to the bundled gfx assets. A rate notification follows a day-based
 * schedule. Private state is read through reflection, and time is moved with the main looper and
 * ShadowSystemClock.
 */
package com.cyvemex.pugglepupslwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt before every test by startWallpaper, so no image, timer or frame count carries over
     * between tests.
     */
    private WallpaperService.Engine engine;

    @Before
    public void startWallpaper() throws Exception {
        engine = LiveWallpaperRun.createEngine();
    }

    private Bitmap shown() {
        // mBitmap is the engine's current image, and the tests detect a new image by comparing
        // these objects by identity.
        return ReflectionHelpers.getField(engine, "mBitmap");
    }

    /**
     * Attaches a surface first and only then makes the engine visible, the order every test uses
     * before an image exists, and returns the image chosen.
     */
    private Bitmap show() {
        LiveWallpaperRun.attachSurface(engine);
        engine.onVisibilityChanged(true);
        return shown();
    }

    private int framesDrawn() {
        // Counts frames from the shadow canvas's text description, taking each "transformed by"
        // phrase as one frame. Splitting gives one more piece than there are phrases, so three
        // phrases give four pieces and a count of 3.
        Canvas canvas = ReflectionHelpers.getField(Shadow.extract(engine.getSurfaceHolder().getSurface()), "canvas");
        return shadowOf(canvas).getDescription().split("transformed by").length - 1;
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due, so the frame
        // and image timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Collects the top-left pixel colour of every image under assets/gfx. The tests take a shown
     * colour that appears in this set as proof that a bundled image is showing.
     */
    private Set<Integer> assetColours() throws Exception {
        Set<Integer> colours = new HashSet<Integer>();
        for (String path : app.getAssets().list("gfx")) {
            try (InputStream in = app.getAssets().open("gfx/" + path)) {
                colours.add(BitmapFactory.decodeStream(in).getPixel(0, 0));
            }
        }
        return colours;
    }

    @Test
    public void bundledImageFillsTheSurfaceFrameByFrameWhileVisible() throws Exception {
        Bitmap frame = LiveWallpaperRun.attachSurface(engine);
        engine.onVisibilityChanged(true);

        Bitmap image = shown();
        // The chosen image must match the surface frame exactly in both width and height.
        assertEquals(frame.getWidth(), image.getWidth());
        assertEquals(frame.getHeight(), image.getHeight());
        assertTrue(assetColours().contains(image.getPixel(image.getWidth() / 2, image.getHeight() / 2)));

        int before = framesDrawn();
        // 410 ms of looper time must draw exactly 10 more frames, one per 41 ms.
        idle(41 * 10);
        assertEquals(before + 10, framesDrawn());

        engine.onVisibilityChanged(false);
        int hidden = framesDrawn();
        // While hidden, a full second passes without a single frame being drawn.
        idle(1000);
        assertEquals(hidden, framesDrawn());
    }

    @Test
    public void newImageAfterThirtySecondsAPreferenceChangeOrANewSurface() {
        Bitmap first = show();
        // At 29 s the same bitmap object is still shown; 2 s later the 30 s mark has passed and a
        // different object must be shown.
        idle(29000);
        assertSame(first, shown());
        idle(2000);
        Bitmap second = shown();
        assertNotSame(first, second);

        // Committing any value to the LWPService preferences file must bring a new image within
        // one 41 ms frame.
        app.getSharedPreferences(LWPService.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("changed", true).commit();
        idle(41);
        Bitmap third = shown();
        assertNotSame(second, third);

        // Recreating the surface also replaces the image by the next frame.
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        idle(41);
        assertNotSame(third, shown());
    }

    @Test
    public void doubleTapBringsANewImageAtOnce() {
        Bitmap first = show();

        // No looper idling is needed here: the new image must be in place as soon as doubleTap
        // returns.
        LiveWallpaperRun.doubleTap(engine);

        assertNotSame(first, shown());
    }

    @Test
    public void downloadedImageIsShownAndItsRowMarkedCachedElseABundledOne() throws Exception {
        // The image cache lives on external storage, so the storage is marked mounted before files
        // are written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File cacheDir = new File(Environment.getExternalStorageDirectory(), LWPService.IMG_CACHE_LOCATION);
        // Both URLs get cached files, but their rows differ only in the sixth constructor
        // argument: 1 for ignored.png and 0 for pup.png. The engine must pick pup.png, whose file
        // is magenta.
        File cached = cacheImage(cacheDir, "http://127.0.0.1/pup.png", Color.MAGENTA);
        cacheImage(cacheDir, "http://127.0.0.1/ignored.png", Color.CYAN);
        // Opens the database under the same name the engine uses, so the rows inserted here are
        // the ones the engine reads.
        DaoSession session = new DaoMaster(new DaoMaster.DevOpenHelper(app, LWPService.DB_NAME, null)
                .getWritableDatabase()).newSession();
        ImagesourceDao dao = session.getImagesourceDao();
        dao.insert(new Imagesource(null, "http://127.0.0.1/ignored.png", "ignored", 0, 0, 1, "", 0));
        long id = dao.insert(new Imagesource(null, "http://127.0.0.1/pup.png", "pup", 0, 0, 0, "", 0));

        LiveWallpaperRun.attachSurface(engine);
        engine.onVisibilityChanged(true);

        assertEquals(Color.MAGENTA, shown().getPixel(0, 0));
        // Clearing the session drops its identity cache, so load rereads the row as the engine
        // left it, not the object inserted above.
        session.clear();
        Imagesource row = dao.load(id);
        // Showing the downloaded file sets the row's cached value to 1 and stores the file's
        // absolute path.
        assertEquals(Integer.valueOf(1), row.getCached());
        assertEquals(cached.getAbsolutePath(), row.getCachedLocation());

        // This row's URL has no cached file, so the double tap must fall back to a bundled image.
        dao.insert(new Imagesource(null, "http://127.0.0.1/not-cached.png", "not cached", 0, 0, 0, "", 0));
        LiveWallpaperRun.doubleTap(engine);
        assertTrue(assetColours().contains(shown().getPixel(0, 0)));
    }

    /**
     * Writes a 40 by 60 PNG filled with one colour at the path that AQUtility derives from the
     * URL, so a cache lookup by that URL finds it. Returns that file.
     */
    private static File cacheImage(File cacheDir, String url, int colour) throws Exception {
        cacheDir.mkdirs();
        File file = AQUtility.getCacheFile(cacheDir, url);
        Bitmap image = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        image.eraseColor(colour);
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void rateReminderOnDayOneOnceAndNeverAfterTheThird() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        LiveWallpaperRun.attachSurface(engine);
        // Attaching a surface at the start shows no notification.
        assertEquals(0, notifications.size());

        // Just over one day later, becoming visible posts notification 1001, whose tap opens the
        // market page for this package.
        ShadowSystemClock.advanceBy(Duration.ofDays(1).plusMinutes(1));
        engine.onVisibilityChanged(true);
        Notification notification = notifications.getNotification(1001);
        assertEquals("Puggle Pups LWP", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Please rate Puggle Pups LWP", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("market://details?id=com.cyvemex.pugglepupslwp",
                shadowOf(notification.contentIntent).getSavedIntent().getDataString());

        // After the notification is cancelled, becoming visible again on the same day posts
        // nothing.
        manager.cancelAll();
        engine.onVisibilityChanged(true);
        assertEquals(0, notifications.size());

        // At day 15 the reminder is posted again.
        ShadowSystemClock.advanceBy(Duration.ofDays(14));
        engine.onVisibilityChanged(true);
        assertEquals(1, notifications.size());

        manager.cancelAll();
        // At day 45 nothing is posted, and the review-not-show-again flag is saved as true in the
        // settings preferences.
        ShadowSystemClock.advanceBy(Duration.ofDays(30));
        engine.onVisibilityChanged(true);
        assertEquals(0, notifications.size());
        assertTrue(app.getSharedPreferences("com.cyvemex.pugglepupslwp-settings", Context.MODE_PRIVATE)
                .getBoolean(AppReviewReminder.PREFS_KEY_REVIEW_NOT_SHOW_AGAIN, false));
    }
}
