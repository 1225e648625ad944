/*
 * Stand-in for com.google.android.gms.ads.AdSize (ads SDK not served here; see AdView). Written
 * from the app's calls (application/AdvertisementManager): the two banner sizes it picks from.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
