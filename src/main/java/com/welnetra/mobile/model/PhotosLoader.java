package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Loads {@link Photo}s. {@code Photo}s are not global in scope; that is they only belong to a particular {@link Stage}.
 */
public class PhotosLoader extends BaseLoader {

    /** Fired after photos are successfully loaded. The event's target is the {@link Stage}, the event's data is the {@link Photo.Photos}. */
    public static final String PhotosLoaded = "PhotosLoader_PhotosLoaded";

    //-------------------------------------------------------------------------
    public void loadPhotos(Stage forStage) {
        // No template means nothing is requested for the stage and no PhotosLoaded event fires.
        if ((template != null) && (template.length() > 0)) {
            loadString(
                getURL(forStage),
                forStage,
                getRetryRule(forStage),
                getRetryDelay(forStage),
                getRetryDelay(forStage),
                null,
                0L,
                getRetryDelay(forStage),
                0L);
        }
    }

    //-------------------------------------------------------------------------
    @Override
    protected void loadFromXMLWithData(XML doc, Object data) {
        Stage stage = (Stage)data;
        // Each load builds a new Photos object; the stage merges it by version.
        synchronized (stage) {
            XML top = doc.getChild("photos");
            Photo.Photos result = new Photo.Photos();
            result.version = top.getAttributeLong("version", 0L);
            Iterator<XML> it = top.getChildrenIterator("photo");
            while (it.hasNext()) {
                XML child = it.next();
                loadPhotoForStage(stage, result.allPhotos, child);
            }
            dispatchEventOnMainThread(new StageEvent(stage, PhotosLoaded, result));
        }
    }

    //-------------------------------------------------------------------------
    void loadPhotoForStage(Stage stage, ArrayList<Photo> photos, XML xml) {
        // The <source> elements run from the smallest size to the largest. Empty ones are skipped,
        // and a photo without any source is dropped.
        ArrayList<String> sources = new ArrayList<String>();
        Iterator<XML> it = xml.getChildrenIterator("source");
        while (it.hasNext()) {
            String source = it.next().getText();
            if ((source != null) && (source.trim().length() > 0))
                sources.add(source.trim());
        }
        if (sources.size() == 0)
            return;

        Photo photo = new Photo();
        photo.photo_id = xml.getChildLong("id", 0L);
        photo.timestamp = xml.getChildLong("timestamp", 0L);
        photo.sources = sources.toArray(new String[0]);
        photos.add(photo);
    }

}
