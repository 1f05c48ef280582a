/*
 * Fetches an RSS feed from a URL off the main thread and stores its items in the local database
 * through generated DAOs. The constructor opens the database and picks a DAO by the type string;
 * for any type other than "imageRss" it deletes every stored item first, so the table holds only
 * the newest fetch. doInBackground parses the feed and returns null on any failure. onPostExecute
 * then writes one row per item on the main thread. The DAO session is cleared at the end in every
 * case.
 */
package com.cyvemex.pugglepupslwp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import org.xml.sax.SAXException;

class RssAsync extends AsyncTask<Void, Void, RssFeed> {

	Context mContext;
	private String mType;

	private String mUrl;

	private static final String TAG = "LWP_RssAsync";

	private SQLiteDatabase db;
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	private RssitemDao mRssDao;
	private ImagesourceDao mImageDao;

	private AQuery aq;
	private RssItem mRssItem;

	RssAsync(Context ctx, String url, String type) {
		mContext = ctx;
		mUrl = url;
		mType = type;
		aq = new AQuery(ctx);

		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(ctx, LWPService.DB_NAME, null);
		db = helper.getWritableDatabase();

		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();

		// Deletion runs here, before the fetch starts, so the item table is emptied even if the
		// later download fails.
		if (type.equals("imageRss")) {
			mImageDao = daoSession.getImagesourceDao();
		} else {
			mRssDao = daoSession.getRssitemDao();
			mRssDao.deleteAll();
		}
	}

	@Override
	protected RssFeed doInBackground(Void... params) {
		RssFeed feed = null;
		try {
			URL url = new URL(mUrl);
			feed = RssReader.read(url);
		} catch (SAXException e) {
			e.printStackTrace();
			// Any failure leaves feed null, so onPostExecute skips the inserts and only clears the
			// session.
			daoSession.clear();
		} catch (IOException e) {
			e.printStackTrace();
			daoSession.clear();
		} catch (Exception e) {
			e.printStackTrace();
			daoSession.clear();
		}

		return feed;
	}

	@Override
	protected void onPostExecute(RssFeed feed) {
		if (feed != null) {
			File ext = Environment.getExternalStorageDirectory();
			File cacheDir = new File(ext, LWPService.IMG_CACHE_LOCATION);
			// Points AQuery's file cache at the image cache folder on external storage.
			AQUtility.setCacheDir(cacheDir);

			ArrayList<RssItem> rssItems = feed.getRssItems();
			for (RssItem rssItem : rssItems) {
				mRssItem = rssItem;

				// Seconds since the epoch, truncated to int; for example 5000 ms gives 5.
				final int dateAdded = (int) (System.currentTimeMillis() / 1000L);
				String description = "";
				try {
					// If HTML conversion throws, the item is stored with an empty description.
					description = Html.fromHtml(rssItem.getDescription()).toString();
				} catch (Exception e) {

				}

				// The id is passed as null, and a missing publication date is stored as an empty
				// string.
				Rssitem rssitem = new Rssitem(null, rssItem.getLink(), rssItem.getTitle(), rssItem.getContent(), description, rssItem.getPubDate() == null ? "" : rssItem.getPubDate().toString(), dateAdded);
				mRssDao.insert(rssitem);
			}
		}

		daoSession.clear();
	}
}
