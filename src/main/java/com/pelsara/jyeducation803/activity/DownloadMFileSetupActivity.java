/*
 * Settings screen for automatic file downloading. It shows a storage summary, an on/off switch,
 * and three spinners whose positions are saved to the default SharedPreferences as soon as they
 * change. Turning the switch on also starts StartDownloadMFileService. initMetrics must run before
 * initViews because it supplies prefs, context and the pixel text size. onWindowFocusChanged sizes
 * the icon and switch from the screen width once the layout exists.
 */
package com.pelsara.jyeducation803.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.business.StorageChecker;
import com.pelsara.jyeducation803.service.StartDownloadMFileService;
import com.pelsara.jyeducation803.utility.CommonUtils;
import com.suke.widget.SwitchButton;

public class DownloadMFileSetupActivity extends FrameActivity {
    public int screenWidth;
    public int screenHeight;
    public int textSize;
    private Context context;
    private SharedPreferences prefs;
    private SwitchButton mainSwitch;
    private ImageView iconView;

    private void initMetrics() {

        this.context = this;

        DisplayMetrics metrics = CommonUtils.getAppDisplayMetrics(this);

        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;

        // Text is sized in raw pixels as one fortieth of the width; a 1280 px screen gives 32 px.
        this.textSize = this.screenWidth / 40;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void initViews() {

        // 标题
        TextView titleText = findViewById(R.id.gh);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);

        TextView mainSwitchLabel = findViewById(R.id.gb);
        mainSwitchLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);

        TextView maxSizeLabel = findViewById(R.id.ge);
        maxSizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);

        TextView freeSizeLabel =  findViewById(R.id.gj);
        freeSizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);

        TextView networkTypeLabel = findViewById(R.id.gu);
        networkTypeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);

        TextView descriptionText = findViewById(R.id.gv);
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);

        TextView storageText = findViewById(R.id.gw);

        // Byte counts are divided by 1024 three times to get GB, then rounded to two decimals. For
        // example, 32 212 254 720 bytes shows as 30.0.
        float totalSize = CommonUtils.roundFloat(CommonUtils.getTotalSpace(Environment.getExternalStorageDirectory().getAbsolutePath()) / 1024f / 1024f / 1024f, 2);
        float cacheSize = CommonUtils.roundFloat(StorageChecker.getCacheSize(this) / 1024f / 1024f / 1024f, 2);
        float availableSize = CommonUtils.roundFloat(CommonUtils.getExternalAvailableSpace() / 1024f / 1024f / 1024f, 2);

        storageText.setText("本机总容量" + totalSize + "GB," + "已下载" + cacheSize + "GB," + "可用空间还有" + availableSize + "GB.");

        mainSwitch = findViewById(R.id.dt);

        Spinner downloadMaxSizeSpinner = findViewById(R.id.bi);
        Spinner downloadFreeSizeSpinner = findViewById(R.id.c0);
        Spinner downloadNetworkTypeSpinner = findViewById(R.id.dz);

        // The switch is off until the user has turned it on once.
        boolean checked = prefs.getBoolean("KEY_DMFS_MAIN_SWITCH", false);
        mainSwitch.setChecked(checked);

        // The spinners store their selected position rather than a size or type value; 0, the
        // first entry, is the default.
        int downloadMaxSize = prefs.getInt("KEY_DMFS_DOWNLOAD_MAX_SIZE", 0);
        int downloadFreeSize = prefs.getInt("KEY_DMFS_FREE_SPACE_SIZE", 0);
        int downloadNetworkType = prefs.getInt("KEY_DMFS_NETWORK_TYPE", 0);

        // Selections are restored before any listener is attached, so restoring does not trigger a
        // save here.
        downloadMaxSizeSpinner.setSelection(downloadMaxSize);
        downloadFreeSizeSpinner.setSelection(downloadFreeSize);
        downloadNetworkTypeSpinner.setSelection(downloadNetworkType);

        mainSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // The value is saved on every change. Only turning the switch on starts the
                // service; turning it off only clears the flag.
                prefs.edit().putBoolean("KEY_DMFS_MAIN_SWITCH", isChecked).apply();

                if(isChecked) {
                    Toast.makeText(context, R.string.dv, Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(context, StartDownloadMFileService.class);
                    context.startService(intent);
                }
            }
        });

        downloadMaxSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position index is stored, so reordering the spinner entries changes what
                // saved values mean.
                prefs.edit().putInt("KEY_DMFS_DOWNLOAD_MAX_SIZE", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        downloadFreeSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                prefs.edit().putInt("KEY_DMFS_FREE_SPACE_SIZE", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        downloadNetworkTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                prefs.edit().putInt("KEY_DMFS_NETWORK_TYPE", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Kept in a field because onWindowFocusChanged resizes it.
        iconView = findViewById(R.id.d3);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a4);

        initMetrics();

        initViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus gain, so the sizes are reapplied each time the window returns to the
        // front.
        if (!hasFocus) {
            return;
        }

        // 图标
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconView.getLayoutParams();
        params.width = (int) (this.screenWidth * 0.26f);
        // Height keeps a 484:79 width-to-height ratio. On a 1280 px screen the width is 332 and
        // the height 332 × 79 / 484 = 54.
        params.height = params.width * 79 / 484;
        iconView.setLayoutParams(params);

        TableRow.LayoutParams switchParams = (TableRow.LayoutParams) mainSwitch.getLayoutParams();
        // The switch is 15% of the screen width, for example 192 px on a 1280 px screen.
        switchParams.width = (int) (this.screenWidth * 0.15f);
        mainSwitch.setLayoutParams(switchParams);

    }
}
