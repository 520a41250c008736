/*
 * Shows two random, distinct digits as images and closes as soon as the taps on the ten digit
 * buttons stop matching them. Each tap plays a click sound, appends the tapped digit to input and
 * calls checkInput. A wrong prefix or a completed pair closes the dialog. Only an exact match acts
 * on the mode read from the launching intent: it returns result 11 or 13, or opens ParentManage.
 * The sizes of all views are derived from the screen height in onWindowFocusChanged, using the
 * dimensions and digits that initData stored.
 */
package com.pelsara.jyeducation803.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.utility.CommonUtils;

// 检查数字对话框
public class CheckDigitDialog extends FrameActivity implements View.OnClickListener {

    /**
     * Runs checkInput on the thread that created the handler when a message with what == 50
     * arrives; the instance is created in initData.
     */
    private class CheckDigitHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 50) {
                checkInput();
            }
        }
    }

    private RelativeLayout container;

    private int screenWidth;

    private int screenHeight;

    private ImageView digitView0;
    private ImageView digitView1;
    private ImageView digitView2;
    private ImageView digitView3;
    private ImageView digitView4;
    private ImageView digitView5;
    private ImageView digitView6;
    private ImageView digitView7;
    private ImageView digitView8;
    private ImageView digitView9;

    /**
     * Indexed by digit value 0..9, so digitDrawables[digits[i]] is the image that shows code digit
     * i.
     */
    private int[] digitDrawables = new int[]{R.drawable.cu, R.drawable.cv, R.drawable.cw,
            R.drawable.cx, R.drawable.cy, R.drawable.cz, R.drawable.d0,
            R.drawable.d1, R.drawable.d2, R.drawable.d3};// 能选中的图片资源

    /**
     * Filled by initData; the two values always differ because of the collision step there.
     */
    private int[] digits = new int[2];// 从0~9中随机选出的2个数

    /**
     * Concatenation of digits, e.g. digits {4, 7} gives "47"; compared with input as a string.
     */
    private String code = "";// 待输入的正确验证码

    private TextView inputText;// 显示输入的验证码

    private LinearLayout bottomBar;

    private LinearLayout digitContainer;

    /**
     * The position in this array is the digit a tap enters, so its order must match
     * digitView0..digitView9 in findViews.
     */
    private int[] digitIds = new int[]{R.id.cs, R.id.ct, R.id.cu, R.id.cv, R.id.cw,
            R.id.cx, R.id.cy, R.id.cz, R.id.d0, R.id.d1};

    private SoundPool soundPool;

    private int soundId;

    private CheckDigitHandler handler;

    /**
     * Grows by one character per digit tap; onClick stops appending once it holds two.
     */
    private String input = "";// 输入的验证码

    private final int mainMode = 1;

    private final int parentMode = 2;

    private final int warnMode = 3;

    /**
     * Stays 0 when no known extra is set, in which case a correct code only closes the dialog.
     */
    private int mode = 0;

    // 绑定监听器
    private void bindClickListeners() {

        digitView0.setOnClickListener(this);
        digitView1.setOnClickListener(this);
        digitView2.setOnClickListener(this);
        digitView3.setOnClickListener(this);
        digitView4.setOnClickListener(this);
        digitView5.setOnClickListener(this);
        digitView6.setOnClickListener(this);
        digitView7.setOnClickListener(this);
        digitView8.setOnClickListener(this);
        digitView9.setOnClickListener(this);

        container.setOnClickListener(this);
    }

    // 初始化数据
    private void initData() {

        // 初始化屏幕尺寸
        DisplayMetrics dm = CommonUtils.getDisplayMetrics(this);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // 0~9中的2个随机不重复的数字
        code = "";

        for (int i = 0; i < 2; i++) {

            // A value 0..9; a repeat of the previous digit is bumped up by one, wrapping 9 to 0,
            // e.g. 3,3 becomes 3,4 and 9,9 becomes 9,0.
            digits[i] = (int) (Math.random() * 10);

            if (i > 0 && digits[i] == digits[i - 1]) {

                if (digits[i] == 9) {

                    digits[i] = 0;
                } else {

                    digits[i]++;
                }
            }

            code += digits[i];
        }

        // At most 2 simultaneous streams; load returns the id at once while the sample loads
        // asynchronously, so an early tap may play nothing.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(this, R.raw.s, 0);

        handler = new CheckDigitHandler();

        Intent intent = getIntent();

        if (intent != null) {

            // The three extras are checked in order and each later one overwrites mode, so if
            // several are true the warn mode wins.
            boolean isMain = intent.getBooleanExtra("MainActivity", false);

            if (isMain) {

                mode = mainMode;
            }

            boolean isParent = intent.getBooleanExtra("ParentManage", false);

            if (isParent) {

                mode = parentMode;
            }

            boolean isFCMWarn = intent.getBooleanExtra("FangchenmiWarnActivity", false);

            if (isFCMWarn) {

                mode = warnMode;
            }
        }
    }

    // 查找控件
    private void findViews() {

        container = findViewById(R.id.ep);
        inputText = findViewById(R.id.gq);
        bottomBar = findViewById(R.id.dj);
        digitContainer = findViewById(R.id.dl);

        digitView0 = findViewById(R.id.cs);
        digitView1 = findViewById(R.id.ct);
        digitView2 = findViewById(R.id.cu);
        digitView3 = findViewById(R.id.cv);
        digitView4 = findViewById(R.id.cw);
        digitView5 = findViewById(R.id.cx);
        digitView6 = findViewById(R.id.cy);
        digitView7 = findViewById(R.id.cz);
        digitView8 = findViewById(R.id.d0);
        digitView9 = findViewById(R.id.d1);
    }

    @Override
    public void onClick(View v) {

        // Plays at half volume on both channels, priority 0, no loop, normal rate; it runs for
        // every click, even ones ignored below.
        soundPool.play(soundId, 0.5f, 0.5f, 0, 0, 1);

        // With two digits already entered every further click is ignored, including taps on the
        // container.
        if (input.length() >= 2) {

            return;
        }

        for (int i = 0; i < digitIds.length; i++) {

            if (v.getId() == digitIds[i]) {

                input += String.valueOf(i);
                inputText.setText(input);

                // checkInput may call finish, but the loop and the container check still run to
                // the end of this method.
                checkInput();
            }
        }

        // A tap on the container outside the digit buttons closes the dialog without any result.
        if(v.getId() == R.id.ep){

            finish();
        }
    }

    // 校验输入
    private void checkInput() {

        // Two digits always end the dialog; only an exact match triggers the mode action first.
        if (input.length() == 2) {

            if (code.equals(input)) {

                switch (mode) {
                    case mainMode:

                        // Result 11 tells the caller in main mode that the code matched; a
                        // mismatch leaves the default result.
                        setResult(11);

                        break;
                    case parentMode:

                        // Parent mode opens ParentManage instead of returning a result, then the
                        // finish below closes this dialog.
                        Intent intent = new Intent(this, ParentManage.class);
                        startActivity(intent);

                        break;
                    case warnMode:

                        setResult(13);

                        break;
                }
            }

            finish();
        } else {

            // Closes on the first wrong digit, e.g. code "47" with input "5"; a correct prefix
            // such as "4" keeps it open.
            if (!code.startsWith(input)) {

                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a8);

        // initData runs first because it fills code, digits and the screen size that
        // onWindowFocusChanged reads; findViews must precede bindClickListeners or the views are
        // still null.
        initData();

        findViews();

        bindClickListeners();
    }

    @Override
    protected void onDestroy() {

        // Frees the loaded sample and the pool's streams.
        soundPool.release();

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // Static flag cleared while this screen is paused and set again in onResume.
        MyApplication.isForeground = false;

        super.onPause();
    }

    @Override
    protected void onResume() {

        MyApplication.isForeground = true;

        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every gain and loss of focus; everything below is recomputed from screenHeight,
        // so repeated runs produce the same layout.
        super.onWindowFocusChanged(hasFocus);

        // 调整背景框的宽度
        int bgWidth = (int) (screenHeight * 1244f / 944f);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();

        params.width = bgWidth;
        params.height = screenHeight;

        container.setLayoutParams(params);

        // 调整输入框的尺寸与位置
        RelativeLayout.LayoutParams paramsInput = (RelativeLayout.LayoutParams) inputText.getLayoutParams();

        paramsInput.topMargin = (int) (screenHeight * 0.34f);
        paramsInput.height = (int) (screenHeight * 0.15f);
        // Keeps a 528:108 box ratio, e.g. height 0.15 × 720 = 108 gives width 528.
        paramsInput.width = (int) (paramsInput.height * 528f / 108f);

        inputText.setLayoutParams(paramsInput);
        // Text fills 80% of the box height in pixels, e.g. 108 × 0.8 = 86.4 px.
        inputText.setTextSize(TypedValue.COMPLEX_UNIT_PX, paramsInput.height * 0.8f);

        // 调整底边的margin
        RelativeLayout.LayoutParams paramsBottom = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();

        paramsBottom.bottomMargin = (int) (screenHeight * 0.12f);

        bottomBar.setLayoutParams(paramsBottom);

        // 调整所有的按钮尺寸
        int digitSize = (int) (bgWidth * 0.12f);

        // The same params object is changed once and assigned to all ten buttons, so they share
        // one size and a 3 px margin on each side.
        LinearLayout.LayoutParams paramsDigit = (LinearLayout.LayoutParams) digitView0.getLayoutParams();

        paramsDigit.width = digitSize;
        paramsDigit.height = digitSize;

        paramsDigit.leftMargin = 3;
        paramsDigit.topMargin = 3;
        paramsDigit.rightMargin = 3;
        paramsDigit.bottomMargin = 3;

        digitView0.setLayoutParams(paramsDigit);
        digitView1.setLayoutParams(paramsDigit);
        digitView2.setLayoutParams(paramsDigit);
        digitView3.setLayoutParams(paramsDigit);
        digitView4.setLayoutParams(paramsDigit);
        digitView5.setLayoutParams(paramsDigit);
        digitView6.setLayoutParams(paramsDigit);
        digitView7.setLayoutParams(paramsDigit);
        digitView8.setLayoutParams(paramsDigit);
        digitView9.setLayoutParams(paramsDigit);

        // 调整验证码显示区的位置
        RelativeLayout.LayoutParams paramsContainer = (RelativeLayout.LayoutParams) digitContainer.getLayoutParams();

        paramsContainer.topMargin = (int) (screenHeight * 0.18f);

        digitContainer.setLayoutParams(paramsContainer);

        // 重新添加验证码数字图片
        digitContainer.removeAllViews();

        for (int i = 0; i < 2; i++) {

            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);           
            // The image is chosen by digit value through digitDrawables, not by position.
            imageView.setImageResource(digitDrawables[digits[i]]);

            LinearLayout.LayoutParams codeDigitParams = new LinearLayout.LayoutParams(digitSize, digitSize);
            codeDigitParams.rightMargin = 5;

            imageView.setLayoutParams(codeDigitParams);

            digitContainer.addView(imageView);
        }
    }
}
