// Stand-in for the Crashlytics native crash-reporting kit (not served to this build).
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Fabric;

/**
 * No native crash handler is installed here.
 */
public class CrashlyticsNdk extends Fabric.Kit {}
