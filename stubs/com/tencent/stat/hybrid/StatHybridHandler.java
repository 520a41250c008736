// Stand-in for com.tencent.stat.hybrid.StatHybridHandler of the Tencent MTA analytics SDK (not
// served here). Analytics is not rebuilt: init does nothing.

package com.tencent.stat.hybrid;

import android.content.Context;

public class StatHybridHandler {

    public static void init(Context context) {
    }
}
