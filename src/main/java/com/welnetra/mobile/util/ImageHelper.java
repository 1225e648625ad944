/*
 * Chooses the images shown for riders, teams, nationalities, rider groups, course markers and
 * stage terrain, and draws bitmaps and rounded rectangles onto a Canvas. Drawable lookups fall
 * through a chain: a rider holding a leader position gets the sponsor jersey, and any other rider
 * gets the team image. That team image is either a nationality flag or a team jersey, depending on
 * the static switches and the current tour. Flags and jerseys are resolved through bundled
 * resources and ImageCache and end at a placeholder resource. The marker, group and terrain
 * methods return resource IDs instead, and imageForStageTerrain returns 0 to mean no icon.
 */
package com.welnetra.mobile.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;

@SuppressLint("DefaultLocale")
public class ImageHelper {		

    /**
     * Process-wide switch read on every jersey lookup; it gates the jersey loop in
     * preloadTourImages and is passed to ImageCache.cachedImage for jerseys.
     */
    public static boolean lookOnServerForTeamJerseys = false;
    /**
     * Same role for flags: it gates the flag loops in preloadTourImages and is passed to
     * ImageCache.cachedImage for flags.
     */
    public static boolean lookOnServerForFlags = true;
    /**
     * When true, imageForTeam returns the team's flag before consulting the tour, so no jersey is
     * looked up for any team.
     */
    public static boolean alwaysUseFlagsForJerseys = false;

    /**
     * Touches every team image and every team and rider flag so ImageCache can fetch them ahead of
     * use; the returned drawables are discarded. With alwaysUseFlagsForJerseys set, the team loop
     * resolves flags rather than jerseys.
     */
    public static void preloadTourImages(Tour tour) {
    	if (lookOnServerForTeamJerseys) {
            for (Team team : tour.teams) {
                imageForTeam(team);
            }
    	}
    	if (lookOnServerForFlags) {
            for (Team team : tour.teams) {
                imageForNationality(team.nationalityCode);
            }
            for (Rider rider : tour.riders) {
                imageForNationality(rider.nationalityCode);
            }
    	}
    }

    public static Drawable imageForNationality(String nationalityCode) {
		return imageForNationality(nationalityCode, null);
    }
    
    /**
     * The code must have exactly three characters, otherwise this returns null rather than the
     * placeholder. Lookup order is the bundled resource flag_ plus the lowercased code, then
     * ImageCache in the flags folder, then the flag_xxx placeholder; for example FRA tries
     * flag_fra, then flag_fra.png.
     */
    @SuppressLint("DefaultLocale")
	public static Drawable imageForNationality(final String nationalityCode, final ImageCache.ImageCacheDelegate delegate) {
    	if (nationalityCode == null || nationalityCode.length() != 3) {
    		return null;
    	}
    	
    	Drawable drawable = ResourceUtils.getResourceDrawable("flag_" + nationalityCode.toLowerCase());
    	if (drawable != null) {
    		return drawable;
    	}
    	
    	drawable = ImageCache.cachedImage("flag_" + nationalityCode.toLowerCase() + ".png", "flags",
                lookOnServerForFlags, false, new ImageCache.ImageCacheDelegate() {
					@Override public void imageCacheUpdated(Drawable drawable) {
						if (delegate != null) {
							delegate.imageCacheUpdated(drawable);
						}
					}
					// Only successful updates reach the caller's delegate; failures stop here
					// because this method is empty.
					@Override public void imageCacheUpdateFailed() { }
					@Override 
					public boolean useBackupUrlOnly() {
						// Unlike jerseys, the cache is told to use only the backup URL for flags.
						return true;
					}					
					@Override 
					public String backupUrlForName(String filename, String folder, boolean online) {
						// Backup is offered only when online is false: the shared images URL plus
						// /web/ plus the filename with any @2x removed, so flag_fra.png becomes
						// sharedImagesURL/web/flag_fra.png.
						if (online) return null;
						return Config.getInstance().sharedImagesURL + "/web/" + filename.replace("@2x", "");
					}
				});
    	if (drawable != null) {
    		return drawable;
    	}
    	
    	// Placeholder used when neither the bundle nor the cache returned a drawable.
    	return ResourceUtils.getResourceDrawable("flag_xxx");
    }
    
    public static Drawable imageForRider(Rider rider) {
    	return imageForRider(rider, null);
    }

    /**
     * Leader positions are checked in a fixed order and the first match wins, so a rider with
     * komPosition 1 and sprintPosition 1 gets the climb jersey. The delegate is passed on only
     * along the team path.
     */
    public static Drawable imageForRider(Rider rider, ImageCache.ImageCacheDelegate delegate) {
        // leader shirts take precedence over team jerseys
        if (rider.position == 1) {
            return SponsorHelper.imageForJersey(Sponsor.GCLeader);
        } else if (rider.komPosition == 1) {
            return SponsorHelper.imageForJersey(Sponsor.ClimbLeader);
        } else if (rider.sprintPosition == 1) {
            return SponsorHelper.imageForJersey(Sponsor.SprintLeader);
        } else if (rider.pointsPosition == 1) {
            return SponsorHelper.imageForJersey(Sponsor.PointsLeader);
        } else if (rider.youngPosition == 1) {
            return SponsorHelper.imageForJersey(Sponsor.YoungLeader);
        } else if (rider.combinationPosition == 1) {
            return SponsorHelper.imageForJersey(Sponsor.CombinationLeader);
        } else {
            return imageForTeam(rider.team, delegate);
        }
    }
    
    /**
     * Same result as imageForRider without a delegate, so cache updates for the team image are not
     * reported to anyone.
     */
    public static Drawable imageForRiderAnnotation(Rider rider) {
        // leader shirts take precedence over team jerseys
        return imageForRider(rider);
    }

    public static Drawable imageForTeam(Team team) {
		return imageForTeam(team, null);
    }

    /**
     * The flag wins over the jersey in two cases: the static alwaysUseFlagsForJerseys switch, or a
     * loaded tour whose teams are or seem to be nations. With no tour loaded, the jersey path is
     * taken.
     */
    public static Drawable imageForTeam(Team team, ImageCache.ImageCacheDelegate delegate) {
    	if (ImageHelper.alwaysUseFlagsForJerseys)
    		return imageForNationality(team.nationalityCode, delegate);
    	
    	// if there is probably only one rider per team, use the flag instead of a team jersey
    	if (Tracker.getInstance().tour != null && Tracker.getInstance().tour.teamsAreOrSeemToBeNations()) {
    		return imageForNationality(team.nationalityCode, delegate);
    	}

    	// return jersey image
    	return imageForTeamCode(team.code, delegate);
    }
    
    @SuppressLint("DefaultLocale")
	private static Drawable imageForTeamCode (final String teamCode, final ImageCache.ImageCacheDelegate delegate) {
    	if (teamCode == null) 
    		return null;
    	
    	// check cache
    	Drawable drawable = ImageCache.cachedImage("jersey_" + teamCode.toLowerCase() + "@2x.png", "team_jerseys",
                                                      lookOnServerForTeamJerseys, true,
                                                      new ImageCache.ImageCacheDelegate () {
															@Override public void imageCacheUpdated(Drawable drawable) {
																if (delegate != null) {
																	delegate.imageCacheUpdated(drawable);
																}
															}
															@Override public void imageCacheUpdateFailed() { }
															@Override 
															public boolean useBackupUrlOnly() {
																// Returns false, so the cache is not limited to the
																// backup URL as it is for flags.
																return false;
															}
															@Override 
															public String backupUrlForName(String filename, String folder, boolean online) {
																if (online && !Tracker.getInstance().getParamBooleanForKey("checkForSharedJerseyImagesAtLaunch", Tracker.CheckForSharedJerseyImagesAtLaunch_Default))
																	return null;
																return Config.getInstance().sharedImagesURL + "/web/" + filename.replace("@2x", "");
															}
                                                      	}
                                                      );
    	
    	if (drawable != null)
    		return drawable;
    	
    	// fall back to image in bundle
    	drawable = ResourceUtils.getResourceDrawable("jersey_" + teamCode.toLowerCase());
    	if (drawable != null)
    		return drawable;
    	
    	// if jersey image not found, use generic question mark shirt
    	return ResourceUtils.getResourceDrawable("jersey_xxx");
    } 
    
    /**
     * Returns a resource ID; peloton is tested before break, and any group that is neither is
     * drawn as a chase group.
     */
    public static int imageForRiderGroupAnnotation(RiderGroup group) {
        if (group.isPeloton()) {
            return R.drawable.marker_peloton_annotation;
        } else if (group.isBreak()) {
            return R.drawable.marker_break_annotation;
        } else {
            return R.drawable.marker_chase_annotation;
        }
    }

    public static Drawable imageForLeader(String leader) {
        return SponsorHelper.imageForJersey(leader);
    }
    
    public static int imageForCourseMarker(CourseMarker m) {
    	return imageForCourseMarkerType(m.type);
    }
    
    /**
     * type must be non-null because equals is called on it, and matching is case-sensitive. start
     * and neutral_start share one icon, while poi and any unrecognised type share the POI icon.
     */
    public static int imageForCourseMarkerType(String type) {
        if (type.equals("start")) {
            return R.drawable.intermediate_start;
        } else if (type.equals("neutral_start")) {
            return R.drawable.intermediate_start;
        } else if (type.equals("finish")) {
            return R.drawable.intermediate_finish;
        } else if (type.equals("climb")) {
            return R.drawable.intermediate_climb;
        } else if (type.equals("sprint")) {
            return R.drawable.intermediate_sprint;
        } else if (type.equals("points")) {
            return R.drawable.intermediate_points;
        } else if (type.equals("bonus")) {
            return R.drawable.intermediate_bonus;
        } else if (type.equals("feedzone")) {
            return R.drawable.intermediate_feedzone;
        } else if (type.equals("split")) {
            return R.drawable.intermediate_split;
        } else if (type.equals("segment")) {
            return R.drawable.intermediate_segment;
        } else if (type.equals("poi")) {
            return R.drawable.intermediate_poi;
        } else {
            return R.drawable.intermediate_poi;
        }
    }
    
    /**
     * Predicates are tested in a fixed order and the first match decides the icon. For climbs,
     * category must be non-null and is matched exactly against 1 to 5 and HC; anything else, such
     * as lowercase hc, gets the generic climb marker. Unmatched markers get marker_annotation.
     */
    public static int imageForCourseMarkerAnnotation(CourseMarker cm) {
        if (cm.isStart()) {
            return R.drawable.marker_start_annotation;
        } else if (cm.isNeutralStart()) {
            return R.drawable.marker_neutral_start_annotation;
        } else if (cm.isFinish()) {
            return R.drawable.marker_finish_annotation;
        } else if (cm.isClimb()) {
            if (cm.category.equals("1")) {
                return R.drawable.marker_climb_1_annotation;
            } else if (cm.category.equals("2")) {
                return R.drawable.marker_climb_2_annotation;
            } else if (cm.category.equals("3")) {
                return R.drawable.marker_climb_3_annotation;
            } else if (cm.category.equals("4")) {
                return R.drawable.marker_climb_4_annotation;
            } else if (cm.category.equals("5")) {
                return R.drawable.marker_climb_5_annotation;
            } else if (cm.category.equals("HC")) {
                return R.drawable.marker_climb_hc_annotation;
            } else {
                return R.drawable.marker_climb_annotation;
            }
        } else if (cm.isSprint()) {
            return R.drawable.marker_sprint_annotation;
        } else if (cm.isPoints()) {
            return R.drawable.marker_points_annotation;
        } else if (cm.isBonus()) {
            return R.drawable.marker_bonus_annotation;
        } else if (cm.isFeedZone()) {
            return R.drawable.marker_feedzone_annotation;
        } else if (cm.isSplit()) {
            return R.drawable.marker_split_annotation;
        } else if (cm.isTenK()) {
            return R.drawable.marker_10k_annotation;
        } else if (cm.isFiveK()) {
            return R.drawable.marker_5k_annotation;
        } else if (cm.isThreeK()) {
            return R.drawable.marker_3k_annotation;
        } else if (cm.isOneK()) {
            return R.drawable.marker_1k_annotation;
        } else if (cm.isSegment()) {
            return R.drawable.marker_segment_annotation;
        } else if (cm.isPoi()) {
            return R.drawable.marker_poi_annotation;
        } else if (cm.isEvent()) {
            return R.drawable.marker_event_annotation;
        } else {
            return R.drawable.marker_annotation;
        }
    }

    /**
     * Returns 0, meaning no icon, when the style key showStageTerrainIcons is false or when
     * terrain is exactly unknown or empty.
     */
    public static int imageForStageTerrain(Stage stage) {
    	
    	// are these icons turned off?
    	if (!StyleManager.instance.booleanForKeyWithDefault("showStageTerrainIcons", true))
    		return 0; 
    	
    	if ("unknown".equals(stage.terrain) || "".equals(stage.terrain))
    		return 0;
    	
        // Time trial is checked before the terrain text, so a time trial marked flat still gets
        // the time-trial icon. Beyond this point terrain must be non-null.
        if (stage.isTimeTrial())
            return R.drawable.terrain_timetrial;
        // These three names match ignoring case; any other terrain value falls back to the hills
        // icon.
        if (stage.terrain.equalsIgnoreCase("flat"))
            return R.drawable.terrain_flat;
        if (stage.terrain.equalsIgnoreCase("hills"))
        	return R.drawable.terrain_hills;
        if (stage.terrain.equalsIgnoreCase("mountains"))
        	return R.drawable.terrain_mountains;
        
        return R.drawable.terrain_hills;
    }

    /**
     * Scales the bitmap to fit inside rect, keeping its aspect ratio and centering it. For a
     * 200x100 bitmap in a 100x100 rect, ratio is 2 and newHeight is 50, so the rect is inset 25
     * top and bottom to 100x50. Square or tall bitmaps fit to the height instead. Insets are
     * truncated to whole pixels.
     */
    public static void drawBitmapIntoRect(Canvas canvas, Bitmap bitmap, Rect rect) {
        // Works on a copy so inset does not change the caller's rect.
        Rect newRect = new Rect(rect);
        float ratio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
        if (ratio > 1f) {
            float newHeight = (float)newRect.width() / ratio;
            newRect.inset(0, (int)((rect.height() - newHeight) / 2f));
        } else {
            float newWidth = (float)newRect.height() * ratio;
            newRect.inset((int)((rect.width() - newWidth) / 2f), 0);
        }
        canvas.drawBitmap(bitmap, null, newRect, null);
    }

    /**
     * Traces the straight edges shortened by radius and joins them with quadratic curves whose
     * control points are the corners, so the corners approximate circular arcs. radius should be
     * at most half the width and height, or the edges overlap.
     */
    public static void drawRoundRect(Canvas canvas, float left, float top, float right, float bottom, float radius, Paint paint) {
        Path path = new Path();
        path.moveTo(left + radius, top);
        path.lineTo(right - radius, top);
        path.quadTo(right, top, right, top + radius);
        path.lineTo(right, bottom - radius);
        path.quadTo(right, bottom, right - radius, bottom);
        path.lineTo(left + radius, bottom);
        path.quadTo(left, bottom, left, bottom - radius);
        path.lineTo(left, top + radius);
        path.quadTo(left, top, left + radius, top);
        canvas.drawPath(path, paint);
    }
}
