/*
 * Shows a one-button tip about automatic downloading with a "don't remind again" checkbox saved
 * under KEY_TAD_NO_LONGER_REMIND. That key is separate from the KEY_TAD_NO_LONGER_REMIND2 used by
 * TipAutoDownload2Dialog.
 */
package com.pelsara.jyeducation803.dialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pelsara.jyeducation803.R;

public class TipAutoDownloadDialog extends DialogFragment{
    /**
     * Set in onCreateDialog before the checkbox listener is attached.
     */
    private SharedPreferences preferences;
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
                // Saved immediately on each toggle, so the choice persists whether the dialog
                // closes by the button or by back.
                preferences.edit().putBoolean("KEY_TAD_NO_LONGER_REMIND",isChecked).apply();
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setIcon(R.mipmap.a)
                .setTitle(R.string.c5)
                .setView(layout)
                .setMessage(R.string.dz)
                .setPositiveButton(R.string.dw,new DialogInterface.OnClickListener() {
                    // Empty handler; the button only dismisses the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
    }
}
