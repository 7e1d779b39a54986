/* Stand-in for Crashlytics, the crash reporting kit handed to Fabric.with: does nothing. */
package com.crashlytics.android;

public final class Crashlytics {
}
