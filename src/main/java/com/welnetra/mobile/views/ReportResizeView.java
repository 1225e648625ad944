package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

/**
 * Invisible view placed in a layout only to report its size changes. Every change of size, the
 * first layout included, dispatches Resized, so tab bars can measure themselves again.
 */
public class ReportResizeView extends View implements IEventDispatcher {

	public static final String Resized = "ReportResizeView_Resized";

	private EventDispatcher eventDispatcher = new EventDispatcher();

	public ReportResizeView(Context context) {
		super(context);
	}

	public ReportResizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReportResizeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		eventDispatcher.dispatchEvent(Resized);
	}

	@Override
	public void addEventListener(String type, IEventListener listener) {
		eventDispatcher.addEventListener(type, listener);
	}

	@Override
	public void removeEventListener(String type, IEventListener listener) {
		eventDispatcher.removeEventListener(type, listener);
	}

	public void removeAllListeners() {
		eventDispatcher.removeAllListeners();
	}
}
