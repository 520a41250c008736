// Stand-in for the logger of the OkGo 3.x library (com.lzy.okgo.utils.OkLogger; not served here):
// w(String) writes a warning.

package com.lzy.okgo.utils;

import android.util.Log;

public class OkLogger {

    public static void w(String message) {
        Log.w("OkGo", message);
    }
}
