/*
 * Holds one shared set of data-feed URLs, refresh intervals, purchase identifiers and feature
 * flags for a tour, created lazily by getInstance and filled with relative defaults by reset. A
 * load then turns each relative template into a full URL: loadWithTourID(long) expands the
 * defaults, while loadFromXMLWithData first reads each value from the <config> element, where a
 * UserDefaults entry named "Config_" plus the element name wins. Both load paths rebuild dataRoot
 * from the static server strings before expanding the templates, and both finish by dispatching
 * "Config_Loaded". setClusterName and setUseLocalHostForData rewrite those static server strings,
 * and reset copies API_SERVER and HTTPS_DATA_SERVER into several fields, so they only reach those
 * fields if called before the instance is created or before reset runs again.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.xml.XML;

import java.util.Date;

public class Config extends BaseLoader {
    /**
     * Event name sent by loadErrorXMLWithData; the dispatch uses the same literal, so the two
     * strings must stay equal.
     */
    public static final String Error = "Config_Error";

    /**
     * Event name sent at the end of both load paths, again through a matching literal.
     */
    public static final String Loaded = "Config_Loaded";

    /**
     * Mutable base for the registration, coupon and reporting URLs; setClusterName and
     * setUseLocalHostForData replace it.
     */
    public static String API_SERVER = "https://api.racefeed.example";

    /**
     * Mutable base for dataRoot and the image URLs; it is read again on every load, so a change
     * reaches dataRoot, but fields reset already built keep the old value.
     */
    public static String HTTPS_DATA_SERVER = "https://secure.racefeed.example";

    public static boolean sCastEnabled = true;

    /**
     * Stays empty until setClusterName receives a non-empty name.
     */
    private static String sClusterName = "";

    /**
     * When non-null, both load paths use this value as remoteImagesURL verbatim, skipping the
     * template and the XML value.
     */
    public static String sRemoteImagesRoot = null;

    /**
     * When non-null, replaces sharedImagesURL in the same way.
     */
    public static String sSharedImagesRoot = null;

    /**
     * updateExtraTabsURL appends a "/" if this lacks one before joining the file name.
     */
    public static String sExtraTabsRoot = "params/";

    public static String sExtraTabsFilename = "extra_tabs_android.xml";

    /**
     * "$REGION$" is replaced by a two-letter region; other region lengths fall back to
     * sExtraTabsFilename.
     */
    public static String sExtraTabsFilenameRegion = "extra_tabs_android_$REGION$.xml";

    /**
     * Default intervals are copied into the delay fields by reset; their unit is set by the code
     * that reads the delay fields.
     */
    public static long kDefaultParamsDelay = 86400;

    public static long kDefaultMediaDelay = 86400;

    public static long kDefaultVersionDataDelay = 86400;

    public static long kDefaultVersionsDelay = 30;

    /**
     * Empty by default, and addTourAndRootToTemplate returns an empty template unchanged, so
     * appParamsURL stays empty unless the XML or an override supplies one.
     */
    public static String kDefaultAppParamsURL = "";

    public static long kDefaultAppParamsDelay = 600;

    public boolean useFirebaseAnalytics = true;

    /**
     * Rebuilt from HTTPS_DATA_SERVER on each load, not only in reset.
     */
    public String dataRootTemplate;

    /**
     * Null until a load computes it; addTourAndRootToTemplate prefixes relative templates only
     * once it is non-empty.
     */
    public String dataRoot;

    /**
     * Holds "$TOUR_ID$" until a load substitutes the tour id.
     */
    public String localRoot;

    public String localImagesRoot;

    public String versionsTemplate;

    public long versionsDelay;

    public boolean useVersions;

    public String tourTemplate;

    public String stageTemplate;

    public String teamsTemplate;

    public String playsTemplate;

    public long playsDelay;

    public String reportsTemplate;

    public long reportsDelay;

    public String timeTrialResultsTemplate;

    public long timeTrialResultsDelay;

    public String resultsTemplate;

    public long resultsDelay;

    public String standingsTemplate;

    public long standingsDelay;

    public String provisionalResultsTemplate;

    public String fantasyStandingsTemplate;

    public String fantasyCategoriesStandingsTemplate;

    public String fantasyRegistrationTemplate;

    public String chatRegistrationTemplate;

    public String couponURL;

    public String reportingURL;

    public String gpsTemplate;

    public long gpsDelay;

    public String videoStreamURL_RTSP;

    public String videoStreamURL_HLS;

    public String paramsURL;

    public long paramsDelay;

    public String extraTabsURL;

    public String allowedCountries;

    public String blockedCountries;

    public String srmURL;

    public long srmDelay;

    public String riderPhotoURL;

    public String photosTemplate;

    public long photoDelay;

    public String videosTemplate;

    public long videoDelay;

    public String tourVideosTemplate;

    public String breakInfosTemplate;

    public long breakInfosDelay;

    public String twitterURL;

    public long twitterDelay;

    public String prerollURL;

    public String remoteImagesURL;

    public String sharedImagesURL;

    /**
     * Zero means no tour chosen yet: the XML load reads TOUR_ID only while it is zero, and
     * updateExtraTabsURL expands the extra-tabs path only when it is positive.
     */
    public long tour_id;

    public long stage_id;

    /**
     * Reset to -1 and defaulted to -1 when the XML has no STAGE_INDEX.
     */
    public long stage_index;

    public String tipProductID;

    public String superTipProductID;

    public boolean checkForVideoPurchase;

    public String videoPurchaseCountries;

    public String videoProductID;

    public String videoFreeCountries;

    public String regions;

    public String sbsStreamID;

    public String analyticsProfile;

    public String countryCode;

    public String nielsenServer;

    public String nielsenAccount;

    public String nielsenBaseURL;

    public String flurryKey;

    public boolean checkForSubscriptionPurchase;

    public String basicSubscriptionProductID;

    public String proSubscriptionProductID;

    public String megaSubscriptionProductID;

    public int subscriptionNumFreeDays;

    public String tv2mediaID;

    public String socialURL;

    public String appParamsURL;

    public long appParamsDelay;

    public String aeroGearVariantID;

    public String aeroGearSecret;

    public String dfpAdUnit;

    public boolean lookOnServerForSponsorImages;

    public boolean lookOnServerForIcons;

    public boolean lookOnServerForRaceJerseys;

    public boolean lookOnServerForTeamJerseys;

    public boolean lookOnServerForFlags;

    public String keyValuesTemplate;

    public int subscriptionYear;

    public boolean dataReplayIncludesStageMedia;

    public long timeAfterFinishToShowReplayResults;

    public boolean userCanStartDataReplay;

    public boolean videoReplayCanStartDataReplay;

    /**
     * Created once, under the class lock, by getInstance.
     */
    private static Config instance;

    /**
     * Once set it is never cleared, and while true setClusterName keeps the local server strings.
     */
    private static boolean useLocalHostForData;

    /**
     * Works on the already-expanded template, so with the default "params/key_values_name.xml" a
     * name "foo" gives the dataRoot plus "params/foo.xml"; every occurrence of "key_values_name"
     * is replaced.
     */
    public String getKeyValuesURL(String name) {
        return keyValuesTemplate.replace("key_values_name", name);
    }

    public static void setClusterName(String name) {
        // A null or empty name leaves both servers and sClusterName as they are.
        if (name == null || name.length() <= 0)
            return;
        if (!useLocalHostForData) {
            HTTPS_DATA_SERVER = "https://secure." + name + "data.example";
            API_SERVER = "https://api." + name + "data.example";
        }
        sClusterName = name;
    }

    public static String getClusterName() {
        return sClusterName;
    }

    public static String getAppsRoot() {
        // Reads the current server on each call, so it follows later setClusterName calls.
        return HTTPS_DATA_SERVER + "/apps";
    }

    public static Config getInstance() {
        // Locking the class makes concurrent first calls share one instance; the constructor runs
        // reset, which captures the server strings current at that moment.
        synchronized (Config.class) {
            if (instance == null)
                instance = new Config();
            return instance;
        }
    }

    /**
     * Although an instance method, it changes only static state; passing false does nothing and
     * does not restore the earlier servers.
     */
    public void setUseLocalHostForData(boolean local) {
        if (local) {
            HTTPS_DATA_SERVER = "http://10.0.2.2";
            API_SERVER = "http://10.0.2.2:8080";
            // Setting the flag makes later setClusterName calls keep these local endpoints.
            useLocalHostForData = true;
        }
    }

    /**
     * Read only by updateExtraTabsURL; reset does not clear it.
     */
    private String region;

    public void setRegion(String region) {
        this.region = region;
        // Recomputing right away keeps extraTabsURL in step with the region, even after a load has
        // already expanded it.
        updateExtraTabsURL();
    }

    private void updateExtraTabsURL() {
        String dirName = sExtraTabsRoot;
        if (!dirName.endsWith("/"))
            dirName += "/";
        // Only a region of exactly two characters selects the regional file, e.g. "fr" gives
        // "params/extra_tabs_android_fr.xml"; null or any other length gives
        // "params/extra_tabs_android.xml".
        if (this.region != null && this.region.length() == 2) {
            this.extraTabsURL = dirName + sExtraTabsFilenameRegion.replace("$REGION$", this.region);
        } else {
            this.extraTabsURL = dirName + sExtraTabsFilename;
        }
        // Expanded only once a tour id is known, so it gains the dataRoot prefix when one is set;
        // before that it stays relative and the load expands it.
        if (this.tour_id > 0L)
            this.extraTabsURL = addTourAndRootToTemplate(this.extraTabsURL);
    }

    /**
     * Package-private, so other code outside the package goes through getInstance.
     */
    Config() {
        reset();
    }

    /**
     * Restores the relative templates and default intervals; tour_id, dataRoot and region are not
     * cleared here, so updateExtraTabsURL can still expand against an earlier tour.
     */
    public void reset() {
        this.dataRootTemplate = HTTPS_DATA_SERVER + "/tours/$TOUR_ID$/xml/";
        this.localRoot = "tours/$TOUR_ID$/";
        this.localImagesRoot = "tours_images/$TOUR_ID$/";
        this.useVersions = true;
        this.versionsTemplate = "versions.xml";
        this.versionsDelay = kDefaultVersionsDelay;
        this.tourTemplate = "tour_noteams_noroutes.xml";
        this.stageTemplate = "stages/stage$STAGE_NUMBER$.xml";
        this.teamsTemplate = "teams.xml";
        this.playsTemplate = "plays/stage$STAGE_NUMBER$plays.xml";
        this.playsDelay = kDefaultVersionDataDelay;
        this.reportsTemplate = "reports/stage$STAGE_NUMBER$reports.xml";
        this.reportsDelay = kDefaultVersionDataDelay;
        this.timeTrialResultsTemplate = "live/stage$STAGE_NUMBER$timetrialresults.xml";
        this.timeTrialResultsDelay = kDefaultVersionDataDelay;
        this.resultsTemplate = "results/stage$STAGE_NUMBER$results.xml";
        this.resultsDelay = kDefaultVersionDataDelay;
        this.standingsTemplate = "results/standings.xml";
        this.standingsDelay = kDefaultVersionDataDelay;
        this.provisionalResultsTemplate = "results/provisional.xml";
        this.fantasyStandingsTemplate = "results/fantasy.xml";
        this.fantasyCategoriesStandingsTemplate = "results/fantasyCategories.xml";
        // These four URLs use API_SERVER as it is now; a later cluster change reaches them only
        // through another reset.
        this.fantasyRegistrationTemplate = API_SERVER + "/racefeed/fantasy";
        this.chatRegistrationTemplate = API_SERVER + "/racefeed/chat";
        this.couponURL = API_SERVER + "/racefeed/coupons";
        this.reportingURL = API_SERVER + "/racefeed/reporting";
        this.gpsTemplate = "live/gps.xml";
        this.gpsDelay = kDefaultVersionDataDelay;
        this.videoStreamURL_RTSP = "";
        this.videoStreamURL_HLS = "";
        this.paramsURL = "params/params.xml";
        this.paramsDelay = kDefaultParamsDelay;
        // Called after the fields above are set; it uses the current region and tour_id.
        updateExtraTabsURL();
        this.srmURL = "live/srm.xml";
        this.srmDelay = kDefaultVersionDataDelay;
        // Two alternatives joined by "||"; addTourAndRootToTemplate expands each one on its own.
        this.riderPhotoURL = HTTPS_DATA_SERVER + "/tours_images/$TOUR_ID$/images/riders/$RIDER_BIB$.jpg||" + HTTPS_DATA_SERVER + "/images/riders_men_dataride_jpg/$RIDER_UCI_DATARIDE$.jpg";
        this.photosTemplate = "photos/stage$STAGE_NUMBER$photos.xml";
        this.photoDelay = kDefaultMediaDelay;
        this.videosTemplate = "videos/stage$STAGE_NUMBER$videos.xml";
        this.videoDelay = kDefaultMediaDelay;
        this.tourVideosTemplate = "videos/all_videos.xml";
        this.breakInfosTemplate = "gps/stage$STAGE_NUMBER$gps.xml";
        this.breakInfosDelay = kDefaultVersionDataDelay;
        this.prerollURL = "";
        this.twitterDelay = kDefaultMediaDelay;
        this.twitterURL = "tweets/$HANDLE$.xml";
        this.remoteImagesURL = HTTPS_DATA_SERVER + "/tours_images/$TOUR_ID$/images";
        this.sharedImagesURL = HTTPS_DATA_SERVER + "/images";
        this.stage_id = 0L;
        // -1 rather than 0, matching the default the XML load uses for STAGE_INDEX.
        this.stage_index = -1L;
        this.tipProductID = "";
        this.checkForVideoPurchase = true;
        this.videoPurchaseCountries = "";
        this.videoProductID = "";
        this.videoFreeCountries = "";
        this.regions = "";
        this.sbsStreamID = "";
        this.analyticsProfile = "";
        this.nielsenServer = "";
        this.nielsenAccount = "";
        this.nielsenBaseURL = "";
        this.flurryKey = "";
        this.checkForSubscriptionPurchase = false;
        this.basicSubscriptionProductID = "";
        this.proSubscriptionProductID = "";
        this.megaSubscriptionProductID = "";
        this.subscriptionNumFreeDays = 0;
        this.tv2mediaID = "";
        this.socialURL = "";
        this.appParamsURL = kDefaultAppParamsURL;
        this.appParamsDelay = kDefaultAppParamsDelay;
        this.aeroGearVariantID = "";
        this.aeroGearSecret = "";
        this.dfpAdUnit = "";
        this.lookOnServerForIcons = false;
        this.lookOnServerForSponsorImages = true;
        this.lookOnServerForRaceJerseys = true;
        this.lookOnServerForTeamJerseys = true;
        this.lookOnServerForFlags = true;
        this.keyValuesTemplate = "params/key_values_name.xml";
        this.dataReplayIncludesStageMedia = false;
        this.timeAfterFinishToShowReplayResults = 0L;
        this.userCanStartDataReplay = true;
        this.videoReplayCanStartDataReplay = true;
        // Date.getYear counts years from 1900, so adding 1900 gives the calendar year;
        // SUBSCRIPTION_YEAR in the XML or an override replaces it.
        this.subscriptionYear = (new Date()).getYear() + 1900;
        // The base loader's own reset runs after all fields here are set.
        super.reset();
    }

    /**
     * Strips dataRoot only when the path starts with it, e.g. dataRoot "X/" and path "X/teams.xml"
     * give "teams.xml"; any other path comes back unchanged. It relies on a load having set
     * dataRoot.
     */
    public String getRelativePathForPath(String path) {
        if (path.indexOf(this.dataRoot) == 0)
            return path.substring(this.dataRoot.length());
        return path;
    }

    public void loadWithTourID(long tour_id, String localOverrideTourConfig) {
        // Storing the id first makes the XML path skip TOUR_ID, because it reads that element only
        // while tour_id is zero.
        this.tour_id = tour_id;
        // A non-empty override string is parsed as the tour config instead of building from
        // defaults; null or empty falls through to the default build.
        if (localOverrideTourConfig != null && localOverrideTourConfig.length() != 0) {
            loadString(localOverrideTourConfig);
        } else {
            loadWithTourID(tour_id);
        }
    }

    /**
     * Builds every URL from the defaults reset left, without reading any XML.
     */
    public void loadWithTourID(long tour_id) {
        this.tour_id = tour_id;
        this.dataRootTemplate = HTTPS_DATA_SERVER + "/tours/$TOUR_ID$/xml/";
        // dataRoot must be computed before the calls below, because addTourAndRootToTemplate
        // prefixes relative templates with it; in the other order they would stay relative.
        this.dataRoot = stringFromTemplateAndTourID(this.dataRootTemplate, this.tour_id);
        this.localRoot = stringFromTemplateAndTourID(this.localRoot, this.tour_id);
        this.localImagesRoot = stringFromTemplateAndTourID(this.localImagesRoot, this.tour_id);
        // Values already absolute after an earlier expansion come back unchanged, so expanding
        // again does not add a second prefix.
        this.versionsTemplate = addTourAndRootToTemplate(this.versionsTemplate);
        this.tourTemplate = addTourAndRootToTemplate(this.tourTemplate);
        this.stageTemplate = addTourAndRootToTemplate(this.stageTemplate);
        this.teamsTemplate = addTourAndRootToTemplate(this.teamsTemplate);
        this.playsTemplate = addTourAndRootToTemplate(this.playsTemplate);
        this.reportsTemplate = addTourAndRootToTemplate(this.reportsTemplate);
        this.timeTrialResultsTemplate = addTourAndRootToTemplate(this.timeTrialResultsTemplate);
        this.resultsTemplate = addTourAndRootToTemplate(this.resultsTemplate);
        this.standingsTemplate = addTourAndRootToTemplate(this.standingsTemplate);
        this.provisionalResultsTemplate = addTourAndRootToTemplate(this.provisionalResultsTemplate);
        this.fantasyStandingsTemplate = addTourAndRootToTemplate(this.fantasyStandingsTemplate);
        this.fantasyCategoriesStandingsTemplate = addTourAndRootToTemplate(this.fantasyCategoriesStandingsTemplate);
        this.gpsTemplate = addTourAndRootToTemplate(this.gpsTemplate);
        this.paramsURL = addTourAndRootToTemplate(this.paramsURL);
        this.extraTabsURL = addTourAndRootToTemplate(this.extraTabsURL);
        this.srmURL = addTourAndRootToTemplate(this.srmURL);
        this.twitterURL = addTourAndRootToTemplate(this.twitterURL);
        this.riderPhotoURL = addTourAndRootToTemplate(this.riderPhotoURL);
        this.photosTemplate = addTourAndRootToTemplate(this.photosTemplate);
        this.videosTemplate = addTourAndRootToTemplate(this.videosTemplate);
        this.tourVideosTemplate = addTourAndRootToTemplate(this.tourVideosTemplate);
        this.breakInfosTemplate = addTourAndRootToTemplate(this.breakInfosTemplate);
        // A static override, when set, wins over the template.
        this.remoteImagesURL = (sRemoteImagesRoot == null) ? addTourAndRootToTemplate(this.remoteImagesURL) : sRemoteImagesRoot;
        this.sharedImagesURL = (sSharedImagesRoot == null) ? addTourAndRootToTemplate(this.sharedImagesURL) : sSharedImagesRoot;
        this.appParamsURL = addTourAndRootToTemplate(this.appParamsURL);
        this.keyValuesTemplate = addTourAndRootToTemplate(this.keyValuesTemplate);
        dispatchEventOnMainThread("Config_Loaded");
    }

    // Templates may hold several "||"-separated alternatives; each one is expanded on its own.
    public String addTourAndRootToTemplate(String template) {
        if (template.indexOf("||") >= 0) {
            String[] parts = template.split("\\|\\|");
            String subResult = "";
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                // A separator is added only after a non-empty result, so an empty alternative
                // vanishes; "||b" yields just the expanded "b".
                if (subResult.length() > 0)
                    subResult = subResult + "||";
                subResult = subResult + addTourAndRootToTemplate(part);
            }
            return subResult;
        }
        // Empty templates stay empty instead of becoming dataRoot, which keeps unset URLs such as
        // prerollURL empty.
        if (template.length() == 0)
            return template;
        // The tour id is substituted before the scheme checks, so a template can hold "$TOUR_ID$"
        // inside an absolute URL.
        String result = stringFromTemplateAndTourID(template, this.tour_id);
        if (StringUtils.isHttpOrHttps(result))
            return result;
        if (result.startsWith("bundle://"))
            return result;
        if (result.startsWith("documents://"))
            return result;
        // dataRoot ends in "/xml/", so "teams.xml" becomes the server +
        // "/tours/<id>/xml/teams.xml" with the tour id substituted; before dataRoot is set the
        // result stays relative.
        if (this.dataRoot != null && this.dataRoot.length() != 0)
            return this.dataRoot + result;
        return result;
    }

    protected void loadFromXMLWithData(XML xml, Object obj) throws Exception {
        // All settings come from the <config> child of the loaded document.
        XML config = xml.getChild("config");
        // An id already stored, e.g. by loadWithTourID, wins over the TOUR_ID element.
        if (this.tour_id == 0L) {
            this.tour_id = getChildLong(config, "TOUR_ID", 0L);
        }
        this.stage_id = getChildLong(config, "STAGE_ID", 0L);
        this.stage_index = getChildLong(config, "STAGE_INDEX", -1L);
        // Rebuilt from the current server, so a cluster set before loading reaches dataRoot and
        // every relative template expanded below.
        this.dataRootTemplate = HTTPS_DATA_SERVER + "/tours/$TOUR_ID$/xml/";
        this.dataRoot = stringFromTemplateAndTourID(this.dataRootTemplate, this.tour_id);
        // Each value falls back to the current field, normally the reset default, when neither the
        // XML nor an override supplies it, and is then expanded.
        this.riderPhotoURL = addTourAndRootToTemplate(getChildString(config, "RIDER_PHOTO_URL", this.riderPhotoURL));
        this.remoteImagesURL = (sRemoteImagesRoot == null) ? addTourAndRootToTemplate(getChildString(config, "REMOTE_IMAGES_URL", this.remoteImagesURL)) : sRemoteImagesRoot;
        this.sharedImagesURL = (sSharedImagesRoot == null) ? addTourAndRootToTemplate(getChildString(config, "SHARED_IMAGES_URL", this.sharedImagesURL)) : sSharedImagesRoot;
        this.localRoot = stringFromTemplateAndTourID(getChildString(config, "LOCAL_ROOT", this.localRoot), this.tour_id);
        this.localImagesRoot = stringFromTemplateAndTourID(getChildString(config, "LOCAL_IMAGES_ROOT", this.localImagesRoot), this.tour_id);
        this.versionsTemplate = addTourAndRootToTemplate(getChildString(config, "VERSIONS_URL", this.versionsTemplate));
        this.versionsDelay = getChildLong(config, "VERSIONS_DELAY", this.versionsDelay);
        this.tourTemplate = addTourAndRootToTemplate(getChildString(config, "TOUR_URL", this.tourTemplate));
        this.stageTemplate = addTourAndRootToTemplate(getChildString(config, "STAGE_URL", this.stageTemplate));
        this.teamsTemplate = addTourAndRootToTemplate(getChildString(config, "TEAMS_URL", this.teamsTemplate));
        this.playsTemplate = addTourAndRootToTemplate(getChildString(config, "PLAYS_URL", this.playsTemplate));
        this.playsDelay = getChildLong(config, "PLAYS_DELAY", this.playsDelay);
        this.reportsTemplate = addTourAndRootToTemplate(getChildString(config, "REPORTS_URL", this.reportsTemplate));
        this.reportsDelay = getChildLong(config, "REPORTS_DELAY", this.reportsDelay);
        this.timeTrialResultsTemplate = addTourAndRootToTemplate(getChildString(config, "TIMETRIALRESULTS_URL", this.timeTrialResultsTemplate));
        this.timeTrialResultsDelay = getChildLong(config, "TIMETRIALRESULTS_DELAY", this.timeTrialResultsDelay);
        this.resultsTemplate = addTourAndRootToTemplate(getChildString(config, "RESULTS_URL", this.resultsTemplate));
        this.resultsDelay = getChildLong(config, "RESULTS_DELAY", this.resultsDelay);
        this.standingsTemplate = addTourAndRootToTemplate(getChildString(config, "STANDINGS_URL", this.standingsTemplate));
        this.standingsDelay = getChildLong(config, "STANDINGS_DELAY", this.standingsDelay);
        this.provisionalResultsTemplate = addTourAndRootToTemplate(getChildString(config, "PROVISIONAL_RESULTS_URL", this.provisionalResultsTemplate));
        this.fantasyStandingsTemplate = addTourAndRootToTemplate(getChildString(config, "FANTASY_STANDINGS_URL", this.fantasyStandingsTemplate));
        this.fantasyCategoriesStandingsTemplate = addTourAndRootToTemplate(getChildString(config, "FANTASY_CATEGORIES_STANDINGS_URL", this.fantasyCategoriesStandingsTemplate));
        this.fantasyRegistrationTemplate = addTourAndRootToTemplate(getChildString(config, "FANTASY_REGISTRATION_URL", this.fantasyRegistrationTemplate));
        this.chatRegistrationTemplate = addTourAndRootToTemplate(getChildString(config, "CHAT_REGISTRATION_URL", this.chatRegistrationTemplate));
        this.gpsTemplate = addTourAndRootToTemplate(getChildString(config, "GPS_URL", this.gpsTemplate));
        this.gpsDelay = getChildLong(config, "GPS_DELAY", this.gpsDelay);
        // Stream URLs are stored as given, without expansion or a dataRoot prefix.
        this.videoStreamURL_RTSP = getChildString(config, "VIDEO_STREAM_URL_RTSP", this.videoStreamURL_RTSP);
        this.videoStreamURL_HLS = getChildString(config, "VIDEO_STREAM_URL_HLS", this.videoStreamURL_HLS);
        this.paramsURL = addTourAndRootToTemplate(getChildString(config, "PARAMS_URL", this.paramsURL));
        this.paramsDelay = getChildLong(config, "PARAMS_DELAY", this.paramsDelay);
        this.extraTabsURL = addTourAndRootToTemplate(getChildString(config, "EXTRA_TABS_URL", this.extraTabsURL));
        // Falls back to true rather than to the current field, so a missing element restores the
        // default on every load.
        this.useVersions = getChildBoolean(config, "USE_VERSIONS", true);
        this.allowedCountries = getChildString(config, "GEO_ALLOWED_COUNTRIES", this.allowedCountries);
        this.blockedCountries = getChildString(config, "GEO_BLOCKED_COUNTRIES", this.blockedCountries);
        this.srmURL = addTourAndRootToTemplate(getChildString(config, "SRM_URL", this.srmURL));
        this.srmDelay = getChildLong(config, "SRM_DELAY", this.srmDelay);
        this.twitterURL = addTourAndRootToTemplate(getChildString(config, "TWITTER_URL", this.twitterURL));
        this.twitterDelay = getChildLong(config, "TWITTER_DELAY", this.twitterDelay);
        this.analyticsProfile = getChildString(config, "ANALYTICS_PROFILE", this.analyticsProfile);
        this.photoDelay = getChildLong(config, "PHOTO_DELAY", this.photoDelay);
        this.photosTemplate = addTourAndRootToTemplate(getChildString(config, "PHOTOS_URL", this.photosTemplate));
        this.videoDelay = getChildLong(config, "VIDEO_DELAY", this.videoDelay);
        this.videosTemplate = addTourAndRootToTemplate(getChildString(config, "VIDEOS_URL", this.videosTemplate));
        this.tourVideosTemplate = addTourAndRootToTemplate(getChildString(config, "TOUR_VIDEOS_URL", this.tourVideosTemplate));
        this.breakInfosDelay = getChildLong(config, "STAGE_GPS_DELAY", this.breakInfosDelay);
        this.breakInfosTemplate = addTourAndRootToTemplate(getChildString(config, "STAGE_GPS_URL", this.breakInfosTemplate));
        this.prerollURL = addTourAndRootToTemplate(getChildString(config, "PREROLL_URL", this.prerollURL));
        // These product ids fall back to "", so an id missing from a later config is cleared
        // rather than kept from an earlier load.
        this.tipProductID = getChildString(config, "ANDROID_TIP_PURCHASE_ID", "");
        this.superTipProductID = getChildString(config, "ANDROID_SUPER_TIP_PURCHASE_ID", "");
        this.checkForVideoPurchase = getChildBoolean(config, "CHECK_FOR_VIDEO_PURCHASE", true);
        this.videoProductID = getChildString(config, "VIDEO_PURCHASE_ID", "");
        this.videoPurchaseCountries = getChildString(config, "VIDEO_PURCHASE_CONTRIES", "");
        this.videoFreeCountries = getChildString(config, "VIDEO_FREE_COUNTRIES", "");
        this.regions = getChildString(config, "REGIONS", this.regions);
        this.sbsStreamID = getChildString(config, "SBS_STREAMID", this.sbsStreamID);
        this.nielsenAccount = getChildString(config, "NIELSEN_ACCOUNT", this.nielsenAccount);
        this.nielsenBaseURL = getChildString(config, "NIELSEN_BASEURL", this.nielsenBaseURL);
        this.nielsenServer = getChildString(config, "NIELSEN_SERVER", this.nielsenServer);
        this.flurryKey = getChildString(config, "FLURRY_KEY", this.flurryKey);
        // Defaults to false regardless of the current value, like the product ids below.
        this.checkForSubscriptionPurchase = getChildBoolean(config, "CHECK_FOR_SUBSCRIPTION_PURCHASE", false);
        this.basicSubscriptionProductID = getChildString(config, "BASIC_SUBSCRIPTION_PURCHASE_ID", "");
        this.proSubscriptionProductID = getChildString(config, "SUBSCRIPTION_PURCHASE_ID", "");
        this.megaSubscriptionProductID = getChildString(config, "MEGA_SUBSCRIPTION_PURCHASE_ID", "");
        this.subscriptionNumFreeDays = getChildInt(config, "SUBSCRIPTION_NUM_FREE_DAYS", 0);
        this.tv2mediaID = getChildString(config, "TV2_MEDIA_ID", this.tv2mediaID);
        this.socialURL = getChildString(config, "SOCIAL_URL", this.socialURL);
        this.appParamsURL = addTourAndRootToTemplate(getChildString(config, "APP_PARAMS_URL", this.appParamsURL));
        this.appParamsDelay = getChildLong(config, "APP_PARAMS_DELAY", this.appParamsDelay);
        this.aeroGearVariantID = getChildString(config, "AEROGEAR_VARIANT_ID", this.aeroGearVariantID);
        this.aeroGearSecret = getChildString(config, "AEROGEAR_SECRET", this.aeroGearSecret);
        this.dfpAdUnit = getChildString(config, "DFP_AD_UNIT", this.dfpAdUnit);
        this.lookOnServerForSponsorImages = getChildBoolean(config, "LOOK_ON_SERVER_FOR_SPONSOR_IMAGES", this.lookOnServerForSponsorImages);
        this.lookOnServerForIcons = getChildBoolean(config, "LOOK_ON_SERVER_FOR_ICONS", this.lookOnServerForIcons);
        this.lookOnServerForRaceJerseys = getChildBoolean(config, "LOOK_ON_SERVER_FOR_RACE_JERSEYS", this.lookOnServerForRaceJerseys);
        this.lookOnServerForTeamJerseys = getChildBoolean(config, "LOOK_ON_SERVER_FOR_TEAM_JERSEYS", this.lookOnServerForTeamJerseys);
        this.lookOnServerForFlags = getChildBoolean(config, "LOOK_ON_SERVER_FOR_FLAGS", this.lookOnServerForFlags);
        this.keyValuesTemplate = addTourAndRootToTemplate(getChildString(config, "KEY_VALUES_URL", this.keyValuesTemplate));
        // Falls back to the year reset computed.
        this.subscriptionYear = getChildInt(config, "SUBSCRIPTION_YEAR", this.subscriptionYear);
        this.useFirebaseAnalytics = getChildBoolean(config, "USE_FIREBASE_ANALYTICS", this.useFirebaseAnalytics);
        // Sent only after every field is set, so listeners see the complete config.
        dispatchEventOnMainThread("Config_Loaded");
    }

    // A value stored in UserDefaults under "Config_<name>" overrides the one from the XML.
    private String getChildString(XML xml, String attr, String defaultValue) {
        // For attr "TOUR_URL" the key is "Config_TOUR_URL"; hasKey decides, so a stored empty
        // string still beats the XML.
        String key = "Config_" + attr;
        if (UserDefaults.getInstance().hasKey(key))
            return UserDefaults.getInstance().getString(key);
        return xml.getChildString(attr, defaultValue);
    }

    private long getChildLong(XML xml, String attr, long defaultValue) {
        // Same override rule as getChildString; the default is also passed to the UserDefaults
        // read of the stored value.
        String key = "Config_" + attr;
        if (UserDefaults.getInstance().hasKey(key))
            return UserDefaults.getInstance().getLong(key, defaultValue);
        return xml.getChildLong(attr, defaultValue);
    }

    private int getChildInt(XML xml, String attr, int defaultValue) {
        // Same override rule, for int values such as SUBSCRIPTION_YEAR.
        String key = "Config_" + attr;
        if (UserDefaults.getInstance().hasKey(key))
            return UserDefaults.getInstance().getInt(key, defaultValue);
        return xml.getChildInt(attr, defaultValue);
    }

    private boolean getChildBoolean(XML xml, String attr, boolean defaultValue) {
        // Same override rule, for flags such as USE_VERSIONS.
        String key = "Config_" + attr;
        if (UserDefaults.getInstance().hasKey(key))
            return UserDefaults.getInstance().getBoolean(key, defaultValue);
        return xml.getChildBoolean(attr, defaultValue);
    }

    public void loadErrorXMLWithData(XML xml, Object obj) throws Exception {
        // The XML is ignored; fields keep whatever defaults or earlier values they held, and only
        // the error event is sent.
        dispatchEventOnMainThread("Config_Error");
    }
}
