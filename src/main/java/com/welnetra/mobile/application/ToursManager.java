/*
 * Loads the tour list, picks which tour to open, and lets the user choose another. loadTours sets
 * up one ToursLoader and feeds it the startingTour string, the bundled tours.xml, or a local path
 * from a LocalCache of the remote tours.xml. The loader's Loaded and Error events come back
 * through the two listener classes. toursLoaded either shows the selection dialog, when a tour is
 * already tracked, or works through a preference order and dispatches TourSelected. The
 * UserDefaults keys lastTourID and lastTimeUsed carry the choice across launches; only
 * lastTimeUsed is written here.
 */
package com.welnetra.mobile.application;

import android.app.Activity;
import android.content.DialogInterface;

import com.welnetra.mobile.adapters.ToursArrayAdapter;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.ToursLoader;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.LocalCache;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.XML;

import java.util.ArrayList;
import java.util.Date;

public class ToursManager extends EventDispatcher {
	
	/**
	 * Event types dispatched to listeners of this manager.
	 */
	public static String TourSelected = "ToursManager_TourSelected";
	public static String ToursError = "ToursManager_ToursError";
	
	/**
	 * These display flags are copied into ToursArrayAdapter or used by getTours to pick the list
	 * order.
	 */
	public Boolean hideYearInToursList = true;	
	public Boolean hideFlagsInToursList = false;	
	public Boolean showToursInOriginalOrder = false;		
	public Boolean showToursInPerfectOrder = false;		
	public Boolean showToursOldToNew = false;		
	/**
	 * Window used by getLastTourID; toursLoaded also uses a sixth of it, so the default 24 gives 4
	 * hours.
	 */
	public long hoursToRememberLastTourID = 24;	
	public boolean useAdminNameInToursList = false;		
	/**
	 * When true, the cache age becomes 5 instead of 2, and toursLoaded skips the replay and
	 * last-tour preferences.
	 */
	public boolean isFirstLaunchOfMajorVersion = false;	
	public boolean addYearsAsSections = true;
	public boolean showTeamOrPro = false;
	public boolean showLiveOrNot = false;
	public boolean showOnlyLiveTours = false;
	public boolean onlySelectLiveCoverageTours = false;	
	
	public  IActivityProvider activityProvider;

	private ToursLoader toursLoader;
	private IEventListener toursLoaderListener = new ToursLoaderListener();
	private IEventListener toursErrorListener = new ToursErrorListener();
	
	public ToursManager(IActivityProvider activityProvider) {
		this.activityProvider = activityProvider;
	}
	
	/**
	 * Kept through the asynchronous load so showToursList uses the activity given to the most
	 * recent loadTours call.
	 */
	private Activity activityOverride;
	
	public void loadTours(String toursURL, String startingTour) {
		loadTours(null, toursURL, startingTour);
	}
	
	public void loadTours(Activity activityOverride, String toursURL, String startingTour) {			

		// Captured before any loading starts; it decides between a direct selection and a reload
		// of the list.
		boolean noTourSelected = (Tracker.getInstance().tour == null);
		
		this.activityOverride = activityOverride;
		
		// Listeners are added only when the loader is first created, so repeated calls do not
		// register them twice.
		if (toursLoader == null) {
			toursLoader = new ToursLoader();
			toursLoader.addEventListener("ToursLoader_Loaded", toursLoaderListener);
			toursLoader.addEventListener("ToursLoader_Error", toursErrorListener);
		}
			
		if (startingTour != null && startingTour.length() > 0) {
			
			String startingToursXML = startingTour;
			
			if (Config.getClusterName() != null && Config.getClusterName().length() > 0) {
				// Replaces every occurrence of "welnetra" in the string with the cluster name.
				startingToursXML = startingToursXML.replace("welnetra", Config.getClusterName());
			}
			
			// With nothing tracked and a remembered tour still inside the window, the tour is
			// selected by ID alone and no list is loaded.
			if (noTourSelected) {
				final long tourID = getLastTourID(hoursToRememberLastTourID);
				if (tourID != 0) {
					dispatchEventOnMainThread(new Event(TourSelected, new Tour(tourID)));			
					return;
				}
			}
			
			// The cover is shown only when reloading over a tracked tour; toursLoaded and
			// toursError hide it again.
			if (!noTourSelected) {
				BaseApplication.getInstance().showCover(true);
			}
			
			toursLoader.loadString(startingToursXML);
		} else {
			if (!noTourSelected) {
				BaseApplication.getInstance().showCover(true);
			}
			
			if (toursURL.equalsIgnoreCase("bundle://")) {
				toursLoader.loadString("bundle://tours.xml");
			} else {			
				// Created once, so the remote directory comes from the first toursURL; later
				// toursURL values do not change it.
				if (xmlCache == null) {
					
					xmlCache = new LocalCache();
					xmlCache.remoteDirectory = toursURL;
					Date date = new Date();
					// The directory name holds the year from Date.getYear() plus 1900, so a new
					// calendar year starts a new cache directory.
					xmlCache.localDirectory = "xml_cache_"+(date.getYear()+1900);
					xmlCache.startString = "<?xml";
					// On a cache Loaded event the cached file is read again, replaces the loader's
					// tours, and is reported to Tracker directly; any exception is ignored.
					xmlCache.addEventListener(LocalCache.Loaded, new IEventListener()  {
						@Override
						public void handleEvent(Event e)  {
							
							try {
								final String urlString = xmlCache.cachedFile("tours.xml", false);
								
								toursLoader.clearToursAndLoadFromXML(XML.fromFile(urlString));
								Tracker.getInstance().toursLoaded(toursLoader.toursOldToNew);								
							} catch (Exception ex) {
							}
						}							
					});
				}
	
				if (noTourSelected) {
					// With this parameter, the fetch runs in the background with cache age 5 on
					// the first launch of a major version and 2 otherwise. Loading then resumes on
					// the main thread, falling back to the bundled file when no path comes back.
					if (Tracker.getInstance().getParamBooleanForKey("loadLatestToursAtLaunch", false)) {
						TaskUtils.runTaskInBackground(new TaskUtils.ITask()  {
	
							@Override
							public void run() {
								int cacheAge = isFirstLaunchOfMajorVersion ? 5 : 2;
								
								String localPath = xmlCache.cachedFileCalledFromBackground("tours.xml", cacheAge, true);
								final String urlString = localPath;
								
								TaskUtils.runTaskInMainThread(new TaskUtils.ITask() 	{
									@Override
									public void run() {
										if (urlString != null) {
											toursLoader.loadString(urlString);
										} else {
											toursLoader.loadString("bundle://tours.xml");
										}
									}
								});
								
							}
						}, true);
					} else {
						// Otherwise the call is synchronous on this thread, passing 10 * 60 * 1000
						// = 600,000, and falls back to the bundled file.
						String urlString = xmlCache.cachedFile("tours.xml", true, (10 * 60 * 1000));
						
						if (urlString != null) {
							toursLoader.loadString(urlString);
						} else {
							toursLoader.loadString("bundle://tours.xml");
						}
					}
				} else {
					// With a tour already tracked, the fetch always runs in the background with
					// cache age 5.
					TaskUtils.runTaskInBackground(new TaskUtils.ITask() {

						@Override
						public void run() {
							String localPath = xmlCache.cachedFileCalledFromBackground("tours.xml", 5, true);
							final String urlString = localPath;
							
							TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
	
								@Override
								public void run() {
									if (urlString != null) {
										toursLoader.loadString(urlString);
									} else {
										toursLoader.loadString("bundle://tours.xml");
									}
								}
							});
						}
					}, true);
				}
			}
		}
	}
	
	/**
	 * Returns the saved ID only when lastTimeUsed was never saved (0) or is within the window. For
	 * example, with 24 hours the expiry is lastTimeUsed + 86,400,000 ms, and any later time gives
	 * 0.
	 */
	public long getLastTourID(long numberOfHoursCreditingTheLastTour) {
		long tourID = UserDefaults.getInstance().getLong("lastTourID", 0);
		long lastTimeUsed = UserDefaults.getInstance().getLong("lastTimeUsed", 0);
		long now = System.currentTimeMillis();
		
		if (tourID == 0) {
			return 0;
		}
		
		if (lastTimeUsed > 0) {
			long expiry = lastTimeUsed + (numberOfHoursCreditingTheLastTour * 60 * 60 * 1000);
			
			if (now > expiry) {
				return 0;
			}
		}
		
		return tourID;
	}
	
	/**
	 * Hides the cover before reporting, so the error does not leave it showing.
	 */
	private void toursError() {
		BaseApplication.getInstance().showCover(false);
		dispatchEventOnMainThread(new Event(ToursError));
	}
	
	/**
	 * Null when no remembered ID is within the window or the ID is not in the list.
	 */
	private Tour getLastTour(long hours, ArrayList<Tour> tours) {
		Tour lastTour = null;
		
		long lastTourID = getLastTourID(hours);
		
		if (lastTourID > 0) {
			for (Tour tour  :  tours) {
				if (tour.tour_id == lastTourID) {
					lastTour = tour;
					break;
				}
			}
		}
		
		return lastTour;
	}

	/**
	 * Order of choice: already tracked (show the list); replay tour at exit; last tour if live;
	 * recent tour; live tour with the most stages; remembered ID; first in original order; then a
	 * date-based pick.
	 */
	private void toursLoaded() {
		// Either flag limits the live-tour choices to tours with live coverage.
		boolean liveCoverageOnly = showOnlyLiveTours || onlySelectLiveCoverageTours;
		
		Tracker.getInstance().toursLoaded(toursLoader.toursOldToNew);
		
		BaseApplication.getInstance().showCover(false);
		
		if (Tracker.getInstance().tour != null) { // Tour already set
			showToursList();
			return;
		}
	
		// On the first launch of a major version, remembered and replay tours are ignored.
		if (!isFirstLaunchOfMajorVersion) {
			// Used only if the ID is above 0 and present in the loaded list.
			long appendedTour = Tracker.getInstance().tourInReplayAtExit();
			
			if (appendedTour > 0) {
				for (Tour tour : toursLoader.toursNewToOld) {
					if (tour.tour_id == appendedTour) {
						announceTourToLoad(tour);
						return;
					}		
				}
			}			
			
			// Last tour used within the last year, if it is live?
			Tour lastTour = getLastTour(24 * 365, toursLoader.toursNewToOld);
	
			if (lastTour != null) {
				if (lastTour.isLive) {
					if (!liveCoverageOnly || lastTour.hasLiveCoverage) {
						announceTourToLoad(lastTour);
						return;							
					}
				}
			}
			
			// Last tour used within a sixth of the remembering period?
			Tour recentTour = getLastTour(hoursToRememberLastTourID / 6, toursLoader.toursNewToOld);
			
			if (recentTour != null) {
				announceTourToLoad(recentTour);
				return;
			}
		}
		
		Tour soloLiveTour = null;
		
		// Prefer the live tour with the most stages
		for (Tour tour : toursLoader.toursOldToNew)	{
			if (liveCoverageOnly && !tour.hasLiveCoverage) {
				continue;
			}
			
			if (tour.isLive) {
				if (soloLiveTour == null || tour.numStages > soloLiveTour.numStages) {
					soloLiveTour = tour;		
				}
			}
		}
		
		if (soloLiveTour != null) {
			announceTourToLoad(soloLiveTour);
			return;
		}
		
		// Unlike getLastTour, this does not check the list; the Tour announced carries only its
		// ID.
		long lastTourID = getLastTourID(hoursToRememberLastTourID);
		
		// Last tour used in last ~24 hours (configurable)?
		if (lastTourID > 0) {
			announceTourToLoad(lastTourID);
			return;
		}
		
		if (showToursInOriginalOrder) {
			announceTourToLoad(toursLoader.toursInOriginalOrder.get(0));
			return;
		}
		
		// Start from the newest tour, remembering it as upcoming if it starts on a later day
		Tour tourToLoad = toursLoader.toursNewToOld.get(0);
		Tour upcomingTour = null;
		Date now = new Date();
		
		if (DateUtils.isDayBefore(now, tourToLoad.date, tourToLoad.timezone)) {
			upcomingTour = tourToLoad;	
		}
		
		// Walking newest to oldest, upcomingTour ends as the nearest-starting upcoming tour seen
		// before the first started tour.
		for (int i  = 0; i < toursLoader.toursNewToOld.size(); i++) {
			
			Tour tour = toursLoader.toursNewToOld.get(i);
			
			if (liveCoverageOnly && !tour.hasLiveCoverage) {
				continue;
			}
			
			Date tourStartDate = new Date(tour.startTime);
			Date tourEndDate = new Date(tour.finishTime);
			
			if (!DateUtils.isDayBefore(now, tourStartDate, tour.timezone)) {
				// First tour that has already started: switch to the upcoming tour once past the nominal switch time
				if (upcomingTour != null) {
					long nominalSwitchTime1 = (upcomingTour.startTime + tourEndDate.getTime()) / 2;
					// The first candidate is midway between the started tour's finish and the upcoming
					// start. The earlier candidate wins. The second candidate is 48 h, which is
					// 172,800,000 ms, after the started tour's finishTime.
					long nominalSwitchTime2 = tourEndDate.getTime() + (long) ((48 * 60 * 60)* 1000);
					// Example in hours: the started tour ends at 20 and the upcoming one starts at
					// 100. The midpoint is 60 and 20 + 48 is 68, so the switch happens after 60.
					long nominalSwitchTime = nominalSwitchTime2 < nominalSwitchTime1 ? nominalSwitchTime2 : nominalSwitchTime1;
	
					if (now.getTime() > nominalSwitchTime) {
						tourToLoad = upcomingTour;
						break;
					}
				}
				
				// Before the switch time the started tour wins, and the walk stops.
				tourToLoad = tour;
				break;
			}
			
			// Upcoming tour: on the same day as the current choice, keep the one with more stages
			if (tourToLoad == null || !DateUtils.isDaySameAs(tourToLoad.date, tour.date, tour.timezone) || tour.numStages > tourToLoad.numStages) {
				tourToLoad = tour;
				// A tour on another day replaces the candidate; on the same day it replaces it
				// only with more stages.
				upcomingTour = tourToLoad;
			}
		}

		// If no tour has started yet, the last upcoming candidate from the walk is announced.
		announceTourToLoad(tourToLoad);
	}
	
	/**
	 * Builds a Tour holding only its ID; the TourSelected listener must resolve the rest.
	 */
	void announceTourToLoad(long tour_id) {
		Tour tour = new Tour();
		tour.tour_id = tour_id;
		
		announceTourToLoad(tour);
	}
	
	/**
	 * Saves lastTimeUsed, which getLastTourID uses for expiry, before dispatching TourSelected.
	 */
	void announceTourToLoad(Tour tour) {

		long now = System.currentTimeMillis();
		
		UserDefaults.getInstance().setLong("lastTimeUsed", now);
		
		dispatchEventOnMainThread(new Event(TourSelected, tour));	
	}

	private LocalCache xmlCache;
		
	/**
	 * Registered on the loader in loadTours; it sends loader completion into toursLoaded.
	 */
	private class ToursLoaderListener implements IEventListener {
		public void handleEvent(Event e) 
		{
			toursLoaded();
		}
	}
	
	/**
	 * Registered on the loader in loadTours; it sends loader errors into toursError.
	 */
	private class ToursErrorListener implements IEventListener {
		public void handleEvent(Event event) {
			toursError();
		}
	}	

	/**
	 * Position of the tracked tour in the last list from getTours, counting year headers; -1 when
	 * it is absent.
	 */
	private int activeTourIndex;
	
	public int getActiveTourIndex() {
		return activeTourIndex;
	}
	
	/**
	 * Original order wins, then old-to-new or new-to-old when perfect order is set, and by year
	 * otherwise.
	 */
	public ArrayList<BaseArrayAdapterItem> getTours(Activity activity, boolean includeDataForHandlingSelection) {
		ArrayList <Tour> tours;
		
		if (showToursInOriginalOrder) {
			tours = toursLoader.toursInOriginalOrder;
		} else if (showToursInPerfectOrder) {
			if (showToursOldToNew) {
				tours = toursLoader.toursOldToNew;
			} else {
				tours = toursLoader.toursNewToOld;
			}
		} else {
			tours = toursLoader.toursByYear;
		}

		// Year headers are added only when at least two neighbouring tours differ in year.
		boolean includeYears = false;
 
		if (addYearsAsSections) {
			int lastYear = 0;
			
			for (Tour tour : tours) {
				if (lastYear != 0 && lastYear != tour.date.getYear() + 1900) {
					includeYears = true;
					break;
				}	
				
				lastYear = tour.date.getYear() + 1900;
			}
		}		

		ToursArrayAdapter adapter = new ToursArrayAdapter(getActivity(), tours);
		adapter.showLiveOrNot = this.showLiveOrNot;
		adapter.showTeamOrPro = this.showTeamOrPro;
		adapter.hideFlagsInToursList = this.hideFlagsInToursList;
		adapter.hideYearInToursList = this.hideYearInToursList;
		adapter.useAdminNameInToursList = this.useAdminNameInToursList;
		
		final ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
		
		// Reset on each call, so it stays -1 unless the tracked tour appears below.
		activeTourIndex = -1;		
		
		int lastYear = 0;
		
		for (Tour tour : tours) {
			if (showOnlyLiveTours && !tour.hasLiveCoverage) {
				continue;
			} 
			
			if (addYearsAsSections && includeYears) {
				if (lastYear != tour.date.getYear() + 1900) {
					lastYear = tour.date.getYear() + 1900;
					BaseArrayAdapterItem item = BaseArrayAdapterItem.segmentHeader(lastYear + "", null);
					items.add(item);
				}
			}
			 
			BaseArrayAdapterItem item = new BaseArrayAdapterItem(adapter.getTitle(tour), adapter.getSubtitle(tour), adapter.getValue(tour), adapter.getImage(tour), null, tour);
			
			if (Tracker.getInstance().tour != null && tour.tour_id == Tracker.getInstance().tour.tour_id) {
				// Read before the add, so the index matches this item's position including
				// headers.
				activeTourIndex = items.size();
				// The dialog and the base list use different highlight colours.
				item.backgroundColor = ResourceUtils.getColor(includeDataForHandlingSelection ? R.color.dialog_item_selected :  R.color.base_item_selected);
			}
			
			item.includeItemInSearchHandler = new BaseArrayAdapterItem.IncludeItemInSearchHandler() {
				@Override
				public boolean includeItemInSearch(BaseArrayAdapterItem item, String query) {
					// An item without a Tour is tested against an empty Tour.
					Tour tour = item.detailData != null ? (Tour) item.detailData : new Tour();
	
					// Matches a name substring, an exact nationality name, gender or category, or
					// "live" for tours with live coverage.
					return tour.name.toLowerCase().contains(query.toLowerCase()) || 
						Nationalities.nationalityForCode(tour.nationalityCode).equalsIgnoreCase(query) ||
						tour.gender.equalsIgnoreCase(query) ||
						(tour.hasLiveCoverage && query.equalsIgnoreCase("live")) ||
						tour.hasCategory(query);
				}
			};
			
			items.add(item);
		}		
		
		return items;
	}
	
	/**
	 * Shows the tour list as a dialog with the tracked tour preselected; nothing is shown without
	 * an activity.
	 */
	void showToursList() {
		Activity activity = activityOverride != null ? activityOverride : getActivity();
		
		if (activity == null) {
			return;
		}
	
		final ArrayList<BaseArrayAdapterItem> items = getTours(activity, true);
		
		Alert.showListDialog(activity, activity.getResources().getString(R.string.select_event_title), items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface alertDialog, int index) {
				// Rows with no Tour are ignored.
				Tour selectedTour = (Tour) items.get(index).detailData;
				
				if (selectedTour != null) {
					userSelectedTour(selectedTour);
				}
			}																			
		}, activeTourIndex).setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
	}
	
	/**
	 * Returns null when no provider is set.
	 */
	private Activity getActivity() {
		if (activityProvider != null) {
			return activityProvider.getActivity();
		}
		
		return null;
	}
	
	/**
	 * Choosing the tracked tour again does nothing. Unlike announceTourToLoad, this path does not
	 * update lastTimeUsed.
	 */
	private void userSelectedTour(Tour selectedTour) {
		Tour currentTour = Tracker.getInstance().tour;
		
		if (currentTour != null && (currentTour.tour_id == selectedTour.tour_id)) {
			return;
		}
		
		dispatchEventOnMainThread(new Event(TourSelected, selectedTour));
	}


}
