package com.welnetra.mobile.model;

import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.xml.XML;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Loads a tour in two steps, the tour file (tour, stages and course markers) and then the teams
 * file (teams and their riders), and reports Loaded or Error on the main thread. The built tour is
 * in tour once Loaded fires. Each stage's route is loaded on request and reported as RouteLoaded
 * or RouteEmpty. Distances in the files are in kilometres, elevations in metres and grades in
 * percent; the model holds miles, feet and fractions.
 */
public class TourLoader extends BaseLoader {

    public static final String Loaded = "TourLoader_Loaded";
    public static final String Error = "TourLoader_Error";
    /** The event is a {@link StageEvent}; its data is the route as a CoursePoint array. */
    public static final String RouteLoaded = "TourLoader_RouteLoaded";
    /** The event is a {@link StageEvent}; the stage has no route, or its file could not be loaded. */
    public static final String RouteEmpty = "TourLoader_RouteEmpty";

    public String tourTemplate;
    public String stageTemplate;
    public String teamsTemplate;
    /**
     * When set, texts are also taken in a language the tour lists as translated, not only in one
     * it lists as reported.
     */
    public boolean useTranslatedLanguages;

    // Load data that tells the two tour files apart; a route load carries its Stage.
    private static final String TourFile = "tour";
    private static final String TeamsFile = "teams";

    private long tourId;
    private Tour loadingTour;

    //-------------------------------------------------------------------------
    /**
     * Starts a fresh load. tour keeps its old value until the new tour has loaded.
     */
    public void loadWithTourID(long tourId) {
        this.tourId = tourId;
        loadingTour = null;

        if (tourTemplate == null || tourTemplate.length() == 0) {
            dispatchEventOnMainThread(Error);
            return;
        }

        loadString(stringFromTemplateAndTourID(tourTemplate, tourId), TourFile);
    }

    /**
     * Without a stage template every stage reports an empty route.
     */
    public void routeRequested(Stage stage) {
        String url = getRouteURL(stage);
        if (url == null) {
            dispatchEventOnMainThread(new StageEvent(stage, RouteEmpty));
            return;
        }

        loadString(url, stage);
    }

    /**
     * Stops a pending route load. The route's memory version is kept, because the tracker treats a
     * flushed version as out of date and would ask for a reload of the whole tour.
     */
    public void routeUnloaded(Stage stage) {
        killRequestForData(stage);
    }

    private String getRouteURL(Stage stage) {
        if (stageTemplate == null || stageTemplate.length() == 0)
            return null;
        return stringFromTemplateAndStage(stageTemplate, stage);
    }

    //-------------------------------------------------------------------------
    @Override
    protected void loadErrorXMLWithData(XML xml, Object data) throws Exception {
        if (data instanceof Stage) {
            dispatchEventOnMainThread(new StageEvent((Stage) data, RouteEmpty));
        } else {
            loadingTour = null;
            dispatchEventOnMainThread(Error);
        }
    }

    /**
     * A file that cannot be parsed counts as an error: Error for the tour files, RouteEmpty for a
     * route.
     */
    @Override
    protected void loadFromXMLWithData(XML xml, Object data) throws Exception {
        try {
            if (data instanceof Stage) {
                routeLoadedFromXML((Stage) data, xml);
            } else if (TourFile.equals(data)) {
                tourLoadedFromXML(xml);
            } else if (TeamsFile.equals(data)) {
                teamsLoadedFromXML(xml);
            }
        } catch (Exception e) {
            LogUtils.log("TourLoader could not read " + data + ": " + e);
            loadErrorXMLWithData(xml, data);
        }
    }

    //-------------------------------------------------------------------------
    private void tourLoadedFromXML(XML xml) throws Exception {
        XML tourXML = xml.getChild("tour");
        if (tourXML == null) {
            loadErrorXMLWithData(xml, TourFile);
            return;
        }

        loadingTour = loadTourFromXML(tourXML);

        // The teams file follows the tour file, so the tour is never announced without its riders.
        if (teamsTemplate != null && teamsTemplate.length() > 0) {
            loadString(stringFromTemplateAndTourID(teamsTemplate, tourId), TeamsFile);
        } else {
            finishLoading();
        }
    }

    private void teamsLoadedFromXML(XML xml) throws Exception {
        if (loadingTour == null) return;

        XML teamsXML = xml.getChild("teams");
        if (teamsXML == null) {
            loadErrorXMLWithData(xml, TeamsFile);
            return;
        }

        loadTeamsFromXML(loadingTour, teamsXML);
        finishLoading();
    }

    private void finishLoading() {
        Tour newTour = loadingTour;
        loadingTour = null;

        newTour.tourLoaded();
        tour = newTour;

        dispatchEventOnMainThread(Loaded);
    }

    //-------------------------------------------------------------------------
    private Tour loadTourFromXML(XML tourXML) {
        Tour newTour = new Tour(tourXML.getChildLong("id", tourId));

        // Languages come first, because they decide which texts below are localized.
        newTour.reporterLanguages = StringUtils.csvToStringArray(tourXML.getChildString("reporterLanguages", ""));
        newTour.translatedLanguages = StringUtils.csvToStringArray(tourXML.getChildString("translatedLanguages", ""));
        useLanguage = language != null &&
                (arrayContains(newTour.reporterLanguages, language) || (useTranslatedLanguages && arrayContains(newTour.translatedLanguages, language)));

        newTour.name = localizedStringFromXMLKeyDefault(tourXML, "name", "");
        newTour.adminName = tourXML.getChildString("adminName", newTour.name);
        newTour.type = tourXML.getChildString("type", "");
        newTour.gender = tourXML.getChildString("gender", "men");
        newTour.nationalityCode = tourXML.getChildString("nationality", "");
        newTour.nationality = Nationalities.nationalityForCode(newTour.nationalityCode);
        newTour.startCity = tourXML.getChildString("startCity", "");
        newTour.finishCity = tourXML.getChildString("finishCity", "");
        newTour.timezone = tourXML.getChildInt("timezone", 0);
        newTour.status = tourXML.getChildString("status", "public");
        newTour.hasLiveCoverage = tourXML.getChildBoolean("hasLiveCoverage", true);
        newTour.setProperty("categoriesCSV", tourXML.getChildString("categories", ""));

        // Feature flags, jersey titles, sponsor keys and the like, as <property key="...">value</property>.
        XML propertiesXML = tourXML.getChild("properties");
        if (propertiesXML != null) {
            Iterator<XML> i = propertiesXML.getChildrenIterator("property");
            while (i.hasNext()) {
                XML propertyXML = i.next();
                String key = propertyXML.getAttributeString("key", "");
                String value = propertyXML.getText();
                if (key.length() > 0 && value != null)
                    newTour.setProperty(key, value.trim());
            }
        }

        XML stagesXML = tourXML.getChild("stages");
        if (stagesXML != null) {
            Iterator<XML> i = stagesXML.getChildrenIterator("stage");
            while (i.hasNext()) {
                Stage stage = loadStageFromXML(newTour, i.next());
                stage.index = newTour.stages.size();
                newTour.stages.add(stage);
            }
        }

        // Stage numbers default to the key number, which depends on whether the first stage is a
        // prologue, so they are filled in once all stages are known.
        for (Stage stage : newTour.stages) {
            if (stage.number.length() == 0)
                stage.number = StringUtils.stringFromLong(stage.getKeyNumber());
        }

        newTour.numStages = newTour.stages.size();

        // Without tour times, the first stage's start and the last stage's start are used.
        Stage firstStage = newTour.getFirstStage();
        Stage finalStage = newTour.getFinalStage();
        newTour.startTime = tourXML.getChildLong("startTime", firstStage != null ? firstStage.startTime : 0);
        newTour.finishTime = tourXML.getChildLong("finishTime", finalStage != null ? finalStage.startTime : newTour.startTime);
        newTour.date = new Date(newTour.startTime);

        return newTour;
    }

    private Stage loadStageFromXML(Tour tour, XML stageXML) {
        Stage stage = new Stage(tour);

        stage.stage_id = stageXML.getChildLong("id", 0);
        stage.number = stageXML.getChildString("number", "");
        stage.name = localizedStringFromXMLKeyDefault(stageXML, "name", "");
        stage.shortDescription = localizedStringFromXMLKeyDefault(stageXML, "shortDescription", stage.name);
        stage.longDescription = localizedStringFromXMLKeyDefault(stageXML, "longDescription", "");
        stage.type = stageXML.getChildString("type", Stage.Type_Stage);
        stage.terrain = stageXML.getChildString("terrain", "");
        stage.isPrologue = stageXML.getChildBoolean("isPrologue", false);
        stage.timezone = stageXML.getChildInt("timezone", tour.timezone);
        stage.startTime = stageXML.getChildLong("startTime", 0);
        stage.date = new Date(stage.startTime);
        stage.zeroStartTime = stageXML.getChildLong("zeroStartTime", stage.startTime);
        stage.videoStartTime = stageXML.getChildLong("videoStartTime", 0);
        stage.videoStopTime = stageXML.getChildLong("videoStopTime", 0);
        stage.startCity = stageXML.getChildString("startCity", "");
        stage.startCityDescription = localizedStringFromXMLKeyDefault(stageXML, "startCityDescription", "");
        stage.finishCity = stageXML.getChildString("finishCity", "");
        stage.finishCityDescription = localizedStringFromXMLKeyDefault(stageXML, "finishCityDescription", "");
        stage.sponsorName = stageXML.getChildString("sponsorName", "");
        stage.scheduleURL = stageXML.getChildString("scheduleURL", "");
        stage.analysisURL = stageXML.getChildString("analysisURL", "");
        stage.bonusSeconds = stageXML.getChildString("bonusSeconds", "");
        stage.pointsAvailable = stageXML.getChildString("pointsAvailable", "");

        Course course = stage.course;
        course.length = Conversions.kilometersToMiles(stageXML.getChildDouble("length", 0));
        course.maxElevation = Conversions.metersToFeet(stageXML.getChildDouble("maxElevation", 0));
        course.maxGrade = stageXML.getChildDouble("maxGrade", 0) / 100.0;
        course.setDistanceAdjustmentsString(distanceAdjustmentsInMiles(stageXML.getChildString("distanceAdjustments", "")));

        // Markers need stage.bonusSeconds (the finish takes it) and are sorted by distance as they
        // are added. Until the route loads, the course bounds come from the markers' positions.
        XML markersXML = stageXML.getChild("markers");
        if (markersXML != null) {
            Iterator<XML> i = markersXML.getChildrenIterator("marker");
            while (i.hasNext()) {
                CourseMarker marker = loadMarkerFromXML(course, i.next());
                course.addMarker(marker);
                if (marker.location.latitude != 0 || marker.location.longitude != 0)
                    course.bounds.addGpsPoint(marker.location);
            }
        }

        stage.courseLoaded();

        return stage;
    }

    private CourseMarker loadMarkerFromXML(Course course, XML markerXML) {
        CourseMarker marker = new CourseMarker();
        marker.course = course;

        marker.type = markerXML.getChildString("type", CourseMarker.Poi);
        // A missing name must stay the empty literal, which Course.addMarker tests by reference.
        marker.name = markerXML.getChildString("name", "");
        marker.category = markerXML.getChildString("category", "");
        marker.pointsAvailable = markerXML.getChildString("pointsAvailable", "");
        marker.bonusSeconds = markerXML.getChildString("bonusSeconds", "");
        marker.eta = markerXML.getChildLong("eta", 0);

        CoursePoint location = new CoursePoint();
        location.distance = Conversions.kilometersToMiles(markerXML.getChildDouble("distance", 0));
        location.latitude = markerXML.getChildDouble("latitude", 0);
        location.longitude = markerXML.getChildDouble("longitude", 0);
        location.elevation = Conversions.metersToFeet(markerXML.getChildDouble("elevation", 0));
        marker.location = location;

        marker.climbLength = Conversions.kilometersToMiles(markerXML.getChildDouble("climbLength", 0));
        // A climb ends at the marker, so it starts climbLength before it.
        if (marker.climbLength > 0)
            marker.climbStartDistance = Math.max(0, location.distance - marker.climbLength);
        marker.averageGrade = markerXML.getChildDouble("averageGrade", 0) / 100.0;
        marker.maxGrade = markerXML.getChildDouble("maxGrade", 0) / 100.0;
        marker.elevationGain = Conversions.metersToFeet(markerXML.getChildDouble("elevationGain", 0));

        marker.segmentType = markerXML.getChildString("segmentType", "");
        marker.segmentLength = Conversions.kilometersToMiles(markerXML.getChildDouble("segmentLength", 0));
        marker.segmentRating = markerXML.getChildString("segmentRating", "");

        return marker;
    }

    /**
     * "km,factor km,factor" becomes the same pairs with the distances in miles.
     */
    private static String distanceAdjustmentsInMiles(String string) {
        String result = "";
        for (String value : string.trim().split(" ")) {
            String[] pair = value.split(",");
            if (pair.length != 2) continue;
            double miles = Conversions.kilometersToMiles(Double.parseDouble(pair[0]));
            result = StringUtils.appendWithSeparator(result, miles + "," + pair[1], " ");
        }
        return result;
    }

    //-------------------------------------------------------------------------
    private void loadTeamsFromXML(Tour tour, XML teamsXML) {
        Iterator<XML> i = teamsXML.getChildrenIterator("team");
        while (i.hasNext()) {
            XML teamXML = i.next();
            Team team = new Team();

            team.code = teamXML.getChildString("code", "");
            team.name = teamXML.getChildString("name", team.code);
            team.category = teamXML.getChildString("category", "");
            team.nationalityCode = teamXML.getChildString("nationality", "");
            team.bike = teamXML.getChildString("bike", "");
            team.components = teamXML.getChildString("components", "");
            team.wheels = teamXML.getChildString("wheels", "");
            team.website = teamXML.getChildString("website", "");
            team.twitter = teamXML.getChildString("twitter", "");
            team.instagram = teamXML.getChildString("instagram", "");

            Iterator<XML> r = teamXML.getChildrenIterator("rider");
            while (r.hasNext()) {
                Rider rider = loadRiderFromXML(r.next());
                rider.team = team;
                team.riders.add(rider);
                tour.riders.add(rider);
            }

            tour.teams.add(team);
        }
    }

    private Rider loadRiderFromXML(XML riderXML) {
        Rider rider = new Rider();

        rider.setBib(riderXML.getChildString("bib", ""));
        // The UCI code also gives the nationality and birthday; an explicit nationality wins.
        rider.setUci(riderXML.getChildString("uci", ""));
        rider.setNationalityCode(riderXML.getChildString("nationality", ""));
        rider.uciDataRide = riderXML.getChildString("uciDataRide", "");

        rider.firstName = riderXML.getChildString("firstName", "");
        rider.lastName = riderXML.getChildString("lastName", "");
        rider.fullName = (rider.firstName + " " + rider.lastName).trim();
        // name is the sort key: last name first.
        rider.name = riderXML.getChildString("name", (rider.lastName + " " + rider.firstName).trim());

        rider.type = riderXML.getChildString("type", "");
        rider.heightCM = riderXML.getChildInt("heightCM", 0);
        rider.weightG = riderXML.getChildInt("weightG", 0);
        rider.biography = localizedStringFromXMLKeyDefault(riderXML, "biography", "");

        // Without photos of its own, a rider gets URLs built from the rider photo template later.
        ArrayList<String> photos = new ArrayList<String>();
        Iterator<XML> i = riderXML.getChildrenIterator("photo");
        while (i.hasNext()) {
            String photo = i.next().getText();
            if (photo != null && photo.trim().length() > 0)
                photos.add(photo.trim());
        }
        rider.photosURLs = photos.toArray(new String[0]);

        return rider;
    }

    //-------------------------------------------------------------------------
    private void routeLoadedFromXML(Stage stage, XML xml) {
        XML routeXML = xml.getChild("route");
        CoursePoint[] route = (routeXML != null) ? pointsFromXML(routeXML) : new CoursePoint[0];

        if (route.length == 0) {
            dispatchEventOnMainThread(new StageEvent(stage, RouteEmpty));
            return;
        }

        XML neutralXML = routeXML.getChild("neutral");
        if (neutralXML != null)
            stage.course.neutral = pointsFromXML(neutralXML);

        dispatchEventOnMainThread(new StageEvent(stage, RouteLoaded, route));
    }

    /**
     * Distances are left at 0; the course computes them from the positions.
     */
    private static CoursePoint[] pointsFromXML(XML xml) {
        ArrayList<XML> pointXMLs = xml.getChildren("point");
        CoursePoint[] points = new CoursePoint[pointXMLs.size()];
        for (int i = 0; i < points.length; i++) {
            XML pointXML = pointXMLs.get(i);
            CoursePoint point = new CoursePoint();
            point.latitude = pointXML.getAttributeDouble("latitude", 0);
            point.longitude = pointXML.getAttributeDouble("longitude", 0);
            point.elevation = Conversions.metersToFeet(pointXML.getAttributeDouble("elevation", 0));
            points[i] = point;
        }
        return points;
    }

    //-------------------------------------------------------------------------
    private static boolean arrayContains(String[] array, String value) {
        for (String item : array) {
            if (item.equalsIgnoreCase(value))
                return true;
        }
        return false;
    }
}
