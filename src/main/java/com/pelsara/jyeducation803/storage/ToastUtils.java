/*
 * Builds short toasts. If the same context asks again, the previous toast is cancelled first, so
 * the new message replaces it instead of waiting behind it.
 */
package com.pelsara.jyeducation803.storage;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static Toast toast;
    private static Context lastContext = null;
    public static Toast makeToast(Context ctx, String text) {
        // Compares contexts by reference, so a toast from a different context is not cancelled;
        // that context simply becomes the one remembered.
        if(ctx == lastContext)
        {
            if(toast != null)
            {
                toast.cancel();
            }
        }
        else
        {
            lastContext = ctx;
        }
        toast = Toast.makeText(ctx,text,Toast.LENGTH_SHORT);
        return toast;
    }
}
