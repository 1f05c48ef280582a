/*
 * Service that refreshes the image and news feeds every hour. onCreate schedules a TimerTask at a
 * fixed rate with no initial delay, so the first refresh starts as soon as the service is created.
 * Each tick posts getFeeds through mHandler, so the feed tasks are created and started on the
 * Handler's thread rather than the Timer thread. getFeeds checks the network first, then starts
 * the tasks for each enabled source. The Flickr and Instagram tasks also need external storage to
 * be mounted.
 */
package com.cyvemex.pugglepupslwp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class RefreshFeeds extends Service {
	private Context mContext;

	/**
	 * These flags and keyword fields decide which sources getFeeds starts and what it searches
	 * for.
	 */
	private boolean mHasFlicker = false;
	private String mFlickrKeywords = "";

	private boolean mHasHipstergram = false;
	private String mHipstergramKeywords = "";

	private boolean mHasRssNews = false;
	private String[] mRssNewsFeeds = { "" };

	/**
	 * Created when the service instance is constructed, so posted work runs on the thread that
	 * constructed it.
	 */
	private Handler mHandler = new Handler();
	private Timer mTimer = null;

	// constant
	public static final long NOTIFY_INTERVAL = 1 * 60 * 60 * 1000; // 1 hour

	@Override
	public void onCreate() {
		mContext = this.getApplicationContext();
		// cancel if already existed
		if (mTimer != null) {
			mTimer.cancel();
		} else {
			// recreate new
			mTimer = new Timer();
		}
		// schedule task
		mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, NOTIFY_INTERVAL);
	}

	class TimeDisplayTimerTask extends TimerTask {
		private static final String TAG = "LWP_TimeDisplayTimerTask";

		@Override
		public void run() {
			// run on the handler's thread
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					getFeeds();
				}
			});
		}

		private void getFeeds() {
			if (!isNetworkAvailable(mContext)) {
				Log.d(TAG, "No Network - abort feed update");
			} else {
				if (mHasFlicker) {
					String state = Environment.getExternalStorageState();
					// Storage counts as available when it is mounted either read-write or
					// read-only.
					if (!state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
						Log.d(TAG, "No SDCard - abort Flickr feed update");
					} else {
						FlickrAsync getFlickrPics = new FlickrAsync(mContext, mFlickrKeywords);
						getFlickrPics.execute();
					}
				}

				if (mHasHipstergram) {
					String state = Environment.getExternalStorageState();
					if (!state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
						Log.d(TAG, "No SDCard - abort Instagram feed update");
					} else {
						InstagramAsync getHipstergramPics = new InstagramAsync(mContext, mHipstergramKeywords);
						getHipstergramPics.execute();
					}
				}

				if (mHasRssNews) {
					// Starts one RssAsync per feed string, each tagged "newsRss".
					for (String newsfeed : mRssNewsFeeds) {
						RssAsync getRssTask = new RssAsync(mContext, newsfeed, "newsRss");
						getRssTask.execute();
					}
				}
			}
		}

		/**
		 * Without ACCESS_NETWORK_STATE the method returns true and lets the fetch try anyway. With
		 * the permission, only a connected Wi-Fi or mobile network counts; any other network type,
		 * or no active network, gives false.
		 */
		private boolean isNetworkAvailable(Context context) {
			boolean isNetworkAvailable;
			if (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
					"android.permission.ACCESS_NETWORK_STATE", context.getPackageName())) {
				ConnectivityManager mConnectivity = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = mConnectivity.getActiveNetworkInfo();
				if (info == null) {
					isNetworkAvailable = false;
				} else {
					int netType = info.getType();
					if (netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_MOBILE) {
						isNetworkAvailable = info.isConnected();
					} else {
						isNetworkAvailable = false;
					}
				}
			} else {
				isNetworkAvailable = true;
			}
			return isNetworkAvailable;
		}
	}

	@Override
	public void onDestroy() {
		// Stops future ticks; a getFeeds call already posted to the Handler can still run.
		mTimer.cancel();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
