/*
 * Sponsor pairs a placement type with a sponsor name, an image resource ID and a website link, all
 * set once in the constructor. The static strings name the possible placements: jerseys groups the
 * classification keys and pages groups the screen keys. The type passed to the constructor is not
 * checked against either group.
 */
package com.welnetra.mobile.model;

public class Sponsor {
    public static String Home = "home";
    public static String Results = "results";
    public static String Situation = "situation";
    public static String Standings = "standings";
    public static String Map = "map";
    public static String Reports = "reports";
    public static String Recap = "recap";
    public static String Video = "video";
    public static String Videos = "videos";
    public static String Photos = "photos";
    public static String Profile = "profile";
    public static String Fantasy = "fantasy";
    public static String Groups = "groups";
    public static String Plays = "plays";
    public static String Teams = "teams";
    public static String GCLeader = "leader";
    public static String SprintLeader = "sprint";
    public static String ClimbLeader = "kom";
    public static String PointsLeader = "points";
    public static String YoungLeader = "young";
    public static String TeamLeader = "team";
    public static String CombinationLeader = "combination";
    public static String MostAggressiveRider = "aggressive";
    public static String MostCourageousRider = "courageous";
    public static String BestRider = "best";
    /**
     * Both arrays are built from the constants' values at class initialization. Because those
     * fields are not final, reassigning one later would not change the arrays.
     */
    public static String[] jerseys = new String[] {GCLeader, SprintLeader, ClimbLeader, YoungLeader, TeamLeader, CombinationLeader, MostAggressiveRider, MostCourageousRider, BestRider, PointsLeader};
    public static String[] pages = new String[] {Photos, Video, Videos, Plays, Profile, Map, Teams, Reports, Recap, Standings, Fantasy, Situation, Groups};

    public int image; // resource ID
    public String website;
    public String type;
    public String name;

    public Sponsor(String typeIn, String nameIn, int imageIn, String websiteIn) {
        type = typeIn;
        name = nameIn;
        image = imageIn;
        website = websiteIn;
    }

}
