/*
 * Holds a stage's course: its markers, kept in distance order with per-type lists and counts, and
 * a lazily requested array of route points from which distance, elevation, grade, bearing, ascent
 * and time estimates are derived. getRoute dispatches RouteRequested once until unloadData resets
 * it. The points arrive through setRoute, which under the object's lock runs updateRoute to assign
 * cumulative distances, add default start and finish markers and fill in missing marker
 * coordinates, then dispatches RouteLoaded or RouteUnloaded. Distance lookups binary-search the
 * points by cumulative distance and interpolate linearly between neighbours. Grade math multiplies
 * distances by 5280 before comparing them with elevation differences, so distances are treated as
 * miles and elevations as feet.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.util.ArrayList;

public class Course extends EventDispatcher
{
  /**
   * When true, route request, load and unload events are also written to the log together with the
   * stage name.
   */
  public static boolean sDebug = false;
  /**
   * RouteRequested, RouteLoaded and RouteUnloaded are dispatched wrapped in a StageEvent carrying
   * the stage, while RouteEmpty is dispatched as the bare string.
   */
  public static final String RouteRequested = "Course_RouteRequested";
  public static final String RouteLoaded = "Course_RouteLoaded";
  public static final String RouteUnloaded = "Course_RouteUnloaded";
  public static final String RouteEmpty = "Course_RouteEmpty";
  public static double kEstimatedSpeedKph = 40.0;
  public static double kEstimatedTimeTrialSpeedKph = 50.0;
  public double length;
  /**
   * All markers in course-distance order with the finish kept last; markersWithoutPois holds the
   * same order minus POI markers.
   */
  public ArrayList<CourseMarker> markers = new ArrayList<>();
  public ArrayList<CourseMarker> markersWithoutPois = new ArrayList<>();
  public ArrayList<CourseMarker> climbs = new ArrayList<>();
  public ArrayList<CourseMarker> sprints = new ArrayList<>();
  public ArrayList<CourseMarker> points = new ArrayList<>();
  public ArrayList<CourseMarker> bonuses = new ArrayList<>();
  public ArrayList<CourseMarker> segments = new ArrayList<>();
  public ArrayList<CourseMarker> splits = new ArrayList<>();
  public ArrayList<CourseMarker> pois = new ArrayList<>();
  public double maxGrade;
  public double maxElevation;
  public double totalAscent;
  public double totalDescent;
  public CourseMarker start;
  public CourseMarker finish;
  public long numKoms;
  public long numSprints;
  public long numPoints;
  public long numSplits;
  public long numBonuses;
  public long numSegments;
  public long numPois;
  public GpsBounds bounds = new GpsBounds();
  public CoursePoint[] neutral;
  public Stage stage;
  /**
   * Ordered distance and factor pairs parsed by setDistanceAdjustmentsString; they take effect
   * only when updateRoute next runs.
   */
  private ArrayList<DistanceAdjustment> distanceAdjustments = new ArrayList<>();
  /**
   * Set under the object's lock so that getRoute dispatches at most one request until unloadData
   * clears it.
   */
  private boolean routeRequested = false;
  public boolean routeLoadedButEmpty;
  /**
   * Route points carrying cumulative distance; replaced only through setRoute, while the
   * calculation methods read it without locking.
   */
  private CoursePoint[] _route = null;
  /**
   * Minimum gap between points that are compared for ascent and descent, and the look-ahead used
   * for bearing.
   */
  public static final double ClimbingDistanceDelta = 0.1;
  /**
   * Base speed for each whole grade percent from -20 at index 0 to +20 at index 40, read by
   * estimatedSpeedForGrade.
   */
  static float speeds[] =
          { 59, 58, 56, 55, 53, 52, 50, 49, 47, 45,
                  43, 42, 40, 38, 36, 33, 31, 29, 27, 24,
                  22, 20, 17, 15, 13, 12, 10, 9, 8, 8,
                  7, 6, 6, 5, 5, 5, 4, 4, 4, 4,
                  4
          };

  public Course(Stage stage)
  {
    this.stage = stage;
  }

  /**
   * Empties every marker list and zeroes the per-type counts; start, finish and the route are left
   * in place.
   */
  public void unload()
  {
    markers.clear();
    markersWithoutPois.clear();
    climbs.clear();
    sprints.clear();
    bonuses.clear();
    segments.clear();
    pois.clear();
    points.clear();
    splits.clear();
    numKoms = 0;
    numSprints = 0;
    numPoints = 0;
    numSplits = 0;
    numBonuses = 0;
    numSegments = 0;
    numPois = 0;
  }

  /**
   * Drops the route through setRoute, which dispatches RouteUnloaded when a route was held, and
   * re-arms getRoute so the route is requested again.
   */
  public void unloadData()
  {
    routeRequested = false;
    setRoute(null);
  }

  public void setRouteLoadedButEmpty()
  {
    routeLoadedButEmpty = true;
    this.dispatchEvent(RouteEmpty);
  }

  public boolean hasSegmentsOfType(String type)
  {
    for (CourseMarker marker : markers)
    {
      if (marker.isSegment() && marker.segmentType.equalsIgnoreCase(type)) return true;
    }
    return false;
  }

  /**
   * Files the marker by type, then inserts it into markers before the first finish or the first
   * marker strictly farther along, so equal distances keep insertion order and a finish is always
   * appended. Its slot in markersWithoutPois is the count of non-POI markers ahead of it: with
   * [Start 0, Poi 5, Climb 10, Finish], a sprint at 7 goes to index 2 in markers and index 1 in
   * markersWithoutPois. A start marker only sets the start field and joins no typed list.
   */
  public void addMarker(CourseMarker marker)
  {
    if (marker.isStart())
    {
      if ("".equals(marker.name)) marker.name = ResourceUtils.getResourceString(R.string.intermediate_start);
      start = marker;
    } else if (marker.isFinish())
    {
      if ("".equals(marker.name)) marker.name = ResourceUtils.getResourceString(R.string.intermediate_finish);
      // The finish carries the stage's bonus seconds.
      marker.bonusSeconds = stage.bonusSeconds;
      finish = marker;
    } else if (marker.isClimb())
    {
      climbs.add(marker);
      numKoms++;
    } else if (marker.isSprint())
    {
      sprints.add(marker);
      numSprints++;
    } else if (marker.isPoints())
    {
      points.add(marker);
      numPoints++;
    } else if (marker.isBonus())
    {
      bonuses.add(marker);
      numBonuses++;
    }
    else if (marker.isSegment())
    {
      segments.add(marker);
      numSegments++;
    }
    else if (marker.isSplit())
    {
      splits.add(marker);
      numSplits++;
    }
    else if (marker.isPoi())
    {
      pois.add(marker);
      numPois++;
    }

    if (!marker.isFinish())
    {
      for (int i = 0; i < markers.size(); i++)
      {
        CourseMarker m = markers.get(i);
        if (m.isFinish() || (m.location.distance > marker.location.distance))
        {
          int j = 0;
          for (int k = 0; k < i; k++)
          {
            if (!markers.get(k).isPoi()) j++;
          }
          markers.add(i, marker);
          if (!marker.isPoi()) markersWithoutPois.add(j, marker);
          return;
        }
      }
    }
    markers.add(marker);
    if (!marker.isPoi()) markersWithoutPois.add(marker);
  }

  /**
   * Returns null for an index past the end, but a negative index goes straight to the list and
   * throws.
   */
  public CourseMarker getClimbByIndex(int index)
  {
    if (index < climbs.size()) return climbs.get(index);
    return null;
  }

  public CourseMarker getSprintByIndex(int index)
  {
    if (index < sprints.size()) return sprints.get(index);
    return null;
  }

  public CourseMarker getPointByIndex(int index)
  {
    if (index < points.size()) return points.get(index);
    return null;
  }

  public CourseMarker getBonusByIndex(int index)
  {
    if (index < bonuses.size()) return bonuses.get(index);
    return null;
  }

  public CourseMarker getSplitByIndex(int index)
  {
    if (index < splits.size()) return splits.get(index);
    return null;
  }

  /**
   * Parses space-separated distance,factor pairs such as "10,1.05 20,0.98". A token that does not
   * split into exactly two parts is skipped, and a non-numeric value throws NumberFormatException
   * after the list is already cleared. Null or empty input clears the list.
   */
  public void setDistanceAdjustmentsString(String string)
  {
    if ((string != null) && (string.length() > 0))
    {
      distanceAdjustments.clear();
      String[] values = string.split(" ");
      for (String value : values)
      {
        String[] pair = value.split(",");
        if (pair.length == 2)
        {
          DistanceAdjustment da = new DistanceAdjustment();
          da.distance = Double.parseDouble(pair[0]);
          da.factor = Double.parseDouble(pair[1]);
          distanceAdjustments.add(da);
        }
      }
    }
    else
    {
      distanceAdjustments.clear();
    }
  }

  public boolean routeIsLoaded()
  {
    return (_route != null);
  }

  /**
   * Returns the current route, which may be null; on the first call without a route it flags the
   * request under the lock and dispatches RouteRequested after releasing it, so listeners do not
   * run while this object's monitor is held.
   */
  public CoursePoint[] getRoute()
  {
    boolean request = false;
    synchronized (this)
    {
      if ((_route == null) && (!routeRequested))
      {
        request = true;
        routeRequested = true;
      }
    }
    if (request)
    {
      if (sDebug) LogUtils.log(stage.name + " " + RouteRequested);
      this.dispatchEvent(new StageEvent(stage, Course.RouteRequested));
    }
    return _route;
  }

  /**
   * Passing the route already held does nothing and dispatches no event; updateRoute runs inside
   * the lock right after the assignment, and the event is dispatched after the lock is released.
   */
  void setRoute(CoursePoint[] route)
  {
    if (route == _route) return;

    String event = null;
    synchronized (this)
    {
      _route = route;
      updateRoute();
      if (_route != null) event = RouteLoaded;
      else event = RouteUnloaded;
    }

    if (sDebug) LogUtils.log(stage.name + " " + event);
    this.dispatchEvent(new StageEvent(stage, event));
  }

  /**
   * A null or empty route leaves every derived value untouched.
   */
  private void updateRoute()
  {
    if ((_route == null) || (_route.length == 0))
    {
      return;
    }

    bounds.reset();
    CoursePoint p1 = null;

    DistanceAdjustment da = null;
    int distanceAdjustment = 0;
    // distanceAdjustment is the index of the next pair to use, because the first pair is taken
    // before the loop.
    if (distanceAdjustments.size() > 0)
    {
      distanceAdjustment++;
      da = distanceAdjustments.get(0);
    }

    for (int i=0; i<_route.length; i++)
    {
      CoursePoint p = _route[i];
      bounds.addGpsPoint(p);
      // Each segment's straight-line length is scaled by the current factor; once the cumulative
      // distance passes the pair's distance the next pair takes over, and the last pair stays in
      // force to the end. With "10,1.05 20,0.98", segments are scaled by 1.05 until a point lies
      // beyond 10, then by 0.98.
      if (da != null)
      {
        if (p1 != null)
        {
          p.distance = p1.distance + (p1.distanceTo(p) * da.factor);
        }
        else
        {
          p.distance = 0.0;
        }
        if (p.distance > da.distance)
        {
          if (distanceAdjustment < distanceAdjustments.size())
          {
            da = distanceAdjustments.get(distanceAdjustment++);
          }
        }
      }
      else
      {
        if (p1 != null)
        {
          p.distance = p1.distance + p1.distanceTo(p);
        }
        else
        {
          p.distance = 0.0;
        }
      }
      p1 = p;
    }
    // A preset length wins over the measured one; the last point's distance fills it only when it
    // is zero.
    if ((length == 0.0) && (p1 != null))
    {
      length = p1.distance;
    }
    // On a two-point route the end point's distance is forced to the preset length, so lookups
    // span the whole course.
    if ((length > 0.0) && (_route.length == 2))
    {
      _route[1].distance = length;
    }

    // A course with no explicit start or finish gets one at the first or last route point.
    if (start == null)
    {
      CourseMarker m = new CourseMarker();
      m.course = this;
      m.name = "Start";
      m.type = CourseMarker.Start;
      m.location = _route[0];
      this.addMarker(m);
    }

    if (finish == null)
    {
      CourseMarker m = new CourseMarker();
      m.course = this;
      m.name = "Finish";
      m.type = CourseMarker.Finish;
      m.location = _route[_route.length - 1];
      this.addMarker(m);
    }

    for (CourseMarker marker : markers)
    {
      CoursePoint loc = marker.location;
      // A marker with any zero coordinate has its own location rewritten in place by interpolating
      // the route at its distance.
      if ((loc.elevation == 0.0) || (loc.latitude == 0.0) ||  (loc.longitude == 0.0))
      {
        coursePointAtDistanceUsingPoint(loc.distance, loc);
      }
    }

    totalAscent = totalAscentAtDistance(length);
    totalDescent = totalDescentAtDistance(length);
  }

  /**
   * Returns the index of the last point before the distance by halving the range until at most six
   * points remain and then scanning. With point distances 0, 1, 2, 3 and a distance of 2.5 it
   * returns 2. An exact hit while halving returns that point's own index, and distances at or
   * beyond length give the last index.
   */
  public int indexBeforeDistance(double distance)
  {
    if ((_route == null) || (_route.length  == 0))
    {
      return 0;
    }
    if (distance <= 0)
    {
      return 0;
    }
    if (distance >= length)
    {
      return _route.length - 1;
    }
    int min = 0;
    int max = _route.length - 1;
    int i;
    while (max > min + 5)
    {
      i = (max + min) / 2;
      double test = _route[i].distance;
      if (distance == test)
      {
        return i;
      }
      if (distance < test)
      {
        max = i;
      }
      else
      {
        min = i;
      }
    }
    i = min;
    while (i <= max)
    {
      if (_route[i].distance >= distance) return i - 1;
      i++;
    }
    return _route.length - 1;
  }

  public int bearingAtDistance(double distance)
  {
    if ((_route == null) || (_route.length  == 0))
    {
      return 0;
    }
    // Clamped so the second sample, ClimbingDistanceDelta ahead, stays on the course.
    distance = Math.max(0, Math.min(distance, length - ClimbingDistanceDelta));
    CoursePoint p1 = coursePointAtDistance(distance);
    CoursePoint p2 = coursePointAtDistance(distance + ClimbingDistanceDelta);
    return p1.bearingTo(p2);
  }

  public double gradeAtDistance(double distance)
  {
    if ((_route == null) || (_route.length  == 0))
    {
      return 0.0;
    }
    // Grade over a 500-foot window centred on the distance, 250 feet to each side.
    double delta = Conversions.feetToMiles(500) / 2.0;
    return gradeBetween(distance - delta, distance + delta);
  }

  /**
   * Treats the distance in feet as the slope length and recovers the horizontal run by Pythagoras:
   * 0.1 mile (528 ft) with a rise of 26.4 ft gives a run of about 527.3 and a grade of about 0.05.
   * Grades beyond ±0.25 return 0, and a rise larger than the distance makes the root NaN, which
   * leaves the grade at 0.
   */
  public double gradeBetween(double d1, double d2)
  {
    if ((_route == null) || (_route.length  == 0))
    {
      return 0.0;
    }
    double a1 = elevationAtDistance(d1);
    double a2 = elevationAtDistance(d2);
    double dist = d2 - d1;
    if (dist <= 0)
    {
      return 0.0;
    }
    dist = dist * 5280.0;
    double dif = a2 - a1;
    double dh = Math.sqrt((dist * dist) - (dif * dif));

    double grade = 0.0;
    if (dh > 0)
    {
      grade = dif / dh;
    }
    if ((grade > 0.25) || (grade < -0.25))
    {
      return 0.0;
    }
    return grade;
  }

  public double maxGradeBetween(double d1, double d2)
  {
    if ((_route == null) || (_route.length  == 0)) return 0.0;

    double dist = d2 - d1;
    if (dist <= 0)
    {
      return 0.0;
    }
    // Starts from the grade over the whole range, then steps through whole 500-foot windows; a
    // leftover tail shorter than 500 feet is covered only by the overall grade.
    double max = 0.0;
    double delta = Conversions.feetToMiles(500);
    max = gradeBetween(d1, d2);
    double start = d1;
    while (start <= d2 - delta)
    {
      double end = start + delta;
      double grade = gradeBetween(start, end);
      max = Math.max(max, grade);
      start = end;
    }
    return max;
  }

  /**
   * Interpolates linearly: points at 1.0 with elevation 100 and at 1.2 with elevation 120 give 105
   * at 1.05. The distance is clamped to the course, and coincident points return the earlier
   * elevation.
   */
  public double elevationAtDistance(double distance)
  {
    if ((_route == null) || (_route.length  == 0))
    {
      return 0.0;
    }
    if (distance < 0) distance = 0;
    if (distance > length) distance = length;
    int index = indexBeforeDistance(distance);
    CoursePoint preceding = _route[index];

    if (index == _route.length - 1)
    {
      return preceding.elevation;
    }
    CoursePoint following = _route[index + 1];

    double range = following.distance - preceding.distance;
    if (range == 0)
    {
      return preceding.elevation;
    }
    double p = (distance - preceding.distance) / (range);

    return preceding.elevation + (p * (following.elevation - preceding.elevation));
  }

  public CoursePoint coursePointAtDistance(double distance)
  {
    return coursePointAtDistanceUsingPoint(distance, new CoursePoint());
  }

  /**
   * Fills and returns the caller's point, which lets updateRoute rewrite marker locations in
   * place. With a length but no route, only the distance is set; with neither, the point is just
   * reset. At or beyond either end, that end point is copied.
   */
  public CoursePoint coursePointAtDistanceUsingPoint(double distance, CoursePoint retPoint)
  {
    if ((length > 0.0) && ((_route == null) || (_route.length  == 0)))
    {
      retPoint.reset();
      retPoint.distance = distance;
      return retPoint;
    }
    if ((length == 0.0) || (_route == null) || (_route.length  == 0))
    {
      retPoint.reset();
      return retPoint;
    }
    if (distance <= 0)
    {
      retPoint.copyCoursePoint(_route[0]);
      return retPoint;
    }
    if (distance >= length)
    {
      retPoint.copyCoursePoint(_route[_route.length - 1]);
      return retPoint;
    }
    int index = indexBeforeDistance(distance);
    CoursePoint preceding = _route[index];
    CoursePoint following;
    if (index == _route.length - 1)
    {
      retPoint.copyCoursePoint(preceding);
      return retPoint;
    }
    else
    {
      following = _route[index + 1];
    }
    double range = following.distance - preceding.distance;
    if (range == 0.0)
    {
      retPoint.copyCoursePoint(preceding);
      return retPoint;
    }
    double p = (distance - preceding.distance) / range;
    retPoint.distance = distance;
    retPoint.latitude = preceding.latitude + (p * (following.latitude - preceding.latitude));
    retPoint.longitude = preceding.longitude + (p * (following.longitude - preceding.longitude));
    retPoint.elevation = preceding.elevation + (p * (following.elevation - preceding.elevation));
    return retPoint;
  }

  /**
   * Without a route but with a length, assumes 20 distance units per hour. Otherwise clamps both
   * ends to the course and sums estimatedTime from the point interpolated at d1, across each route
   * point up to d2. A reversed or empty range gives 0.
   */
  public long estimatedTimeGap(double d1, double d2)
  {
    if ((length > 0.0) && ((_route == null) || (_route.length  == 0)))
    {
      return (Conversions.hoursToMilliseconds((d2 - d1) / 20.0));
    }
    if ((_route == null) || (_route.length  == 0))
    {
      return 0;
    }
    d1 = Math.max(0, Math.min(d1, length));
    d2 = Math.max(0, Math.min(d2, length));
    if (d1 >= d2)
    {
      return 0;
    }
    CoursePoint last = coursePointAtDistance(d1);
    CoursePoint next = coursePointAtDistance(d2);
    if (last.distance >= next.distance)
    {
      return 0;
    }
    int start = indexBeforeDistance(d1) + 1;
    if (start == _route.length)
    {
      return 0;
    }
    CoursePoint p0 = last;
    CoursePoint p1 = _route[start];
    long time = 0;
    int size = _route.length;

    while (p1.distance <= next.distance)
    {
      time += estimatedTime(p0.distance, p0.elevation, p1.distance, p1.elevation);
      start++;
      if (start == size)
      {
        break;
      }
      p0 = p1;
      p1 = _route[start];
    }
    // the last partial piece is only added when the end point lies before the end of the route
    if (start != size)
    {
      time += estimatedTime(p0.distance, p0.elevation, next.distance, next.elevation);
    }
    return time;
  }

  /**
   * Calls getRoute first, which may dispatch a route request. Without a route, assumes 25 per hour
   * when a length is known. Otherwise walks backwards from d1 in 0.05 steps, charging each step at
   * the speed for the grade there, until the time is used up. On flat ground (24.2) each step
   * costs about 7438 ms. The result is a multiple of 0.05 that may overshoot by one step, and zero
   * or negative time gives 0.
   */
  public double estimatedDistanceGap(double d1, long time)
  {
    getRoute();
    if ((_route == null) || (_route.length  == 0))
    {
      return (length > 0.0) ? (Conversions.millisecondsToHours(time) * 25.0) : 0.0;
    }
    double d = 0.0;
    double b = 0.05;
    while (time > 0)
    {
      double grade = gradeAtDistance(d1);
      double speed = estimatedSpeedForGrade(grade);
      // This local shadows the length field.
      double length = b / speed;
      time -= Conversions.hoursToMilliseconds(length);
      d += b;
      d1 -= b;
    }
    return d;
  }

  public long estimatedTime(double d1, double a1, double d2, double a2)
  {
    // called multiple times from estimatedTimeGap
    double grade = segmentGrade(d1, a1, d2, a2);
    // Speeds here run 20% above those used by estimatedDistanceGap.
    double speed = estimatedSpeedForGrade(grade) * 1.2;
    double length = d2 - d1;
    return (Conversions.hoursToMilliseconds(length / speed));
  }

  /**
   * Uses the same slope-to-run conversion as gradeBetween but without the ±0.25 cutoff; equal
   * distances give 0.
   */
  public double segmentGrade(double d1, double a1, double d2, double a2)
  {
    double dist = Conversions.milesToFeet(d2 - d1);
    double dif = a2 - a1;
    double dh = Math.sqrt((dist * dist) - (dif * dif));
    double grade = 0.0;
    if (dh > 0)
    {
      grade = dif / dh;
    }
    return grade;
  }

  public double estimatedSpeedAtDistance(double distance)
  {
    double grade = gradeAtDistance(distance);
    return estimatedSpeedForGrade(grade);
  }

  /**
   * Rounds to a whole percent, clamps to ±20, then scales the table value by 1.1. A grade of 0.034
   * rounds to 3, reads speeds[23] = 15 and returns 16.5, and flat ground gives 24.2.
   */
  public double estimatedSpeedForGrade(double grade)
  {
    double speed;
    int gradePercent = (int) (Math.round(100.0 * grade));
    if (gradePercent > 20) gradePercent = 20;
    if (gradePercent < -20) gradePercent = -20;
    speed = speeds[gradePercent + 20];
    speed = speed * 1.1;
    return speed;
  }

  // return total ascent up to this distance
  public double totalAscentAtDistance(double distance)
  {
    CoursePoint prePoint = null;
    CoursePoint nextPoint;

    if (_route == null)
    {
      return 0.0;
    }

    // Returns 0 unless the distance lies beyond the second point.
    int viewIndex = indexBeforeDistance(distance);
    if (viewIndex > 0)
    {
      double ascent = 0.0;
      // A point closer than ClimbingDistanceDelta to the last counted point is skipped without
      // moving prePoint, so short gaps build up into one comparison.
      for (int i = 0; i <= viewIndex; i++)
      {
        nextPoint = _route[i];
        if (prePoint != null)
        {
          // avoid regions of bad data
          if (prePoint.distanceTo(nextPoint) > Course.ClimbingDistanceDelta)
          {
            // only count ascent data (ignore descent)
            if (nextPoint.elevation > prePoint.elevation)
            {
              ascent = ascent + (nextPoint.elevation - prePoint.elevation);
            }
            prePoint = nextPoint;
          }
        }
        else
          prePoint = nextPoint;
      }
      return ascent;
    }
    else
    {
      return 0.0;
    }
  }

  // return total descent up to this distance
  public double totalDescentAtDistance(double distance)
  {
    CoursePoint prePoint = null;
    CoursePoint nextPoint;

    if (_route == null)
    {
      return 0.0;
    }

    // Mirrors totalAscentAtDistance, summing falls instead of rises and skipping close points the
    // same way.
    int viewIndex = indexBeforeDistance(distance);
    if (viewIndex > 0)
    {
      double descent = 0.0;
      for (int i = 0; i <= viewIndex; i++)
      {
        nextPoint = _route[i];
        if (prePoint != null)
        {
          // avoid regions of bad data
          if (prePoint.distanceTo(nextPoint) > Course.ClimbingDistanceDelta)
          {
            // only count descent data (ignore ascent)
            if (nextPoint.elevation < prePoint.elevation)
            {
              descent = descent + (prePoint.elevation - nextPoint.elevation);
            }
            prePoint = nextPoint;
          }
        }
        else
          prePoint = nextPoint;
      }
      return descent;
    }
    else
    {
      return 0.0;
    }
  }

  /**
   * A non-static inner class, so each instance needs an enclosing Course; factor scales segment
   * lengths until the cumulative distance passes distance.
   */
  public class DistanceAdjustment
  {
    public double distance;
    public double factor;
  }
}
