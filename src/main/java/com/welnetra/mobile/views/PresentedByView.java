package com.welnetra.mobile.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.IDrawableClient;

/**
 * "Presented by" strip above a sponsored fragment: the sponsor text followed by the sponsor
 * image. It is hidden while it has neither, and a tap opens the sponsor URL when there is one.
 * The image may arrive later through setDrawable, once the sponsor image cache has loaded it.
 */
public class PresentedByView extends FrameLayout implements IDrawableClient {

	private TextView textView;
	private ImageView imageView;
	private String sponsorURL;

	public PresentedByView(Context context) {
		super(context);
		initView(context);
	}

	public PresentedByView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PresentedByView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		textView = new TextView(context);
		textView.setTextColor(getResources().getColor(R.color.textColor));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		textView.setSingleLine(true);
		row.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// 30dp high, the width following the image's aspect ratio.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
		imageView = new ImageView(context);
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
		imageParams.setMargins(margin, margin / 2, margin, margin / 2);
		row.addView(imageView, imageParams);

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sponsorURL != null && sponsorURL.length() > 0) {
					BaseApplication.getInstance().navigateToURL(sponsorURL);
				}
			}
		});
		// Clickable only once a sponsor URL is set.
		setClickable(false);

		updateVisibility();
	}

	public void setSponsorImage(Drawable image) {
		imageView.setImageDrawable(image);
		imageView.setVisibility(image != null ? View.VISIBLE : View.GONE);
		updateVisibility();
	}

	public void setPresentedByText(String text) {
		textView.setText(text != null ? text : "");
		textView.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
		updateVisibility();
	}

	public void setSponsorURL(String url) {
		sponsorURL = url;
		setClickable(url != null && url.length() > 0);
	}

	/**
	 * Late delivery of the sponsor image.
	 */
	@Override
	public void setDrawable(Drawable drawable) {
		setSponsorImage(drawable);
	}

	private void updateVisibility() {
		boolean hasImage = imageView.getDrawable() != null;
		boolean hasText = textView.getText().length() > 0;
		setVisibility(hasImage || hasText ? View.VISIBLE : View.GONE);
	}
}
