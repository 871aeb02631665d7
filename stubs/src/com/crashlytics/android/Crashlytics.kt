// Stand-in for the Crashlytics kit of Fabric (not served here): crash reports have nowhere to go.
package com.crashlytics.android

/**
 * Empty class, unlike the real Crashlytics kit, which reports crashes.
 */
class Crashlytics
