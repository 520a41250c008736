/*
 * Shows a tip about automatic downloading with a "don't remind again" checkbox saved under
 * KEY_TAD_NO_LONGER_REMIND2. The positive button just closes the dialog; the negative button opens
 * DownloadMFileSetupActivity. It uses the same layout as TipAutoDownloadDialog but a different
 * key, so the two tips are remembered separately.
 */
package com.pelsara.jyeducation803.dialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.DownloadMFileSetupActivity;

public class TipAutoDownload2Dialog extends DialogFragment{
    /**
     * Set in onCreateDialog before the checkbox listener can fire.
     */
    private SharedPreferences preferences;
    public TipAutoDownload2Dialog() {

    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        //加载View
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.a9, null);
        CheckBox checkBox = layout.findViewById(R.id.e1);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written on every toggle, whichever button later closes the dialog. Unchecking
                // writes false, so the tip will show again.
                preferences.edit().putBoolean("KEY_TAD_NO_LONGER_REMIND2", isChecked).apply();
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setIcon(R.mipmap.a)
                .setTitle(R.string.c5)
                .setMessage(R.string.e0)
                .setView(layout)
                .setPositiveButton(R.string.dy,new DialogInterface.OnClickListener() {
                    // Empty handler; the AlertDialog closes itself when a button is clicked.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(R.string.dx,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the download settings screen; the dialog closes as well because a
                        // button was clicked.
                        Intent intent = new Intent(
                                getActivity(),
                                DownloadMFileSetupActivity.class);
                        startActivity(intent);
                    }
                })
                .create();
    }
}
