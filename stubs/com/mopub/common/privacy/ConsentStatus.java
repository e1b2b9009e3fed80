// Stand-in for the MoPub ads SDK's ConsentStatus: the user's answer about personalised ads.
package com.mopub.common.privacy;

/**
 * Fewer values than the SDK's, which also has DNT and POTENTIAL_WHITELIST.
 */
public enum ConsentStatus {
    EXPLICIT_YES,
    EXPLICIT_NO,
    UNKNOWN
}
