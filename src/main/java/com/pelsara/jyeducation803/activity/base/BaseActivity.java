/*
 * Gives activities shared helpers: two confirm dialogs whose OK and cancel labels come from fixed
 * string resources, a toast built from a string resource through ToastUtils, and an activity start
 * with a fade transition.
 */
package com.pelsara.jyeducation803.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.storage.ToastUtils;

public class BaseActivity extends Activity {
    /**
     * The cancel button has no listener, so it only dismisses the dialog. The returned dialog is
     * already showing.
     */
    public AlertDialog showConfirmDialog(String title, String message, DialogInterface.OnClickListener clickOkListener) {
        return new AlertDialog.Builder(BaseActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ak, clickOkListener)
                .setNegativeButton(R.string.aj, null)
                .show();
    }

    /**
     * Unlike showConfirmDialog, callers can react to the cancel button through
     * clickCancelListener. They can also react separately, through cancelListener, to the dialog
     * being cancelled without a button.
     */
    public AlertDialog showCancelableConfirmDialog(String title, String message,
                                             DialogInterface.OnClickListener clickOkListener,
                                             DialogInterface.OnCancelListener cancelListener,
                                             DialogInterface.OnClickListener clickCancelListener) {
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ak, clickOkListener)
                .setOnCancelListener(cancelListener)
                .setNegativeButton(R.string.aj, clickCancelListener)
                .show();
    }

    public void showToast(int resId) {
        ToastUtils.makeToast(this, getString(resId)).show();
    }

    public void startActivityWithFade(Intent intent){
        startActivity(intent);
        // Called right after startActivity so the fade applies to that transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
