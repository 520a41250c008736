/*
 * Shows a stage-selection screen where each stage button stores an age level through
 * RegisterHelper and closes the activity, plus one extra button that opens, installs or downloads
 * a separate app. onCreate runs the setup in order: initScreen reads the display size, bindViews
 * finds the views, and setClickListeners sends every click to onClick. Button sizes are set later,
 * in onWindowFocusChanged, once the layout exists. onClick plays a short fade-and-grow animation
 * on the tapped view before acting on its id.
 */
package com.pelsara.jyeducation803.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.storage.RegisterHelper;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.pelsara.jyeducation803.utility.CommonUtils;

import java.io.File;

public class StageSelectActivity2 extends FrameActivity implements View.OnClickListener{
    private Context context;
    private int screenWidth;
    private int screenHeight;
    private Button stage1Button;
    private Button stage2Button;
    private Button stage3Button;
    private Button stage4Button;
    private Button stage5Button;
    private Button installButton;
    private ImageView backButton;
    /**
     * Edge of the back button in pixels. It is scaled from a 105-pixel edge on a 1280-pixel-wide
     * screen, set by initScreen and read in onWindowFocusChanged.
     */
    private int buttonSize;

    private void initScreen() {
        context = this;
        DisplayMetrics dm = CommonUtils.getAppDisplayMetrics(this);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // The float literal keeps the division from truncating. Example: a 1920-pixel-wide screen
        // gives 1920*105/1280 = 157.5, which the cast cuts to 157.
        buttonSize = (int)(screenWidth*105f/1280);
    }

    private void bindViews() {
        stage1Button = findViewById(R.id.ah);
        stage2Button = findViewById(R.id.af);
        stage3Button = findViewById(R.id.ai);
        stage4Button = findViewById(R.id.ad);
        stage5Button = findViewById(R.id.ae);
        installButton = findViewById(R.id.ag);
        // GONE hides the install button without keeping its layout space. Its click listener is
        // still set, and onWindowFocusChanged still sizes it.
        if (RegisterHelper.isLauncherMissing(this)) {
            installButton.setVisibility(View.GONE);
        }

        backButton = findViewById(R.id.d6);
    }

    private void initData() {

    }

    private void setClickListeners() {
        stage1Button.setOnClickListener(this);
        stage2Button.setOnClickListener(this);
        stage3Button.setOnClickListener(this);
        stage4Button.setOnClickListener(this);
        stage5Button.setOnClickListener(this);
        installButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * Stores age level 5, then takes one of three paths. If the package is installed, any leftover
     * APK in StoragePaths.apkDir is deleted and the app's start activity is launched. If it is not
     * installed but the APK exists, the APK is installed when CommonUtils judges it valid;
     * otherwise an error toast shows. If neither holds, a .tmp file means a download is running
     * and a toast says so; otherwise DownloadDialog2 starts the download. This activity finishes
     * on every path.
     */
    private void launchK12App() {
        RegisterHelper.saveAgeLevel(5);

        PackageInfo packageInfo = CommonUtils.getInstalledPackageInfo(context, "mxb.educationnet");
        Intent intent = null;
        if (packageInfo == null) {
            File apkFile = new File(StoragePaths.apkDir, "K12.apk");
            if (apkFile.exists()) {
                // The path is built by string concatenation. It names the same file as apkFile
                // only when apkDir ends with a path separator.
                String apkFilePath = StoragePaths.apkDir + "K12.apk";
                if (!CommonUtils.isApkFileValid(context, apkFilePath)) {
                    Toast.makeText(context, getString(R.string.ck), Toast.LENGTH_SHORT).show();
                } else {
                    // 安装
                    CommonUtils.installApkFromFile(context, apkFile);
                }
            } else {
                // A file with the .tmp suffix counts as a download in progress, so no second
                // download is started.
                boolean isDownloading = new File(StoragePaths.apkDir, "K12.apk" + ".tmp").exists();
                if (isDownloading) {
                    showToast(R.string.d3);
                } else {
                    // 下载
                    try {
                        // DownloadDialog2 gets three extras: the file name, the directory to save
                        // into, and the server folder to fetch from.
                        intent = new Intent(context, DownloadDialog2.class);
                        intent.putExtra("apkFileName", "K12.apk");
                        intent.putExtra("savePath", StoragePaths.apkDir);
                        intent.putExtra("serverFolderName", "apk");
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // 已经安装过，删除多余apk文件，直接打开
            File apkFile = new File(StoragePaths.apkDir, "K12.apk");
            if (apkFile.exists()) {
                apkFile.delete();
            }
            intent = new Intent(Intent.ACTION_MAIN);
            // An explicit component names the target package and its start activity. If the launch
            // throws, the trace is printed and the finish below still runs.
            intent.setComponent(new ComponentName("mxb.educationnet", "com.qihoo.util.StartActivity"));
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((Activity) context).finish();
    }

    @Override
    public void onClick(View v) {
        // Each tap scales the view from half size to full size around its centre over 200 ms,
        // while alpha rises from 0.1 to 1. The AnimationSet shares one interpolator across both
        // animations.
        ScaleAnimation scaleAnimation = new ScaleAnimation((float) 0.5, (float) 1, (float) 0.5, (float) 1.0,
                Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
        scaleAnimation.setDuration(200);
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation mAlphaAnimation = new AlphaAnimation((float) 0.1, (float) 1.0);
        mAlphaAnimation.setRepeatCount(1000);
        mAlphaAnimation.setDuration(200);
        animationSet.addAnimation(mAlphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        v.startAnimation(animationSet);

        // Stage N saves age level N-1, then closes the screen. For example, stage1Button (R.id.ah)
        // saves 0 and stage5Button (R.id.ae) saves 4. The install button goes to launchK12App,
        // which saves level 5 itself.
        switch (v.getId()) {
            case R.id.d6:
                this.finish();
                break;
            case R.id.ad:
                RegisterHelper.saveAgeLevel(3);
                this.finish();
                break;
            case R.id.ae:
                RegisterHelper.saveAgeLevel(4);
                this.finish();
                break;
            case R.id.af:
                RegisterHelper.saveAgeLevel(1);
                this.finish();
                break;
            case R.id.ag:
                launchK12App();
                break;
            case R.id.ah:
                RegisterHelper.saveAgeLevel(0);
                this.finish();
                break;
            case R.id.ai:
                RegisterHelper.saveAgeLevel(2);
                this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bg);
        initScreen();
        bindViews();
        setClickListeners();
        initData();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;

        // All six square buttons get a third of the screen height; a 720-pixel-high screen gives
        // 240 pixels. Sizing runs on every focus gain, not only the first.
        int buttonWidth = screenHeight / 3;

        // This one params object, taken from stage1Button, is set on all six buttons. The cast
        // throws unless stage1Button sits in a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stage1Button.getLayoutParams();
        params.width = buttonWidth;
        params.height = buttonWidth;
        stage1Button.setLayoutParams(params);
        stage2Button.setLayoutParams(params);
        stage3Button.setLayoutParams(params);
        stage4Button.setLayoutParams(params);
        stage5Button.setLayoutParams(params);
        installButton.setLayoutParams(params);

        // The back button must sit in a RelativeLayout for this cast to succeed. It gets the
        // width-scaled buttonSize, not the height-based size.
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        params2.width = buttonSize;
        params2.height = buttonSize;
        backButton.setLayoutParams(params2);
    }
}
