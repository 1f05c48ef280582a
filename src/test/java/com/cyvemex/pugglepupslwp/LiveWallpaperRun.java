/*
 * Drives LWPService's engine through a short session under Robolectric and saves what it drew.
 * createEngine builds the service, asks it for an engine and starts the services it requested.
 * attachSurface points the engine's surface canvas at a bitmap the size of the display. run then
 * shows the wallpaper, lets a second of main-looper time pass, scrolls, double-taps and hides it.
 * The surface must be attached before visibility changes, and the frame is written to
 * target/wallpaper-frame.png at the end.
 */
package com.cyvemex.pugglepupslwp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the live wallpaper as Android would, with Robolectric as the host: the service, its
 * engine, the services it starts and a surface of the display's size. Not a *Test, so the test
 * run skips it: mvn -B -q test -Dtest=LiveWallpaperRun
 */
@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperRun {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console, so the engine's logging shows in the run.
        ShadowLog.stream = System.out;
        WallpaperService.Engine engine = createEngine();
        Bitmap frame = attachSurface(engine);
        engine.onVisibilityChanged(true);
        // Advances the main looper by one simulated second, running callbacks posted with delays
        // up to that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An xOffset of 0.5 with a step of 0.25 is the middle of five home-screen pages. The
        // vertical offset and both pixel offsets stay 0.
        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
        doubleTap(engine);
        engine.onVisibilityChanged(false);
        try (OutputStream out = new FileOutputStream("target/wallpaper-frame.png")) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Creates LWPService, asks it for its engine and starts the services it asked for. */
    @SuppressWarnings("unchecked")
    static WallpaperService.Engine createEngine() throws ClassNotFoundException {
        WallpaperService.Engine engine = Robolectric.buildService(LWPService.class).create().get().onCreateEngine();
        Intent intent;
        // Drains the started-service intents until none are left, including any started by the
        // services created in this loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each service goes through onCreate and then onStartCommand with flags 0 and start id
            // 1.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
        return engine;
    }

    /** Gives the engine a surface the size of the display, as the system does; returns its frame. */
    static Bitmap attachSurface(WallpaperService.Engine engine) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = engine.getSurfaceHolder();
        // Turned on by reflection, since no window is attached here to do so.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        ((BaseSurfaceHolder) holder).setSurfaceFrameSize(width, height);
        // Pointing the shadow surface's canvas at frame makes whatever the engine draws land in
        // the returned bitmap.
        ReflectionHelpers.setField(Shadow.extract(holder.getSurface()), "canvas", new Canvas(frame));
        // Same callback order as the system uses: engine created, then surface created, then
        // surface sized.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        return frame;
    }

    /** Two taps 100 ms apart, as the system delivers them to the engine. */
    static void doubleTap(WallpaperService.Engine engine) {
        long start = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
        for (int i = 0; i < actions.length; i++) {
            // Events at 0, 50, 100 and 150 ms after start, all at (100, 100), so the two downs are
            // 100 ms apart.
            engine.onTouchEvent(MotionEvent.obtain(start, start + i * 50, actions[i], 100, 100, 0));
        }
    }
}
