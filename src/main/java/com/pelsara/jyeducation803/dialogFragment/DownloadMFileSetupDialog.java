/*
 * Builds the settings dialog for automatic downloads. It shows a storage summary, a main switch
 * that shows or hides three option rows, and three spinners. Saved values are read from default
 * SharedPreferences under the KEY_DMFS_* keys before any listener is attached. After that, every
 * change is written back at once under the same keys, so closing the dialog saves nothing extra
 * and the close button only dismisses.
 */
package com.pelsara.jyeducation803.dialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.business.StorageChecker;
import com.pelsara.jyeducation803.utility.CommonUtils;
import com.suke.widget.SwitchButton;

public class DownloadMFileSetupDialog extends DialogFragment {
    /**
     * Filled in by onCreateDialog and zero before it runs.
     */
    public  int screenWidth;
    public  int screenHeight;
    private SharedPreferences preferences;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //屏幕尺寸
        final DisplayMetrics displayMetrics = CommonUtils.getAppDisplayMetrics(getActivity());
        screenWidth  = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Text size follows screen width; for example, 1080 px wide gives 27 px text.
        final int textFontSize=screenWidth/40;
        preferences= PreferenceManager.getDefaultSharedPreferences(getActivity());

        //加载View
        LayoutInflater inflater=getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.a_, null);

        //设置相同的字体大小
        ((TextView)layout.findViewById(R.id.gh)).setTextSize(TypedValue.COMPLEX_UNIT_PX,textFontSize);
        ((TextView)layout.findViewById(R.id.gb)).setTextSize(TypedValue.COMPLEX_UNIT_PX,textFontSize);
        ((TextView)layout.findViewById(R.id.ge)).setTextSize(TypedValue.COMPLEX_UNIT_PX,textFontSize);
        ((TextView)layout.findViewById(R.id.gj)).setTextSize(TypedValue.COMPLEX_UNIT_PX,textFontSize);
        ((TextView)layout.findViewById(R.id.gu)).setTextSize(TypedValue.COMPLEX_UNIT_PX,textFontSize);
        ((TextView)layout.findViewById(R.id.gv)).setTextSize(TypedValue.COMPLEX_UNIT_PX,textFontSize);

        //显示存储空间
        final String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        final float total = CommonUtils.getTotalSpace(sdcardPath);
        final float freeSubCache = CommonUtils.getExternalAvailableSpace();
        final float cache = StorageChecker.getCacheSize(getActivity());
        // Each size is divided by 1024 three times before being shown as GB. For example,
        // 5368709120 becomes 5.0, shown to two decimals.
        final float totalSpace = total / 1024/1024/1024;
        final float usedCache = cache / 1024/1024/1024;
        float availableSpace = freeSubCache / 1024/1024/1024;
        ((TextView)layout.findViewById(R.id.gw)).setText("本机总容量" +
                CommonUtils.roundFloat(totalSpace,2) +"GB,已下载"+CommonUtils.roundFloat(usedCache,2)+"GB,可用空间还有"+
                CommonUtils.roundFloat(availableSpace,2)+"GB.");

        //关闭
        Button closeButton=layout.findViewById(R.id.aj);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dismiss();
            }
        });
        //设置总开关
        SwitchButton mainSwitch=layout.findViewById(R.id.dt);
        //修改按钮大小
        TableRow.LayoutParams layoutParams = (TableRow.LayoutParams)mainSwitch.getLayoutParams();
        // The cast needs the switch's parent to be a TableRow, or it throws ClassCastException.
        // The width is 15% of the screen, so 1080 px gives 162.
        layoutParams.width=(int)(this.screenWidth*0.15f);
        mainSwitch.setLayoutParams(layoutParams);

        final Spinner downloadMaxSizeSpinner=layout.findViewById(R.id.bi);
        final Spinner downloadFreeSizeSpinner=layout.findViewById(R.id.c0);
        final Spinner downloadNetworkTypeSpinner=layout.findViewById(R.id.dz);

        // Defaults to false, so the three option rows start hidden until the user turns the switch
        // on.
        final boolean mainSwitchChecked=preferences.getBoolean("KEY_DMFS_MAIN_SWITCH", false);
        // The switch is set before its listener exists, so restoring the saved state writes
        // nothing back.
        mainSwitch.setChecked(mainSwitchChecked);

        final TableRow row1=layout.findViewById(R.id.er);
        final TableRow row2=layout.findViewById(R.id.eq);
        final TableRow row3=layout.findViewById(R.id.es);
        if(mainSwitch.isChecked()){
            row1.setVisibility(View.VISIBLE);
            row2.setVisibility(View.VISIBLE);
            row3.setVisibility(View.VISIBLE);
        }else{
            row1.setVisibility(View.GONE);
            row2.setVisibility(View.GONE);
            row3.setVisibility(View.GONE);
        }

        int downloadMaxSize=preferences.getInt("KEY_DMFS_DOWNLOAD_MAX_SIZE",0);
        // The preferences store spinner positions, not item values; position 0 is the first entry.
        // Reordering a spinner's entries changes what an already-saved setting means.
        downloadMaxSizeSpinner.setSelection(downloadMaxSize);
        int downloadFreeSize=preferences.getInt("KEY_DMFS_FREE_SPACE_SIZE",0);
        downloadFreeSizeSpinner.setSelection(downloadFreeSize);
        int downloadNetworkType=preferences.getInt("KEY_DMFS_NETWORK_TYPE",0);
        downloadNetworkTypeSpinner.setSelection(downloadNetworkType);
        /**
         * 处理用户交互事件
         */
        mainSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(SwitchButton view, boolean isChecked) {
               preferences.edit().putBoolean("KEY_DMFS_MAIN_SWITCH",isChecked).apply();
               if(isChecked){
                   row1.setVisibility(View.VISIBLE);
                   row2.setVisibility(View.VISIBLE);
                   row3.setVisibility(View.VISIBLE);
               }else{
                   row1.setVisibility(View.GONE);
                   row2.setVisibility(View.GONE);
                   row3.setVisibility(View.GONE);
               }
           }
        });
        /**
         * 最大下载大小
         */
        downloadMaxSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                preferences.edit().putInt("KEY_DMFS_DOWNLOAD_MAX_SIZE",position).apply();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        /**
         * 空闲空间
         */
        downloadFreeSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                preferences.edit().putInt("KEY_DMFS_FREE_SPACE_SIZE",position).apply();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        /**
         * 网络类型
         */
        downloadNetworkTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                preferences.edit().putInt("KEY_DMFS_NETWORK_TYPE",position).apply();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The builder adds no buttons; the dialog closes via the layout's close button or the
        // usual back and outside-touch handling.
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.mipmap.a)
                .setTitle(R.string.b7)
                .setView(layout).create();
    }
}
