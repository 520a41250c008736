/*
 * Asks the user to confirm removing everything, showing a message whose string resource id comes
 * in the fragment arguments. The positive button calls removeAllAndRefresh on the host activity;
 * the negative button only closes the dialog.
 */
package com.pelsara.jyeducation803.dialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.DownloadAllActivity;

public class RemoveAllDialog extends DialogFragment {
    /**
     * The framework needs a public no-argument constructor to recreate the fragment. newInstance
     * puts the message id into the arguments Bundle, which survives that recreation.
     */
    public RemoveAllDialog(){
    }
    public static RemoveAllDialog newInstance(int messageId){
        RemoveAllDialog dialog=new RemoveAllDialog();
        Bundle bundle=new Bundle();
        bundle.putInt("messageId",messageId);
        dialog.setArguments(bundle);
        return dialog;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is null if the fragment was built with the constructor instead of
        // newInstance, which makes this throw NullPointerException.
        int messageId=getArguments().getInt("messageId");
        //Build the dialog
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.mipmap.a)
                .setTitle(R.string.c5)
                .setMessage(messageId)
                .setPositiveButton(R.string.ak,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((DownloadAllActivity)getActivity()).removeAllAndRefresh();
                    }
                })
                .setNegativeButton(R.string.aj,null)
                .create();
    }
}
