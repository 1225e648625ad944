/*
 * Stand-in for the Cast framework's CastOptions (see CastContext): the receiver application whose
 * devices the app casts to, and the media options.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {

    private final String receiverApplicationId;
    /**
     * Kept but never handed out; the public CastOptions has getCastMediaOptions, which this stub
     * lacks.
     */
    private final CastMediaOptions castMediaOptions;

    private CastOptions(String receiverApplicationId, CastMediaOptions castMediaOptions) {
        this.receiverApplicationId = receiverApplicationId;
        this.castMediaOptions = castMediaOptions;
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public static final class Builder {
        private String receiverApplicationId = "";
        private CastMediaOptions castMediaOptions;

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            this.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            this.castMediaOptions = castMediaOptions;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(receiverApplicationId, castMediaOptions);
        }
    }
}
