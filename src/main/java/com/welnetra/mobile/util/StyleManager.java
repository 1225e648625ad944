/*
 * Holds one shared KeyValueDictionary plus pairs of public static fields that name a setting key
 * and give the fallback value for it. These settings cover home-screen sections, video display and
 * route colour. Each String field is the key to look up, and its matching `_Default` field is the
 * value to use when the key is absent. Boolean keys switch features on or off, and the int keys
 * carry item counts.
 */
package com.welnetra.mobile.util;

import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.xml.KeyValueDictionary;

public class StyleManager extends EventDispatcher
{
	/**
	 * Created once when the class loads and shared by all callers. It is a plain
	 * KeyValueDictionary, not a StyleManager, so it dispatches no events of this class.
	 */
	public static KeyValueDictionary instance = new KeyValueDictionary();
	
	/**
	 * None of these fields are final, so any code can reassign a key or a default at runtime, and
	 * every later reader sees the change.
	 */
	public static String UseIconsForVideos = "useIconsForVideos";
	public static boolean UseIconsForVideos_Default = true;
	
	public static String UseThumbnailsForVideos = "useThumbnailsForVideos";
	public static boolean UseThumbnailsForVideos_Default = false;
	
	public static String IncludeSelectRouteColor = "includeSelectRouteColor";
	public static boolean IncludeSelectRouteColor_Default = true;
	
	
	public static String IncludeWeatherInStages = "includeWeatherInStages";
	public static boolean IncludeWeatherInStages_Default = true;
	
	public static String IncludePauseLiveCoverage = "includePauseLiveCoverage";
	public static boolean IncludePauseLiveCoverage_Default = true;
	
	public static String IncludeRaceCalendarInHome = "includeRaceCalendarInHome" ;
	public static boolean IncludeRaceCalendarInHome_Default = true;
	
	public static String IncludeRaceDataInHome = "includeRaceDataInHome";
	public static boolean IncludeRaceDataInHome_Default = true;
	
	public static String IncludeStageVideosInHome = "includeStageVideosInHome";
	public static boolean IncludeStageVideosInHome_Default = false;
	
	public static String IncludeTourVideosInHome = "includeTourVideosInHome";
	public static boolean IncludeTourVideosInHome_Default = false;
	
	public static String IncludeFeaturedContentInHome = "includeFeaturedContentInHome";
	public static boolean IncludeFeaturedContentInHome_Default = false;
	
	public static String IncludePartnerInHome = "includePartnerInHome";
	public static boolean IncludePartnerInHome_Default = false;
	
	public static String IncludeWorldBicycleReliefInHome = "includeWorldBicycleReliefInHome";
	public static boolean IncludeWorldBicycleReliefInHome_Default = false;
	
	public static String IncludeUpgradesInHome = "includeUpgradesInHome";
	public static boolean IncludeUpgradesInHome_Default = false;
	
	public static String IncludeCoffeeInHome = "includeCoffeeInHome";
	public static boolean IncludeCoffeeInHome_Default = false;
	
	public static String IncludeShareInHome = "includeShareInHome";
	public static boolean IncludeShareInHome_Default = false;
	
	public static String IncludeGuideInHome = "includeGuideInHome";
	public static boolean IncludeGuideInHome_Default = false;
	
	public static String IncludeCyclingNewsInHome = "includeCyclingNewsInHome";
	public static boolean IncludeCyclingNewsInHome_Default = false;
	
	public static String IncludeFantasyCyclingInHome = "includeFantasyCyclingInHome";
	public static boolean IncludeFantasyCyclingInHome_Default = false;
	
	/**
	 * The count defaults are all 3, for example three races shown in the home section unless the
	 * dictionary holds another value.
	 */
	public static String RaceCountInHome = "raceCountInHome";
	public static int RaceCountInHome_Default = 3;
	
	public static String NewsCountInHome = "newsCountInHome";
	public static int NewsCountInHome_Default = 3;
	
	public static String FantasyCountInHome = "fantasyCountInHome";
	public static int FantasyCountInHome_Default = 3;
	
	public static String VideoCountInHome = "videoCountInHome"; 
	public static int VideoCountInHome_Default = 3;
	
	/**
	 * These two keys have no `_Default` companion, so each caller must supply its own fallback
	 * when the key is missing.
	 */
	public static String ShowTourHasLiveCoverageInHomeEvents = "showTourHasLiveCoverageInHomeEvents";
	public static String ShowLiveInRedInHome = "showLiveInRedInHome";
		
	
}
