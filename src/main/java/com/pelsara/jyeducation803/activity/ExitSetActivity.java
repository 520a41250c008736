/*
 * Two checkboxes that mirror the boolean preferences "ExitSetActivity_EXIT_SET" (default true) and
 * "CHECK_PM" (default false), written back on every toggle. The activity itself is the listener
 * for both boxes. It tells them apart by view id and saves through one shared editor. onCreate
 * reads prefs before setting the boxes and attaches listeners only afterwards, so restoring the
 * saved state does not write it back.
 */
package com.pelsara.jyeducation803.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.utility.CommonUtils;

public class ExitSetActivity extends FrameActivity implements CompoundButton.OnCheckedChangeListener {

    private SharedPreferences prefs;
    /**
     * One editor is reused for every toggle; each apply writes the pending change in the
     * background.
     */
    private SharedPreferences.Editor editor;

    private CheckBox exitCheckBox;

    private CheckBox pmCheckBox;

    private ImageView backButton;

    private int iconSize;
    private int screenWidth;
    private int screenHeight;

    private void initPrefs() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        DisplayMetrics metrics = CommonUtils.getScreenMetrics(this);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        // The back icon scales from 105 px on a 1280 px wide screen, for example 157 px at 1920.
        this.iconSize = (int) (this.screenWidth * 105f / 1280f);
    }

    private void setupExtras() {
    }

    private void bindListeners() {
        exitCheckBox.setOnCheckedChangeListener(this);
        pmCheckBox.setOnCheckedChangeListener(this);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExitSetActivity.this.finish();
            }
        });
    }

    private void initViews() {
        exitCheckBox = findViewById(R.id.b5);
        exitCheckBox.setChecked(prefs.getBoolean("ExitSetActivity_EXIT_SET",true));

        pmCheckBox = findViewById(R.id.b4);
        pmCheckBox.setChecked(prefs.getBoolean("CHECK_PM", false));

        backButton = findViewById(R.id.d6);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The two boxes are told apart by view id. Any other id returns before apply, so nothing
        // is written.
        switch (compoundButton.getId()) {
            case R.id.b5:
                editor.putBoolean("ExitSetActivity_EXIT_SET", isChecked);
                break;

            case R.id.b4:
                editor.putBoolean("CHECK_PM", isChecked);

                break;

            default:
                return;
        }
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ad);

        initPrefs();
        initViews();
        // Listeners are attached after initViews has set the saved states, so those setChecked
        // calls trigger no writes.
        bindListeners();
        setupExtras();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus) {
            return;
        }

        // The back icon is resized each time the window gains focus, using the size computed in
        // initPrefs.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        params.width = iconSize;
        params.height = iconSize;
        backButton.setLayoutParams(params);

    }
}
