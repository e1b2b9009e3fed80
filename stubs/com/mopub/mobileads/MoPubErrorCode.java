// Stand-in for the MoPub ads SDK's MoPubErrorCode: why an ad or dialog did not load.
package com.mopub.mobileads;

/**
 * Only two of the SDK's many error codes exist in this stub.
 */
public enum MoPubErrorCode {
    NO_FILL,
    NO_CONNECTION
}
