/*
 * Record for one RSS entry: title, link URL and description text.
 */
package com.solrerix.rest.dashboard.rss;

public class RSSFrameItemDetail {

    public String Title;
    public String LinkUrl;
    public String Description;
}
