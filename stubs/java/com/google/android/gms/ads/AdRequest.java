/*
 * Stand-in for com.google.android.gms.ads.AdRequest (ads SDK not served here; see AdView). Written
 * from the app's calls (application/AdvertisementManager): a request carries keywords and a
 * content URL, built with AdRequest.Builder.
 */
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {

    private final Set<String> keywords;
    private final String contentUrl;

    private AdRequest(Builder builder) {
        this.keywords = Collections.unmodifiableSet(new LinkedHashSet<>(builder.keywords));
        this.contentUrl = builder.contentUrl;
    }

    public static class Builder {

        private final Set<String> keywords = new LinkedHashSet<>();
        private String contentUrl;

        public Builder() {
        }

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
