/*
 * Stand-in for the Fabric SDK, a crash-reporting service this project does not rebuild.
 * Fabric.with takes the kits and does nothing with them.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static void with(Context context, Kit... kits) {
	}
}
