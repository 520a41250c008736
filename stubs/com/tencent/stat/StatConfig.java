// Stand-in for com.tencent.stat.StatConfig of the Tencent MTA analytics SDK (not served here).
// Analytics is not rebuilt: the settings are accepted and do nothing.

package com.tencent.stat;

public class StatConfig {

    public static void setTLinkStatus(boolean enabled) {
    }

    public static void setDebugEnable(boolean enabled) {
    }

    public static void setAutoExceptionCaught(boolean enabled) {
    }
}
