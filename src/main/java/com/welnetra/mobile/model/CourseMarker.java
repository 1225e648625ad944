/*
 * Describes one point on a course, such as a start, finish, climb, sprint or segment, with its
 * location, result lists and climb or segment details. Its kind is the type string, and every
 * predicate compares it case-insensitively with one of the constants, so type must be set before
 * any predicate is called. Course.addMarker uses these predicates to file markers into its typed
 * lists and order them.
 */
package com.welnetra.mobile.model;

import java.util.ArrayList;

public class CourseMarker
{
  public static final String Start = "start";
  public static final String Finish = "finish";
  public static final String Climb = "climb";
  public static final String Sprint = "sprint";
  public static final String Points = "points";
  public static final String Bonus = "bonus";
  public static final String Split = "split";
  public static final String Segment = "segment";
  public static final String Segment_Cobbles = "cobbles";
  public static final String Segment_Gravel = "gravel";
  public static final String Segment_Dirt = "dirt";
  public static final String FeedZone = "feedzone";
  public static final String TenK = "10k";
  public static final String FiveK = "5k";
  public static final String ThreeK = "3k";
  public static final String OneK = "1k";
  public static final String Poi = "poi";
  public static final String Event = "event";
  public static final String NeutralStart = "neutral_start";
  public String name = "";
  public String category;
  public String pointsAvailable;
  /**
   * Its distance orders the marker within Course, which may fill in its coordinates in place.
   */
  public CoursePoint location;
  public ArrayList<Result> results = new ArrayList<>();
  public ArrayList<TimeTrialResult> splitResults = new ArrayList<>();
  public boolean showResults = true;
  public double climbLength;
  public double climbStartDistance;
  public double averageGrade;
  public double maxGrade;
  public double elevationGain;
  public String type;
  public String segmentType;
  public double segmentLength;
  public String segmentRating;
  public long eta;
  /**
   * The owning course; canStartReply reads it to decide about a finish, and markers created by
   * Course.updateRoute have it set.
   */
  public Course course;
  /**
   * Copied from the stage when the marker is added to a course as its finish.
   */
  public String bonusSeconds;

  public CourseMarker()
  {
  }

  public boolean isStart()  { return type.equalsIgnoreCase(Start); }
  public boolean isClimb()  { return type.equalsIgnoreCase(Climb); }
  public boolean isSprint() { return type.equalsIgnoreCase(Sprint); }
  public boolean isPoints() { return type.equalsIgnoreCase(Points); }
  public boolean isBonus()  { return type.equalsIgnoreCase(Bonus); }
  public boolean isSplit()  { return type.equalsIgnoreCase(Split); }
  public boolean isFeedZone()  { return type.equalsIgnoreCase(FeedZone); }
  public boolean isFinish() { return type.equalsIgnoreCase(Finish); }
  public boolean isNeutralStart() { return type.equalsIgnoreCase(NeutralStart); }
  public boolean isTenK() { return type.equalsIgnoreCase(TenK); }
  public boolean isFiveK() { return type.equalsIgnoreCase(FiveK); }
  public boolean isThreeK() { return type.equalsIgnoreCase(ThreeK); }
  public boolean isOneK() { return type.equalsIgnoreCase(OneK); }
  public boolean isSegment() { return type.equalsIgnoreCase(Segment); }
  public boolean isPoi() { return type.equalsIgnoreCase(Poi); }
  public boolean isEvent() { return type.equalsIgnoreCase(Event); }

  /**
   * A climb counts as official unless its category is "xx", so category must be non-null for
   * climbs.
   */
  public Boolean isOfficialClimb()
  {
    return isClimb() && (!category.equals("xx"));
  }

  /**
   * Climbs, sprints, points and bonuses; canHaveResults widens this set with finishes and splits.
   */
  public Boolean isIntermediate()
  {
    return isClimb() || isSprint() || isPoints() || isBonus();
  }

  public Boolean canHaveResults()
  {
    return isClimb() || isSprint() || isPoints() || isBonus() || isFinish() || isSplit();
  }

  /**
   * A finish qualifies only when it is attached to a course whose stage is a road race; the other
   * listed kinds always qualify.
   */
  public Boolean canStartReply()
  {
    if (isStart() || isClimb() || isSprint() || isPoints() || isBonus() || isSegment()) return true;
    if (isFinish() && (course != null) && (course.stage != null) && course.stage.isRoadRace()) return true;
    return false;
  }
}
