/*
 * Stand-in for the Flurry analytics SDK, a service this project does not rebuild.
 * Sessions are started and ended without being sent anywhere.
 */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
