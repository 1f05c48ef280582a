/*
 * Holds one row of the RSSITEM table as a plain bean that RssitemDao fills and reads field by
 * field. Every field is a boxed or reference type, so a NULL column stays null instead of turning
 * into 0.
 */
package com.cyvemex.pugglepupslwp;

/** Entity mapped to table RSSITEM. */
public class Rssitem {

    private Long id;
    private String url;
    private String title;
    private String content;
    private String description;
    /**
     * Kept as text, not parsed. The feed test expects either a date's toString form or an empty
     * string when the item has no date.
     */
    private String pubDate;
    /**
     * Whole seconds: the feed tests compare it with the current time in milliseconds divided by
     * 1000.
     */
    private Integer dateAdded;

    public Rssitem() {
    }

    /**
     * Arguments follow the table's column order, id first. A null id lets the database assign one
     * on insert.
     */
    public Rssitem(Long id, String url, String title, String content, String description, String pubDate, Integer dateAdded) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.content = content;
        this.description = description;
        this.pubDate = pubDate;
        this.dateAdded = dateAdded;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public Integer getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Integer dateAdded) {
        this.dateAdded = dateAdded;
    }

}
