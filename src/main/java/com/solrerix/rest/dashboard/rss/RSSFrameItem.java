/*
 * Settings record for an RSS frame item; MaxFeeds is boxed, so it can be null.
 */
package com.solrerix.rest.dashboard.rss;

public class RSSFrameItem {

    public Integer MaxFeeds;
    public boolean ShowTitle;
    public boolean LinkTitle;
    public boolean ShowDescription;
    public String ItemsUrl;
    public int AutoNumber;
}
