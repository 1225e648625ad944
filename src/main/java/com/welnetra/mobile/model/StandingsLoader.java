/*
 * Fetches standings documents from URL templates and turns each one into a Standings object,
 * either for the whole tour or for one stage. The load methods pass the tour or a Stage as request
 * data. loadFromXMLWithData uses that data's type to choose which stored timestamp to compare
 * against and which event to dispatch on the main thread. Besides the Standings object, parsing
 * writes straight into shared tour objects: team and rider fantasy fields, the tour's best fantasy
 * team and each rider's per-stage results list. The unload methods cancel requests and flush
 * cached copies for the same URLs the load methods build.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

public class StandingsLoader extends BaseResultsLoader
{
	/**
	 * Event names dispatched once tour-wide or stage standings are parsed; listeners receive the
	 * new Standings object with the event.
	 */
	public static final String StandingsLoaded = "StandingsLoader_StandingsLoaded";
	public static final String StageStandingsLoaded = "StandingsLoader_StageStandingsLoaded";		
	
	/**
	 * Template for per-stage standings URLs, filled in with the stage; when null or empty, no
	 * stage standings are requested.
	 */
	public String stageTemplate;
	/**
	 * When true, the fantasy team, fantasy rider and best fantasy team sections of the document
	 * are skipped entirely.
	 */
	public boolean usingNewFantasyStandings;
	
	@Override
	public void reset()
	{
		// Cleared along with the base state so a reused loader does not build stage URLs from an
		// earlier template.
		stageTemplate = null;
		super.reset();
	}
		
	public StandingsLoader()
	{
		super();
	}
	
	public String getStandingsURL()
	{		
		// Callers treat the empty string as "no URL configured" and skip loading.
		String standingsUrl = "";	
		if (template!=null && template.length()>0)
		{
			standingsUrl = stringFromTemplate(template);
		}		
		return standingsUrl;
	}		
	
	public void loadStandings()
	{
		String standingsUrl = getStandingsURL();
		if (standingsUrl.length()>0)
		{
			int retryForever = XMLLoader.RetryForever;
			// five times the normal delay once the tour is over
			long retryDelay = tour.isOver ? delay*5 : delay;
			// Tour standings retry without limit; stage loads take their retry rule and delay from
			// the stage instead.
			loadString(standingsUrl, tour, retryForever, retryDelay);
		}		
	}		
	
	public String getStandingsURLForStage(Stage stage)
	{
		String standingsUrl = "";
		if (stageTemplate!=null && stageTemplate.length()>0)
		{
			standingsUrl = stringFromTemplateAndStage(stageTemplate, stage);
		}		
		return standingsUrl;		
	}	
	
	public void loadStandingsForStage(Stage stage)
	{
		String url = getStandingsURLForStage(stage);
		if (url.length()>0)
		{
			// The stage is the request data, so the parsed document is checked against the stage's
			// own timestamp and announced with StageStandingsLoaded.
			loadString(url, stage, getRetryRule(stage), getRetryDelay(stage));
		}				
	}
	
	public void loadTourStandingsForStage(Stage stage)
	{
		String url = getStandingsURLForStage(stage);
		if (url.length()>0)
		{
			// Uses the same stage URL as loadStandingsForStage but passes the tour as data, so the
			// result is compared with the tour's timestamp and announced with StandingsLoaded.
			loadString(url, tour, getRetryRule(stage), getRetryDelay(stage));
		}				
	}

	public void standingsUnloaded()
	{
		// Cancels every pending request, not only the tour one, then drops cached copies of the
		// tour URL so the next load fetches it again.
		killAllRequests();
		String url = getStandingsURL();
		flushMemoryVersionsForURL(url);
	}
	
	public void standingsUnloadedForStage(Stage stage)
	{
		// Only the request tied to this stage is cancelled; other stage and tour requests keep
		// running.
		killRequestForData(stage);
		String url = getStandingsURLForStage(stage);
		flushMemoryVersionsForURL(url);			
	}
	
	@Override
	protected void loadFromXMLWithData(XML document, Object data) throws Exception
	{
		// Without a results element, or with a number that matches no stage, the document is
		// ignored and no event is sent.
		XML resultsXML = document.getChild("results");
		if (resultsXML==null) return;
		boolean isStage = data instanceof Stage;
		String number = resultsXML.getAttributeString("number", "");
		Stage stageResult = tour.getStageByNumber(number);
		if (stageResult==null) return;
		
		long timestamp = resultsXML.getAttributeLong("timestamp", 0);		
		
		// A document is dropped as stale when its nonzero timestamp is not newer than the one
		// already held: the tour's standings for tour data, the stage's standings for stage data.
		// With 1000 held, an incoming 1000 is skipped and 1001 is parsed; a timestamp of 0 skips
		// the check.
		if (timestamp != 0 && isStage==false) {
			Standings tourStandings = tour._standings;
			if (tourStandings!=null && timestamp <= tourStandings.timestamp) {
				return;
			}
		}
		
		if (timestamp != 0 && isStage==true) {
			Standings stageResultStandings = stageResult._standings;
			if (stageResultStandings!=null && timestamp <= stageResultStandings.timestamp) {
				return;
			}
		}
		
		Standings standings = new Standings(stageResult);
		standings.timestamp = timestamp;
		standings.version = resultsXML.getAttributeLong("version", 0);
		
		XML standingsXML = resultsXML.getChild("overall");
		XML collection;
		// Each section is read inside its own try block. If overall or the section is missing, the
		// null dereference is caught and that list stays empty, so one absent section does not
		// stop the rest.
		try { collection = standingsXML.getChild("standings");	} catch (Exception error) { collection = null; }		
		try { populateTimeResults(standings.gcLeaders, collection.getChildrenIterator("rider")); } catch (Exception error) { }				
		try { collection = standingsXML.getChild("young"); } catch (Exception error) { collection = null; }		
		try { populateTimeResults(standings.youngLeaders, collection.getChildrenIterator("rider")); } catch (Exception error) { }				
		try { collection = standingsXML.getChild("combination"); } catch (Exception error) { collection = null; }		
		try { populatePointResults(standings.combinationLeaders, collection.getChildrenIterator("rider")); } catch (Exception error) { }				
		try { collection = standingsXML.getChild("kom"); } catch (Exception error) { collection = null; }		
		try { populatePointResults(standings.komLeaders, collection.getChildrenIterator("rider")); } catch (Exception error) { }				
		try { collection = standingsXML.getChild("sprint"); } catch (Exception error) { collection = null; }		
		try { populatePointResults(standings.sprintLeaders, collection.getChildrenIterator("rider")); } catch (Exception error) { }				
		try { collection = standingsXML.getChild("points"); } catch (Exception error) { collection = null; }		
		try { populatePointResults(standings.pointsLeaders, collection.getChildrenIterator("rider")); } catch (Exception error) { }				
		try { collection = standingsXML.getChild("teams"); } catch (Exception error) { collection = null; }		
		try { populateTeamResults(standings.teamLeaders, collection.getChildrenIterator("team")); } catch (Exception error) { }			
						
		try { collection = standingsXML.getChild("bestRider"); } catch (Exception error) { collection = null; }
		if (collection!=null)
		{
			standings.bestRider = loadTimeResultFromXML(collection.getChild("rider"));			
		}
		
		try { collection = standingsXML.getChild("mostAggressiveRider"); } catch (Exception error) { collection = null; }
		if (collection!=null)
		{
			standings.mostAggressiveRider = loadTimeResultFromXML(collection.getChild("rider"));
		}
		
		try { collection = standingsXML.getChild("mostCourageousRider"); } catch (Exception error) { collection = null; }
		if (collection!=null)
		{
			standings.mostCourageousRider = loadTimeResultFromXML(collection.getChild("rider"));
		}			
		
		try { collection = standingsXML.getChild("bestRiders"); } catch (Exception error) { collection = null; }		
		try { populateBestMostResults(standings.bestRiders, collection.getChildrenIterator("rider")); } catch (Exception error) { }
		
		try { collection = standingsXML.getChild("mostAggressiveRiders"); } catch (Exception error) { collection = null; }
		try { populateBestMostResults(standings.mostAggressiveRiders, collection.getChildrenIterator("rider")); } catch (Exception error) { }
		
		try { collection = standingsXML.getChild("mostCourageousRiders"); } catch (Exception error) { collection = null; }
		try { populateBestMostResults(standings.mostCourageousRiders, collection.getChildrenIterator("rider")); } catch (Exception error) { }
		
		try { collection = standingsXML.getChild("dnf"); } catch (Exception error) { collection = null; }
		if (collection!=null)
		{
			populateDnfResults(standings.dnf, collection.getChildrenIterator("rider"));			
		}				
		
		try { collection = standingsXML.getChild("break_riders"); } catch (Exception error) { collection = null; }
		if (collection!=null)
		{
			populateTimeResults(standings.breakRiders, collection.getChildrenIterator("rider"));			
		}
		
		// break riders have their gap set to 0
		for (Result result: standings.breakRiders)
		{
			result.gap = 0;
		}
		
		try { collection = standingsXML.getChild("break_teams"); } catch (Exception error) { collection = null; }
		if (collection!=null)
		{
			populateTeamResults(standings.breakTeams, collection.getChildrenIterator("team"));			
		}		

		// break teams have their gap set to 0
		for (Result result: standings.breakTeams)
		{
			result.gap = 0;
		}
		
		// whether it is a stage result or GC, we still need these		
		collection = resultsXML.getChild("stages");					
		// Child i of stages goes with the tour's stage at index i. A child with no matching stage
		// is skipped but still advances the index, and team time trial stages are read as team
		// results.
		if (collection!=null)
		{
			int stageIndex = 0;
			for (XML stageResultXML: collection.getChildren())
			{
				Stage stage = tour.getStageByIndex(stageIndex);
				if (stage!=null) {
					if (stage.isTeamTimeTrial()) {
						standings.stageWinners.add(loadTeamResultFromXML(stageResultXML));
					} else {
						standings.stageWinners.add(loadTimeResultFromXML(stageResultXML));
					}
				}
				stageIndex++;
			}						
		}
		
		if (usingNewFantasyStandings==false)
		{								
			// fantasy teams are loaded from this document even if the URL currently being loaded is the stage url
			collection = resultsXML.getChild("fantasy_team");
			if (collection!=null)
			{
				int teamIndex = 0;
				for (XML teamResultXML: collection.getChildren())
				{
					String code = teamResultXML.getAttributeString("code", "");				
					Team team = tour.getTeamByCode(code);
					if (team!=null)
					{
						team.fantasyPoints = teamResultXML.getAttributeLong("points", 0);
						// Positions count only teams whose code resolves, so an unknown code uses
						// up no place: codes A, X (unknown), B give A position 1 and B position 2.
						team.fantasyPosition = teamIndex+1;
						teamIndex++;
					}
				}						
			}
			
			// fantasy riders are loaded from this document even if the URL currently being loaded is the stage url
			collection = resultsXML.getChild("fantasy_rider");
			if (collection!=null)
			{
				int riderIndex = 0;
				for (XML standingsResultXML: collection.getChildren())
				{
					String bib = standingsResultXML.getAttributeString("bib", "");				
					Rider rider = tour.getRiderByBib(bib);
					if (rider!=null)
					{
						rider.fantasyPoints = standingsResultXML.getAttributeLong("points", 0);
						// Riders are numbered the same way; stagePoints is a comma-separated list
						// turned into one long per entry.
						rider.fantasyPosition = riderIndex+1;
						rider.fantasyTeamCount = standingsResultXML.getAttributeLong("teamCount", 0);
						rider.fantasyStagePoints = StringUtils.csvToLongArray(standingsResultXML.getAttributeString("stagePoints", ""));
						riderIndex++;
					}			
				}									
			}	

			// best fantasy team
			collection = resultsXML.getChild("best_fantasy_team");
			if (collection!=null)
			{
				String riderBibs = collection.getChildString("riderBibs", "");
				if (riderBibs.length()>0)
				{
					// A best team is built only when riderBibs is non-empty; name and nationality
					// fall back to fixed defaults, and bibs that match no rider are left out.
					Team bestFantasyTeam = new Team();
					bestFantasyTeam.isFantasyTeam = true;
					bestFantasyTeam.name = collection.getChildString("name", "Tour Tracker");
					bestFantasyTeam.nationalityCode = collection.getChildString("nationality", "USA");
					bestFantasyTeam.nationality = Nationalities.nationalityForCode(bestFantasyTeam.nationalityCode);
					bestFantasyTeam.fantasyPoints = collection.getChildLong("points", 0);
					String[] bibs = riderBibs.split(",");
					for (String bib: bibs)
					{
						Rider rider = tour.getRiderByBib(bib);
						if (rider!=null) 
						{
							bestFantasyTeam.riders.add(rider);
						}
					}
					// Replaces any best fantasy team the tour already held.
					tour.bestFantasyTeam = bestFantasyTeam;
				}			
			}
		}
	
		// now we load competitor's overall results. 
		
		collection = resultsXML.getChild("positions");					
		if (collection!=null)
		{				
			for (XML competitorXML: collection.getChildren())
			{
				String bib = competitorXML.getAttributeString("bib", "");
				Rider rider = tour.getRiderByBib(bib);
				if (rider!=null)
				{
					// Results are cleared before the length check, so a rider whose four lists
					// differ in length ends up with no results rather than stale ones.
					rider.results.clear();
					String positionsCSV = competitorXML.getAttributeString("positions", "");
					String gapsCSV = competitorXML.getAttributeString("gaps", "");
					String gcPositionsCSV = competitorXML.getAttributeString("gcpositions", "");
					String gcGapsCSV = competitorXML.getAttributeString("gcgaps", "");
					long[] positions = StringUtils.csvToLongArray(positionsCSV);
					long[] gaps = StringUtils.csvToLongArray(gapsCSV);
					long[] gcPositions = StringUtils.csvToLongArray(gcPositionsCSV);
					long[] gcGaps = StringUtils.csvToLongArray(gcGapsCSV);
					// All four lists must have the same length. For example, positions "4,2", gaps
					// "30,0", gcpositions "5,3" and gcgaps "45,12" give two entries, for stage
					// indexes 0 and 1.
					if (positions.length==gaps.length && gaps.length==gcPositions.length && gcPositions.length==gcGaps.length)
					{
						for (int p=0; p<positions.length; p++)
						{
							Stage stageAtIndex = tour.getStageByIndex(p);
							if (stageAtIndex==null) break;
							RiderStageResult res = new RiderStageResult();
							res.rider = rider;
							res.stagePosition = positions[p];
							res.stageGap = gaps[p];
							res.gcPosition = gcPositions[p];
							res.gcGap = gcGaps[p];
							// Entry p of each list belongs to the tour's p-th stage by index; entries
							// beyond the tour's stages are ignored.
							res.stageNumber = stageAtIndex.number;
							rider.results.add(res);
						}
					}
				}
			}							
		}					
		
		// Without GC leaders no event is sent, even though the rider, team and fantasy updates
		// above have already been applied.
		if (standings.gcLeaders.size()==0) return;				
		
		if (isStage)
		{
			dispatchEventOnMainThread(new StageEvent(stageResult, StageStandingsLoaded, standings));												
		} 		
		else
		{
			dispatchEventOnMainThread(new TourEvent(tour, StandingsLoaded, standings));					
		}								
	}	
	
}
