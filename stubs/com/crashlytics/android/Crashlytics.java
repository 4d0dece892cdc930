// Stand-in for the Crashlytics kit, a crash-report service that can't be had here; it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
