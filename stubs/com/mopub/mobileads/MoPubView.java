// Stand-in for the MoPub ads SDK's MoPubView: a banner slot that layouts can hold. No ad server
// exists here, so every load reports NO_FILL to the listener on the main looper.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mopub.common.logging.MoPubLog;

public class MoPubView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private BannerAdListener bannerAdListener;
    private boolean destroyed;

    /**
     * Nothing in this stub ever calls the clicked, expanded or collapsed callbacks, since no ad is
     * ever shown; only onBannerFailed is reached.
     */
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        bannerAdListener = listener;
    }

    public void loadAd() {
        if (destroyed) {
            return;
        }
        MoPubLog.i("No ad server to load a banner from for ad unit " + adUnitId);
        mainHandler.post(() -> {
            if (!destroyed && bannerAdListener != null) {
                bannerAdListener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        bannerAdListener = null;
        removeAllViews();
    }
}
