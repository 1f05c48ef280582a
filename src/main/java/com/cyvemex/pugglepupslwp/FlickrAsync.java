/*
 * Runs a Flickr photo search for the given keywords off the UI thread, then records new,
 * non-panoramic photo URLs in the IMAGESOURCE table and has AQuery cache each image. The
 * constructor URL-encodes the keywords and opens its own database session. doInBackground fetches
 * the response and returns its "photos" object, or null on any failure. onPostExecute filters and
 * inserts the photos, calls Utils.removeOldImages and clears the session's identity scope.
 */
package com.cyvemex.pugglepupslwp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrAsync extends AsyncTask<Void, Void, JSONObject> {
	private static final String TAG = "LWP_FlickrAsync";
	private static final String API_KEY = ""; //use your own key
	private String mKeywords = "";
	private AQuery aq;
	private SQLiteDatabase db;
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	private ImagesourceDao mImageDao;
	Context mContext;

	/**
	 * Each task opens its own writable database through DevOpenHelper. If UTF-8 encoding is
	 * unavailable, the fallback escapes spaces only.
	 */
	FlickrAsync(Context ctx, String keywords) {
		mContext = ctx;
		try {
			mKeywords = URLEncoder.encode(keywords, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			mKeywords = keywords.replaceAll(" ", "%20");
			e.printStackTrace();
		}
		aq = new AQuery(ctx);
		
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(ctx, LWPService.DB_NAME, null);
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		mImageDao = daoSession.getImagesourceDao();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject photosJson = null;

		String jSONString;
		String requrl;

		// Asks for up to MAX_NO_FLICKR_IMAGES photos that match all tags, sorted by
		// interestingness. nojsoncallback=1 returns bare JSON that JSONObject can parse. Of the
		// extra URLs requested, onPostExecute reads only url_z and its width and height.
		requrl = "http://www.flickr.com/services/rest/?method=flickr.photos.search&api_key="+API_KEY+"&format=json&&per_page="+LWPService.MAX_NO_FLICKR_IMAGES+"&media=photos&tag_mode=all&text="+this.mKeywords+"&tags="+this.mKeywords+"&sort=interestingness-desc&nojsoncallback=1&extras=url_l,url_z";

		try {
			URL url = new URL(requrl);
			URLConnection connection = url.openConnection();

			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// Lines are joined without separators, which does not affect JSON parsing.
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line);
			}
			reader.close();

			jSONString = builder.toString();
			photosJson = new JSONObject(jSONString).getJSONObject("photos");
		} catch (Exception e) {
			e.printStackTrace();
			daoSession.clear();
		}

		return photosJson;
	}

	@Override
	protected void onPostExecute(JSONObject photoJson) {
		// The AQuery cache directory is pointed at external storage before any image is cached.
		File cachedir = new File(Environment.getExternalStorageDirectory(), LWPService.IMG_CACHE_LOCATION);
		AQUtility.setCacheDir(cachedir);

		if (photoJson != null) {
			try {
				JSONArray photos = photoJson.getJSONArray("photo");

				if (photos != null) {
					for (int i = 0; i < photos.length(); i++) {
						JSONObject pic = photos.getJSONObject(i);
						int picwidthi = 0;
						int picheighti = 0;
						String picUrl;
						String picWidth;
						String picHeight;
						// A photo with no url_z or with a non-numeric width or height gets a null
						// picUrl and is skipped.
						try {
							picUrl = pic.getString("url_z");
							picWidth = pic.getString("width_z");
							picHeight = pic.getString("height_z");
							picwidthi = Integer.parseInt(picWidth);
							picheighti = Integer.parseInt(picHeight);
						} catch (Exception e) {
							Log.w(TAG, e.getMessage());
							picUrl = null;
						}
						if ((picUrl != null) && (picwidthi > 0) && (picheighti > 0)) {
							Log.w(TAG, picUrl);
							String picTitle = pic.getString("title");
							boolean panorama = false;

							// A photo counts as panoramic only when it is landscape and its width
							// is more than twice its height. For example, 1024x400 gives a ratio
							// of 2.56 and is skipped, while 640x320 gives exactly 2 and is kept
							// because the test is strict.
							if (picwidthi > picheighti) {
								if (((float) picwidthi / picheighti) > 2)
									panorama = true;
							}
							
							// Looks up the URL so that a photo already stored from an earlier
							// refresh is neither cached nor inserted again.
							List<Imagesource> items = mImageDao.queryBuilder().where(ImagesourceDao.Properties.Url.eq(picUrl)).orderAsc(ImagesourceDao.Properties.Url).list();
							if ((items.isEmpty()) && (!panorama)) {
								try {
									this.aq.cache(picUrl, 0);
									int now = (int) (System.currentTimeMillis() / 1000L);
									// A null id lets the DAO assign the key. The status fields
									// start at 0, the cached location is empty, and dateAdded is
									// in seconds since the epoch.
									Imagesource imageSource = new Imagesource(null, picUrl, picTitle, 0, 0, 0, "", now);
									mImageDao.insert(imageSource);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				// Old images are pruned only after the photo list has parsed; a JSONException
				// skips the pruning.
				Utils.removeOldImages(mContext);
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				daoSession.clear();
			}
		}
		// Also runs when the result was null; when it was not, the finally block has already
		// cleared the session.
		daoSession.clear();
	}
}
