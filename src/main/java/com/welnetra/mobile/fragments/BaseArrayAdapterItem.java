/*
 * Holds the data for one list row: display text, an image given as a Drawable and/or a resource
 * id, a value and index, and the detail class, data and title of what a tap on the row opens.
 * Every constructor funnels into the thirteen-argument constructor, filling omitted arguments with
 * null, or 0 for the resource id, so the overloads differ only in which fields they set. The
 * segmentHeader factories build rows flagged as section headers. Several fields and all flags but
 * isSegmentHeader are never set by a constructor and must be assigned on the instance afterwards.
 */
package com.welnetra.mobile.fragments;

import android.graphics.drawable.Drawable;

import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.EventDispatcher;

public class BaseArrayAdapterItem
{
    /**
     * All fields are public and mutable; constructors only seed them, and callers may overwrite
     * any of them after construction.
     */
    public String title;
	public String subtitle;
	public Drawable image;
	/**
	 * Set to 0 by every constructor that takes no resource id; image and imageResourceId are
	 * stored side by side, and only the eleven-, twelve- and thirteen-argument constructors can
	 * set both.
	 */
	public int imageResourceId;
	public String value;
	public String index;
	public Class<?> detailClass;
	public Object detailData;
	public String detailTitle;
	/**
	 * detailExternalURL, detailFragment, detailClassName, detailTask, cacheFragment, isDisabled,
	 * useImageTint and isFaded are never set by a constructor, so they stay null or false until
	 * assigned on the instance.
	 */
	public String detailExternalURL;
	public String detailUpdateEvent;
	public EventDispatcher detailUpdateObject;
	public BaseFragment detailFragment;
	public String detailClassName;
	public TaskUtils.ITask detailTask;
	public boolean cacheFragment;
	public boolean isDisabled;
	/**
	 * Only the two segmentHeader factories set this to true.
	 */
	public boolean isSegmentHeader;
	public boolean useImageTint;
	public boolean isFaded;
    /**
     * backgroundColor, imageURL and viewResource are not touched by any constructor, so they start
     * at 0, null and 0.
     */
    public int backgroundColor;
    public String imageURL;
    public int viewResource = 0;
    public String navigationTag;
	
	/**
	 * Decides for a given search string whether an item matches; the item itself is passed in, so
	 * one handler can be shared by many items.
	 */
	public interface IncludeItemInSearchHandler
	{
		public boolean includeItemInSearch (BaseArrayAdapterItem itemToTest, String searchString);
	}
	/**
	 * Only the constructors that take an IncludeItemInSearchHandler set this; every other path
	 * leaves it null.
	 */
	public IncludeItemInSearchHandler includeItemInSearchHandler;

	/**
	 * Builds a header row carrying only title and subtitle, with isSegmentHeader raised after
	 * construction.
	 */
	public static BaseArrayAdapterItem segmentHeader(String title, String subtitle)
	{
		BaseArrayAdapterItem item = new BaseArrayAdapterItem(title, subtitle, null, null, null, 0, null, null, null, null, null);
		item.isSegmentHeader = true;
		return item;
	}

	/**
	 * Header variant that also carries detail class, data and an update dispatcher and event, so a
	 * header can lead to a detail screen like a normal row; detailTitle stays null.
	 */
	public static BaseArrayAdapterItem segmentHeader(String title, String subtitle, Class<?> detailClass, Object detailData, EventDispatcher detailUpdateObject, String detailUpdateEvent)
	{
		BaseArrayAdapterItem item = new BaseArrayAdapterItem(title, subtitle, null, null, null, 0, detailClass, detailData, null, detailUpdateObject, detailUpdateEvent);
		item.isSegmentHeader = true;
		return item;
	}

	public BaseArrayAdapterItem()
	{
		this(null, null, null, null, null, 0, null, null, null, null, null);
	}

	public BaseArrayAdapterItem(String title)
	{
		this(title, null, null, null, null, 0, null, null, null, null, null);
	}

	/**
	 * Overloads of this arity are chosen by the static type of the third argument, Class or
	 * String, so a bare null there does not compile and must be cast.
	 */
	public BaseArrayAdapterItem(String title, int imageResourceId, Class<?> detailClass)
	{
		this(title, null, null, null, null, imageResourceId, detailClass, null, null, null, null);
	}

	public BaseArrayAdapterItem(String title, int imageResourceId, String value)
	{
		this(title, null, value, null, null, imageResourceId, null, null, null, null, null);
	}

	public BaseArrayAdapterItem(String title, int imageResourceId, Class<?> detailClass, Object detailData)
	{
		this(title, null, null, null, null, imageResourceId, detailClass, detailData, null, null, null);
	}

    public BaseArrayAdapterItem(String title, int imageResourceId, Class<?> detailClass, Object detailData, String navigationTag)
    {
        this(title, null, null, null, null, imageResourceId, detailClass, detailData, null, null, null, navigationTag);
    }

	public BaseArrayAdapterItem(String title, int imageResourceId, Class<?> detailClass, Object detailData, EventDispatcher detailUpdateObject, String detailUpdateEvent)
	{
		this(title, null, null, null, null, imageResourceId, detailClass, detailData, null, detailUpdateObject, detailUpdateEvent);
	}

	public BaseArrayAdapterItem(String title, String subtitle, Class<?> detailClass, Object detailData, String detailTitle)
	{
		this(title, subtitle, null, null, null, 0, detailClass, detailData, detailTitle, null, null);
	}

	/**
	 * Selected over the (String, String, String) overload only when the third argument is an int;
	 * a String third argument becomes the value instead.
	 */
	public BaseArrayAdapterItem(String title, String subtitle, int imageResourceId)
	{
		this(title, subtitle, null, null, null, imageResourceId, null, null, null, null, null);
	}

    public BaseArrayAdapterItem(String title, String subtitle, int imageResourceId, Class<?> detailClass, Object detailData)
    {
        this(title, subtitle, null, null, null, imageResourceId, detailClass, detailData, null, null, null);
    }

	public BaseArrayAdapterItem(String title, String subtitle, int imageResourceId, Class<?> detailClass, Object detailData, String navigationTag)
	{
		this(title, subtitle, null, null, null, imageResourceId, detailClass, detailData, null, null, null, navigationTag);
	}

	public BaseArrayAdapterItem(String title, String subtitle, Drawable image, Class<?> detailClass, Object detailData)
	{
		this(title, subtitle, null, null, image, 0, detailClass, detailData, null, null, null);
	}

	public BaseArrayAdapterItem(String title, String subtitle, Drawable image, Class<?> detailClass, Object detailData, String navigationTag)
	{
		this(title, subtitle, null, null, image, 0, detailClass, detailData, null, null, null, navigationTag);
	}

	public BaseArrayAdapterItem(String title, String subtitle, String value, Drawable image, Class<?> detailClass, Object detailData)
	{
		this(title, subtitle, value, null, image, 0, detailClass, detailData, null, null, null);
	}

	public BaseArrayAdapterItem(String title, String subtitle, String value)
	{
		this(title, subtitle, value, null, null, 0, null, null, null, null, null);
	}

	public BaseArrayAdapterItem(String title, String subtitle, String value, Drawable image)
	{
		this(title, subtitle, value, null, image, 0, null, null, null, null, null);
	}

	/**
	 * Competes with the Drawable overload of the same arity; a null fourth argument must be cast
	 * to String or Drawable.
	 */
	public BaseArrayAdapterItem(String title, String subtitle, String value, String index)
	{
		this(title, subtitle, value, index, null, 0, null, null, null, null, null);
	}

	public BaseArrayAdapterItem(String title, String subtitle, String value, Class<?> detailClass, Object detailData)
	{
		this(title, subtitle, value, null, null, 0, detailClass, detailData, null, null, null);
	}

	public BaseArrayAdapterItem(String title, String subtitle, String value, int imageResourceId, Class<?> detailClass, Object detailData, String detailTitle)
	{
		this(title, subtitle, value, null, null, imageResourceId, detailClass, detailData, detailTitle, null, null);
	}
	
	public BaseArrayAdapterItem(String title, String subtitle, String value, int imageResourceId, Class<?> detailClass, Object detailData, String detailTitle, EventDispatcher detailUpdateObject, String detailUpdateEvent)
	{
		this(title, subtitle, value, null, null, imageResourceId, detailClass, detailData, detailTitle, detailUpdateObject, detailUpdateEvent);
	}

	public BaseArrayAdapterItem(String title, String subtitle, String value, String index, Drawable image, Class<?> detailClass, Object detailData, String detailTitle)
	{
		this(title, subtitle, value, index, image, 0, detailClass, detailData, detailTitle, null, null);
	}

	/**
	 * Sets the search handler but passes null for the update dispatcher, event and navigation tag.
	 */
	public BaseArrayAdapterItem(String title, String subtitle, String value, String index, Drawable image, Class<?> detailClass, Object detailData, String detailTitle, IncludeItemInSearchHandler includeItemInSearchHandler)
	{
		this(title, subtitle, value, index, image, 0, detailClass, detailData, detailTitle, null, null, includeItemInSearchHandler, null);
	}

	/**
	 * Eleven-argument form that many overloads use; it passes null for the search handler and
	 * navigation tag.
	 */
	public BaseArrayAdapterItem(String title, String subtitle, String value, String index, Drawable image, int imageResourceId, Class<?> detailClass, Object detailData, String detailTitle, EventDispatcher detailUpdateObject, String detailUpdateEvent)
	{
		this(title, subtitle, value, index, image, imageResourceId, detailClass, detailData, detailTitle, detailUpdateObject, detailUpdateEvent, null, null);
	}


    public BaseArrayAdapterItem(String title, String subtitle, String value, String index, Drawable image, int imageResourceId, Class<?> detailClass, Object detailData, String detailTitle, EventDispatcher detailUpdateObject, String detailUpdateEvent, String navigationTag)
    {
        this(title, subtitle, value, index, image, imageResourceId, detailClass, detailData, detailTitle, detailUpdateObject, detailUpdateEvent, null, navigationTag);
    }
	
	/**
	 * Every other constructor reaches this one, directly or through the eleven- or twelve-argument
	 * forms; it stores each argument as given with no checks, so null titles and images are
	 * accepted.
	 */
	public BaseArrayAdapterItem(String title, String subtitle, String value, String index, Drawable image, int imageResourceId, Class<?> detailClass, Object detailData, String detailTitle, EventDispatcher detailUpdateObject, String detailUpdateEvent, IncludeItemInSearchHandler includeItemInSearchHandler, String navigationTag)
	{
		this.title = title;
		this.subtitle = subtitle;
		this.image = image;
		this.imageResourceId = imageResourceId;
		this.index = index;
		this.value = value;
		this.detailClass = detailClass;
		this.detailData = detailData;
		this.detailTitle = detailTitle;
		this.detailUpdateObject = detailUpdateObject;
		this.detailUpdateEvent = detailUpdateEvent;
		this.includeItemInSearchHandler = includeItemInSearchHandler;
        this.navigationTag = navigationTag;
	}

    /**
     * Returns the title as the item's string form, which is null for items built without one.
     */
    public String toString()
    {
        return title;
    }
}
