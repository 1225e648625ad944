/*
 * Shows a message that fades in, waits, then fades out and hides itself, telling optional
 * listeners. showToast first resets any toast still showing and registers the touched and done
 * listeners on a private dispatcher. It then fades alpha to 1 and, when that ends, uses TaskUtils
 * to schedule a fade back to 0 after the given duration. The end of the fade-out dispatches Done
 * and resets. A touch dispatches Touched and Done at once and resets, which cancels the wait timer
 * and removes every listener.
 */
package com.welnetra.mobile.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.Timer;

public class ToastView extends FrameLayout
{
	public final static String Touched = "touched";
	public final static String Done = "done";
	
	/**
	 * Fade times in milliseconds.
	 */
	private static final long showDuration = 500;
	private static final long hideDuration = 500;
	
	/**
	 * The wait between fades in milliseconds. A default toast stays about 500 + 3000 + 500 = 4000
	 * ms, and an extended one about 6000 ms.
	 */
	public final static long defaultDuration = 3000;
	public final static long extendedDuration = 5000;
	
	private View mainView;
	
	private EventDispatcher eventDispatcher = new EventDispatcher();
	/**
	 * Set by the first touch so later touch events of the same toast dispatch nothing; it is
	 * cleared again only by reset(true).
	 */
	private boolean touchHandled;

	private Timer waitTimer;
	
	public ToastView(Context context)
	{
		super(context);
		initView(context);
	}

	public ToastView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}
	
	public ToastView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context);
	}
	
	private void initView(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		mainView = inflater.inflate(R.layout.toast_view_layout, null);
	
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		
		addView(mainView, lp);
		
		mainView.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (touchHandled)
					return true;
				
				touchHandled = true;
				
				eventDispatcher.dispatchEvent(Touched);
				eventDispatcher.dispatchEvent(Done);
				// false keeps touchHandled set, so the rest of the gesture's events are swallowed
				// without dispatching twice.
				reset(false);
				
				return true;
			}
		});
	}
		
	private void reset()
	{
		reset(true);
	}
	
	/**
	 * Hides the view at alpha 0 and drops all listeners, so a toast that is cancelled midway tells
	 * nobody.
	 */
	private void reset(boolean resetTouchHandled)
	{
		if (waitTimer != null)
			waitTimer.cancel();
		
		waitTimer = null;
		
		clearAnimation();

		setVisibility(View.GONE);
		setAlpha(0);
		
		eventDispatcher.removeAllListeners();
		
		if (resetTouchHandled)
			touchHandled = false;
	}
	
	public void showToast(String message)
	{
		showToast(message, defaultDuration, null);
	}
	
	public void showToast(String message, long duration)
	{
		showToast(message, duration, null);
	}
	
	public void showToast(String message, IEventListener toastTouchedListener)
	{
		showToast(message, defaultDuration, toastTouchedListener);
	}
	
	public void showToast(String message, final long duration, IEventListener toastTouchedListener)
	{
		showToast(message, duration, toastTouchedListener, null);
	}
	
	public void showToast(String message, final long duration, IEventListener toastTouchedListener, IEventListener animationDoneListener)
	{
		// Listeners from an earlier toast are removed here without being told.
		reset();
		
		setVisibility(View.VISIBLE);
		
		getMessageView().setText(message);
		
		if (toastTouchedListener != null)
			this.eventDispatcher.addEventListener(Touched, toastTouchedListener);
		if (animationDoneListener != null)
			this.eventDispatcher.addEventListener(Done, animationDoneListener);
		
		this.animate().alpha(1).setDuration(showDuration).setListener(null).setListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animator)
			{
				// The returned Timer is kept so that reset can cancel the pending fade-out.
				waitTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask()
				{
					@Override
					public void run()
					{
						animate().alpha(0).setDuration(hideDuration).setListener(new AnimatorListenerAdapter()
						{
							@Override
							public void onAnimationEnd(Animator animator)
							{
								// Done is dispatched before reset, because reset removes the
								// listeners.
								eventDispatcher.dispatchEvent(Done);
								reset();
							}
						}).start();
					}
				}, duration);
			}
		}).start();
	}
	
	public TextView getMessageView()
	{
		return (TextView)findViewById(R.id.toast_message);
	}
}
