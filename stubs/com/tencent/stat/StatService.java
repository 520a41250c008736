// Stand-in for com.tencent.stat.StatService of the Tencent MTA analytics SDK (not served here).
// Analytics is not rebuilt: every call does nothing.

package com.tencent.stat;

import android.app.Application;
import android.content.Context;

public class StatService {

    public static void startStatService(Context context, String appKey, String sdkVersion)
            throws MtaSDkException {
    }

    public static void registerActivityLifecycleCallbacks(Application application) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
