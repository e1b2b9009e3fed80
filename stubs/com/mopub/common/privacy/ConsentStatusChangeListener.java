// Stand-in for the MoPub ads SDK's ConsentStatusChangeListener: told when the consent status changes.
package com.mopub.common.privacy;

public interface ConsentStatusChangeListener {
    void onConsentStateChange(ConsentStatus oldConsentStatus, ConsentStatus newConsentStatus,
            boolean canCollectPersonalInformation);
}
