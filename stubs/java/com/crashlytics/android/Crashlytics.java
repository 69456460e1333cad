/*
 * Stand-in for the Crashlytics crash-reporting SDK, a service this project does not rebuild.
 * It only lets MainActivity hand a kit to Fabric.with; nothing is reported anywhere.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
