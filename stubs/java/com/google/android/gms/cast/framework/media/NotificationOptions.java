/*
 * Stand-in for the Cast framework's NotificationOptions (see CastContext): the activity that the
 * cast media notification opens. The stand-in shows no notification.
 */
package com.google.android.gms.cast.framework.media;

public class NotificationOptions {

    private final String targetActivityClassName;

    private NotificationOptions(String targetActivityClassName) {
        this.targetActivityClassName = targetActivityClassName;
    }

    public static final class Builder {
        private String targetActivityClassName;

        public Builder setTargetActivityClassName(String className) {
            this.targetActivityClassName = className;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(targetActivityClassName);
        }
    }
}
