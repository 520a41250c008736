// Stand-in for the logger of the OkGo 3.x library (com.lzy.okgo.utils.OkLogger, named f.d in the
// build the app was written against; not served here): a(String) writes a warning.

package com.lzy.okgo.f;

import android.util.Log;

public class d {

    public static void a(String message) {
        Log.w("OkGo", message);
    }
}
