/*
 * Holds compile-time constant flags that Java inlines into the classes that read them. Changing a
 * value therefore needs those readers recompiled. Extending DebugLog lets callers use Debug.log as
 * well.
 */
package com.ixrarex.statcalc;

/**
 * DebugLog with the debug switches MainActivity reads. All are off in this build.
 */
public class Debug extends DebugLog {

	public static final boolean disableAdsForTesting = false;
	public static final boolean testMoPub = false;
	public static final boolean testRemoveAds = false;
	public static final boolean skipConsent = false;
	public static final boolean forceConsentDialog = false;
	public static final boolean disableGdpr = false;
}
