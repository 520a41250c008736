/*
 * Parent-management screen. onCreate loads the layout, computes sizes from the screen, loads a
 * click sound and binds the image buttons, then starts two background threads. One thread reads
 * the device key and posts it through the handler to the text view. The other renders a QR code
 * and posts the image back to the UI thread. Each click plays the sound and then either opens
 * another screen with a fade or closes this one. Whenever the window gains focus, the close button
 * is resized.
 */
package com.pelsara.jyeducation803.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.barcode.QrCodeBitmapUtil;
import com.pelsara.jyeducation803.utility.CommonUtils;

import rj.system.register.RegisterManager;

/**
 * 家长管理页面
 */
public class ParentManage2 extends FrameActivity implements View.OnClickListener {
    /**
     * Set to this activity in initSoundAndMetrics; bitmapRunnable later uses it to read the QR
     * string resource.
     */
    private Context context;
    private SoundPool soundPool;
    private int soundId;
    private ImageView fangchenmiButton;//防沉迷
    private ImageView downloadAllButton;//下载所有文件
    private ImageView downloadFileButton;//下载文件设置
    private ImageView updateRecordButton;//更新记录
    private ImageView settingsButton;//设置按钮
    private ImageView applicationsButton;//应用管理
    private ImageView exitButton;//退出设置
    private ImageView appSettingsButton;//应用设置
    private ImageView qrCodeImage;//二维码图片
    private ImageView closeButton;//关闭按钮
    private TextView macText;//mac地址
    public String logTag = "ParentManage";

    private int screenWidth;//屏幕宽度
    private int screenHeight;//屏幕高度
    /**
     * Square size for the close button, scaled from 105 px on a 1280 px wide screen.
     */
    private int iconSize;//icon大小


    /**
     * Must run before the QR thread starts, because that thread reads screenHeight and context.
     * Example: a 1920 px wide screen gives 105 * 1920 / 1280 = 157.5, which truncates to an icon
     * size of 157.
     */
    private void initSoundAndMetrics() {

        context = this;
        //适配
        DisplayMetrics screenMetrics = CommonUtils.getScreenMetrics(this);
        screenWidth = screenMetrics.widthPixels;
        screenHeight = screenMetrics.heightPixels;
        iconSize = (int) (105f * screenWidth / 1280);

        // Allows up to 2 simultaneous streams on the music stream. load returns the sound id at
        // once while decoding continues in the background.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(this, R.raw.s, 0);
    }

    /**
     * Needs findViews to have run first, since it dereferences every button; the MAC text and QR
     * image get no listener.
     */
    private void bindClickListeners() {
        fangchenmiButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        downloadAllButton.setOnClickListener(this);
        downloadFileButton.setOnClickListener(this);
        updateRecordButton.setOnClickListener(this);
        applicationsButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        appSettingsButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    private void findViews() {
        fangchenmiButton = findViewById(R.id.ab);
        settingsButton = findViewById(R.id.ar);
        downloadAllButton = findViewById(R.id.a9);
        downloadFileButton = findViewById(R.id.a_);
        updateRecordButton = findViewById(R.id.as);
        applicationsButton = findViewById(R.id.an);
        exitButton = findViewById(R.id.ac);
        appSettingsButton = findViewById(R.id.at);
        closeButton = findViewById(R.id.d6);
        macText = findViewById(R.id.gg);
        qrCodeImage = findViewById(R.id.cj);
    }

    @Override
    public void onClick(View view) {


        // Plays the click at half volume on both channels, priority 0, no loop and normal rate,
        // before any navigation happens.
        soundPool.play(soundId, 0.5f, 0.5f, 0, 0, 1);
        Intent intent;

        // Cases that break share the startActivity and fade below; the app-settings, close and
        // unknown ids return early, so intent is never used unassigned.
        switch (view.getId()) {
            case R.id.ab:
                intent = new Intent(this, FangchenmiSetActivity.class);
                break;
            case R.id.ar:
                intent = new Intent();
                intent.setAction(Settings.ACTION_SETTINGS);
                break;
            case R.id.a9:
                intent = new Intent(this, DownloadAllActivity.class);
                break;
            case R.id.a_:
                intent = new Intent(this, DownloadMFileSetupActivity.class);
                break;
            case R.id.as:
                intent = new Intent(this, UpdateRecordActivity.class);
                break;
            case R.id.an:
                intent = new Intent(this, ShowApplications.class);
                break;
            case R.id.ac:
                intent = new Intent(this, ExitSetActivity.class);
                break;
            case R.id.at:

                // The system app-settings screen is launched in a new task; any failure is only
                // printed and the user stays on this page.
                try {
                    Intent intent2 = new Intent("android.settings.APPLICATION_SETTINGS");
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent2);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;
            case R.id.d6:
                finish();
                return;
            default:
                return;
        }
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b1);
        // Order matters: metrics and context are needed by the QR thread, and views must be found
        // before listeners are bound.
        initSoundAndMetrics();
        findViews();
        bindClickListeners();

        // Both threads are started only after findViews, because their results end up in macText
        // and qrCodeImage.
        new Thread(macRunnable).start();
        Log.e(logTag, "main thread:" + Thread.currentThread().getId());
        new Thread(bitmapRunnable).start();

    }

    @Override
    protected void onDestroy() {
        // Releases the sound pool's native resources before the activity goes away.
        soundPool.release();
        super.onDestroy();
    }


    @Override
    protected void onRestart() {
        Log.e(logTag, "onRestart");
        super.onRestart();
        restoreScreenState();
    }

    //获得MAC地址的线程
    private Runnable macRunnable = new Runnable() {
        @Override
        public void run() {

            Log.e(logTag, "Runnable-run:" + Thread.currentThread().getId());
            // 1. 获取MAC地址信息
            RegisterManager registrar = new RegisterManager(ParentManage2.this);
            String mac = registrar.getDeviceKey();
            if (mac != null && mac.length() > 0) {
                Message message = handler.obtainMessage();
                message.what = 100;
                Bundle data = new Bundle();
                data.putString("mac", mac);
                message.setData(data);
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Created during construction on the main thread, so message 100 is delivered there and may
     * touch macText. Returning false lets Handler's own handleMessage run as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {


            if (message.what == 100) {
                String mac = message.getData().getString("mac");
                macText.setText(mac);
            }

            return false;
        }
    });


    //获得二维码的线程
    private Runnable bitmapRunnable = new Runnable() {
        @Override
        public void run() {
            //生成二维码图片
            int qrSize = (int) (screenHeight * 0.272f);
            final Bitmap bitmap = QrCodeBitmapUtil.createQrCode(context.getString(R.string.ei), qrSize);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    qrCodeImage.setImageBitmap(bitmap);
                }
            });
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Losing focus changes nothing; sizing is applied each time focus is gained, by which
        // point the layout params exist.
        if (!hasFocus) {
            return;
        }

        // The cast assumes the close button's parent is a RelativeLayout.
        RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        closeButtonParams.width = iconSize;
        closeButtonParams.height = iconSize;
        closeButton.setLayoutParams(closeButtonParams);
    }
}
