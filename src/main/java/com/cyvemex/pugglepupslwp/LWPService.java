/*
 * Runs a live wallpaper that shows a slideshow of images, with an optional RSS news box drawn over
 * them. onCreateEngine reads the display metrics, opens the greenDAO database, points AQuery's
 * cache at a folder on external storage, starts RefreshFeeds and only then builds a
 * WallpaperEngine, whose field initialisers and constructor already read those outer fields.
 * Inside the engine, drawFrame is the hub. A Handler loop calls it every 41 ms while the wallpaper
 * is visible, and surface, offset, visibility and double-tap callbacks call it too; it decides
 * when to switch images. getFormattedBitmap turns the chosen source into a bitmap, using a random
 * Imagesource row, AQuery's cache or bundled assets, and getNewsItem walks the Rssitem table in id
 * order to feed drawRss. The service and engine share outer state: the RSS tap box, the link URL
 * and the last image and news ids.
 */
package com.cyvemex.pugglepupslwp;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.fancypush.pushnotifications.FancyPushManager;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LWPService extends WallpaperService {

    public static final String SHARED_PREFS_NAME = "com.cyvemex.pugglepupslwp.preferences";
    private static final String TAG = "LWP_Service";
    static final int MAX_NO_INSTAGRAM_IMAGES = 30;
    static final int MAX_NO_FLICKR_IMAGES = 30;
    static final int MAX_NO_TOTAL_IMAGES = 30;
    /**
     * Accepts every entry that is not a directory, so any regular file in the cache folder counts
     * as a slideshow candidate.
     */
    public static final FileFilter ImageFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return !file.isDirectory();
        }
    };
    // cache dir for aquery:
    static final String IMG_CACHE_LOCATION = "Android/data/com.cyvemex.pugglepupslwp";
    static final String DB_NAME = "slideshow-lwp-db";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only asks the VM to collect; no bitmaps or caches are released here.
        System.gc();
        super.onLowMemory();
    }

    @Override
    public Engine onCreateEngine() {
        // get displaymetrics:

        mContext = this.getApplicationContext();
        // These metrics are captured once per engine creation and later bound the RSS box width
        // and the scroll bitmap height (mMinHeight).
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        mDisplayWidth = displayMetrics.widthPixels;
        mDisplayHeight = displayMetrics.heightPixels;
        mDensity = displayMetrics.density;

        // db:
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, DB_NAME, null);
        // A writable database is opened up front because getFormattedBitmap updates Imagesource
        // rows (cached flag, location, ignore flag) during drawing.
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
        // Both DAOs come from one session, so the daoSession.clear() calls elsewhere empty the
        // entity cache for images and news items alike.
        mImageDao = daoSession.getImagesourceDao();
        mRssDao = daoSession.getRssitemDao();

        // cache dir for aquery:
        aq = new AQuery(this);
        aq.hardwareAccelerated11();
        File ext = Environment.getExternalStorageDirectory();
        // The cache folder sits under the external storage root, and drawFrame scans this same
        // folder, so whatever AQuery has cached becomes eligible for the slideshow.
        mCacheDir = new File(ext, IMG_CACHE_LOCATION);
        AQUtility.setCacheDir(mCacheDir);
        Log.w(TAG, mCacheDir.getAbsolutePath());

        // default asset images:
        mStaticImageArray[0] = "gfx/defaultimage1.jpg";
        mStaticImageArray[1] = "gfx/defaultimage2.jpg";
        mStaticImageArray[2] = "gfx/defaultimage3.jpg";
        mStaticImageArray[3] = "gfx/defaultimage4.jpg";

        // get amount of available heap for this app:
        mMaxRam = Runtime.getRuntime().maxMemory();
        // The heap limit is stored but only logged here; the memory class below is read purely for
        // logging.
        Log.v(TAG + "_onCreate", "maxMemory:" + Long.toString(mMaxRam));
        ActivityManager am = ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE));
        int memoryClass = am.getMemoryClass();
        Log.v(TAG + "_onCreate", "memoryClass:" + Integer.toString(memoryClass));

        // refresh rss feeds:
        Intent rssIntent = new Intent(this, RefreshFeeds.class);
        // RefreshFeeds is started again each time a new engine is created, for example when the
        // preview and the real wallpaper each ask for one.
        this.startService(rssIntent);

        // fancynotifications:
        FancyPushManager fancyPushManager = new FancyPushManager(mContext, "YOUR_FANCYPUSH_CLIENT_KEY", "YOUR_FANCYPUSH_APP_ID", "YOUR_GCM_PROJECT_ID");
        // The push client is set up with fixed key strings, shows any pending message and is then
        // started, all on the application context.
        fancyPushManager.displayMessage();
        fancyPushManager.start();

        // The engine has to be created last, because its field initialisers and constructor read
        // mDisplayHeight, mDensity and the colour and size fields set above.
        return new WallpaperEngine();
    }

    // public

    public BroadcastReceiver mScreenOnReceiver;
    /**
     * Holds the position of the last double tap in surface pixels and is overwritten on each tap.
     */
    public float mTouchX;
    public float mTouchY;

    // private

    private boolean mRandom = true;
    /**
     * When enabled, this also drives the slow zoom, because mZoomScale only grows inside the
     * fade-in block of drawFrame.
     */
    private boolean mFadeIn = true;
    private boolean mKenBurns = true;
    /**
     * When true, images are sized to twice the surface width and panned with the launcher offset
     * instead of being centred.
     */
    private boolean mScroll = false;
    private boolean mTouchEvents = true;
    /**
     * Starts false, so no news item is fetched or drawn until this is set.
     */
    private boolean mHasRssNews = false;
    private String mTextColour = "#ffffffff";
    /**
     * The colour strings go through Color.parseColor, so the optional leading byte is alpha; here
     * the background is semi-transparent.
     */
    private String mBgColour = "#aa000000";
    private boolean mHasBorder = true;
    private String mBorderColour = "#ffffffff";
    /**
     * The border width and box geometry below are in density-independent units; each use
     * multiplies them by mDensity.
     */
    private float mBorderWidth = 5.0f;
    private float mBoxWidth = 460.0f;
    private float mBoxX = 10.0f;
    private float mBoxY = 50.0f;
    private float mTextSize = 14.0f;
    /**
     * Only the exact value "top" puts the publish date above the title; any other value draws it
     * below.
     */
    private String mPubDatePosition = "top";
    private Layout.Alignment mRssAlignment = Layout.Alignment.ALIGN_CENTER;
    /**
     * The interval is in milliseconds and is compared with System.currentTimeMillis. A value of
     * zero or less turns off timed image changes and makes mWorker skip drawing.
     */
    private int mTransitionFrequency = 30000;

    private Context mContext;
    private int mDisplayWidth;
    private int mDisplayHeight;
    private boolean mDisplayPubDate = true;
    /**
     * Four bundled asset paths serve as the fallback when no cached files exist or a database
     * image cannot be loaded.
     */
    String[] mStaticImageArray = new String[4];
    private RssitemDao mRssDao;

    private SQLiteDatabase db;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private File mCacheDir;
    private float mDensity;
    /**
     * One TextPaint is shared by both StaticLayouts in drawRss, so a change to its size or colour
     * affects title and date together.
     */
    private TextPaint mRssPaint = new TextPaint();
    /**
     * The Handler is created with the service on the main thread's looper, so the posted frames
     * run there.
     */
    private final Handler mHandler = new Handler();
    private ImagesourceDao mImageDao;
    /**
     * Holds the id of the news item shown last. Zero makes the next lookup start from the lowest
     * id above zero.
     */
    private Long mLastRssNewsId = Long.valueOf(0);
    private long mMaxRam;
    private AQuery aq;
    /**
     * Index into mStaticImageArray; it is overwritten both by drawFrame's asset choice and by the
     * fallback in getFormattedBitmap.
     */
    public int mRandomImageAsset = 0;
    /**
     * These four values form the on-screen RSS box rectangle, set by drawRss and hit-tested on
     * double tap. While all are zero, the strict comparisons never match.
     */
    private float mRssLeft = 0;
    private float mRssTop = 0;
    private float mRssRight = 0;
    private float mRssBottom = 0;
    /**
     * Holds the URL of the most recently fetched news item, which a double tap inside the box
     * opens.
     */
    private String mRssLinkUrl = null;
    /**
     * The id of the Imagesource row shown last is excluded from the next random query, so the same
     * row is not picked twice in a row while other eligible rows exist.
     */
    public Long mLastImageId = Long.valueOf(0);

    class MediaNotReadyException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    class NoImagesInFolderException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Returns the next news item after mLastRssNewsId as a JSON object, wrapping to the start
     * after the highest id. With ids 3, 5 and 9 and a last id of 5 it returns 9. On the next call
     * the last id equals the maximum 9, so it resets to 0 and returns 3. It returns null when the
     * table is empty or the query fails, and it also updates mRssLinkUrl.
     */
    private JSONObject getNewsItem() {
        JSONObject rssNewsItem = null;
        // This first query fetches only the row with the highest id to detect when the end of the
        // feed has been reached.
        List<Rssitem> result = mRssDao.queryBuilder().orderDesc(RssitemDao.Properties.Id).limit(1).list();

        if (!result.isEmpty()) {
            Rssitem resultEntity = result.get(0);

            // Once the highest id has been shown, the cursor resets so the ascending query below
            // starts again at the lowest id.
            if (mLastRssNewsId.equals(resultEntity.getId())) {
                // we're at the end - start again:
                mLastRssNewsId = Long.valueOf(0);
            }
        } else {
            mLastRssNewsId = Long.valueOf(0);
        }

        try {
            // Picks the single row with the smallest id greater than the cursor, which is what
            // makes the news rotate in id order.
            result = mRssDao.queryBuilder().where(RssitemDao.Properties.Id.gt(mLastRssNewsId)).orderAsc(RssitemDao.Properties.Id).limit(1).list();

        } catch (Exception ex) {
            ex.printStackTrace();

            // clear db:
            daoSession.clear();
            // A null result leaves mRssNewsItem null in drawFrame, so no news box is drawn for
            // this image.
            return null;
        }

        if (!result.isEmpty()) {
            Rssitem resultEntity = result.get(0);
            Long newsID = resultEntity.getId();
            // The link is stored before formatting so a double tap matches the item just fetched,
            // even if date parsing fails.
            mRssLinkUrl = resultEntity.getUrl();

            String title = resultEntity.getTitle();
            String pubDate = resultEntity.getPubDate();
            String pubTime = "";
            String description = resultEntity.getDescription();

            // format dates properly:
            Log.w(TAG, title);
            Log.w(TAG, description);

            // The stored date is parsed with US locale so English day and month names parse
            // whatever the device language is; the output uses the device's own date and time
            // formats.
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "EEE MMM d HH:mm:ss Z yyyy", Locale.US);
            try {
                Date pubDateDate = formatter.parse(pubDate);
                java.text.DateFormat dateFormatted = android.text.format.DateFormat.getDateFormat(mContext);
                java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
                pubDate = dateFormatted.format(pubDateDate);
                pubTime = timeFormat.format(pubDateDate);

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The cursor advances only when a row was found, so an empty result keeps the reset
            // value from above.
            mLastRssNewsId = newsID;

            try {
                rssNewsItem = new JSONObject();
                rssNewsItem.put("title", title);
                rssNewsItem.put("pubDate", pubDate);
                rssNewsItem.put("pubTime", pubTime);
                rssNewsItem.put("mRssLinkUrl", mRssLinkUrl);
                rssNewsItem.put("content", description);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // clear db:
        daoSession.clear();
        // The session cache was cleared just before this return, so the next call reads fresh rows
        // that RefreshFeeds may have written.
        return rssNewsItem;

    }

    /**
     * The engine owns the drawing loop and the current bitmap. It listens for preference changes
     * only to force a fresh image on the next frame.
     */
    class WallpaperEngine extends Engine implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        private final Paint mPaint = new Paint();
        private final Matrix mScaler = new Matrix();
        private int mWidth = 0;
        private int mHeight = 0;
        private int mMinWidth = 0;
        /**
         * Initialised from the outer display height, which onCreateEngine sets before constructing
         * the engine; onSurfaceChanged sets it again.
         */
        private int mMinHeight = mDisplayHeight;
        private float mXOffset = 0;
        private float mYOffset = 0;
        private boolean mVisible = false;
        private Bitmap mBitmap = null;
        private String mBitmapPath = null;
        private String mBitmapSource;
        /**
         * Starts at -1 so the first sequential pick of a cached file becomes index 0.
         */
        private int mIndex = -1;
        /**
         * Holds the time of the last image change in milliseconds. Zero means a new image is
         * forced on the next drawFrame.
         */
        private long mLastDrawTime = 0;
        private boolean mStorageReady = true;
        private SharedPreferences mPrefs = null;

        // Handler used to push animation updates.

        private final Runnable mWorker = new Runnable() {
            // Frames stop when the interval is zero or less, because drawFrame is what reschedules
            // this runnable.
            public void run() {
                if (mTransitionFrequency > 0) {
                    drawFrame();
                }
            }
        };

        /**
         * Sets up both paints, registers for preference changes and calls the listener once with a
         * null key so the first frame loads an image. It also wires double-tap detection to either
         * open the news link or skip to the next image.
         */
        WallpaperEngine() {

            // set paint:
            Paint paint = mPaint;
            paint.setColor(0xffffffff);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            paint.setTextSize(18);
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);
            mPaint.setDither(true);

            // set rss paint:
            mRssPaint.setColor(Color.parseColor(mTextColour));
            mRssPaint.setAntiAlias(true);
            // Scaling by mDensity keeps the news text the same physical size on any screen; for
            // example, 14 at density 2.0 gives 28 px.
            mRssPaint.setTextSize(mTextSize * mDensity);

            Log.w(TAG, Float.toString(mDensity));
            mRssPaint.setTypeface(Typeface.create(Typeface.SERIF,
                    Typeface.ITALIC));

            mPrefs = LWPService.this.getSharedPreferences(
                    SHARED_PREFS_NAME, MODE_PRIVATE);
            mPrefs.registerOnSharedPreferenceChangeListener(this);
            // Calling the listener directly resets mLastDrawTime before any frame is drawn.
            onSharedPreferenceChanged(mPrefs, null);

            // Detect touches:
            doubleTapDetector = new GestureDetector(LWPService.this,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            mTouchX = e.getX();
                            mTouchY = e.getY();

                            // check if they clicked on a rss item:
                            Log.w(TAG, String.valueOf(mTouchX));
                            // Strict bounds against the box recorded by the last drawRss call; the
                            // link must also be non-null for the browser to open.
                            if (mTouchX > mRssLeft && mTouchX < mRssRight
                                    && mTouchY > mRssTop && mTouchY < mRssBottom
                                    && mRssLinkUrl != null) {
                                Uri uri = Uri.parse(mRssLinkUrl);
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(uri);
                                // The new-task flag is set because the activity is started from
                                // the application context, not from an activity.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(i);
                            } else {
                                // force new image:
                                if (mTouchEvents) {
                                    // Zeroing the draw time makes drawFrame load a new image
                                    // immediately instead of waiting for the interval.
                                    mLastDrawTime = 0;
                                    drawFrame();
                                    return true;
                                }
                            }
                            return false;
                        }
                    });

        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // mStorageReady starts true, so touch events reach onTouchEvent and the double-tap
            // detector.
            setTouchEventsEnabled(mStorageReady);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Removing the pending runnable stops the frame loop so it does not draw on a
            // destroyed engine.
            mHandler.removeCallbacks(mWorker);

            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
                drawFrame();
                checkReminder();

            } else {
                if (mBitmap != null) {
                    // When hidden, the bitmap is freed and set to null, so becoming visible again
                    // loads a new image through the null check in drawFrame.
                    mBitmap.recycle();
                }
                mBitmap = null;
                mHandler.removeCallbacks(mWorker);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mWidth = width;
            mHeight = height;
            // In scroll mode the image is made twice the surface width, so the offset pan in
            // drawFrame can cover a full extra screen width.
            mMinWidth = width * 2;
            mMinHeight = mDisplayHeight;
            // The bitmap is recycled but kept as a reference. drawFrame then sees a recycled
            // bitmap and reloads the same path at the new size, unless a new image is due anyway.
            if (mBitmap != null) {
                mBitmap.recycle();
            }
            drawFrame();
            checkReminder();

        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            // Setting mLastDrawTime to 0 forces a new image on the first frame after the surface
            // comes back.
            super.onSurfaceCreated(holder);

            // refresh image:
            mLastDrawTime = 0;

        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            mHandler.removeCallbacks(mWorker);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xStep, float yStep, int xPixels, int yPixels) {
            // Offsets range from 0 to 1 and feed both the scroll position and the Ken Burns pivot
            // in drawFrame.
            mXOffset = xOffset;
            mYOffset = yOffset;
            drawFrame();
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            doubleTapDetector.onTouchEvent(event);
        }

        private final GestureDetector doubleTapDetector;

        void checkReminder() {
            // Runs on every visible or surface change; any throttling of the reminder is up to
            // AppReviewReminder.
            AppReviewReminder.doReminder(mContext);
        }

        /**
         * Draws one frame. A new image is chosen when there is no bitmap, when the interval has
         * elapsed or when mLastDrawTime is 0. The image comes from the cache folder if storage is
         * mounted and holds files, otherwise from the bundled assets. The method then paints the
         * bitmap with fade, zoom or scroll and overlays the news box. Finally it queues itself
         * again after 41 ms while visible, about 24 frames per second.
         */
        void drawFrame() {

            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;

            String state = Environment.getExternalStorageState();

            if (holder != null) {
                try {

                    c = holder.lockCanvas();

                    final long now = System.currentTimeMillis();
                    boolean getImage = false;

                    // With a 30000 ms interval, a last change at 100000 and now at 130001, the
                    // comparison 100000 < 100001 is true, so a new image is picked.
                    if ((mBitmapPath == null) || (mBitmap == null)) {
                        getImage = true;
                        Log.w(TAG, "getImage = true");
                    } else if ((mTransitionFrequency > 0)
                            && (mLastDrawTime < (now - mTransitionFrequency))) {
                        getImage = true;
                        Log.w(TAG, "getImage = true");
                    } else if ((mLastDrawTime == 0)) {
                        getImage = true;
                        Log.w(TAG, "getImage = true");
                    }

                    if (getImage) {

                        // reset fade-in:
                        mAlpha = 0;
                        // reset zoom scale:
                        mZoomScale = 1.0f;

                        // get new rss news item
                        if (mHasRssNews) {
                            // A news item is fetched only when the image changes, so the news
                            // rotates at the same pace as the slideshow.
                            mRssNewsItem = getNewsItem();
                        }
                        File[] files = null;
                        // Files are listed only when storage is mounted; otherwise files stays
                        // null and the assets are used.
                        if (state.equals(Environment.MEDIA_MOUNTED)) { // read or write access
                            files = BitmapUtil.listFiles(
                                    mCacheDir, false, ImageFilter);
                        }
                        if (files == null || files.length < 1) {

                            // use static assets
                            Log.w(TAG, "NO FILES FOUND");
                            int nAssets = mStaticImageArray.length;

                            int lastAssetIndex = (nAssets - 1);
                            Log.w(TAG, "NO FILES FOUND - get asset");

                            Random randomGenerator = new Random();

                            // Random mode may repeat the previous asset, because nextInt(4) gives
                            // 0 to 3 with no check against the last pick.
                            if (mRandom) {

                                try {
                                    mRandomImageAsset = randomGenerator
                                            .nextInt(nAssets);

                                    if (mRandomImageAsset > lastAssetIndex) {
                                        mRandomImageAsset = 0;
                                    }

                                } catch (Exception e) {
                                    mRandomImageAsset = 0;
                                }
                            } else {
                                // The index is incremented before use, so starting from 0 the
                                // first sequential asset shown is index 1, then 2 and 3, then it
                                // wraps to 0.
                                mRandomImageAsset++;
                                if (mRandomImageAsset >= nAssets) {
                                    mRandomImageAsset = 0;
                                }
                                Log.w(TAG, "No assets: " + String.valueOf(nAssets));
                                Log.w(TAG, "Last Asset Index: " + String.valueOf(lastAssetIndex));
                                Log.w(TAG, "Get asset " + String.valueOf(mRandomImageAsset));
                            }

                            Log.w(TAG, String.valueOf(mRandomImageAsset));
                            mBitmapSource = "asset";
                            mBitmapPath = mStaticImageArray[mRandomImageAsset];

                        } else {

                            final int nFiles = files.length;
                            if (mRandom) {
                                int i = mIndex;
                                do {
                                    // It draws again until the index differs from the previous one
                                    // when there are two or more files. With 3 files and a
                                    // previous index of 1, only 0 or 2 is accepted; with one file,
                                    // index 0 is taken at once.
                                    mIndex = (int) (Math.random() * nFiles);
                                } while ((nFiles > 1) && (mIndex == i));
                            } else {
                                // Wraps to 0 past the last file, and also on the first pass when
                                // mIndex is -1.
                                if (++mIndex >= nFiles)
                                    mIndex = 0;
                            }
                            mBitmapPath = files[mIndex].getAbsolutePath();
                            mBitmapSource = "file";
                        }

                        // For the "file" type, getFormattedBitmap loads a random database image
                        // rather than the listed file, but a non-empty folder is what selects that
                        // path.
                        getFormattedBitmap(mBitmapPath, mBitmapSource);

                        // The timestamp is taken after loading, so slow decoding does not shorten
                        // the display time of the new image.
                        mLastDrawTime = System.currentTimeMillis();

                    } else if (mBitmap != null && mBitmap.isRecycled()) {

                        // A recycled bitmap, for example after onSurfaceChanged, is rebuilt from
                        // the same path and source without changing the image or the timer.
                        getFormattedBitmap(mBitmapPath, mBitmapSource);
                    }

                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                } catch (RuntimeException re) {
                    re.printStackTrace();
                } catch (OutOfMemoryError oom) {
                    oom.printStackTrace();
                    // very low memory, let's just forget about everything:
                    System.gc();

                    // After running out of memory, the loop backs off to one retry per second
                    // instead of every 41 ms, as long as the wallpaper is visible.
                    mHandler.removeCallbacks(mWorker);
                    if (mVisible) {
                        mHandler.postDelayed(mWorker, 1000);
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (c != null) {
                    try {

                        int xPos = 0;
                        int yPos = 0;
                        if (mScroll) {
                            // The offset moves the image left by up to one surface width. With a
                            // 720 px surface and an offset of 1.0, xPos is -720, showing the right
                            // half of the double-width bitmap.
                            xPos = -(int) (mWidth * mXOffset);
                        } else {
                            // Centres the bitmap horizontally. A 1440 px bitmap on a 720 px
                            // surface gives -(1440 - 720) / 2 = -360.
                            xPos = -((mBitmap.getWidth() - mWidth) / 2);
                        }

                        try {

                            // draw black:
                            c.drawColor(0xff000000);

                            // Alpha climbs by 10 per frame from 0 and reaches 250 after 25 frames;
                            // the next frame sets 255, so the fade takes about one second at 41 ms
                            // per frame.
                            if (mFadeIn) {
                                // fade in effect:
                                if (mAlpha < 250) {
                                    mAlpha += 10;
                                } else {
                                    mAlpha = 255;
                                }
                                mPaint.setAlpha(mAlpha);
                                // Zoom grows by 0.0015 per frame and is reset to 1.0 only when a
                                // new image is chosen, so with a 30 s interval it reaches roughly
                                // 2.1 by the next change.
                                mZoomScale += 0.0015;
                            }
                            if (mKenBurns) {

                                // pan effect:
                                Matrix m = new Matrix();
                                // Pre- and post-translating by the same amount scales the image
                                // about the point (width * xOffset / 2, height * yOffset / 2), so
                                // the zoom centre follows the launcher page.
                                m.setScale(mZoomScale, mZoomScale);
                                m.preTranslate(
                                        -(mBitmap.getWidth() * mXOffset) / 2,
                                        -(mBitmap.getHeight() * mYOffset) / 2);
                                m.postTranslate(mBitmap.getWidth() * mXOffset
                                                / 2,
                                        mBitmap.getHeight() * mYOffset / 2);
                                c.drawBitmap(mBitmap, m, mPaint);

                            } else {
                                if (mBitmap != null) {
                                    c.drawBitmap(mBitmap, xPos, yPos, mPaint);
                                }
                            }

                            // draw rss news item:
                            if ((mRssNewsItem != null) && (mHasRssNews)) {

                                String rssTitle = mRssNewsItem
                                        .getString("title");
                                // The date and time are joined with a space; if parsing failed,
                                // the raw date is followed by an empty time.
                                String rssPubDate = mRssNewsItem.getString("pubDate") + " "
                                        + mRssNewsItem.getString("pubTime");
                                String rssContent = mRssNewsItem
                                        .getString("content");

                                // Horizontal margin is 10 plus the border width, in dp. At density
                                // 2.0 with a 5 dp border that is 30 px, so a 460 dp box gives 920
                                // - 60 = 860 px of width.
                                float marginX = (10.0f * mDensity) + (mBorderWidth * mDensity);
                                float marginY = (50.0f * mDensity);
                                float w = (mBoxWidth * mDensity) - (2 * marginX);
                                // If the box is wider than the screen, it is clamped. On a 720 px
                                // display, 860 becomes 720 - 60 = 660 px.
                                if (w > mDisplayWidth) {
                                    w = mDisplayWidth - (2 * marginX);
                                }
                                float h = mDisplayHeight - marginY;

                                // The box position comes from mBoxX and mBoxY scaled by density;
                                // the clamped width controls how the text wraps.
                                drawRss(c, (mBoxX * mDensity),
                                        (mBoxY * mDensity), w, h, rssTitle,
                                        rssPubDate, rssContent);
                            }

                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    } catch (Throwable e) {
                        // The canvas is posted before the error is rethrown so the surface is not
                        // left locked; in that case this call does not schedule the next frame.
                        if (c != null) {
                            holder.unlockCanvasAndPost(c);
                        }
                        throw e;

                    }
                }
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }

                // Removing first ensures only one queued runnable exists, even when drawFrame is
                // also called from offsets, touches or visibility changes.
                mHandler.removeCallbacks(mWorker);
                if (mVisible) {
                    mHandler.postDelayed(mWorker, 41);

                }
            }
        }

        /**
         * None of the changed values are read here; the listener only zeroes mLastDrawTime so the
         * next frame loads a new image.
         */
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            // we force a refresh later on
            mLastDrawTime = 0;
        }

        /**
         * Draws the news box at (x, y) with the given width: a rounded border, a filled background
         * and the wrapped title and date. It also records the filled rectangle as the tap area.
         * The box height comes from the text layouts, so the height argument does not size it.
         */
        private void drawRss(Canvas c, float x, float y, float width,
                             float height, String text, String pubDate, String content) {
            // Each part is cast to int before adding, so the margin can be up to 1 px smaller than
            // the float version used by drawFrame.
            int marginX = (int) (10.0f * mDensity)
                    + (int) (mBorderWidth * mDensity);
            StaticLayout rssTitleLayout = new StaticLayout(text, mRssPaint,
                    (int) (width - marginX * 2), mRssAlignment, 1.0f, 0.0f,
                    true);
            // The title height includes an 8 dp gap, which also spaces the date when the date is
            // drawn below the title.
            int th = (int) (rssTitleLayout.getHeight() + (8.0f * mDensity));
            int ph = 0;
            StaticLayout rssPubDateLayout = null;

            // calculate box height:
            if (mDisplayPubDate) {
                rssPubDateLayout = new StaticLayout(pubDate, mRssPaint,
                        (int) (width - marginX * 2), mRssAlignment, 1.0f, 0.0f,
                        true);
                ph = rssPubDateLayout.getHeight();
            }

            // Combined text height; the border and fill rectangles add another 8 dp below it.
            int titleHeight = th + (ph);

            Paint p = new Paint();

            if (mHasBorder) {
                p.setColor(Color.parseColor(mBorderColour));
                p.setStyle(Paint.Style.STROKE);
                p.setAntiAlias(true);
                p.setStrokeWidth(mBorderWidth * mDensity);

                // The stroke is centred on this rectangle, so half the border width lies outside
                // the box position.
                c.drawRoundRect(new RectF(x, y, x + width, y
                                + titleHeight + (8.0f * mDensity)), 5.0f * mDensity,
                        5.0f * mDensity, p);
            }

            // draw background:
            p.setStrokeWidth(0);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.parseColor(mBgColour));

            // convert border box to rect:
            mRssLeft = x + ((mBorderWidth * mDensity) / 2);
            mRssTop = y + ((mBorderWidth * mDensity) / 2);
            mRssRight = (x + width) - ((mBorderWidth * mDensity) / 2);
            mRssBottom = (y + titleHeight + (8.0f * mDensity))
                    - ((mBorderWidth * mDensity) / 2);

            // The corner radius is reduced by the same half stroke so the fill's corners follow
            // the inside of the border's curve.
            c.drawRoundRect(
                    new RectF(mRssLeft, mRssTop, mRssRight, mRssBottom),
                    (5.0f * mDensity) - ((mBorderWidth * mDensity) / 2),
                    (5.0f * mDensity) - ((mBorderWidth * mDensity) / 2), p);

            c.save();

            // draw text
            c.translate(marginX + x,
                    (5.0f * mDensity) + y);

            // With the date on top, the title is offset only by the date height; with the date
            // below, it is offset by th, which includes the 8 dp gap.
            if (mDisplayPubDate) {
                if (mPubDatePosition.equals("top")) {
                    rssPubDateLayout.draw(c);
                    c.translate(0, ph);
                    rssTitleLayout.draw(c);
                } else {
                    rssTitleLayout.draw(c);

                    c.translate(0, th);
                    rssPubDateLayout.draw(c);
                }
            } else {
                rssTitleLayout.draw(c);
            }

        }

        /**
         * The fade alpha is reset to 0 on each image change and raised per frame up to 255.
         */
        private int mAlpha = 0;
        /**
         * The zoom factor for the Ken Burns matrix is reset to 1.0 on each image change.
         */
        private float mZoomScale = 1.0f;
        /**
         * The news item shown over the current image is replaced only when a new image is chosen.
         */
        private JSONObject mRssNewsItem = null;

        /**
         * Loads mBitmap for the given source and sizes it to the target. For "file", it picks a
         * random non-ignored Imagesource row other than the last one and takes its image from
         * AQuery's cache, falling back to a random asset. For "asset", it decodes the named asset.
         * If nothing loads, or an error occurs, mBitmap becomes a blank bitmap of the target size.
         * A row that runs out of memory is flagged so it is never chosen again.
         */
        private void getFormattedBitmap(String file, String type) {

            // Scroll mode targets twice the surface width and the display height; otherwise the
            // bitmap matches the surface exactly.
            int targetWidth = mScroll ? mMinWidth : mWidth;
            int targetHeight = mScroll ? mMinHeight : mHeight;

            int isResized = 0;
            Imagesource resultEntity = null;
            try {
                if (type.equals("file")) {

                    // choose a random image row:
                    Log.w(TAG, "Get bitmap from FILE");
                    // RANDOM() ordering with a limit of 1 picks one eligible row at random,
                    // excluding the last shown id and rows flagged as ignored.
                    final List<Imagesource> result = mImageDao
                            .queryBuilder()
                            .where(ImagesourceDao.Properties.Id
                                    .notEq(mLastImageId))
                            .orderRaw("RANDOM()")
                            .where(ImagesourceDao.Properties.Ignore.eq(0))
                            .limit(1).list();

                    // mBitmap is cleared first so a failed cache lookup reliably falls through to
                    // the asset fallback below.
                    mBitmap = null;
                    if (!result.isEmpty()) {
                        resultEntity = result.get(0);
                        mLastImageId = resultEntity.getId();
                        String imageUrl = resultEntity.getUrl();
                        isResized = resultEntity.getResized();
                        Log.w(TAG + "_IMG_URL", imageUrl);

                        // get cached image from aQuery
                        File imgFile = aq.getCachedFile(imageUrl);
                        // fetch in the size we need it for:
                        mBitmap = aq.getCachedImage(imageUrl, mMinWidth);

                        // When AQuery has the file on disk, its path is saved and the row is
                        // marked as cached.
                        if (imgFile != null) {

                            resultEntity.setCached(1);
                            resultEntity.setCachedLocation(imgFile
                                    .getAbsolutePath());
                            mImageDao.update(resultEntity);

                        }

                    }

                    if (mBitmap == null) {
                        // load default asset:
                        mRandomImageAsset = (int) (Math.random()
                                * mStaticImageArray.length);
                        // The fallback overwrites mBitmapPath, so a later reload of a recycled
                        // bitmap decodes this asset through the "file" branch.
                        mBitmapPath = mStaticImageArray[mRandomImageAsset];

                        AssetManager assetManager = mContext.getAssets();

                        // Decoding gets the larger of mMinWidth and mMinHeight plus their product,
                        // so both values come from onSurfaceChanged and stay 0 until it has run.
                        mBitmap = BitmapUtil.makeBitmapFromAsset(
                                Math.max(mMinWidth, mMinHeight), mMinWidth
                                        * mMinHeight, assetManager, mBitmapPath,
                                null);

                    }

                } else if (type.equals("asset")) {

                    Log.w(TAG, "Get bitmap from ASSETS");
                    // load default asset:
                    AssetManager assetManager = mContext.getAssets();
                    // Uses the same size arguments as the fallback above, even when scroll mode is
                    // off.
                    mBitmap = BitmapUtil.makeBitmapFromAsset(
                            Math.max(mMinWidth, mMinHeight), mMinWidth
                                    * mMinHeight, assetManager, file, null);
                }

                // A blank ARGB_8888 bitmap is fully transparent, so after the black fill in
                // drawFrame the frame appears black instead of failing.
                if (mBitmap == null) {
                    daoSession.clear();
                    mBitmap = Bitmap
                            .createBitmap(targetWidth, targetHeight,
                                    Bitmap.Config.ARGB_8888);
                }

                // Only rows not already resized are transformed; assets and blank bitmaps keep
                // isResized at 0, so they are transformed whenever their size differs from the
                // target.
                int width = mBitmap.getWidth();
                int height = mBitmap.getHeight();

                // make sure we resize if necessary:
                if ((width != targetWidth || height != targetHeight)
                        && isResized == 0) { // bitmap isn't resized
                    Log.w(TAG, "RESIZE");
                    mBitmap = BitmapUtil.transform(mScaler, mBitmap,
                            targetWidth, targetHeight, true, true);
                }

            } catch (OutOfMemoryError oom) {

                // save image source to db and set to ignore:
                if (resultEntity != null) {
                    // Setting the ignore flag removes this row from every future random query,
                    // which filters on Ignore = 0.
                    resultEntity.setIgnore(1);
                    mImageDao.update(resultEntity);
                }

                oom.printStackTrace();

                daoSession.clear();
                mBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
                        Bitmap.Config.ARGB_8888); // black background

            } catch (Exception exc) {
                exc.printStackTrace();
                daoSession.clear();

                mBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
                        Bitmap.Config.ARGB_8888);
            }

            // The session is cleared on every path so the next query re-reads rows instead of
            // reusing cached entities.
            daoSession.clear();
        }
    }
}
