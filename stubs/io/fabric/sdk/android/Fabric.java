// Stand-in for the Fabric SDK's Fabric class: set up once, it logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        // This stub logs the kits on every call, while Fabric sets kits up only on the first call.
        for (Kit kit : kits) {
            Log.i(TAG, "Set up kit " + kit.getClass().getSimpleName());
        }
        return singleton;
    }
}
