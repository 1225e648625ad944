/*
 * Runs one advert slot inside a container view and picks between three sources: branding images
 * (bundled or downloaded), an image advert described by a Tracker parameter string, and a Google
 * Mobile Ads banner. The public entry points feed into checkParamsForAdvertisementInternal or
 * updateBrandingAdvertisement, which choose a source through the advertIsBranding, advertIsParams
 * and advertIsGoogle flags. Image adverts load through ImageLoader into pendingAdvertisement and
 * appear as an ImageView in the container, and one java.util.Timer (advertTimer) rotates them. The
 * Google banner uses its own googleTimer. Timer callbacks run on a background thread and pass work
 * to the main thread through TaskUtils before touching views. All delays are in seconds and come
 * from Tracker parameters, with the k-prefixed constants as fallbacks.
 */
package com.welnetra.mobile.application;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Advertisement;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.ImageCache;
import com.welnetra.mobile.util.ImageLoader;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uses the inherited EventDispatcher to send BrandingLoaded once branding setup has run, whichever
 * branch it took.
 */
public class AdvertisementManager extends EventDispatcher {

	/**
	 * Gives the current Activity on demand; each path that builds or opens views returns early
	 * when this provider or its activity is null.
	 */
	public IActivityProvider activityProvider;
	/**
	 * The image advert on screen, or null when there is none; haveAdvert and the early returns in
	 * checkParamsForAdvertisementInternal depend on it.
	 */
	private Advertisement currentAdvertisement;
	/**
	 * lastAdvertisement and lastAdvertisementTime feed the repeat check in tryParams;
	 * showAdvertisement and hideAdvertisement both refresh the time.
	 */
	private Advertisement lastAdvertisement;
	private long lastAdvertisementTime;
	/**
	 * Holds an advert whose image is still loading; while it is set,
	 * checkParamsForAdvertisementInternal does nothing.
	 */
	private Advertisement pendingAdvertisement;
	/**
	 * The only timer for image and branding adverts; startAdvertTask cancels the previous one
	 * first, so at most one of these tasks is scheduled at a time.
	 */
	private Timer advertTimer;
	private long timeAppStarted;
	/**
	 * Stays 0 until the first deactivated call, and activated ignores calls made before that.
	 */
	private long timeDeactivated;
	private long timeHiddenOnClick;
	/**
	 * showAdvertisement and setGoogleAdLoaded reassign this from the showCloseButtonOnAdverts
	 * parameter, so it can change between adverts; the close button is only touched while it is
	 * true.
	 */
	public boolean showCloseButtonOnAdverts;

	public static boolean sDebug = false;

	/**
	 * Fallbacks in seconds for the matching Tracker parameters, where 0 turns the related timer
	 * off; for example, with the 180 default an advert hidden without a click is retried 180 s
	 * later.
	 */
	final long kAdvertWaitAfterLaunch = 5;
	final long kAdvertWaitToHide = 0;
	final long kAdvertWaitToShow = 180;
	final long kAdvertWaitToShowOnClick = 600;
	final long kAdvertWaitForRepeat = 0;
	final long kAdvertWaitAfterFail = 60;
	final boolean kAdvertHideOnClick = false;

	final long kAdvertShowOnActivate = 0;
	/**
	 * Records whether the container was showing when setDisabled(true) hid it, so that re-enabling
	 * restores only what was visible.
	 */
	private boolean wasVisibleBeforeDisabled = false;

	/**
	 * Only assigned here, so in landscape updateAdvertisingAfterRotationInternal hides the
	 * container before updateBrandingAdvertisement runs.
	 */
	private boolean showLandscapeAds = false;

	/**
	 * Once advertIsBranding is set, checkParamsForAdvertisementInternal returns at once, and this
	 * class never clears it; advertIsParams sends that check straight to tryParams; advertIsGoogle
	 * reflects whether a dfpAdUnit is configured.
	 */
	private boolean advertIsParams;
	private boolean advertIsGoogle;
	private boolean advertIsBranding;

	/**
	 * Chooses between the after-click wait and the normal wait when hideAdvertisement schedules
	 * the next advert.
	 */
	private boolean lastHideWasOnClick = false;
	private boolean advertWaitingForDoubleClick = false;

	private boolean disabled = false;

	/**
	 * Set from outside; once the container is non-null, most paths call setVisibility on
	 * advertisementSeparator without a null check, so both views need setting together.
	 */
	public ImageButton advertisementCloseButton;
	public ViewGroup advertisementContainerView;
	public View advertisementSeparator;
	/**
	 * The ImageView built for the current image advert; hideAdvertisement removes it from the
	 * container and sets it to null.
	 */
	private ImageView currentImageView;

	// google ads
	private long googleTimeHiddenOnClick;
	private Timer googleTimer;
	private AdView googleAdView;
	/**
	 * Counts toward haveAdvert and controls container visibility through setGoogleAdLoaded.
	 */
	private boolean googleAdIsLoaded;

	/**
	 * The ad unit the current AdView was built for; tryGoogleAds compares it with the parameter so
	 * it does not rebuild the view, and resets it to "" when ads stop.
	 */
	private String currentDfpAdUnit = "";

	private MyAdListener googleAdListener = new MyAdListener();

	// sponsor images
	public String sponsorImagesURL;
	/**
	 * defaultBrandingURL becomes the click URL of both bundled branding adverts;
	 * mobileAdvertInfoDefault is the fallback for mobile_image_advert_info, and an empty value
	 * means no params advert.
	 */
	public static String defaultBrandingURL;
	public static String mobileAdvertInfoDefault = "";

	/**
	 * Maps "portrait" and "landscape" to proxies; each proxy's image is filled in as ImageCache
	 * delivers the file.
	 */
	private HashMap<String, SponsorProxy> sponsorImages;
	private ImageCache sponsorImageCache;

	/**
	 * Event type names; brandingImagesDone dispatches BrandingLoaded.
	 */
	public static String AdvertTouched = "AdvertisementManager_AdvertTouched";
	public static String BrandingLoaded = "AdvertisementManager_BrandingLoaded";

	// branding
	private Advertisement[] brandingAdvertisements;
	/**
	 * Non-null only when both bundled drawables exist. While it is set, branding never hides on a
	 * timer or a click, and shouldShowBranding ignores stored hide times; brandingAdvertisements
	 * always holds [portrait, landscape].
	 */
	private Advertisement[] defaultBrandingAdvertisements;
	final long kBrandingWaitToHide = 0;
	/**
	 * 172800 s (48 h) after a click hide and 7200 s (2 h) after a timer hide, counted from the
	 * time hideAdvertisement stores under BrandingHiddenTimeKey.
	 */
	final long kBrandingHideTimeOnClickSeconds = 60 * 60 * 48;
	final long kBrandingHideTimeOnTimerSeconds = 60 * 60 * 2;
	final boolean kBrandingHideOnClick = false;
	private String BrandingHiddenTimeKey = "brandingHiddenTime";
	private String BrandingHiddenWasClickKey = "brandingHiddenWasClick";

	private ArrayList<Object> regions;

	/**
	 * Records the start time for the after-launch wait; the close button is shown by default.
	 */
	public AdvertisementManager(IActivityProvider provider) {

		activityProvider = provider;
		timeAppStarted = currentTimeSeconds();
		showCloseButtonOnAdverts = true;

	}

	/**
	 * Kept as fields so that the same listener objects are handed to ImageLoader, Alert and
	 * ImageCache.
	 */
	private IEventListener imageLoaderListener = new ImageLoaderListener();
	private IEventListener aboutViewListener = new AboutViewListener();
	private IEventListener imageCacheListener = new ImageCacheListener();

	// Listener class
	private class ImageLoaderListener implements IEventListener {

		public void handleEvent(Event event) {

			// Loaded carries the drawable; Error only clears the pending advert and may schedule a
			// retry.
			if (event.type.equals(ImageLoader.Loaded)) {

				advertImageLoaded((ImageLoader.ImageLoaderEvent) event);

			} else if (event.type.equals(ImageLoader.Error)) {

				advertImageLoadingError();

			}

		}

	}

	// Listener class
	private class AboutViewListener implements IEventListener {

		public void handleEvent(Event event) {
		}

	}

	// Listener class
	private class ImageCacheListener implements IEventListener {

		public void handleEvent(Event event) {

			// The cast holds because setUpBrandingInternal registers this listener only for
			// ImageCache.Loaded.
			sponsorImageCached((ImageCache.ImageCacheEvent) event);

		}

	}

	/**
	 * Branding runs first, so if it sets advertIsBranding, the params check that follows returns
	 * at once.
	 */
	public void setUpAdvertisements() {

		setUpBrandingInternal();

		checkParamsForAdvertisementInternal();

	}

	public void updateAdvertisingAfterRotation() {

		updateAdvertisingAfterRotationInternal();

	}

	public void paramsChanged() {

		checkParamsForAdvertisementInternal();

	}

	public void deactivated() {

		// Only records the time; the params and Google deactivation hooks are empty.
		timeDeactivated = currentTimeSeconds();

		paramsDeactivated();
		googleDeactivated();

	}

	public void activated() {

		if (timeDeactivated == 0) {
			return;
		}

		paramsActivated();
		googleActivated();

	}

	/**
	 * isDisabled must be non-null, because it is unboxed for the comparison; a call with the
	 * current state does nothing.
	 */
	public void setDisabled(Boolean isDisabled) {

		if (isDisabled == disabled) {
			return;
		}

		disabled = isDisabled;

		if (disabled) { // hide any current ads

			if (advertisementContainerView != null) {

				// Captured before hiding so that the enable branch can restore the same state.
				wasVisibleBeforeDisabled = (advertisementContainerView
						.getVisibility() == View.VISIBLE);
				advertisementContainerView.setVisibility(View.GONE);
				advertisementSeparator.setVisibility(View.GONE);

				if (showCloseButtonOnAdverts && advertisementCloseButton != null) {

					advertisementCloseButton.setVisibility(View.GONE);

				}

			}

			LogUtils.log("AdvertisementManager.disabled");

		} else { // enable and show ads if required

			if (advertisementContainerView != null && wasVisibleBeforeDisabled) {

				advertisementContainerView.setVisibility(View.VISIBLE);
				advertisementSeparator.setVisibility(View.VISIBLE);

				if (showCloseButtonOnAdverts && advertisementCloseButton != null) {

					advertisementCloseButton.setVisibility(View.VISIBLE);

				}

			}

			// Re-runs selection because adverts that became due while disabled were skipped.
			checkParamsForAdvertisementInternal();

			LogUtils.log("AdvertisementManager.enabled");

		}

	}

	/**
	 * Whole seconds since the epoch; all stored times and parameter delays use this unit.
	 */
	private long currentTimeSeconds() {

		return (System.currentTimeMillis() / 1000);

	}

	private Activity getActivity() {

		return (activityProvider != null) ? activityProvider.getActivity()
				: null;

	}

	private void updateAdvertisingAfterRotationInternal() {

		Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		// For example, in landscape haveAdvert is false even with an advert loaded, so the
		// container hides; updateBrandingAdvertisement can then show the landscape branding, which
		// makes it visible again.
		boolean isPortrait = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		boolean haveAdvert = (isPortrait || showLandscapeAds) && haveAdvert();

		if (advertisementContainerView != null) {

			advertisementContainerView.setVisibility(haveAdvert ? View.VISIBLE
					: View.GONE);

		}

		if (advertisementSeparator != null)
			advertisementSeparator.setVisibility(haveAdvert ? View.VISIBLE
					: View.GONE);

		if (showCloseButtonOnAdverts && advertisementCloseButton != null) {

			advertisementCloseButton.setVisibility(haveAdvert ? View.VISIBLE
					: View.GONE);

		}

		updateBrandingAdvertisement();

	}

	private boolean haveAdvert() {

		// An image advert counts while currentAdvertisement is set; a Google ad counts only after
		// onAdLoaded.
		return (currentAdvertisement != null || googleAdIsLoaded);

	}

	/**
	 * Converts the delay in seconds to milliseconds; each call creates a new Timer thread after
	 * cancelling the old one, so a later schedule replaces an earlier one.
	 */
	private void startAdvertTask(TimerTask task, long delaySeconds) {

		cancelAdvertTimer();

		advertTimer = new Timer();
		advertTimer.schedule(task, delaySeconds * 1000);

	}

	private void cancelAdvertTimer() {

		if (advertTimer != null) {
			advertTimer.cancel();
			advertTimer = null;
		}

	}

	/**
	 * Checks run in a fixed order: disabled, branding, params mode, Google mode, then the busy and
	 * launch-wait checks; only a fresh state reaches the final Google-then-params choice.
	 */
	private void checkParamsForAdvertisementInternal() {

		if (disabled) {
			return;
		}

		if (advertIsBranding) {
			return;
		}

		// Once a params advert has been shown, only params are tried, and the launch wait no
		// longer applies.
		if (advertIsParams) {

			tryParams();
			return;

		}

		// A configured ad unit makes Google win; params are not tried while tryGoogleAds returns
		// true.
		if (advertIsGoogle && tryGoogleAds()) {
			return;
		}

		if (advertisementContainerView == null) {
			return;
		}

		// An advert already showing, loading, or waiting leaves nothing to do.
		if (currentAdvertisement != null) {
			return;
		}

		if (pendingAdvertisement != null) {
			return;
		}

		if (advertWaitingForDoubleClick) {
			return;
		}

		long timeSinceStarted = getTracker()
				.getParamLongForKey(
						"mobile_image_advert_wait_after_launch",
						kAdvertWaitAfterLaunch);
		// For example, started at 1000 with a 5 s wait, a check at 1002 reposts CheckParamsTask
		// with a delay of 3 × 1000 ms.
		if (timeAppStarted + timeSinceStarted - currentTimeSeconds() > 0) {

			long delay = (timeAppStarted + timeSinceStarted - currentTimeSeconds());
			TaskUtils.runTaskInMainThread(new CheckParamsTask(),
					delay * 1000);

			return;

		}

		// The first full check prefers Google; params are tried only when no ad unit is
		// configured.
		if (!tryGoogleAds()) {
			tryParams();
		}

	}

	/**
	 * Parses mobile_image_advert_info into an Advertisement and shows it if the repeat rule
	 * allows. Returns true when an advert was shown or started loading, and also when a retry was
	 * scheduled in params mode.
	 */
	private boolean tryParams() {

		boolean haveAdvert = false;
		Tracker tracker = getTracker();

		// test params images
		String mobileAdvertInfo = tracker.getParamStringForKey(
				"mobile_image_advert_info", mobileAdvertInfoDefault);

		if (mobileAdvertInfo.length() > 0) {

			Advertisement newAdvertisement = Advertisement
					.fromInfoString(mobileAdvertInfo);

			if (newAdvertisement.imageURL != null
					&& newAdvertisement.imageURL.length() > 0) {

				long timeBetweenAdverts = getTracker()
						.getParamLongForKey(
								"mobile_image_advert_wait_for_repeat",
								kAdvertWaitForRepeat);

				// Shows when there is no previous advert, the image is the same, the repeat wait
				// is 0, or the wait has passed; for example, last at 1000 with a 300 s wait allows
				// a different image only after 1300.
				if (lastAdvertisement == null
						|| lastAdvertisement.imageURL
								.equals(newAdvertisement.imageURL)
						|| timeBetweenAdverts == 0
						|| currentTimeSeconds() > lastAdvertisementTime
								+ timeBetweenAdverts) {

					advertIsParams = true;
					haveAdvert = true;

					showAdvertisement(newAdvertisement);

				}

			}

		} else {

			// An empty info string removes a shown params advert without scheduling the next one.
			if (lastAdvertisement != null) {

				hideAdvertisement(false, false);

			}

		}

		// In params mode a skipped or missing advert schedules a retry and still reports success,
		// so the caller does not fall back to another source.
		if (!haveAdvert && advertIsParams) {
			startParamsFailedTimer();
			haveAdvert = true;
		}

		return haveAdvert;

	}

	/**
	 * Retries tryParams after a fixed 60 s on advertTimer, replacing any task already scheduled
	 * there.
	 */
	private void startParamsFailedTimer() {

		startAdvertTask(new TryParamsTask(), 60);

	}

	/**
	 * Re-shows a params advert after the app has been away long enough; for example, with a 30 s
	 * threshold and deactivation at 1000, activation at 1020 does nothing, while activation at
	 * 1040 schedules tryParams in 1 s.
	 */
	private void paramsActivated() {

		long currentTime = currentTimeSeconds();

		if (disabled) {
			return;
		}

		if (!advertIsParams) {
			return;
		}

		if (timeDeactivated == 0) {
			return;
		}

		if (currentAdvertisement != null) {
			return;
		}

		long showOnActivateTime = Tracker
				.getInstance()
				.getParamLongForKey(
						"mobile_image_advert_show_on_activate",
						kAdvertShowOnActivate);
		if (showOnActivateTime == 0 || currentTime < timeDeactivated + showOnActivateTime) {
			return; // don't show on activate
		}

		long timeToWaitAfterClick = Tracker
				.getInstance()
				.getParamLongForKey(
						"mobile_image_advert_wait_to_show_after_click",
						kAdvertWaitToShowOnClick);

		// Holds to the after-click wait, 600 s by default, counted from the last close or click
		// hide.
		if (timeHiddenOnClick > 0
				&& currentTime < timeHiddenOnClick + timeToWaitAfterClick) {
			return;
		}

		cancelAdvertTimer();

		startAdvertTask(new TryParamsTask(), 1);

	}

	/**
	 * Works in two phases: if there is no image, it starts the load and returns, and
	 * advertImageLoaded calls it again once the image is set. If the same advert is already
	 * showing, only the timestamp and timers are refreshed.
	 */
	private void showAdvertisement(Advertisement advertisement) {

		if (disabled) {
			return;
		}

		if (currentAdvertisement == null
				|| !currentAdvertisement.isSameAs(advertisement)) {

			if (advertisement.image == null) {

				loadImageForAdvertisement(advertisement);
				return;

			}

			// Hides the old advert with startNextTimer false, so no timer is scheduled before the
			// new one is shown.
			if (currentAdvertisement != null) {

				hideAdvertisement(false, false);

			}

			currentAdvertisement = advertisement;
			lastAdvertisement = advertisement;

			showAdvertisement(advertisement.image);

			// The report URL is requested only when a new advert is put on screen, not when the
			// same one is shown again.
			if (advertisement.reportURL != null
					&& advertisement.reportURL.length() > 0) {

				NetUtils.slurpURLInBackground(advertisement.reportURL, 10, null);

			}

		}

		lastAdvertisementTime = currentTimeSeconds();

		// advert has been shown, so start timer...

		cancelAdvertTimer();

		// Bundled branding stays on screen: the cancel above leaves no hide or retry timer.
		if (defaultBrandingAdvertisements != null)
			return;

		// Branding hides after sponsor_image_show_time_seconds when that is positive, and
		// otherwise stays.
		if (advertIsBranding) {

			long showTimeBranding = getTracker().getParamLongForKey(
					"sponsor_image_show_time_seconds", 0);
			if (showTimeBranding > 0) {

				startAdvertTask(new HideAdvertTimerFiredTask(), showTimeBranding);

			}

		} else {

			// A params advert either hides after wait_to_hide or, when that is 0 (the default),
			// stays visible while the next tryParams is scheduled after wait_to_show, 180 s by
			// default.
			long hideTime = getTracker().getParamLongForKey(
					"mobile_image_advert_wait_to_hide", kAdvertWaitToHide);

			if (hideTime > 0) {

				startAdvertTask(new HideAdvertTimerFiredTask(), hideTime);

			} else {

				long timeToWait = getTracker().getParamLongForKey(
						"mobile_image_advert_wait_to_show",
						kAdvertWaitToShow);

				if (timeToWait > 0) {

					startAdvertTask(new TryParamsTask(), timeToWait);

				}

			}

		}

	}

	private void loadImageForAdvertisement(Advertisement advertisement) {

		// Set before the load starts so that the loader callbacks can find it, and so that checks
		// made in the meantime return early.
		pendingAdvertisement = advertisement;

		ImageLoader.loadImage(advertisement.imageURL, advertisement,
				imageLoaderListener);

	}

	private void advertImageLoadingError() {

		pendingAdvertisement = null;

		if (advertIsParams) {
			startParamsFailedTimer();
		}

	}

	/**
	 * A load that arrives when nothing is pending is ignored.
	 */
	private void advertImageLoaded(ImageLoader.ImageLoaderEvent event) {

		if (pendingAdvertisement == null) {

			return;

		}

		pendingAdvertisement.image = event.drawable;
		showAdvertisement(pendingAdvertisement);

		// Cleared only after the show call, so checks stay blocked until the advert is on screen.
		pendingAdvertisement = null;

	}

	/**
	 * Builds an ImageView for the drawable and sizes it from the drawable bounds, which
	 * getDefaultAdvertForOrientation sets from the bitmap size.
	 */
	private void showAdvertisement(Drawable advert) {

		if (disabled) {
			return;
		}

		Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		if (advertisementContainerView == null) {
			return;
		}

		currentImageView = new ImageView(activity);
		currentImageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				advertTouched();

			}

		});

		// Index 0 puts the image first in drawing order, beneath any existing children such as the
		// close button.
		advertisementContainerView.addView(currentImageView, 0);

		int maxSize = scaleInt(52);
		float aspectRatio = (float) advert.getBounds().width()
				/ advert.getBounds().height();

		int cw = advertisementContainerView.getWidth();
		int w = cw;
		int h = (int) (cw / aspectRatio);

		// limit the height, shrinking the width to keep the aspect ratio
		if (h > maxSize) {
			w = (int) (maxSize * aspectRatio);
			h = maxSize;
		}

		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(w, h);
		layout.gravity = Gravity.CENTER_HORIZONTAL;

		currentImageView.setLayoutParams(layout);
		currentImageView
				.setScaleType(ImageView.ScaleType.CENTER_CROP);
		currentImageView.setImageDrawable(advert);
		currentImageView.setVisibility(View.VISIBLE);

		advertisementContainerView.setBackgroundColor(getActivity()
				.getResources().getColor(R.color.backgroundColor));

		advertisementContainerView.setVisibility(View.VISIBLE);
		advertisementSeparator.setVisibility(View.VISIBLE);

		// Branding never shows the close button; other adverts use the parameter, which defaults
		// to the previous value.
		showCloseButtonOnAdverts = (!advertIsBranding && getTracker()
				.getParamBooleanForKey("showCloseButtonOnAdverts",
						showCloseButtonOnAdverts));

		if (showCloseButtonOnAdverts && advertisementCloseButton != null) {

			advertisementCloseButton.setVisibility(View.VISIBLE);
			advertisementCloseButton
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							// The close button counts as a click: it records timeHiddenOnClick and
							// schedules the next advert.
							hideAdvertisement(true, true);

						}

					});

		}

	}

	/**
	 * Removes the image view and, when an advert was current, stamps the hide time. The
	 * container's own visibility is not changed here, only the separator and the close button.
	 */
	private void hideAdvertisement(boolean hideOnClick,
			boolean startNextTimer) {

		if (advertisementContainerView != null && currentImageView != null) {

			advertisementContainerView.removeView(currentImageView);
			advertisementSeparator.setVisibility(View.GONE);

			if (showCloseButtonOnAdverts && advertisementCloseButton != null) {

				advertisementCloseButton.setVisibility(View.GONE);

			}

			currentImageView = null;

		}

		if (currentAdvertisement != null) {

			currentAdvertisement = null;

			lastAdvertisementTime = currentTimeSeconds();
			this.lastHideWasOnClick = hideOnClick;
			if (hideOnClick)
				timeHiddenOnClick = currentTimeSeconds();

		}

		if (!startNextTimer) {
			return;
		}

		cancelAdvertTimer();

		// Branding stores the hide time and the click flag for shouldShowBranding, and schedules
		// no timer.
		if (advertIsBranding) {

			UserDefaults.getInstance().setBoolean(BrandingHiddenWasClickKey,
					hideOnClick);
			UserDefaults.getInstance().setLong(BrandingHiddenTimeKey,
					currentTimeSeconds());

		} else {

			long timeToWait;

			// lastHideWasOnClick changes only when an advert was current, so hiding with nothing
			// on screen reuses the previous value.
			if (this.lastHideWasOnClick) {

				timeToWait = getTracker().getParamLongForKey(
						"mobile_image_advert_wait_to_show_after_click",
						kAdvertWaitToShowOnClick);

			} else {

				timeToWait = getTracker().getParamLongForKey(
						"mobile_image_advert_wait_to_show",
						kAdvertWaitToShow);

			}

			if (timeToWait > 0) {

				startAdvertTask(new TryParamsTask(), timeToWait);

			}

		}

	}

	/**
	 * Refreshes the advert from its info parameter, then opens clickURL in an external viewer when
	 * loadExternal is set, or in an in-app about view otherwise.
	 */
	private void advertTouched() {

		if (currentAdvertisement != null) {

			updateAdvertBeforeClick(currentAdvertisement);

			if (currentAdvertisement.clickURL != null && currentAdvertisement.clickURL.length() > 0) {

				if (currentAdvertisement.loadExternal) {
					navigateToURL(currentAdvertisement.clickURL);
				} else {
					showAboutView(currentAdvertisement.title,
							currentAdvertisement.clickURL);
				}

			}

		}

		// Bundled branding never hides on click.
		if (defaultBrandingAdvertisements != null)
			return;

		if (advertIsBranding) {

			if (getTracker().getParamBooleanForKey(
					"sponsor_image_hide_on_click", kBrandingHideOnClick)) {

				hideAdvertisement(true, true);

			}

		} else {

			if (getTracker().getParamBooleanForKey(
					"mobile_image_advert_hide_on_click", kAdvertHideOnClick)) {

				hideAdvertisement(true, true);

			}

		}

	}

	private void navigateToURL(String urlString) {

		Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		// Hands the URL to whichever app handles ACTION_VIEW.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse(urlString)));

	}

	/**
	 * Protected, so a subclass can override how in-app pages open.
	 */
	protected void showAboutView(String title, String urlString) {

		Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		Alert.showAboutView(activity, title, urlString, aboutViewListener);

	}

	/**
	 * Lets the click URL and title follow the current parameter value without reloading the image;
	 * an empty or missing string leaves the advert unchanged.
	 */
	private void updateAdvertBeforeClick(Advertisement advertisement) {

		if (advertisement.infoKey == null
				|| advertisement.infoKey.length() == 0) {

			return;

		}

		String infoString = getSponsorInfoFromKey(advertisement.infoKey);

		if (infoString.length() > 0) {

			advertisement.updateFromInfoString(infoString);

		}

	}

	// DENSITY
	private int scaleInt(float size) {

		if (getActivity() == null) {
			return (int) size;
		}

		return (int) (size * ResourceUtils.getDensity());

	}

	/**
	 * Most parameter reads go through this method, but paramsActivated and parts of tryGoogleAds
	 * call Tracker.getInstance() directly, so overriding it does not affect those reads.
	 */
	protected Tracker getTracker() {

		return Tracker.getInstance();

	}

	/**
	 * Bundled branding takes priority; otherwise a sponsor URL and a region are needed. Every path
	 * dispatches BrandingLoaded, including when downloaded images may still arrive later through
	 * the cache listener.
	 */
	private void setUpBrandingInternal() {

		if (checkForDefaultBranding()) {

			brandingImagesDone();
			return;

		}

		if (sponsorImagesURL == null) {

			brandingImagesDone();
			return;

		}

		if (getTracker().getRegion() == null) {

			brandingImagesDone();
			return;

		}

		// The cache is created once, so the listener is registered only once across repeated setup
		// calls.
		if (sponsorImageCache == null) {

			sponsorImageCache = new ImageCache();
			sponsorImageCache.localDirectory = "images/sponsors";
			sponsorImageCache.remoteDirectory = sponsorImagesURL + "/"
					+ "sponsors";
			sponsorImageCache.addEventListener(ImageCache.Loaded,
					imageCacheListener);

		}

		createProxyImages();

		brandingImagesDone();

	}

	/**
	 * Needs both orientations; it then sets the branding flag and shows the matching image at
	 * once.
	 */
	private boolean checkForDefaultBranding() {

		Advertisement advertPortrait = getDefaultAdvertForOrientation(true);
		Advertisement advertLandscape = getDefaultAdvertForOrientation(false);

		if (advertPortrait == null || advertLandscape == null) {
			return false;
		}

		advertPortrait.clickURL = defaultBrandingURL;
		advertLandscape.clickURL = defaultBrandingURL;

		defaultBrandingAdvertisements = new Advertisement[2];
		defaultBrandingAdvertisements[0] = advertPortrait;
		defaultBrandingAdvertisements[1] = advertLandscape;

		advertIsBranding = true;
		brandingAdvertisements = defaultBrandingAdvertisements;

		updateBrandingAdvertisement();

		return true;

	}

	/**
	 * Any failure, including a drawable that is not a BitmapDrawable, gives null, and
	 * checkForDefaultBranding then skips bundled branding.
	 */
	private Advertisement getDefaultAdvertForOrientation(boolean isPortrait) {

		BitmapDrawable drawable;

		try {

			drawable = (BitmapDrawable) ResourceUtils
					.getResourceDrawable("default_branding_"
							+ (isPortrait ? "portrait" : "landscape"));

			if (drawable == null) {
				return null;
			}

			drawable.setBounds(0, 0, drawable.getBitmap().getWidth(), drawable
					.getBitmap().getHeight());

			Advertisement advertisement = new Advertisement();
			advertisement.image = drawable;

			return advertisement;

		} catch (Exception e) {

			return null;

		}

	}

	/**
	 * The proxies are built once, requesting size "320" for portrait and "640" for landscape, and
	 * checked at once in case the cache already returned both images.
	 */
	private void createProxyImages() {

		Tracker tracker = getTracker();

		if (tracker.getRegion() == null) {

			return;

		}

		if (sponsorImages == null) {

			sponsorImages = new HashMap<String, SponsorProxy>();

			sponsorImages.put("portrait",
					createSponsorProxyImage("320", tracker.getRegion(),
							"portrait"));

			sponsorImages.put("landscape",
					createSponsorProxyImage("640", tracker.getRegion(),
							"landscape"));

			checkSponsorImagesForLoaded();

		}

	}

	private void brandingImagesDone() {

		dispatchEventOnMainThread(BrandingLoaded);

	}

	private class SponsorProxy {

		Drawable image;

	}

	private SponsorProxy createSponsorProxyImage(String version,
			String region, String name) {

		SponsorProxy sponsorProxy = new SponsorProxy();

		String filename = "sponsor_$SIZE$_$REGION$@2x.png";

		filename = filename.replace("$SIZE$", version);
		filename = filename.replace("$REGION$", region);

		// name is passed as the request data and comes back as event.data, which is how
		// sponsorImageCached finds this proxy.
		sponsorProxy.image = sponsorImageCache.cachedFileWithData(filename,
				null, name);

		return sponsorProxy;

	}

	/**
	 * Expects event.data to be "portrait" or "landscape", the only names createProxyImages
	 * requests.
	 */
	private void sponsorImageCached(ImageCache.ImageCacheEvent event) {

		String name = (String) event.data;

		SponsorProxy sponsorProxy = sponsorImages.get(name);
		sponsorProxy.image = event.drawable;

		checkSponsorImagesForLoaded();

	}

	private void checkSponsorImagesForLoaded() {

		if (sponsorImages == null) {

			return;

		}

		SponsorProxy proxyPortrait = sponsorImages.get("portrait");
		SponsorProxy proxyLandscape = sponsorImages.get("landscape");

		// Images 10 px tall or less count as not loaded, so a tiny placeholder does not become
		// branding.
		if (proxyPortrait.image != null && proxyLandscape.image != null
				&& proxyPortrait.image.getIntrinsicHeight() > 10
				&& proxyLandscape.image.getIntrinsicHeight() > 10) {

			brandingAdvertisements = new Advertisement[2];

			brandingAdvertisements[0] = advertisementWithImage("portrait",
					proxyPortrait.image, getTracker().getRegion());

			brandingAdvertisements[1] = advertisementWithImage("landscape",
					proxyLandscape.image, getTracker().getRegion());

			advertIsBranding = true;
			updateBrandingAdvertisement();

		}

	}

	/**
	 * Builds a branding advert from the sponsor_info_<region> parameter and keeps that key so
	 * updateAdvertBeforeClick can re-read it on each click.
	 */
	private Advertisement advertisementWithImage(String name,
			Drawable image, String region) {

		String infoKey = "sponsor_info_" + "$REGION$";

		infoKey = infoKey.replace("$REGION$", region);

		Advertisement advertisement = Advertisement
				.fromInfoString(getSponsorInfoFromKey(infoKey));

		advertisement.image = image;
		advertisement.infoKey = infoKey;

		return advertisement;

	}

	private String getSponsorInfoFromKey(String infoKey) {

		return getTracker().getParamStringForKey(infoKey, "");

	}

	private void updateBrandingAdvertisement() {

		if (!shouldShowBranding()) {

			return;

		}

		Advertisement advertisement = getCurrentBrandingAdvert();

		// Compares by reference, so the same branding object is not shown twice, while a rotation
		// picks the other array element and shows it.
		if (advertisement != null && advertisement != currentAdvertisement) {

			showAdvertisement(advertisement);

		}

	}

	/**
	 * For example, hidden by the timer at 10000 with the 7200 s default, branding stays off until
	 * 17200; a hideTime of 0 means a stored hide never suppresses it.
	 */
	private boolean shouldShowBranding() {

		if (defaultBrandingAdvertisements != null) {
			return true;
		}

		long timeHidden = UserDefaults.getInstance().getLong(
				BrandingHiddenTimeKey, 0);

		if (timeHidden > 0) {

			boolean wasOnClick = UserDefaults.getInstance().getBoolean(
					BrandingHiddenWasClickKey, false);

			long hideTime;

			if (wasOnClick) {

				hideTime = getTracker().getParamLongForKey(
						"sponsor_image_hide_on_click_time_seconds",
						kBrandingHideTimeOnClickSeconds);

			} else {

				hideTime = getTracker().getParamLongForKey(
						"sponsor_image_hide_on_timer_time_seconds",
						kBrandingHideTimeOnTimerSeconds);

			}

			if (hideTime > 0) {

				if (currentTimeSeconds() < timeHidden + hideTime) {

					return false;

				}

			}

		}

		return true;

	}

	private Advertisement getCurrentBrandingAdvert() {

		Activity activity = getActivity();

		if (activity == null) {
			return null;
		}

		if (brandingAdvertisements == null || brandingAdvertisements.length != 2) {
			return null;
		}

		boolean isPortrait = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		if (sDebug) {
			LogUtils.log(isPortrait ? "portrait" : "landscape");
		}

		// Index 0 is portrait and 1 is landscape; any orientation other than portrait uses the
		// landscape advert.
		return brandingAdvertisements[!isPortrait ? 1 : 0];

	}

	/**
	 * Returns true whenever an ad unit is configured, even if the request setup threw. It returns
	 * false when disabled, when the activity or container is missing, or when dfpAdUnit is empty,
	 * in which case it falls back to config.dfpAdUnit.
	 */
	private boolean tryGoogleAds() {

		if (disabled) {
			return false;
		}

		Activity activity = getActivity();

		if (activity == null) {
			return false;
		}

		if (advertisementContainerView == null) {
			return false;
		}

		// GOOGLE ADS
		String dfpAdUnitFromParams = getTracker().getParamStringForKey(
				"dfpAdUnit",
				Tracker.getInstance().config.dfpAdUnit);

		// The ad unit is gone: the timer, the loaded flag and the AdView are torn down so params
		// can take over.
		if (dfpAdUnitFromParams.length() == 0) { // no more ads

			advertIsGoogle = false;

			if (googleAdView != null) {

				cancelGoogleTimer();

				setGoogleAdLoaded(false);

				advertisementContainerView.removeView(googleAdView);

				advertisementSeparator.setVisibility(View.GONE);

				if (showCloseButtonOnAdverts && advertisementCloseButton != null) {

					advertisementCloseButton.setVisibility(View.GONE);

				}

				googleAdView = null;
				currentDfpAdUnit = "";

			}

			return false;

		}

		// we have some ads...

		advertIsGoogle = true;

		// With the same unit, the existing view and its timers are left alone.
		if (dfpAdUnitFromParams.equals(currentDfpAdUnit)) { // we are already
															// viewing these
															// google ads...

			return true;

		}

		currentDfpAdUnit = dfpAdUnitFromParams;

		// With a different unit, the old view is destroyed before the new one is created.
		if (googleAdView != null) {

			cancelGoogleTimer();
			advertisementContainerView.removeView(googleAdView);
			googleAdView.destroy();
			googleAdView = null;

		}

		try {

			googleAdView = new AdView(activity);
			googleAdView.setAdUnitId(currentDfpAdUnit);

			AdSize adSize;
			// A smallest width of 600 dp or more gets the 728×90 leaderboard; anything smaller
			// gets the 320×50 banner.
			if (BaseApplication.getInstance().getResources()
					.getConfiguration().smallestScreenWidthDp >= 600) {

				adSize = AdSize.LEADERBOARD;

			} else {

				adSize = AdSize.BANNER;

			}

			googleAdView.setAdSize(adSize);
			googleAdView.setAdListener(googleAdListener);

			advertisementContainerView.addView(googleAdView,
					new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.CENTER_HORIZONTAL));

			// Hidden until onAdLoaded calls setGoogleAdLoaded(true).
			advertisementContainerView.setVisibility(View.GONE);
			advertisementSeparator.setVisibility(View.GONE);

			if (showCloseButtonOnAdverts && advertisementCloseButton != null) {

				advertisementCloseButton.setVisibility(View.GONE);

			}

			AdRequest.Builder build = new AdRequest.Builder();

			String adKeywords = Tracker.getInstance()
					.getParamStringForKey("dfpAdKeywords", "");

			if (adKeywords.length() > 0) {
				// For example, "news,sport" adds two keywords; parts are not trimmed, so " sport"
				// would keep its leading space.
				for (String keyword : adKeywords.split(",")) {
					build.addKeyword(keyword);
				}
			}

			String adContentURL = Tracker.getInstance()
					.getParamStringForKey("dfpAdContentURL", "");

			if (adContentURL.length() > 0) {
				build.setContentUrl(adContentURL);
			}

			AdRequest adRequest = build.build();

			googleAdView.loadAd(adRequest);

		} catch (Exception exception) {

			// googleAdView and currentDfpAdUnit keep their values here, so a later call with the
			// same unit returns true without rebuilding.
			advertisementContainerView.setVisibility(View.GONE);
			advertisementContainerView.removeView(googleAdView);
			advertisementSeparator.setVisibility(View.GONE);

			if (showCloseButtonOnAdverts && advertisementCloseButton != null) {

				advertisementCloseButton.setVisibility(View.GONE);

			}

		}

		return true;

	}

	/**
	 * Mirrors paramsActivated with the dfp keys: after a long enough absence, and outside the
	 * after-click wait, it schedules a reload in 1 s.
	 */
	private void googleActivated() {

		long currentTime = currentTimeSeconds();

		if (disabled) {
			return;
		}

		if (!advertIsGoogle) {
			return;
		}

		if (timeDeactivated == 0) {
			return;
		}

		if (googleAdIsLoaded) {
			return;
		}

		long showOnActivateTime = getTracker()
				.getParamLongForKey("dfpShowOnActivate", 0);

		if (showOnActivateTime == 0) {

			return; // don't show on activate

		}

		if (currentTime < timeDeactivated + showOnActivateTime) {

			return; // don't show on activate

		}

		long timeToWaitAfterClick = getTracker().getParamLongForKey(
				"dfpWaitAfterClick", kAdvertWaitToShowOnClick);

		if (googleTimeHiddenOnClick > 0
				&& currentTime < googleTimeHiddenOnClick
						+ timeToWaitAfterClick) {

			return;

		}

		cancelGoogleTimer();

		startGoogleTask(new GoogleShowAdvertTimerFiredTask(), 1);

	}

	private void startGoogleTask(TimerTask task, long delaySeconds) {

		cancelGoogleTimer();

		googleTimer = new Timer();
		googleTimer.schedule(task, delaySeconds * 1000);

	}

	private void cancelGoogleTimer() {

		if (googleTimer != null) {

			googleTimer.cancel();
			googleTimer = null;

		}

	}

	/**
	 * The flag is set at once so haveAdvert sees it; the views update 1000 ms later on the main
	 * thread and read the flag at that moment, so quick flips end with the latest value.
	 */
	private void setGoogleAdLoaded(boolean isLoaded) {

		googleAdIsLoaded = isLoaded;

		// update the views after a one second delay
		TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
			public void run() {

				advertisementContainerView
						.setVisibility(googleAdIsLoaded ? View.VISIBLE
								: View.GONE);

				advertisementSeparator
						.setVisibility(googleAdIsLoaded ? View.VISIBLE
								: View.GONE);

				showCloseButtonOnAdverts = getTracker()
						.getParamBooleanForKey("showCloseButtonOnAdverts",
								showCloseButtonOnAdverts);

				if (showCloseButtonOnAdverts && advertisementCloseButton != null) {

					advertisementCloseButton
							.setVisibility(googleAdIsLoaded ? View.VISIBLE
									: View.GONE);

					advertisementCloseButton
							.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {

									// The close button for Google ads goes through
									// adClicked(true), which hides the ad and schedules the
									// after-click reload.
									adClicked(true);

								}

							});

				}

			}

		}, 1000);

	}

	/**
	 * After a load, the ad either hides after dfpAdDuration or, when that is 0, the next load is
	 * scheduled after dfpWaitBetweenAds (180 s by default) while this one stays visible.
	 */
	private void adLoaded() {

		if (disabled) {
			return;
		}

		setGoogleAdLoaded(true);

		long adDuration = getTracker().getParamLongForKey("dfpAdDuration", 0);

		if (adDuration > 0) {

			startGoogleHideTimer();

		} else {

			startGoogleShowTimer(false);

		}

	}

	/**
	 * The loaded flag is cleared even when disabled; the retry comes after dfpWaitAfterFail, 180 s
	 * by default.
	 */
	private void adFailed() {

		setGoogleAdLoaded(false);

		if (disabled) {
			return;
		}

		long waitTimeAfterFail = getTracker().getParamLongForKey(
				"dfpWaitAfterFail", kAdvertWaitToShow);

		if (waitTimeAfterFail > 0) {

			startGoogleTask(new GoogleShowAdvertTimerFiredTask(), waitTimeAfterFail);

		}

	}

	/**
	 * The close button, or an opened ad with dfpHideOnClick set, hides the ad and reloads after
	 * dfpWaitAfterClick (600 s by default); otherwise opening leaves the ad in place.
	 */
	private void adClicked(boolean closeTouched) {

		if (closeTouched
				|| getTracker().getParamBooleanForKey("dfpHideOnClick", false)) {

			googleTimeHiddenOnClick = currentTimeSeconds();
			setGoogleAdLoaded(false);

			cancelGoogleTimer();

			startGoogleShowTimer(true);

		}

	}

	/**
	 * Both onAdFailedToLoad overloads lead to adFailed.
	 */
	private class MyAdListener extends AdListener {

		public void onAdLoaded() {

			adLoaded();

		}

		public void onAdFailedToLoad(int i) {

			adFailed();

		}

		@Override
		public void onAdFailedToLoad(LoadAdError adError) {

			adFailed();

		}

		public void onAdOpened() {

			adClicked(false);

		}

		public void onAdClosed() {

		}

		public void onAdLeftApplication() {

		}

	}

	/**
	 * Returns whether a hide was scheduled, which happens only when dfpAdDuration is positive.
	 */
	private boolean startGoogleHideTimer() {

		long adDuration = getTracker().getParamLongForKey("dfpAdDuration", 0);

		if (adDuration > 0) {

			startGoogleTask(new GoogleHideAdvertTimerFiredTask(), adDuration);

			return true;

		}

		return false;

	}

	/**
	 * Returns whether a reload was scheduled; a wait of 0 leaves the banner without a next load.
	 */
	private boolean startGoogleShowTimer(boolean clicked) {

		long timeToWait;

		if (clicked) {

			timeToWait = getTracker().getParamLongForKey("dfpWaitAfterClick",
					kAdvertWaitToShowOnClick);

		} else {

			timeToWait = getTracker().getParamLongForKey(
					"dfpWaitBetweenAds", kAdvertWaitToShow);

		}

		if (timeToWait > 0) {

			startGoogleTask(new GoogleShowAdvertTimerFiredTask(), timeToWait);

			return true;

		}

		return false;

	}

	/**
	 * Does nothing when no AdView exists.
	 */
	private void hideGoogleAds() {

		if (googleAdView == null) {
			return;
		}

		cancelGoogleTimer();

		setGoogleAdLoaded(false);

	}

	private void paramsDeactivated() {

	}

	private void googleDeactivated() {

	}

	/**
	 * Runs on the Timer thread and passes the hide to the main thread, because it changes views.
	 */
	private class HideAdvertTimerFiredTask extends TimerTask {

		public void run() {
			TaskUtils
					.runTaskInMainThread(new HideAdvertTimerFiredTaskEx());

		}

	}

	private class HideAdvertTimerFiredTaskEx implements TaskUtils.ITask {
		public void run() {

			hideAdvertisement(false, true);
		}

	}

	/**
	 * Posted with a delay through TaskUtils rather than advertTimer, so cancelAdvertTimer does not
	 * cancel it.
	 */
	private class CheckParamsTask implements TaskUtils.ITask {

		public void run() {

			checkParamsForAdvertisementInternal();
		}

	}

	private class TryParamsTask extends TimerTask {

		public void run() {

			TaskUtils
					.runTaskInMainThread(new TryParamsTaskEx());

		}

	}

	private class TryParamsTaskEx implements TaskUtils.ITask {

		public void run() {

			tryParams();

		}

	}

	private class GoogleShowAdvertTimerFiredTask extends TimerTask {

		public void run() {

			TaskUtils
					.runTaskInMainThread(new GoogleShowAdvertTask());

		}

	}

	private class GoogleHideAdvertTimerFiredTask extends TimerTask {

		public void run() {

			TaskUtils
					.runTaskInMainThread(new GoogleHideAdvertTask());

		}

	}

	/**
	 * The reload sends a plain request, without the keywords and content URL used by the first
	 * request in tryGoogleAds.
	 */
	private class GoogleShowAdvertTask implements TaskUtils.ITask {

		public void run() {

			if (googleAdView == null) {
				return;
			}

			cancelGoogleTimer();

			AdRequest adRequest = new AdRequest.Builder().build();
			googleAdView.loadAd(adRequest);

		}

	}

	/**
	 * Hides the banner and then schedules the next load after the between-ads wait.
	 */
	private class GoogleHideAdvertTask implements TaskUtils.ITask {

		public void run() {

			hideGoogleAds();
			startGoogleShowTimer(false);

		}

	}
}
