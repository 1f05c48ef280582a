/*
 * Stand-in for the SAX RSS reader library's item (see RssReader): one <item> of a feed.
 */
package nl.matshofman.saxrssreader;

import java.util.Date;

public class RssItem {
    String title;
    String link;
    String description;
    String content;
    Date pubDate;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public Date getPubDate() {
        return pubDate;
    }
}
