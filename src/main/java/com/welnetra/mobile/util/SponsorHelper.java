package com.welnetra.mobile.util;

import android.graphics.drawable.Drawable;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;

import java.util.HashMap;

/**
 * Static entry point for sponsor branding. Names, links and the corner and splash images come
 * from the delegate (the application); leader jersey images and titles are kept here.
 *
 * A leader jersey image is, in order: the delegate's sponsorImageForJersey, the cached
 * "race_jerseys/jersey_<jersey>@2x.png" (see ImageCache.cachedImage; downloaded only with
 * lookOnServerForRaceJerseys), then the drawable resource "jersey_<jersey>".
 */
public class SponsorHelper {

	public static ISponsorHelper delegate;

	public static boolean lookOnServerForIcons = false;
	public static boolean lookOnServerForSponsorImages = false;
	public static boolean lookOnServerForRaceJerseys = false;

	private static final String raceJerseysDirectory = "race_jerseys";
	private static final HashMap<String, Drawable> jerseyImages = new HashMap<String, Drawable>();

	//================================
	// Pages and stages
	//================================

	public static String sponsorURLForPage(String pageName) {
		return delegate != null ? delegate.sponsorURLForPage(pageName) : null;
	}

	public static String sponsorNameForPage(String pageName) {
		return delegate != null ? delegate.sponsorNameForPage(pageName) : null;
	}

	public static Drawable sponsorImageForPage(String pageName, IDrawableClient client) {
		return delegate != null ? delegate.sponsorImageForPage(pageName, client) : null;
	}

	public static String sponsorURLForStage(Stage stage) {
		return delegate != null ? delegate.sponsorURLForStage(stage) : null;
	}

	public static Drawable sponsorImageForStage(Stage stage, IDrawableClient client) {
		return delegate != null ? delegate.sponsorImageForStage(stage, client) : null;
	}

	/**
	 * The sponsor's title for the tracker, or the app's name when there is none.
	 */
	public static String titleForTracker() {
		String title = delegate != null ? delegate.titleForTracker() : null;
		return title != null ? title : StringUtils.getResourceString(R.string.app_name);
	}

	//================================
	// Corners and splash
	//================================

	public static Drawable imageForUpperLeft(ImageUpdateDelegate updateDelegate) {
		return delegate != null ? delegate.imageForUpperLeft(updateDelegate) : null;
	}

	public static Drawable imageForUpperRight(ImageUpdateDelegate updateDelegate) {
		return delegate != null ? delegate.imageForUpperRight(updateDelegate) : null;
	}

	public static Drawable imageForSplash(boolean isTablet, ImageUpdateDelegate updateDelegate) {
		return delegate != null ? delegate.imageForSplash(isTablet, updateDelegate) : null;
	}

	//================================
	// Jerseys
	//================================

	/**
	 * jersey is one of the Sponsor jersey names (Sponsor.GCLeader...). null when there is no image.
	 */
	public static Drawable imageForJersey(String jersey) {
		Drawable image;
		synchronized (jerseyImages) {
			image = jerseyImages.get(jersey);
		}
		if (image == null) {
			image = loadJerseyImage(jersey);
		}
		// each caller gets its own drawable, as views may size them differently
		return (image != null && image.getConstantState() != null) ? image.getConstantState().newDrawable() : image;
	}

	/**
	 * Looks up the image of every jersey the tour has, replacing those of an earlier tour.
	 */
	public static void setUpJerseyImages(Tour tour) {
		synchronized (jerseyImages) {
			jerseyImages.clear();
		}
		if (tour == null) {
			return;
		}
		for (String jersey : Sponsor.jerseys) {
			if (tour.hasJersey(jersey)) {
				loadJerseyImage(jersey);
			}
		}
	}

	/**
	 * Fills the titles the tour data left out from the string resources "jersey_title_<name>" and
	 * "jersey_short_title_<name>", where name is "gc" for the leader's jersey and the jersey name
	 * otherwise. Titles the tour has are kept.
	 */
	public static void setUpJerseyTitles(Tour tour) {
		if (tour == null) {
			return;
		}
		for (String jersey : Sponsor.jerseys) {
			String name = jersey.equals(Sponsor.GCLeader) ? "gc" : jersey;
			if (tour.getJerseyTitle(jersey) == null) {
				tour.setJerseyTitle(jersey, StringUtils.getResourceString("jersey_title_" + name));
			}
			if (tour.getShortJerseyTitle(jersey) == null) {
				tour.setShortJerseyTitle(jersey, StringUtils.getResourceString("jersey_short_title_" + name));
			}
		}
	}

	/**
	 * Warms the image cache for the tour's sponsor images: leader jerseys, and the corner and
	 * splash images when they are looked up on the server. Also called after the server's image
	 * timestamp changes, so that newer images are fetched.
	 */
	public static void preloadTourImages(Tour tour) {
		setUpJerseyImages(tour);
		if (delegate == null) {
			return;
		}
		if (lookOnServerForIcons) {
			delegate.imageForUpperLeft(null);
			delegate.imageForUpperRight(null);
		}
		if (lookOnServerForSponsorImages) {
			delegate.imageForSplash(false, null);
		}
	}

	private static Drawable loadJerseyImage(final String jersey) {
		Drawable image = (delegate != null) ? delegate.sponsorImageForJersey(jersey, null) : null;
		if (image == null) {
			image = ImageCache.cachedImage("jersey_" + jersey + "@2x.png", raceJerseysDirectory, lookOnServerForRaceJerseys, true,
					new ImageCache.ImageCacheDelegate() {
						@Override
						public void imageCacheUpdated(Drawable drawable) {
							synchronized (jerseyImages) {
								jerseyImages.put(jersey, drawable);
							}
						}

						@Override
						public void imageCacheUpdateFailed() {
						}

						@Override
						public String backupUrlForName(String name, String subDirectory, boolean refreshing) {
							return null;
						}

						@Override
						public boolean useBackupUrlOnly() {
							return false;
						}
					});
		}
		if (image == null) {
			image = ResourceUtils.getResourceDrawable("jersey_" + jersey);
		}
		if (image != null) {
			synchronized (jerseyImages) {
				jerseyImages.put(jersey, image);
			}
		}
		return image;
	}

	//================================
	// Nested types
	//================================

	public interface ImageUpdateDelegate {
		void imageUpdated(Drawable image);

		void imageUpdateFailed();
	}
}
