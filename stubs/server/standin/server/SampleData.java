/*
 * Makes the sample data folder (stubs/data) current: copies it to another folder and replaces the
 * date, time and server tokens in its text files (.xml, .html, .rss, .txt, .json) by values
 * computed from the clock, so that the sample race is live on the day of the run: stage 1
 * finished yesterday, stage 2 is running now, stage 3 is tomorrow. Other files are copied as they
 * are. JDK only.
 *
 * The race's time zone is chosen at copy time so that it is 14:00 in the race (between 14:00 and
 * 14:15) when the copy is made; "today" and the day numbers below are days in that zone. This
 * keeps every stage on its day and the running stage under way whatever the hour of the run.
 *
 * Tokens:
 *   {{server}}        the data server's base URL without a trailing slash (http://127.0.0.1:PORT)
 *   {{tz}}            the race's time zone: minutes east of UTC (e.g. 420)
 *   {{ms:WHEN}}       epoch milliseconds
 *   {{s:WHEN}}        epoch seconds
 *   {{rfc822:WHEN}}   RFC 822 date in GMT, "EEE, dd MMM yyyy HH:mm:ss GMT" (English names)
 * WHEN is one of:
 *   D,HH:MM           race day D (0 = today, -1 = yesterday, 1 = tomorrow) at HH:MM in the race
 *   now               the copy time
 *   now-2h30m         the copy time plus or minus amounts in d, h, m and s, e.g. now+1d, now-45s;
 *                     an amount without a sign takes the sign before it (now-2h30m = 2.5 h ago)
 * An unknown or malformed token stops the copy with an IllegalArgumentException.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class SampleData {

    /** The race's local time of day at the copy time, in minutes (14:00). */
    private static final int RACE_TIME_AT_COPY = 14 * 60;

    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;

    private static final Pattern TOKEN = Pattern.compile("\\{\\{([^{}]*)\\}\\}");
    private static final Pattern DAY_AND_TIME = Pattern.compile("(-?\\d+),(\\d\\d):(\\d\\d)");
    private static final Pattern NOW = Pattern.compile("now((?:[+-]?\\d+[dhms])*)");
    private static final Pattern OFFSET = Pattern.compile("([+-]?)(\\d+)([dhms])");

    private final String serverUrl;
    private final long now;
    private final int timeZoneMinutes;
    private final long todayStart;

    private SampleData(String serverUrl, long now) {
        this.serverUrl = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        this.now = now;
        // Rounded up to a quarter of an hour, so the race's clock reads 14:00 to 14:15.
        long minuteOfDayUtc = Math.floorMod(Math.floorDiv(now, MINUTE), 24 * 60);
        this.timeZoneMinutes = (int) (Math.floorDiv(RACE_TIME_AT_COPY - minuteOfDayUtc + 14, 15) * 15);
        long zone = timeZoneMinutes * MINUTE;
        this.todayStart = Math.floorDiv(now + zone, DAY) * DAY - zone;
    }

    /**
     * Copies dataDir into a new temporary folder with the tokens replaced, for the server at
     * serverUrl, and returns that folder.
     */
    public static File copyToTemporaryFolder(File dataDir, String serverUrl) throws IOException {
        File target = Files.createTempDirectory("sample-data").toFile();
        copy(dataDir, target, serverUrl, System.currentTimeMillis());
        return target;
    }

    /**
     * Copies dataDir into targetDir (created if needed) with the tokens replaced, taking nowMillis
     * as the time of the copy. The server may already be serving targetDir.
     */
    public static void copy(File dataDir, File targetDir, String serverUrl, long nowMillis) throws IOException {
        SampleData sampleData = new SampleData(serverUrl, nowMillis);
        Path from = dataDir.getCanonicalFile().toPath();
        Path to = targetDir.getCanonicalFile().toPath();
        if (!Files.isDirectory(from)) {
            throw new IOException("not a folder: " + dataDir);
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else if (isText(path)) {
                    String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
                    Files.write(target, sampleData.replaceTokens(text, path).getBytes(StandardCharsets.UTF_8));
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static boolean isText(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".xml") || name.endsWith(".html") || name.endsWith(".rss")
            || name.endsWith(".txt") || name.endsWith(".json");
    }

    private String replaceTokens(String text, Path file) {
        Matcher matcher = TOKEN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value;
            try {
                value = valueOf(matcher.group(1).trim());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(file + ": " + e.getMessage(), e);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private String valueOf(String token) {
        if (token.equals("server")) {
            return serverUrl;
        }
        if (token.equals("tz")) {
            return Integer.toString(timeZoneMinutes);
        }
        int colon = token.indexOf(':');
        if (colon > 0) {
            String form = token.substring(0, colon);
            long time = timeOf(token.substring(colon + 1).trim());
            switch (form) {
                case "ms":
                    return Long.toString(time);
                case "s":
                    return Long.toString(Math.floorDiv(time, 1000));
                case "rfc822":
                    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    return format.format(new Date(time));
                default:
                    break;
            }
        }
        throw new IllegalArgumentException("unknown token {{" + token + "}}");
    }

    private long timeOf(String when) {
        Matcher dayAndTime = DAY_AND_TIME.matcher(when);
        if (dayAndTime.matches()) {
            int hours = Integer.parseInt(dayAndTime.group(2));
            int minutes = Integer.parseInt(dayAndTime.group(3));
            if (hours > 23 || minutes > 59) {
                throw new IllegalArgumentException("bad time " + when);
            }
            return todayStart + Long.parseLong(dayAndTime.group(1)) * DAY + (hours * 60 + minutes) * MINUTE;
        }
        Matcher nowPlus = NOW.matcher(when);
        if (nowPlus.matches()) {
            long time = now;
            // An amount without a sign takes the sign before it: now-2h30m is 2.5 hours ago.
            boolean minus = false;
            Matcher offset = OFFSET.matcher(nowPlus.group(1));
            while (offset.find()) {
                if (offset.group(1).length() > 0) {
                    minus = offset.group(1).equals("-");
                }
                long amount = Long.parseLong(offset.group(2)) * unit(offset.group(3));
                time += minus ? -amount : amount;
            }
            return time;
        }
        throw new IllegalArgumentException("bad time " + when);
    }

    private static long unit(String unit) {
        switch (unit) {
            case "d":
                return DAY;
            case "h":
                return 60 * MINUTE;
            case "m":
                return MINUTE;
            default:
                return 1000;
        }
    }
}
