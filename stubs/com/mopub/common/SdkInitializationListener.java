// Stand-in for the MoPub ads SDK's SdkInitializationListener: told once initialising is done.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
