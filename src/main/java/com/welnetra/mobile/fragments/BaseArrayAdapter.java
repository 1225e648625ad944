/*
 * Binds a list of items into list rows, reading titles, subtitles, icons, values and flags from
 * items that are BaseArrayAdapterItem and falling back to empty or default values for any other
 * type. getView first returns a thin placeholder or a divider for special cases, otherwise reuses
 * or inflates a row and fills its known child views in a fixed order. A local useIndex flag
 * carries through that order: it is set by the index text and the icon choice, and then decides
 * the left box and center spacer. The filter snapshots the list into originalObjects once and
 * rebuilds objects from that snapshot on every search.
 */
package com.welnetra.mobile.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.URLImageView;

import java.util.ArrayList;
import java.util.List;

public class BaseArrayAdapter<T> extends ArrayAdapter<T>
{
    /**
     * Static, so changing it affects every adapter built afterwards through the constructors that
     * take no layout id.
     */
    public static int baseViewResource = R.layout.base_item_layout;
    /**
     * Default row layout; an item can override it through getViewResource, and a value of 0 or
     * less makes row inflation return null so getView yields a bare View.
     */
    public int viewResource;
    /**
     * Color resources are stored as ids and resolved on each bind, in getTitleColor and the header
     * background step of getView.
     */
    public int titleColorResource = R.color.base_item_title;
    public int imageTintColorResource = R.color.base_item_image_tint;
    public int headerBackgroundColorResource = R.color.base_item_header;
    public int headerTitleColorResource = R.color.base_item_header_text;
    public int disabledTitleColorResource = R.color.base_item_disabled_title;
    /**
     * Used only for items that are not BaseArrayAdapterItem: when set, every such item shows the
     * chevron disclosure.
     */
    public Class detailClass = null;
    /**
     * Applied only inside getItem, so every method that reads items through getItem, including
     * isEnabled and getView, sees the reversed order.
     */
    public boolean reverseOrder = false;
    public boolean useImageTint = false;
    /**
     * Only values above 0 are applied, and only to icons loaded from a URL.
     */
    public int imageBackgroundColorResource = 0;
    public boolean clearImageBackgroundOnLoad = false;
    /**
     * Same list handed to the superclass constructor, so the filter's clear and addAll on it
     * change what the adapter shows.
     */
    public List<T> objects;
    /**
     * Stays null until the first filtering run, then holds the full unfiltered contents for all
     * later runs.
     */
    public List<T> originalObjects;
    /**
     * When true, the class of the first usable row is recorded in convertViewType; when false,
     * convertViewType stays null and every call inflates a fresh row.
     */
    protected boolean allViewsAreSameType = true;
    private Class<?> convertViewType;
    /**
     * Makes getView bind the standard child ids even when the layout is neither of the two
     * built-in item layouts.
     */
    protected boolean useDefaultSetters = false;

    public BaseArrayAdapter(Context context, int viewResource, List<T> objects)
    {
        super(context, viewResource, objects);
        this.viewResource = viewResource;
        this.objects = objects;
    }

    public BaseArrayAdapter(Context context, int viewResource, List<T> objects, boolean useImageTint)
    {
        super(context, viewResource, objects);
        this.viewResource = viewResource;
        this.objects = objects;
        this.useImageTint = useImageTint;
    }

    /**
     * The boolean's position, before or after the list, decides whether it means useDefaultSetters
     * or useImageTint.
     */
    public BaseArrayAdapter(Context context, int viewResource, boolean useDefaultSetters, List<T> objects)
    {
        super(context, viewResource, objects);
        this.viewResource = viewResource;
        this.useDefaultSetters = useDefaultSetters;
        this.objects = objects;
    }

    public BaseArrayAdapter(Context context, int viewResource, boolean useDefaultSetters, List<T> objects, boolean useImageTint)
    {
        super(context, viewResource, objects);
        this.viewResource = viewResource;
        this.useDefaultSetters = useDefaultSetters;
        this.objects = objects;
        this.useImageTint = useImageTint;
    }

    /**
     * Uses the static baseViewResource as it stands at construction time.
     */
    public BaseArrayAdapter(Context context, List<T> objects)
    {
        this(context, baseViewResource, objects);
    }

    public BaseArrayAdapter(Context context, List<T> objects, boolean useImageTint)
    {
        this(context, baseViewResource, objects);
        this.useImageTint = useImageTint;
    }

    /**
     * With reverseOrder and 5 items, position 0 maps to index 4 and position 4 to index 0.
     */
    @Override
    public T getItem(int position)
    {
        if (reverseOrder) {
            position = (getCount() - position - 1);
        }

        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Out-of-range positions get a 1-pixel-high empty row instead of an exception from the
        // superclass.
        if (position < 0 || position > getCount() - 1) {
            View emptyView = new View(getContext());
            emptyView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
            return emptyView;
        }

        View base = convertView;
        T item = getItem(position);

        if (item == null) {
            View emptyView = new View(getContext());
            emptyView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
            return emptyView;
        }

        // A title of exactly "-" turns the item into a divider; at density 2 its height is 1.5 * 2
        // = 3 px, at density 1.5 it truncates from 2.25 to 2 px.
        if (getTitle(item) != null && getTitle(item).equals("-")) {
            View divider = new View(getContext());
            int height = (int) (1.5 * ResourceUtils.getDensity());
            divider.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
            divider.setBackgroundColor(ResourceUtils.getColor(R.color.base_list_divider));
            return divider;
        }

        int viewResource = this.getViewResource(item);

        // A recycled view is reused only after a row class has been recorded and the recycled view
        // is an instance of it, so dividers and placeholders are never reused as rows.
        boolean shouldCreateNewView = (convertViewType == null || convertView == null || !convertViewType.isInstance(convertView));

        if (shouldCreateNewView) {
            base = this.getView(parent, viewResource);
        }

        // Null here means the layout id was 0 or less.
        if (base == null) {
            return new View(getContext());
        }

        // Faded items draw their text and icons at half opacity; the same alpha is applied to each
        // bound child.
        float alpha = (getFaded(item)) ? 0.5f : 1.0f;

        if (this.allViewsAreSameType && convertViewType == null) {
            convertViewType = base.getClass();
        }

        // Rows from other layouts are not bound here and fall through to the plain View returned
        // at the end, unless useDefaultSetters is on.
        if (viewResource == R.layout.base_item_layout || viewResource == R.layout.multiline_title_item_layout || useDefaultSetters) {
            // Each binding step has its own try, so a child with an unexpected view type only
            // skips that step while later steps still run.
            try {
                TextView titleView = ((TextView) base.findViewById(R.id.base_item_title));
                if (titleView != null) {
                    String title = getTitle(item);
                    // Empty or null titles are written as "" so a recycled row never keeps the
                    // previous item's text.
                    if (title != null && title.length() > 0) {
                        titleView.setText(title);
                    } else {
                        titleView.setText("");
                    }

                    int color = this.getTitleColor(item);
                    // A color of 0 leaves the view's current text color unchanged.
                    if (color != 0) {
                        titleView.setTextColor(color);
                    }

                    // Headers and normal titles read separate style strings; only the exact value
                    // "bold" gives bold, any other non-empty value gives normal.
                    String textstyle = ResourceUtils.getResourceString((getIsSegmentHeader(item)) ? R.string.base_item_header_textstyle : R.string.base_item_title_textstyle);
                    if (textstyle != null && textstyle.length() > 0) {
                        titleView.setTypeface(null, (textstyle.equals("bold")) ? Typeface.BOLD : Typeface.NORMAL);
                    }

                    titleView.setAlpha(alpha);
                }
            } catch (Exception e) {
                // do nothing
            }

            try {
                TextView subtitleView = ((TextView) base.findViewById(R.id.base_item_subtitle));
                if (subtitleView != null) {
                    // A spannable subtitle from a subclass takes precedence; the plain subtitle is
                    // read only when it returns null.
                    SpannableString spannableSubtitle = this.getSpannableSubtitle(item);
                    if (spannableSubtitle != null) {
                        subtitleView.setText(spannableSubtitle);
                        subtitleView.setVisibility(View.VISIBLE);
                    } else {
                        String subtitle = getSubtitle(item);
                        if (subtitle != null && subtitle.length() > 0) {
                            subtitleView.setText(subtitle);
                            subtitleView.setVisibility(View.VISIBLE);
                        } else {
                            // The subtitle view is hidden when empty, so the title row takes its
                            // space.
                            subtitleView.setText("");
                            subtitleView.setVisibility(View.GONE);
                        }
                    }

                    subtitleView.setAlpha(alpha);
                }
            } catch (Exception e) {
                // do nothing
            }

            // Also set when the big icon is shown; controls the left box and the center spacer
            boolean useIndex = false;
            try {
                TextView indexView = ((TextView) base.findViewById(R.id.base_item_index));
                if (indexView != null) {
                    String index = getIndex(item);
                    if (index != null && index.length() > 0) {
                        indexView.setText(index);
                        useIndex = true;
                    } else {
                        indexView.setText("");
                    }

                    indexView.setAlpha(alpha);
                }
            } catch (Exception e) {
                // do nothing
            }

            // Both icons are reset before binding because a recycled row may still hold the
            // previous item's image, tint and visibility.
            try {
                URLImageView icon = ((URLImageView) base.findViewById(R.id.base_item_icon));
                if (icon != null) {
                    icon.setColorFilter(null);
                    icon.setAlpha(alpha);
                    icon.setImageURL(null);
                    icon.setImageDrawable(null);
                    icon.setVisibility(View.GONE);
                }

                URLImageView smallIcon = ((URLImageView) base.findViewById(R.id.base_item_icon_small));
                if (smallIcon != null) {
                    smallIcon.setColorFilter(null);
                    smallIcon.setAlpha(alpha);
                    smallIcon.setImageURL(null);
                    smallIcon.setImageDrawable(null);
                    smallIcon.setVisibility(View.GONE);
                }

                String imageURL = getImageURL(item);
                Drawable image = getImage(item);

                // With an index shown, the image goes into the small icon; without one, it goes
                // into the large icon and useIndex becomes true, so the left box shows and the
                // center spacer hides.
                if ((imageURL != null && imageURL.length() > 0) || image != null) {
                    URLImageView currentIcon = (useIndex) ? smallIcon : icon;
                    if (currentIcon != null) {
                        if (currentIcon == icon) {
                            useIndex = true;
                        }
                        // A URL wins over a drawable; the drawable is passed along with the URL,
                        // and tinting applies only on the drawable-only path.
                        if (imageURL != null && imageURL.length() > 0) {
                            if (this.imageBackgroundColorResource > 0) {
                                currentIcon.setBackgroundColor(getContext().getColor(this.imageBackgroundColorResource));
                            }

                            if (this.clearImageBackgroundOnLoad) {
                                currentIcon.clearBackgroundOnLoad = true;
                            }

                            currentIcon.setImageURL(imageURL, null, image);
                            currentIcon.setVisibility(View.VISIBLE);
                        } else if (image != null) {
                            // Tint is used when the item or the adapter asks for it, and is
                            // skipped when the resolved color is 0.
                            int tintColor = (this.getUseImageTint(item)) ? getContext().getColor(imageTintColorResource) : 0;
                            if (tintColor != 0) {
                                currentIcon.setColorFilter(tintColor);
                            }

                            currentIcon.setImageDrawable(image);
                            currentIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {
                // do nothing
            }

            try {
                ViewGroup leftBox = ((ViewGroup) base.findViewById(R.id.base_item_left_box));
                if (leftBox != null) {
                    // Visible when either an index or a large icon was set above.
                    leftBox.setVisibility((useIndex) ? View.VISIBLE : View.GONE);
                }

                TextView valueView = ((TextView) base.findViewById(R.id.base_item_value));
                if (valueView != null) {
                    String value = getValue(item);
                    if (value != null && value.length() > 0) {
                        valueView.setText(value);
                        valueView.setVisibility(View.VISIBLE);
                    } else {
                        valueView.setText("");
                        valueView.setVisibility(View.GONE);
                    }

                    valueView.setAlpha(alpha);
                }

                ImageView disclosureView = ((ImageView) base.findViewById(R.id.base_item_disclosure));
                if (disclosureView != null) {
                    // Detail navigation takes priority over an external URL, so an item with both
                    // shows the chevron.
                    if (this.getHasDetailFragment(item) || this.getHasDetailClass(item)) {
                        disclosureView.setImageResource(R.drawable.disclosure_chevron);
                        disclosureView.setVisibility(View.VISIBLE);
                    } else if (this.getExternalURL(item) != null && this.getExternalURL(item).length() > 0) {
                        disclosureView.setImageResource(R.drawable.disclosure_external);
                        disclosureView.setVisibility(View.VISIBLE);
                    } else {
                        disclosureView.setVisibility(View.GONE);
                    }

                    View gapView = base.findViewById(R.id.base_item_value_disclosure_gap);
                    // The gap appears only when both the value and the disclosure are visible, for
                    // example value "3" with a chevron; with either one hidden it collapses.
                    if (gapView != null && valueView != null) {
                        if (valueView.getVisibility() == View.VISIBLE && disclosureView.getVisibility() == View.VISIBLE) {
                            gapView.setVisibility(View.VISIBLE);
                        } else {
                            gapView.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                // do nothing
            }

            try {
                View centerSpacer = base.findViewById(R.id.base_item_center_box_spacer);
                if (centerSpacer != null) {
                    centerSpacer.setVisibility((useIndex) ? View.GONE : View.VISIBLE);
                }
            } catch (Exception e) {
                // do nothing
            }

            try {
                // Headers always use the header color, while other items use their own color,
                // including 0 for items that are not BaseArrayAdapterItem.
                int backgroundColor = this.getBackgroundColor(item);
                if (this.getIsSegmentHeader(item)) {
                    base.setBackgroundColor(ResourceUtils.getColor(headerBackgroundColorResource));
                } else {
                    base.setBackgroundColor(backgroundColor);
                }
            } catch (Exception e) {
                // do nothing

            }

            return base;
        }

        // Reached only for layouts that are not bound above, giving an empty row.
        return new View(getContext());
    }

    /**
     * Inflates without attaching to the parent, since the list adds the returned row itself;
     * returns null for ids of 0 or less.
     */
    protected View getView(ViewGroup parent, int viewResource)
    {
        if (viewResource > 0) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(viewResource, parent, false);
        } else {
            return null;
        }
    }

    /**
     * Goes through getItem, so reversal applies; only items marked disabled report false.
     */
    @Override
    public boolean isEnabled(int position)
    {
        T item = this.getItem(position);
        return (!getDisabled(item));
    }

    /**
     * Headers are ignored unless they lead somewhere through a detail class, fragment or class
     * name; disabled items are always ignored.
     */
    public boolean shouldIgnoreClicks(T item)
    {
        if (this.getDisabled(item)) {
            return true;
        } else if (this.getIsSegmentHeader(item) && !this.getHasDetailClass(item) && !this.getHasDetailFragment(item) && !this.getHasDetailClassName(item)) {
            return true;
        }

        return false;
    }

    /**
     * An item's own layout wins only when it is above 0; otherwise the adapter's layout is used.
     */
    protected int getViewResource(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object)) {
            int viewResource = ((BaseArrayAdapterItem) object).viewResource;
            if (viewResource > 0) {
                return viewResource;
            }
        }

        return this.viewResource;
    }

    /**
     * Checked only in shouldIgnoreClicks; the disclosure icon in getView does not look at it.
     */
    private boolean getHasDetailClassName(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object) && ((BaseArrayAdapterItem) object).detailClassName != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For BaseArrayAdapterItem only the item's own class counts; other items fall back to the
     * adapter's detailClass.
     */
    private boolean getHasDetailClass(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object)) {
            return !(((BaseArrayAdapterItem) object).detailClass == null);
        } else {
            return !(this.detailClass == null);
        }
    }

    private boolean getHasDetailFragment(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object) && ((BaseArrayAdapterItem) object).detailFragment != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Items that are not BaseArrayAdapterItem get "", which is never treated as a divider and
     * matches no search.
     */
    protected String getTitle(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object)) {
            return ((BaseArrayAdapterItem) object).title;
        } else {
            return "";
        }
    }

    /**
     * Header color comes first, then disabled, then the normal title color, so a disabled header
     * still uses the header color.
     */
    protected int getTitleColor(T item)
    {
        if (this.getIsSegmentHeader(item)) {
            return ResourceUtils.getColor(headerTitleColorResource);
        } else if (this.getDisabled(item)) {
            return ResourceUtils.getColor(disabledTitleColorResource);
        } else {
            return ResourceUtils.getColor(titleColorResource);
        }
    }

    protected String getSubtitle(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object)) {
            return ((BaseArrayAdapterItem) object).subtitle;
        } else {
            return "";
        }
    }

    protected int getBackgroundColor(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object)) {
            return ((BaseArrayAdapterItem) object).backgroundColor;
        } else {
            return 0;
        }
    }

    protected String getValue(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object)) {
            return ((BaseArrayAdapterItem) object).value;
        } else {
            return "";
        }
    }

    protected String getIndex(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object)) {
            return ((BaseArrayAdapterItem) object).index;
        } else {
            return "";
        }
    }

    /**
     * The item's drawable wins over its resource id; a resource id of 0 or less gives null.
     */
    protected Drawable getImage(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object)) {
            Drawable image = ((BaseArrayAdapterItem) object).image;
            if (image != null) {
                return image;
            }
        }

        int resourceId = this.getImageResourceId(object);
        if (resourceId > 0) {
            return ResourceUtils.getResourceDrawable(resourceId);
        }
        return null;
    }

    /**
     * Returns the item's URL, or null for any other item type.
     */
    protected String getImageURL(T object)
    {
        String imageURL = null;

        if (BaseArrayAdapterItem.class.isInstance(object)) {
            imageURL = ((BaseArrayAdapterItem) object).imageURL;
            if (imageURL != null) {
                return imageURL;
            }
        }

        return imageURL;
    }

    protected int getImageResourceId(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object)) {
            return ((BaseArrayAdapterItem) object).imageResourceId;
        } else {
            return 0;
        }
    }

    protected boolean getIsSegmentHeader(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object)) {
            return ((BaseArrayAdapterItem) object).isSegmentHeader;
        } else {
            return false;
        }
    }

    protected boolean getDisabled(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object)) {
            return ((BaseArrayAdapterItem) object).isDisabled;
        } else {
            return false;
        }
    }

    protected boolean getFaded(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object)) {
            return ((BaseArrayAdapterItem) object).isFaded;
        } else {
            return false;
        }
    }

    public String getNavigationTag(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object)) {
            return ((BaseArrayAdapterItem) object).navigationTag;
        } else {
            return null;
        }
    }

    public String getExternalURL(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object)) {
            return ((BaseArrayAdapterItem) object).detailExternalURL;
        } else {
            return null;
        }
    }

    /**
     * An item can switch tinting on, but an item whose flag is false still inherits the
     * adapter-wide setting.
     */
    protected boolean getUseImageTint(T object)
    {
        if (BaseArrayAdapterItem.class.isInstance(object) && ((BaseArrayAdapterItem) object).useImageTint) {
            return true;
        }

        return this.useImageTint;
    }

    /**
     * An item-level handler replaces the default match entirely; otherwise the search terms must
     * contain a subword that starts with the constraint, ignoring case.
     */
    protected boolean includeItemInSearch(T object, String constraint)
    {
        if (BaseArrayAdapterItem.class.isInstance(object) && ((BaseArrayAdapterItem) object).includeItemInSearchHandler != null) {
            BaseArrayAdapterItem item = (BaseArrayAdapterItem) object;
            return item.includeItemInSearchHandler.includeItemInSearch(item, constraint);
        }

        String searchTerms = this.getSearchTerms(object);
        return (searchTerms != null) ? StringUtils.subwordStartsWithStringInsensitive(searchTerms, constraint) : false;
    }

    /**
     * Override point for searching on more than the title.
     */
    protected String getSearchTerms(T object)
    {
        return this.getTitle(object);
    }

    /**
     * Each call builds a new Filter, but all of them share objects and originalObjects.
     */
    @Override
    public Filter getFilter()
    {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                // The snapshot is taken once, under a lock on objects; later calls reuse it
                // instead of the filtered contents now held in objects.
                synchronized (objects) {
                    if (originalObjects == null) {
                        originalObjects = new ArrayList<>(objects);
                    }
                }

                ArrayList<T> values = new ArrayList();

                // Headers are never matched themselves but are held back and emitted before their
                // first matching item. Example: [H1, a, b, H2, c] with b and c matching gives [H1,
                // b, H2, c], and a header with no matches is dropped.
                if (constraint != null && constraint.length() > 0) {
                    T segmentHeader = null;

                    for (T item : originalObjects) {
                        if (BaseArrayAdapterItem.class.isInstance(item) && ((BaseArrayAdapterItem) item).isSegmentHeader) {
                            segmentHeader = item;
                            continue;
                        }

                        // The constraint is lowercased before matching, so includeItemInSearch
                        // always receives lowercase text.
                        if (includeItemInSearch(item, constraint.toString().toLowerCase())) {
                            if (segmentHeader != null) {
                                values.add(segmentHeader);
                                segmentHeader = null;
                            }

                            values.add(item);
                        }
                    }
                } else {
                    // A null or empty constraint restores every item from the snapshot, headers
                    // included.
                    values.addAll(originalObjects);
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = values;
                filterResults.count = values.size();
                return filterResults;
            }

            @SuppressLint("NotifyDataSetChanged")
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Replaces the contents of the shared list in place rather than assigning a new
                // list, so the superclass keeps seeing the same object.
                objects.clear();
                objects.addAll((ArrayList<T>) results.values);

                // An empty result invalidates the data set instead of reporting a change.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Returns null here so getView uses the plain subtitle; subclasses return a value to take
     * precedence.
     */
    protected SpannableString getSpannableSubtitle(T object)
    {
        return null;
    }
}
