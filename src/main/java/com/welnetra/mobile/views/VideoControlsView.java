/*
 * Frame layout that inflates the video controls layout into itself when built, whichever
 * constructor is used.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welnetra.mobile.library.R;

public class VideoControlsView extends FrameLayout {
	
	public VideoControlsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public VideoControlsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public VideoControlsView(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		// Inflated without a parent and then added with explicit params, so it fills the width and
		// wraps its content height.
		View view = LayoutInflater.from(context).inflate(R.layout.video_controls_view_layout, null);
		addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
