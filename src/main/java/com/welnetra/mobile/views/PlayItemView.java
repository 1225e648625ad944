/*
 * Shows one play entry: a title line built from the play's time plus its title or its distance to
 * go, comment text with web and rider links, and optional image and video views. The image and
 * video views are created lazily inside container layouts. setPlay fills everything from a Play,
 * and reset clears the text and removes both media views. The imageView and videoView fields hold
 * the single child currently added to each container, so only the matching get and remove methods
 * should add or remove them. This keeps each field and its container in step.
 */
package com.welnetra.mobile.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnetra.mobile.fragments.BaseFragment;
import com.welnetra.mobile.fragments.ImageFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Play;
import com.welnetra.mobile.util.LoaderImageView;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;

public class PlayItemView extends LinearLayout {
	
	/**
	 * Cached image child; null while no image child is in its container.
	 */
	LoaderImageView imageView;
	ComplexVideoView videoView;

	public PlayItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public PlayItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public PlayItemView(Context context) {
		super(context);
		initView(context);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void setAccessibilityDelegate(AccessibilityDelegate delegate) {
		super.setAccessibilityDelegate(delegate);
		// A null delegate also clears the shown content through reset.
		if(delegate == null) {
			reset();
		}
	}

	/**
	 * Empties title and text, and detaches any image or video child (stopping video playback), so
	 * the view can be refilled for another play.
	 */
	public void reset() {
	
		//clear previous data		
		this.getTitleView().setText("");
		this.getTextView().setText("");
		
		this.removeImageView();
		this.removeVideoView();
		
	}
	
	public void setPlay(final Play play, final BaseFragment owner) {
			
		//title
		{
			final TextView form = this.getTitleView();
			if(form != null) {
				
				 // The title starts as the play time in the time-with-timezone format. A non-empty
				 // title is appended after a dot separator. Otherwise a positive distance to go is
				 // put into the string resource's $DISTANCE$ placeholder and appended instead.
				 // With neither, the time stands alone.
				 String title =  StringUtils.formatDate(play.date, R.string.formatter_time_timezone);
				if(play.title != null && play.title.length() > 0 ) {
					title = StringUtils.appendWithDot(title, play.title);
				} else if(play.distanceToGo > 0) {
					//fill distance to go if the title is not present
					String dtogo = StringUtils.getResourceString(R.string.groups_n_togo, "$DISTANCE$", StringUtils.formatDistance(play.distanceToGo, true, false));
					title = StringUtils.appendWithDot(title, dtogo);
				}
				
				form.setText(title);
				
			}
		}
		
		//text
		{
			TextView form = this.getTextView();
			if(form != null) {
				
				form.setAutoLinkMask(Linkify.WEB_URLS);
								
				//trim and replace non-breaking spaces with spaces
				String text = play.comment.replaceAll("\u00a0", " ").trim();
								
				// When the rider-link helper returns null, the trimmed text is set plainly.
				// Otherwise the spannable result is set with LinkMovementMethod so its links
				// respond to taps.
				CharSequence linkifiedCommentText = BaseFragment.addRiderLinksToText(text, owner);
				if(linkifiedCommentText != null) {
					form.setMovementMethod(LinkMovementMethod.getInstance());
					form.setText(linkifiedCommentText, TextView.BufferType.SPANNABLE);
				} else {
					form.setText(text);
				}
				
			}
		}
				
		//fill and show or hide image
		do {
			String imageURL = play.imageURL;
			if(imageURL == null || imageURL.length() == 0) {
				this.removeImageView();
				break;
			}
			
			final LoaderImageView form = this.getImageView();
			if(form == null) {
				break;
			}
						
			form.setImageURL(play.imageURL);			
			form.setVisibility(View.VISIBLE);
			// Tapping the image pushes an ImageFragment with the image URL onto the owner
			// fragment.
			form.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					ImageFragment f = new ImageFragment();
					f.setTitle("Image");
					f.setData(play.imageURL);
					owner.pushFragment(f);
				}
			});
			
		} while(false);
		
		//fill and show or hide video
		do {
			
			String url = play.videoURL;
			// URLs rejected by ComplexVideoView.urlIsSupported are handled like missing ones and
			// remove the video child.
			if(url == null || url.length() == 0 || !ComplexVideoView.urlIsSupported(play.videoURL)) {
				this.removeVideoView();
				break;
			}
			
			ComplexVideoView form = this.getVideoView();
			if(form == null) {
				break;
			}
						
			form.autoPlay = false; //we just want to show it
			form.setVideoURL(play.videoURL);						
			form.setVisibility(View.VISIBLE);
							
		} while(false);
		
	}
	
	public TextView getTitleView() {
		return (TextView) this.findViewById(R.id.play_item_title);
	}
	
	public TextView getTextView() {
		return (TextView) this.findViewById(R.id.play_item_text);
	}
	
	/**
	 * Returns the cached child, or creates one with an empty URL, adds it centred to fill the
	 * image container and makes the container visible. Returns null when the container or context
	 * is missing.
	 */
	public LoaderImageView getImageView() {
		
		if(imageView != null) {
			return imageView;
		}
		
		FrameLayout parent = (FrameLayout) this.findViewById(R.id.play_item_image_container);
		if(parent == null) {
			return null;
		}
		
		Context ctx = this.getContext();
		if(ctx == null) {
			return null;
		}
				
		imageView = new LoaderImageView(ctx,"");		
		imageView.setBackgroundColor(ResourceUtils.getColor(R.color.transparent));
		
		parent.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		parent.setVisibility(View.VISIBLE);
		
		return imageView;
		
	}
	
	/**
	 * Detaches the child, hides its container, clears the child's URL and drops the cache so the
	 * next getImageView builds a fresh one. Does nothing when no child is cached.
	 */
	private void removeImageView() { 
		
		if(imageView != null) {
			
			FrameLayout parent = (FrameLayout) this.findViewById(R.id.play_item_image_container);
			if(parent != null) {
				parent.removeView(imageView);
				parent.setVisibility(View.GONE);
			}
						
			imageView.setImageURL("");
			imageView.setVisibility(View.GONE);
			imageView = null;
		}
		
	}
	
	/**
	 * Same lazy create-and-attach pattern as getImageView, for the video container.
	 */
	public ComplexVideoView getVideoView() {
		
		if(videoView != null) {
			return videoView;
		}
		
		FrameLayout parent = (FrameLayout) this.findViewById(R.id.play_item_video_container);
		if(parent == null) {
			return null;
		}
		
		Context ctx = this.getContext();
		if(ctx == null) {
			return null;
		}
				
		videoView = new ComplexVideoView(ctx);
		videoView.setBackgroundColor(ResourceUtils.getColor(R.color.transparent));
			
		parent.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		parent.setVisibility(View.VISIBLE);
		
		return videoView;		
	}
	
	private void removeVideoView() {
		
		if(videoView != null) {
			
			FrameLayout parent = (FrameLayout) this.findViewById(R.id.play_item_video_container);
			if(parent != null) {
				parent.setVisibility(View.GONE);
				parent.removeView(videoView);
			}
			
			// Playback is stopped before the reference is dropped.
			videoView.stopPlayback();
			videoView.setVisibility(View.GONE);
			videoView = null;
		}
		
	}

	/**
	 * Called from each constructor but has no body, so all filling happens in setPlay and the lazy
	 * getters.
	 */
	private void initView(Context context) {
		
	}

}
