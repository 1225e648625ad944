/*
 * Title bar built from an inflated layout; every button and the text view are looked up by id each
 * time they are needed. Which left-side buttons show follows from two flags, goBackEnabled and
 * useRacesButton, applied in updateButtons. Each setter changes its flag and re-applies the
 * buttons only on a real change. refreshIcons loads the sponsor images for the upper-left and
 * upper-right slots, and the upper-right request gets a delegate that calls refreshIcons again
 * when its image arrives. The title string is kept in a field and copied to the text view by
 * updateTitle.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

public class TitleBarView extends FrameLayout
{
	private String title;
	private Drawable leftIcon = null;
	private boolean _goBackEnabled = false;
	private boolean _useRacesButton = false;
	private IEventListener _searchEventListener = null;
	/**
	 * Static, so one value applies to every title bar. It is used for the races button only while
	 * both back and races are on; INVISIBLE keeps the button's space, while GONE would let the
	 * rest of the row move into it.
	 */
	public static int sHideRacesButtonUsingValue = View.INVISIBLE;

	public TitleBarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context);
	}

	public TitleBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public TitleBarView(Context context)
	{
		super(context);
		initView(context);
	}
	
	public MediaRouteButton getMediaRouteButton() {
		return (MediaRouteButton)this.findViewById(R.id.media_route_button);
	}

	/**
	 * Does nothing when either the cast button or the buttons container is not found.
	 */
	public void removeMediaRouteButton() {
		MediaRouteButton btn = (MediaRouteButton)this.findViewById(R.id.media_route_button);
		ViewGroup parent = (LinearLayout)this.findViewById(R.id.title_bar_view_buttons);
		if (parent != null && btn != null) {
			parent.removeView(btn);
		}
	}

	public void refreshIcons()
	{
		// The same upper-left icon goes on both left slots. Which one shows is decided in
		// updateButtons, run again at the end, as a sponsor's icon may come after the first layout.
		leftIcon = SponsorHelper.imageForUpperLeft(null);
		
		ImageView img = getLeftLeftButton();
		img.setImageDrawable(leftIcon);
		
		img = getLeftRightButton();
		img.setImageDrawable(leftIcon);
		
		img = getRightButton();
		// Each call passes a new delegate, and that delegate's callback calls refreshIcons again,
		// which requests the image once more.
		Drawable bmp = SponsorHelper.imageForUpperRight(new UpperRightDelegate());
		img.setImageDrawable(bmp);		
		updateButtons(false);
	}
	
	private void initView(Context context)
	{
		// Inflated without a parent, then added with full width and wrapped height.
		View view = LayoutInflater.from(context).inflate(R.layout.title_bar_view_layout, null);
		addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		// During construction the title is still null, so the text view starts empty.
		updateTitle();
		
		// Passing true makes updateButtons call refreshIcons, which ends with
		// updateButtons(false); the false stops that from recursing.
		updateButtons(true);
	}

	/**
	 * Example: back and races both on gives back visible, races set by sHideRacesButtonUsingValue,
	 * left-left gone, and left-right shown only if an icon loaded. Both off gives back invisible,
	 * races gone, left-left visible and left-right gone.
	 */
	private void updateButtons(boolean includeIcons)
	{
		if (includeIcons)
		{
			refreshIcons();
		}

		// Back button
		getBackButton().setVisibility(_goBackEnabled ? View.VISIBLE : View.INVISIBLE);

		// Races button
		getRacesButton().setVisibility(_useRacesButton ? (_goBackEnabled ? sHideRacesButtonUsingValue : View.VISIBLE) : View.GONE);

		// Left button - Left Left
		getLeftLeftButton().setVisibility(_useRacesButton || _goBackEnabled ? View.GONE : View.VISIBLE);

		// Left button - Left Right
		getLeftRightButton().setVisibility(_useRacesButton && leftIcon != null ? View.VISIBLE : View.GONE);
	}
		
	/**
	 * A failed update leaves the current drawable in place.
	 */
	private class UpperRightDelegate implements SponsorHelper.ImageUpdateDelegate
	{
		@Override
		public void imageUpdated(Drawable bmp)
		{
			refreshIcons();
		}
		
		@Override
		public void imageUpdateFailed()
		{ 
		}
	}

	public boolean getGoBackEnabled()
	{
		return _goBackEnabled;
	}

	/**
	 * Unchanged values return early, so no extra layout work is done.
	 */
	public void setGoBackEnabled(boolean goBackEnabled)
	{
		if (goBackEnabled == _goBackEnabled)
			return;
		
		_goBackEnabled = goBackEnabled;
		
		updateButtons(false);
	}
	
	public void setUseRacesButton(boolean useRacesButton)
	{
		if (useRacesButton == _useRacesButton)
			return;
		
		_useRacesButton = useRacesButton;
		
		// true reloads the icons as well, since the left-right slot depends on leftIcon.
		updateButtons(true);
	}
	
	public void setSearchEventListener(IEventListener listener)
	{
		_searchEventListener = listener;
		
		ImageView view = getSearchButton();
		// If the layout has no search button, the listener is still stored but nothing is shown.
		if (view != null)
		{
			if (_searchEventListener != null)
			{
				view.setVisibility(View.VISIBLE);
				
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The field is read at click time, and clearing the listener also removes
						// this click handler, so it is never called with null.
						_searchEventListener.handleEvent(new Event(""));
					}
				});
			}
			else
			{
				view.setVisibility(View.GONE);
				view.setOnClickListener(null);
			}
		}
	}
	
	/*
	 * Accessors
	 */
	public ImageView getBackButton() {
		return (ImageView)findViewById(R.id.title_bar_view_layout_back_button);
	}
	
	public ImageView getRacesButton() {
		return (ImageView)findViewById(R.id.title_bar_view_layout_races_button);
	}
	
	public View getBackFrame() {
		return findViewById(R.id.title_bar_view_left_side);
	}
	
	public View getTitleView() {
		return findViewById(R.id.title_bar_view_layout_text);
	}

	public ImageView getLeftButton() {
		// The Left Left button, or the Left Right one that shows the icon beside the races button
		return _useRacesButton ? getLeftRightButton() : getLeftLeftButton();
	}

	private ImageView getLeftLeftButton() {
		return (ImageView)findViewById(R.id.title_bar_view_layout_left_image);
	}

	private ImageView getLeftRightButton() {
		return (ImageView)findViewById(R.id.title_bar_view_layout_left_right_image);
	}

	public ImageView getRightButton() {
		return (ImageView)findViewById(R.id.title_bar_view_layout_right_image);
	}
	
	public ImageView getSearchButton() {
		return (ImageView)findViewById(R.id.title_bar_view_layout_search_image);
	}
	
	/*
	 * Mutators
	 */	
	public void setTitle(String title)
	{
		this.title = title;
		updateTitle();
	}
	
	/*
	 * Implementation
	 */
	protected void updateTitle()
	{
		// Without the text view, the title is only stored.
		TextView tv = (TextView)findViewById(R.id.title_bar_view_layout_text);
		if (tv != null)
		{
			tv.setText(title);
			
			// Background and text colour are set again on every title change.
			tv.setBackgroundColor(Color.TRANSPARENT);
			tv.setTextColor(ResourceUtils.getColor(R.color.title_bar_title));
		}
	}

}
