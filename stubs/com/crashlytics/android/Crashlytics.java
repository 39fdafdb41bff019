// Stand-in for the Crashlytics crash-reporting kit (not served to this build).
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

/**
 * Carries no members, unlike Crashlytics's logging methods.
 */
public class Crashlytics extends Fabric.Kit {}
