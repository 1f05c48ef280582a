package com.cyvemex.pugglepupslwp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.androidquery.AQuery;

import java.io.File;
import java.util.List;

public class Utils {
	private static final String TAG = "LWP_Utils";

	/**
	 * Cleans up outdated images from the database and their cached files
	 *   
	 * @param mContext
	 */
	public static void removeOldImages(Context mContext) {
		AQuery aq = new AQuery(mContext);

		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(mContext, LWPService.DB_NAME, null);
		SQLiteDatabase db = helper.getWritableDatabase();
		DaoMaster daoMaster = new DaoMaster(db);
		DaoSession daoSession = daoMaster.newSession();
		
		ImagesourceDao mImageDao = daoSession.getImagesourceDao();
		// Newest first by id, so indices 0–29 are kept. For example, with 45 rows, indices 30–44
		// (15 rows) are removed.
		List<Imagesource> result = mImageDao.queryBuilder().orderDesc(ImagesourceDao.Properties.Id).list();
		if (!result.isEmpty()) {
			int noRows = result.size();
			Log.w(TAG, "No rows = " + Integer.toString(noRows));
			
			// If there is more than 30 cached items
			if (noRows > LWPService.MAX_NO_TOTAL_IMAGES) {
				for (int i = 0; i < noRows; i++) {
					// Newest first, so keep the first 30 and delete the rest
					if (i >= LWPService.MAX_NO_TOTAL_IMAGES) {
						Imagesource img = result.get(i);
						File file;
						// A value of 1 means cachedLocation holds the cached file's path. Otherwise
						// the url is looked up in AQuery's cache.
						if (img.getCached() == 1) {
							file = new File(img.getCachedLocation());
						} else {
							file = aq.getCachedFile(img.getUrl());
						}
						if (file != null && file.exists()) {
							file.delete();
						}
						// The row is deleted even when no file was found.
						mImageDao.delete(img);
					}
				}
			}
		}

		daoSession.clear();
	}

}
