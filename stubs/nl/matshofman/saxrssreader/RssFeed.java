/*
 * Stand-in for the SAX RSS reader library's feed (see RssReader): the items read from one feed.
 */
package nl.matshofman.saxrssreader;

import java.util.ArrayList;

public class RssFeed {
    private final ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

    public ArrayList<RssItem> getRssItems() {
        return rssItems;
    }
}
