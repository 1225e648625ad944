package com.torrerel.app;

import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * The host's fixes for running the app in Robolectric (named in robolectric.properties).
 */
public class HostShadows {
	/**
	 * Under SDK 35, starting the activities that the main tabs hold asks whether the intent is an
	 * SDK-sandbox one, which Robolectric cannot answer. None is.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandboxActivityAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/**
	 * Robolectric's own shadows of the tab classes keep tabs in a list and start no activity;
	 * these let the framework's real tab host and tab specs run, as on a phone.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}


	/**
	 * On a phone, URLConnection.getContent() hands back the response stream for every type; the
	 * JVM's own handlers turn images into AWT image sources instead. Called once by the start.
	 */
	public static void urlContentAsStreams() {
		try {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws java.io.IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}
}
