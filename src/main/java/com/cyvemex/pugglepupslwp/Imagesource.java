/*
 * Holds one row of the IMAGESOURCE table: an image URL and title, three integer status fields, a
 * cached file location and the time the row was added. Every field is boxed, so any of them may be
 * null. A null id before insertion lets the DAO assign the key. The feed tasks create rows with
 * the status fields at 0, an empty location and dateAdded in seconds since the epoch.
 */
package com.cyvemex.pugglepupslwp;

/** Entity mapped to table IMAGESOURCE. */
public class Imagesource {

    private Long id;
    private String url;
    private String title;
    private Integer cached;
    private Integer resized;
    private Integer ignore;
    private String cachedLocation;
    /**
     * Seconds since the epoch, truncated to an int by the feed tasks that set it.
     */
    private Integer dateAdded;

    public Imagesource() {
    }

    public Imagesource(Long id) {
        this.id = id;
    }

    /**
     * Arguments are positional and follow the field order, so swapping two of the Integer
     * arguments compiles silently.
     */
    public Imagesource(Long id, String url, String title, Integer cached, Integer resized, Integer ignore, String cachedLocation, Integer dateAdded) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.cached = cached;
        this.resized = resized;
        this.ignore = ignore;
        this.cachedLocation = cachedLocation;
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

    public Integer getCached() {
        return cached;
    }

    public void setCached(Integer cached) {
        this.cached = cached;
    }

    public Integer getResized() {
        return resized;
    }

    public void setResized(Integer resized) {
        this.resized = resized;
    }

    public Integer getIgnore() {
        return ignore;
    }

    public void setIgnore(Integer ignore) {
        this.ignore = ignore;
    }

    public String getCachedLocation() {
        return cachedLocation;
    }

    public void setCachedLocation(String cachedLocation) {
        this.cachedLocation = cachedLocation;
    }

    public Integer getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Integer dateAdded) {
        this.dateAdded = dateAdded;
    }

}
