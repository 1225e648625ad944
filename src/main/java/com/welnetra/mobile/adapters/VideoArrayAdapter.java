package com.welnetra.mobile.adapters;

import android.content.Context;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Video;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;

import java.util.List;

/**
 * Array adapter for displaying one or two lines of text,
 * and optional images in the list view.
 *
 */
public class VideoArrayAdapter extends BaseArrayAdapter<Video>
{
    /**
     * Returns true if the style manager
     * is configured to display images in the video list.
     *
     * @return True if style manager is configured to display images in the video list.
     */
    private boolean includeImages()
    {
        // Read from StyleManager on every call, with the supplied default used when the key is
        // unset.
        return StyleManager.instance.booleanForKeyWithDefault(StyleManager.UseThumbnailsForVideos, StyleManager.UseThumbnailsForVideos_Default);
    }

    /**
     * Returns true if the style manager
     * is configured to display icons (only) in the video list.
     *
     * @return True if style manager is configured to display icons in the video list.
     */
    private boolean includeIcons()
    {
        //----- If including images we don't need icons, too.
        if (includeImages())
        {
            // Icons are never used while thumbnails are on, so the two modes are mutually
            // exclusive.
            return false;
        }

        return StyleManager.instance.booleanForKeyWithDefault(StyleManager.UseIconsForVideos, StyleManager.UseIconsForVideos_Default);
    }

    /**
     * Constructor.
     *
     * @param context       Context reference.
     * @param videosArray   List of video objects.
     */
    public VideoArrayAdapter(Context context, List<Video> videosArray)
    {
        super(context, videosArray);

        // When neither thumbnails nor icons are configured, the base adapter's defaults are left
        // unchanged.
        if (includeImages())
        {
            //----------------------------------------------------------------------------------------
            // Thumbnail layout; the image background is cleared once the image has loaded.
            //----------------------------------------------------------------------------------------
            this.viewResource = R.layout.video_item_layout;
            this.imageBackgroundColorResource = R.color.video_item_background;
            this.clearImageBackgroundOnLoad = true;
            this.useDefaultSetters = true;
        }
        else if (includeIcons())
        {
            //----------------------------------------------------------------------------------------
            // Icons-only.
            //----------------------------------------------------------------------------------------
            this.viewResource = R.layout.video_item_icon_layout;
            this.useDefaultSetters = true;
            this.useImageTint = true;
        }
    }

    /**
     * Returns the navigation tag for the object, the video's id.
     *
     * @param listitem List item object from which to extract string.
     * @return Navigation tag for list item.
     */
    @Override
    public String getNavigationTag(Video listitem)
    {
        // The numeric id is turned into a string to serve as the navigation tag.
        return "" + listitem.video_id;
    }

    /**
     * Returns the value to be displayed in the text view within the list.
     * Override to customize.
     *
     * @param listitem List item object from which to extract string.
     * @return String value for this selection.
     */
    @Override
    public String getTitle(Video listitem)
    {
        return listitem.caption;
    }

    /**
     * Returns the value to be displayed in the subtitle view within the list.
     * Override to customize.
     *
     * @param video Video from which to extract string.
     * @return String value for this selection.
     */
    @Override
    public String getSubtitle(Video video)
    {
        // A duration of zero or less gives a null subtitle instead of a zero-length time.
        return (video.duration > 0) ? StringUtils.formatMillisWithWords(video.duration) : null;
    }

    /**
     * If included, returns the URL for the image to be used for the subtitle view within the list.<br/><br/>
     *
     * @param video Video from which to extract string.
     * @return String value for this selection, or null if not included.
     */
    @Override
    public String getImageURL(Video video)
    {
        String url = null;

        // URLs are returned only in thumbnail mode. A null or empty thumbnail falls back to a
        // fixed generic image, so every row gets an image.
        if (includeImages())
        {
            //-------------------------------------------------------------------
            // Get the image URL for thumbnail.
            // Fall back to a generic thumbnail if the video has none.
            //-------------------------------------------------------------------
            url = (video.thumbnail != null && video.thumbnail.length() > 0) ? video.thumbnail : "https://images.example/images/videos/thumbnail.jpg";
        }

        return url;
    }

    /**
     *
     * @param item Video for which to obtain icon resource identifier.
     * @return Icon resource id, or 0 if icons are not shown.
     */
    @Override
    public int getImageResourceId(Video item)
    {
        // 0 is returned when icons are not in use.
        int retVal = 0;

        if (includeIcons())
        {
            retVal = R.drawable.stage_videos;
        }

        return retVal;
    }
}
