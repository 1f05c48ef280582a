/*
 * Stand-in for the SAX RSS reader library that RssAsync uses (no registry serves it): a small
 * RSS 2.0 reader on the platform's SAX parser. It reads each <item>'s title, link, description,
 * content:encoded and pubDate.
 */
package nl.matshofman.saxrssreader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Downloads the feed at the URL, closing the stream afterwards, and parses it with SAX.
 * FeedHandler collects text between tags, starts an RssItem at each item, and fills its fields as
 * child elements close, skipping elements outside items. A pubDate matching neither date form
 * aborts the whole read with SAXException.
 */
public class RssReader {

    public static RssFeed read(URL url) throws SAXException, IOException {
        RssFeed feed = new RssFeed();
        InputStream in = url.openStream();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(in, new FeedHandler(feed));
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        } finally {
            in.close();
        }
        return feed;
    }

    private static class FeedHandler extends DefaultHandler {
        /** RFC 822 dates, with or without the day name; Z takes "+0100" and zone names like "GMT". */
        private static final String[] DATE_FORMATS = { "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z" };
        private final RssFeed feed;
        private final StringBuilder text = new StringBuilder();
        private RssItem item;

        FeedHandler(RssFeed feed) {
            this.feed = feed;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (qName.equals("item")) {
                item = new RssItem();
            }
            text.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (item == null) {
                return;
            }
            String value = text.toString().trim();
            if (qName.equals("item")) {
                feed.getRssItems().add(item);
                item = null;
            } else if (qName.equals("title")) {
                item.title = value;
            } else if (qName.equals("link")) {
                item.link = value;
            } else if (qName.equals("description")) {
                item.description = value;
            } else if (qName.equals("content:encoded")) {
                item.content = value;
            } else if (qName.equals("pubDate")) {
                item.pubDate = parseDate(value);
            }
        }

        private static java.util.Date parseDate(String value) throws SAXException {
            for (String format : DATE_FORMATS) {
                try {
                    return new SimpleDateFormat(format, Locale.US).parse(value);
                } catch (ParseException e) {
                    // try the next form
                }
            }
            throw new SAXException("Bad pubDate: " + value);
        }
    }
}
