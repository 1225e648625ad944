package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Loads a social feed for the tour. The template holds $HANDLE$, which is replaced by the handle
 * asked for. Each post becomes an {@link AtomItem}.
 */
public class TweetsLoader extends BaseLoader {

    /** Fired after tweets are successfully loaded. The event's target is the {@link Tour}, the event's data is the ArrayList of {@link AtomItem}s in file order. */
    public static final String TweetsLoaded = "TweetsLoader_TweetsLoaded";

    //-------------------------------------------------------------------------
    public void loadHandle(String handle) {
        if ((template != null) && (template.length() > 0)) {
            String url = stringFromTemplateAndReplacements(template, new String[] { "$HANDLE$", handle });
            loadString(url, handle, RetryForever, delay);
        }
    }

    //-------------------------------------------------------------------------
    @Override
    protected void loadFromXMLWithData(XML doc, Object data) {
        XML top = doc.getChild("tweets");
        ArrayList<AtomItem> result = new ArrayList<AtomItem>();
        Iterator<XML> it = top.getChildrenIterator("tweet");
        while (it.hasNext()) {
            XML child = it.next();
            // A post without text is skipped.
            String text = child.getChildString("text", "");
            if (text.length() == 0)
                continue;
            AtomItem item = new AtomItem();
            item.title = child.getChildString("name", "");
            item.description = text;
            item.link = child.getChildString("link", "");
            item.linkWithQueryString = item.link;
            item.thumbnail = child.getChildString("image", "");
            item.timestamp = child.getChildLong("timestamp", 0L);
            result.add(item);
        }
        dispatchEventOnMainThread(new TourEvent(tour, TweetsLoaded, result));
    }

}
