/*
 * Polls an RSS feed with endless retries and turns each usable item element into an AtomItem.
 * start stores an optional query string and begins loading. Each response goes to
 * loadFromXMLWithData, which skips feeds whose lastBuildDate has not changed. Otherwise it
 * rebuilds the public items list and sends an AtomsLoaded event with the new items on the main
 * thread. Items without a title or description are dropped, a missing timestamp is taken from
 * pubDate, and a missing enclosure url is replaced by the first img tag in content:encoded.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

public class AtomLoader extends XMLLoader {

    public static final String AtomsLoaded = "AtomLoader_AtomsLoaded";

    public ArrayList<AtomItem> items = new ArrayList<>();

    private String queryString;
    private String lastBuildDate;

    /**
     * The query string is stored before loading starts, so items from every later reload get it
     * too.
     */
    public void start(String urlTemplate, long delay, String queryString) {
        this.queryString = queryString;
        loadString(urlTemplate, null, XMLLoader.RetryForever, delay);
    }

    @Override
    protected void loadFromXMLWithData(XML xml, Object data) throws Exception {
        XML rss = xml.getChild("rss");
        // A response without rss or channel returns early, which keeps the previous items and
        // sends no event.
        if( rss == null ) return;

        XML channel = rss.getChild("channel");
        if( channel == null ) return;

        String lastBuildDate = channel.getChildString("lastBuildDate", "");
        // A non-empty lastBuildDate equal to the stored one means nothing is new. The first
        // response always passes because the stored value starts null, and an empty date never
        // matches, so such feeds are rebuilt on every response.
        if( this.lastBuildDate != null && lastBuildDate.length() > 0 && lastBuildDate.equalsIgnoreCase(this.lastBuildDate) ) return;

        this.lastBuildDate = lastBuildDate;

        // items is cleared in place and refilled only once the checks above pass; newItems holds
        // the same entries for the event.
        items.clear();
        ArrayList<AtomItem> newItems = new ArrayList<>();

        Iterator<XML> i = channel.getChildren("item").iterator();
        while( i.hasNext() ) {
            XML child = i.next();

            String title = child.getChildString("title", "");
            if( title.length() == 0 ) continue;
            title = StringEscapeUtils.unescapeHtml3(title);

            String description = child.getChildString("description", "");
            if( description.length() == 0 ) continue;
            description = StringEscapeUtils.unescapeHtml3(description);

            AtomItem item = new AtomItem();
            item.title = title;
            item.description = description;
            // A missing or zero timestamp child counts as absent, so pubDate is parsed instead; if
            // that parse fails, the timestamp stays 0.
            item.timestamp = child.getChildLong("timestamp", 0);
            if( item.timestamp == 0 ) {
                String pubDate = child.getChildString("pubDate", "");
                if( pubDate.length() > 0 ) {
                    Date date = getDateFromString(pubDate);
                    if( date != null ) item.timestamp = date.getTime();
                }
            }

            item.link = child.getChildString("link", "");
            if( queryString != null && queryString.length() > 0 )
                item.linkWithQueryString = StringUtils.addQueryToUrlString(item.link, queryString);
            else
                item.linkWithQueryString = item.link;

            XML enclosure = child.getChild("enclosure");
            if( enclosure != null ) {
                item.thumbnail = enclosure.getAttributeString("url", null);
            }
            // An enclosure without a url attribute also leaves thumbnail null, so the
            // content:encoded fallback still runs.
            if( item.thumbnail == null ) {
                String encoded = child.getChildString("content:encoded", null);
                if( encoded != null ) {
                    // Fall back to the first <img src="..."> in the encoded content
                    Pattern pattern = Pattern.compile(".*?<img src=\"([^\"]+)\".*", Pattern.DOTALL);
                    Matcher matcher = pattern.matcher(encoded);
                    if( matcher.find() ) {
                        if( matcher.groupCount() > 0 ) {
                            item.thumbnail = matcher.group(1);
                        }
                    }
                }
            }

            items.add(item);
            newItems.add(item);
        }

        dispatchEventOnMainThread(new Event(AtomsLoaded, newItems));
    }

    /**
     * Parses text shaped like 'EEE, dd MMM yyyy HH:mm:ss zzz' with US day and month names and
     * returns null on any parse error. An ' AEST' suffix is first rewritten to ' GMT+10', a fixed
     * offset that the zone field can read.
     */
    Date getDateFromString(String pubDate) {
        Date date;

        try {
            if( pubDate.contains("AEST") ) {
                pubDate = pubDate.replace(" AEST", " GMT+10");
                SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                formatter.setLenient(true);
                date = formatter.parse(pubDate);
            }
            else {
                SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                formatter.setLenient(true);
                date = formatter.parse(pubDate);
            }
        } catch (Exception e) {
            date = null;
        }

        return date;
    }
}
