/*
 * A MediaController that adds a "LIVE" label and a picture-in-picture button to the stock control
 * row. It reports back-key releases and pip taps as named events through an EventDispatcher.
 * Visibility asked for through showLive and showPip is remembered, so it also applies to views
 * created later in setAnchorView. The extras appear only after setAnchorView, and each call
 * inserts them again into the rebuilt controls.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Space;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

class MyMediaController extends MediaController implements IEventDispatcher {
	private TextView live;
	private ImageView pip;
	private boolean liveVisible;
	private boolean pipVisible;
	private EventDispatcher eventDispatcher;

	public MyMediaController(Context context) {
		super(context);
		liveVisible = false;
		pipVisible = false;
		eventDispatcher = new EventDispatcher();
		init();
	}

	private void init() {
		// The listener API needs Android 9, so on older versions no "BackKeyPressed" event is
		// sent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			addOnUnhandledKeyEventListener(new View.OnUnhandledKeyEventListener() {
				@Override
				public boolean onUnhandledKeyEvent(View view, KeyEvent event) {
					// Only the release of BACK is consumed and dispatched; every other key is
					// passed on.
					if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
						eventDispatcher.dispatchEvent("BackKeyPressed");
						return true;
					}
					return false;
				}
			});
		}
	}

	@Override
	public void addEventListener(String type, IEventListener listener) {
		eventDispatcher.addEventListener(type, listener);
	}
	@Override
	public void removeEventListener(String type, IEventListener listener) {
		eventDispatcher.removeEventListener(type, listener);
	}

	/**
	 * The flag is stored even before the label exists, so setAnchorView can apply it when it
	 * creates the label.
	 */
	public void showLive(boolean show) {
		liveVisible = show;
		if(live != null)
			live.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showPip(boolean show) {
		pipVisible = show;
		if(pip != null)
			pip.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setAnchorView(View view) {
		super.setAnchorView(view);

		ViewGroup controls;
		try {
			// Assumes the stock layout's first child holds the control row as its own first child.
			// Any mismatch throws, and the catch leaves the default controls.
			controls = (ViewGroup)((ViewGroup)getChildAt(0)).getChildAt(0);
			// Resulting row: a 10 px space, LIVE, a weighted space, the stock controls, a weighted
			// space, pip, and a 10 px space. The two weight-1 spaces share the leftover width
			// equally, which centres the stock buttons.
			controls.addView(new Space(getContext()), 0, new LinearLayout.LayoutParams(10, 1));

			if(live == null) {
				live = new TextView(getContext());
				live.setText("LIVE");
				live.setTypeface(null, Typeface.BOLD);
				live.setTextColor(Color.WHITE);
				live.setVisibility(liveVisible ? View.VISIBLE : View.GONE);
			}
			// Detaches the label from an earlier row, since a view that already has a parent
			// cannot be added again.
			if(live.getParent() != null) {
				((ViewGroup)live.getParent()).removeView(live);
			}
			controls.addView(live, 1);

			{
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 1);
				layoutParams.weight = 1;
				controls.addView(new Space(getContext()), 2, layoutParams);
			}
			{
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 1);
				layoutParams.weight = 1;
				controls.addView(new Space(getContext()), layoutParams);
			}
			if(pip == null) {
				pip = new ImageView(getContext());
				pip.setImageResource(R.drawable.adobe_video_pip_start);
				pip.setBackgroundColor(Color.TRANSPARENT);
				pip.setVisibility(pipVisible ? View.VISIBLE : View.GONE);

				pip.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Taps are only reported as "PipTouched"; entering picture-in-picture is
						// left to listeners.
						eventDispatcher.dispatchEvent("PipTouched");
					}
				});
			}

			if(pip.getParent() != null) {
				((ViewGroup)pip.getParent()).removeView(pip);
			}
			controls.addView(pip);

			controls.addView(new Space(getContext()), new LinearLayout.LayoutParams(10, 1));
		}
		catch (Exception e) {
			// Unexpected controller layout: keep the default controls
		}
	}
}
