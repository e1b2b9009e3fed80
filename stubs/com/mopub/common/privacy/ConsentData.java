// Stand-in for the MoPub ads SDK's ConsentData: the consent texts' links.
package com.mopub.common.privacy;

public class ConsentData {
    private static final String PRIVACY_POLICY_LINK = "https://www.mopub.com/legal/privacy";

    /**
     * One fixed link here; the SDK's link depends on the device language.
     */
    public String getCurrentPrivacyPolicyLink() {
        return PRIVACY_POLICY_LINK;
    }
}
