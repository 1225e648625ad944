/*
 * Stand-in for the Cast framework's CastMediaOptions (see CastContext): the media notification's
 * options and the activity that shows the expanded controls.
 */
package com.google.android.gms.cast.framework.media;

/**
 * The Cast framework's class has getters for the notification options and the expanded controller
 * class name; this stub keeps both but exposes neither.
 */
public class CastMediaOptions {

    private final NotificationOptions notificationOptions;
    private final String expandedControllerActivityClassName;

    private CastMediaOptions(NotificationOptions notificationOptions, String expandedControllerActivityClassName) {
        this.notificationOptions = notificationOptions;
        this.expandedControllerActivityClassName = expandedControllerActivityClassName;
    }

    public static final class Builder {
        private NotificationOptions notificationOptions;
        private String expandedControllerActivityClassName;

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            this.notificationOptions = notificationOptions;
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            this.expandedControllerActivityClassName = className;
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions(notificationOptions, expandedControllerActivityClassName);
        }
    }
}
