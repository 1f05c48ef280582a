/*
 * Fetches recent Instagram media for one tag off the UI thread, then records new image URLs in the
 * IMAGESOURCE table and has AQuery cache each one. The flow matches FlickrAsync, but the encoded
 * keyword becomes a path segment, the whole response is kept, and onPostExecute reads the "data"
 * array. From each entry it stores the standard-resolution URL, using the media id as the title.
 * Unlike the Flickr task, there is no size or panorama filter and the session is never cleared.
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

public class InstagramAsync extends AsyncTask<Void, Void, JSONObject> {
	private static final String TAG = "LWP_InstagramAsync";
	private static final String CLIENT_KEY = ""; //use your own client id
	private String mKeywords = "";
	private AQuery aq;
	private SQLiteDatabase db;
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	private ImagesourceDao mImageDao;
	Context mContext;

	InstagramAsync(Context ctx, String keywords) {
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
		// The encoded keyword is used as the tag segment of the path, so one keyword string
		// selects one tag.
		requrl = "https://api.instagram.com/v1/tags/"+mKeywords+"/media/recent?client_id="+CLIENT_KEY;

		try {
			URL url = new URL(requrl);
			URLConnection connection = url.openConnection();

			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line);
			}
			reader.close();

			jSONString = builder.toString();
			// The whole response object is returned, and onPostExecute picks out "data"; any
			// failure returns null.
			photosJson = new JSONObject(jSONString);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return photosJson;
	}

	@Override
	protected void onPostExecute(JSONObject photoJson) {
		File cachedir = new File(Environment.getExternalStorageDirectory(), LWPService.IMG_CACHE_LOCATION);
		AQUtility.setCacheDir(cachedir);
		Log.w(TAG, cachedir.getAbsolutePath());

		if (photoJson != null) {
			try {
				JSONArray photos = photoJson.getJSONArray("data");

				if (photos != null) {
					int max = LWPService.MAX_NO_INSTAGRAM_IMAGES;
					// The loop is bounded by both the cap and the array length; for example, 20
					// entries with a cap of 10 process 10.
					for (int i = 0; i < max && i < photos.length(); i++) {
						
						// A missing "images", "standard_resolution", "url" or "id" key throws a
						// JSONException, which leaves the loop. Later entries are then skipped,
						// and removeOldImages is not called.
						JSONObject pic = photos.getJSONObject(i);
						
						JSONObject picImages = pic.getJSONObject("images");
						JSONObject picImage = picImages.getJSONObject("standard_resolution");
						String picUrl = picImage.getString("url");
							
						String picTitle = pic.getString("id");
							
						// Skips URLs already stored, so the same media is not cached or inserted
						// twice.
						List<Imagesource> items = mImageDao.queryBuilder().where(ImagesourceDao.Properties.Url.eq(picUrl)).orderAsc(ImagesourceDao.Properties.Url).list();
						if (items.isEmpty()) {
							try {
								this.aq.cache(picUrl, 0);
								int now = (int) (System.currentTimeMillis() / 1000L);
								Imagesource imageSource = new Imagesource(null, picUrl, picTitle, 0, 0, 0, "", now);
								mImageDao.insert(imageSource);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Pruning runs only when every processed entry parsed.
				Utils.removeOldImages(mContext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
