/*
 * Runs the feed tasks under Robolectric against an in-process HTTP server and checks what they
 * leave in the database and the image cache. Each test puts response bodies into served by path,
 * starts a task, then polls through waitFor until the expected rows and cached files appear;
 * waitFor also runs the main looper. images() re-reads rows from the database on every call. The
 * server, proxy properties and database session are set up fresh for every test, and the proxy
 * properties are cleared afterwards. The https handler factory stays for the rest of the JVM.
 */
package com.cyvemex.pugglepupslwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The feed tasks against a local server: the code's fixed http address reaches it through the JVM's
 * http proxy setting, its https address through a stream handler that sends it there as http.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTasksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Response bodies keyed by request path only. A path not found here answers 404, whatever the
     * host in the request.
     */
    private final Map<String, byte[]> served = new HashMap<String, byte[]>();
    private HttpServer server;
    private String base;
    private DaoSession session;

    @Before
    public void serveLocally() throws IOException {
        // Port 0 lets the system pick a free port. base and the proxy port are then read back from
        // the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Proxied requests carry the full URL, so only its path is used to look up the body.
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body. Otherwise the exact body length is
            // declared.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            // For https it reopens the same host and file, query included, as plain http, so the
            // proxy properties route the request here. Returning null for other protocols keeps
            // their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", url.getHost(), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set once in this JVM; it reads the proxy port on each call
        }
        // Makes Environment report external storage as mounted for the rest of the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Moves Robolectric's clock to wall time, so times read through SystemClock agree with
        // nowSeconds, which uses System.currentTimeMillis.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Opens the database named by LWPService.DB_NAME, so this session reads the same tables
        // the tasks write. DevOpenHelper creates the tables on first open.
        session = new DaoMaster(new DaoMaster.DevOpenHelper(app, LWPService.DB_NAME, null).getWritableDatabase()).newSession();
    }

    @After
    public void stopServing() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 30 seconds of wall time by failing the assertion.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs whatever has been posted to the main looper, where results handed back from
            // background work are delivered. Without it those steps would not run while the test
            // thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private String serveImage(String path) {
        // An 8 x 8 JPEG is enough to be a decodable image. The returned URL points at this test's
        // server.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        served.put(path, out.toByteArray());
        return base + path;
    }

    private List<Imagesource> images() {
        // Clearing drops the session's cached entities, so the query sees rows written since the
        // last read instead of stale objects.
        session.clear();
        return session.getImagesourceDao().queryBuilder().orderAsc(ImagesourceDao.Properties.Id).list();
    }

    private boolean allCached(List<Imagesource> rows) {
        AQuery aq = new AQuery(app);
        for (Imagesource row : rows) {
            // getCachedFile gives null until AQuery has stored the URL's download, so the method
            // is true only when every row's image is in its cache.
            if (aq.getCachedFile(row.getUrl()) == null) {
                return false;
            }
        }
        return true;
    }

    private int nowSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    @Test
    public void flickrStoresNewNonPanoramicPhotosThenPrunes() throws Exception {
        ImagesourceDao dao = session.getImagesourceDao();
        for (int i = 0; i < 30; i++) {
            dao.insert(new Imagesource(null, base + "/old" + i + ".jpg", "old", 0, 0, 0, "", 0));
        }
        String pup = serveImage("/pup.jpg");
        // Of the four photos only pup is expected to be stored. wide's 1100 x 500 is more
        // panoramic than pup's 1000 x 500, bare has no url_z or sizes, and old29 is already
        // stored. Pruning back to 30 then drops old0, which the asserts on rows 0 and 29 check.
        served.put("/services/rest/", ("{\"photos\":{\"photo\":["
                + "{\"title\":\"wide\",\"url_z\":\"" + serveImage("/wide.jpg") + "\",\"width_z\":\"1100\",\"height_z\":\"500\"},"
                + "{\"title\":\"pup\",\"url_z\":\"" + pup + "\",\"width_z\":\"1000\",\"height_z\":\"500\"},"
                + "{\"title\":\"bare\",\"url_l\":\"" + serveImage("/bare.jpg") + "\"},"
                + "{\"title\":\"old\",\"url_z\":\"" + base + "/old29.jpg\",\"width_z\":\"500\",\"height_z\":\"500\"}"
                + "]}}").getBytes(StandardCharsets.UTF_8));

        new FlickrAsync(app, "puggle pups").execute();
        // Waits until the last row is pup and its image is cached, so both the insert and the
        // download have finished.
        waitFor(() -> images().get(images().size() - 1).getTitle().equals("pup") && allCached(images().subList(29, 30)));

        List<Imagesource> rows = images();
        assertEquals(30, rows.size());
        assertEquals(base + "/old1.jpg", rows.get(0).getUrl());
        Imagesource stored = rows.get(29);
        assertEquals(pup, stored.getUrl());
        assertEquals(Integer.valueOf(0), stored.getCached());
        assertTrue(Math.abs(stored.getDateAdded() - nowSeconds()) < 5);
    }

    @Test
    public void instagramStoresUpToThirtyNewPhotosTitledByMediaId() throws Exception {
        StringBuilder media = new StringBuilder();
        // Builds 31 media entries, one more than the task stores. Ids and URLs are numbered so the
        // asserts show that the first 30 are kept in feed order.
        for (int i = 0; i < 31; i++) {
            media.append(i == 0 ? "" : ",").append("{\"id\":\"media").append(i)
                    .append("\",\"images\":{\"standard_resolution\":{\"url\":\"").append(serveImage("/m" + i + ".jpg")).append("\"}}}");
        }
        served.put("/v1/tags/pups/media/recent", ("{\"data\":[" + media + "]}").getBytes(StandardCharsets.UTF_8));

        new InstagramAsync(app, "pups").execute();
        waitFor(() -> images().size() == 30 && allCached(images()));

        List<Imagesource> rows = images();
        assertEquals("media0", rows.get(0).getTitle());
        assertEquals(base + "/m29.jpg", rows.get(29).getUrl());
        assertTrue(Math.abs(rows.get(29).getDateAdded() - nowSeconds()) < 5);
    }

    @Test
    public void newsFeedItemsReplaceTheStoredNews() throws Exception {
        // This existing item must be gone afterwards, since only the two feed items are expected.
        session.getRssitemDao().insert(new Rssitem(null, "http://old", "old", "", "", "", 0));
        // The description holds escaped HTML and is expected back as plain text, while
        // content:encoded is expected verbatim. The second item has no pubDate and is expected to
        // store an empty string.
        served.put("/feed.xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">"
                + "<channel><title>Pups</title><item><title>Pup news</title><link>http://127.0.0.1/news/1</link>"
                + "<description>&lt;p&gt;Hello &lt;b&gt;pups&lt;/b&gt;&lt;/p&gt;</description>"
                + "<content:encoded><![CDATA[<p>All about pups</p>]]></content:encoded>"
                + "<pubDate>Tue, 15 Dec 2026 10:00:00 +0000</pubDate></item>"
                + "<item><title>Undated</title><link>http://127.0.0.1/news/2</link></item></channel></rss>").getBytes(StandardCharsets.UTF_8));

        new RssAsync(app, base + "/feed.xml", "newsRss").execute();
        waitFor(() -> {
            session.clear();
            return !session.getRssitemDao().loadAll().isEmpty();
        });

        List<Rssitem> items = session.getRssitemDao().loadAll();
        assertEquals(2, items.size());
        assertEquals("", items.get(1).getPubDate());
        Rssitem item = items.get(0);
        assertEquals("Pup news", item.getTitle());
        assertEquals("http://127.0.0.1/news/1", item.getUrl());
        assertEquals("<p>All about pups</p>", item.getContent());
        assertEquals("Hello pups", item.getDescription().trim());
        // The stored pubDate is expected in Date.toString form, which uses the default time zone,
        // so the expected text is built the same way instead of being written out.
        assertEquals(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse("Tue, 15 Dec 2026 10:00:00 +0000").toString(),
                item.getPubDate());
        assertTrue(Math.abs(item.getDateAdded() - nowSeconds()) < 5);
    }

    @Test
    public void removeOldImagesKeepsTheThirtyNewestAndDeletesTheRestsFiles() throws Exception {
        // Files go where AQuery caches downloads, under LWPService.IMG_CACHE_LOCATION on external
        // storage, so removeOldImages can find them by URL.
        File cacheDir = new File(Environment.getExternalStorageDirectory(), LWPService.IMG_CACHE_LOCATION);
        AQUtility.setCacheDir(cacheDir);
        cacheDir.mkdirs();
        File shown = new File(cacheDir, "shown.jpg");
        File downloaded = AQUtility.getCacheFile(cacheDir, "http://127.0.0.1/downloaded.jpg");
        assertTrue(shown.createNewFile() && downloaded.createNewFile());
        ImagesourceDao dao = session.getImagesourceDao();
        // Thirty-two rows. shown points at a file through cachedLocation, downloaded has only
        // AQuery's cache file for its URL, and the 30 newer rows have no files. Keeping the newest
        // 30 must therefore delete both older rows and both files.
        dao.insert(new Imagesource(null, "http://127.0.0.1/shown.jpg", "shown", 1, 0, 0, shown.getAbsolutePath(), 0));
        dao.insert(new Imagesource(null, "http://127.0.0.1/downloaded.jpg", "downloaded", 0, 0, 0, "", 0));
        for (int i = 0; i < 30; i++) {
            dao.insert(new Imagesource(null, "http://127.0.0.1/new" + i + ".jpg", "new", 0, 0, 0, "", 0));
        }

        // Runs on the test thread, so the results can be checked straight after without waiting.
        Utils.removeOldImages(app);

        List<Imagesource> rows = images();
        assertEquals(30, rows.size());
        assertEquals("http://127.0.0.1/new0.jpg", rows.get(0).getUrl());
        assertFalse(shown.exists());
        assertFalse(downloaded.exists());
    }
}
