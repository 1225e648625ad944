/*
 * Plain data for one feed entry, filled in by AtomLoader for each accepted item.
 */
package com.welnetra.mobile.model;

public class AtomItem {
    public String link;
    public String linkWithQueryString;
    public String thumbnail;
    public String title;
    public String description;
    public long timestamp;
}
