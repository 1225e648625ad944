/*
 * Stand-in for the maker's API server (Config.API_SERVER + "/racefeed/..."), which the app calls
 * for fantasy-team registration, chat registration, partner coupons and upgrade reports. The real
 * service is not reachable from here, so this one does the same work in memory, written from the
 * app's requests and from what it reads in the replies (model/FantasyInfo, model/ChatInfo,
 * fragments/SubscriptionsFragment.outsidePressed, model/Tracker.reportUpgradeStatus). Every reply
 * is an XML document whose root is what the app looks for: <team>, <user> or <result>. A refusal
 * is still HTTP 200 with <result>reason</result>, since the app reads the reason from the body.
 * The key= parameter is not checked.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class RaceFeedApi {

    static final String PREFIX = "/racefeed/";

    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    /** A registered fantasy team: one per tour and e-mail. */
    private static final class Team {
        long id;
        String tourId;
        String email;
        String name;
        String nationality;
        String riderBibs;
        String riderDataRides;
        boolean freeTrial;
        boolean suspended;
    }

    /** A registered chat user: one per app name and e-mail. */
    private static final class ChatUser {
        long id;
        String email;
        String name;
        String nationality;
        String language;
        String appName;
        String tourId;
    }

    // Keyed by tour id + "\n" + lower-case e-mail.
    private final Map<String, Team> teams = new LinkedHashMap<>();
    // Keyed by app name + "\n" + lower-case e-mail.
    private final Map<String, ChatUser> chatUsers = new LinkedHashMap<>();
    private final List<DataServer.UpgradeReport> upgradeReports = new ArrayList<>();
    // Past the ids of the teams in the sample standings (results/fantasyCategories.xml): the app
    // takes the standings team with its own id for its registered team.
    private long nextTeamId = 1001;
    private long nextChatUserId = 1;

    /**
     * The XML reply for an API path (the part after the host, e.g. "/racefeed/chat/register"),
     * or null when the path is not one the API answers.
     */
    synchronized String answer(String path, Map<String, String> params) {
        switch (path) {
            case "/racefeed/fantasy/registerteam":
                return registerTeam(params);
            case "/racefeed/fantasy/restoreteam":
                return restoreTeam(params);
            case "/racefeed/fantasy/unregisterteam":
                return unregisterTeam(params);
            case "/racefeed/fantasy/suspendteam":
                return setSuspended(params, true);
            case "/racefeed/fantasy/unsuspendteam":
                return setSuspended(params, false);
            case "/racefeed/fantasy/restore":
                return restoreChatUser(params);
            case "/racefeed/chat/register":
                return registerChatUser(params);
            case "/racefeed/coupons/redeem":
                return redeemCoupon(params);
            case "/racefeed/reporting/report_upgrade":
                return reportUpgrade(params);
            default:
                return null;
        }
    }

    synchronized List<DataServer.UpgradeReport> upgradeReports() {
        return Collections.unmodifiableList(new ArrayList<>(upgradeReports));
    }

    // begin: fantasy

    /**
     * ?tour_id&email&name&riderbibs&nationality&freeTrial&riderDataRides&returnTeamXML: a new team
     * gets the next id. Refused when the tour already has a team for the e-mail, when there are
     * no bibs, or when a bib is picked twice.
     */
    private String registerTeam(Map<String, String> params) {
        String tourId = param(params, "tour_id");
        String email = param(params, "email");
        String name = param(params, "name");
        if (tourId.isEmpty() || email.isEmpty()) {
            return result("missing_parameter");
        }
        if (teams.containsKey(teamKey(tourId, email))) {
            return result("team_already_exists");
        }

        List<String> bibs = csv(param(params, "riderbibs"));
        if (name.isEmpty() || bibs.isEmpty()) {
            return result("team_not_complete");
        }
        if (new HashSet<>(bibs).size() != bibs.size()) {
            return result("team_not_legal");
        }

        Team team = new Team();
        team.id = nextTeamId++;
        team.tourId = tourId;
        team.email = email;
        team.name = name;
        team.nationality = param(params, "nationality");
        team.riderBibs = String.join(",", bibs);
        team.riderDataRides = param(params, "riderDataRides");
        team.freeTrial = param(params, "freeTrial").equalsIgnoreCase("true");
        teams.put(teamKey(tourId, email), team);

        if (param(params, "returnTeamXML").equalsIgnoreCase("true")) {
            return teamXml(team);
        }
        return result("success");
    }

    /**
     * ?tour_id&email: the team registered with that e-mail for the tour.
     */
    private String restoreTeam(Map<String, String> params) {
        Team team = teams.get(teamKey(param(params, "tour_id"), param(params, "email")));
        if (team == null) {
            return result("team_does_not_exist");
        }
        return teamXml(team);
    }

    private String unregisterTeam(Map<String, String> params) {
        Team team = teams.remove(teamKey(param(params, "tour_id"), param(params, "email")));
        return result(team != null ? "success" : "team_does_not_exist");
    }

    private String setSuspended(Map<String, String> params, boolean suspended) {
        Team team = teams.get(teamKey(param(params, "tour_id"), param(params, "email")));
        if (team == null) {
            return result("team_does_not_exist");
        }
        team.suspended = suspended;
        return result("success");
    }

    private static String teamKey(String tourId, String email) {
        return tourId + "\n" + email.toLowerCase(Locale.ROOT);
    }

    /**
     * The team as the app reads it. The hash is the same for one e-mail in every tour, so the
     * app can find the player in the season standings.
     */
    private static String teamXml(Team team) {
        return XML_HEADER
            + "<team id=\"" + team.id + "\">"
            + element("email", team.email)
            + element("name", team.name)
            + element("nationality", team.nationality)
            + element("riderBibs", team.riderBibs)
            + element("hash", playerHash(team.email))
            + element("status", team.suspended ? "suspended" : "official")
            + "</team>\n";
    }

    private static String playerHash(String email) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // end: fantasy

    // begin: chat

    /**
     * ?email&name&nationality&language&appName&tour_id: a new user gets the next id. Refused when
     * the e-mail is already registered for the app.
     */
    private String registerChatUser(Map<String, String> params) {
        String email = param(params, "email");
        String name = param(params, "name");
        String appName = param(params, "appName");
        if (email.isEmpty() || name.isEmpty()) {
            return result("missing_parameter");
        }
        String key = chatKey(appName, email);
        if (chatUsers.containsKey(key)) {
            return result("user_already_exists");
        }

        ChatUser user = new ChatUser();
        user.id = nextChatUserId++;
        user.email = email;
        user.name = name;
        user.nationality = param(params, "nationality");
        user.language = param(params, "language");
        user.appName = appName;
        user.tourId = param(params, "tour_id");
        chatUsers.put(key, user);
        return userXml(user);
    }

    /**
     * ?email[&appName]: the chat user registered with that e-mail (for that app when one is
     * named). The app asks this under the fantasy path.
     */
    private String restoreChatUser(Map<String, String> params) {
        String email = param(params, "email");
        String appName = param(params, "appName");
        ChatUser found = null;
        if (!appName.isEmpty()) {
            found = chatUsers.get(chatKey(appName, email));
        } else {
            for (ChatUser user : chatUsers.values()) {
                if (user.email.equalsIgnoreCase(email)) {
                    found = user;
                    break;
                }
            }
        }
        if (found == null) {
            return result("user_does_not_exist");
        }
        return userXml(found);
    }

    private static String chatKey(String appName, String email) {
        return appName + "\n" + email.toLowerCase(Locale.ROOT);
    }

    private static String userXml(ChatUser user) {
        return XML_HEADER
            + "<user id=\"" + user.id + "\">"
            + element("email", user.email)
            + element("name", user.name)
            + element("nationality", user.nationality)
            + "</user>\n";
    }

    // end: chat

    /**
     * ?coupon: the coupon service sells partner coverage, and this stand-in has none to sell: every
     * code is refused. The app reads the result as the coverage's expiry time in ms, and an expiry
     * of 0 is its "not redeemed".
     */
    private String redeemCoupon(Map<String, String> params) {
        return result("0");
    }

    /**
     * ?upgrade=none|team|pro|trial&country: records what the user has bought.
     */
    private String reportUpgrade(Map<String, String> params) {
        String upgrade = param(params, "upgrade");
        Set<String> known = new HashSet<>(List.of("none", "team", "pro", "trial"));
        if (!known.contains(upgrade)) {
            return result("invalid_upgrade");
        }
        upgradeReports.add(new DataServer.UpgradeReport(upgrade, param(params, "country"), System.currentTimeMillis()));
        return result("success");
    }

    private static String param(Map<String, String> params, String name) {
        String value = params.get(name);
        return value != null ? value.trim() : "";
    }

    private static List<String> csv(String value) {
        List<String> list = new ArrayList<>();
        for (String part : value.split(",")) {
            if (!part.trim().isEmpty()) {
                list.add(part.trim());
            }
        }
        return list;
    }

    private static String result(String text) {
        return XML_HEADER + "<result>" + escape(text) + "</result>\n";
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text != null ? text : "") + "</" + name + ">";
    }

    static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
