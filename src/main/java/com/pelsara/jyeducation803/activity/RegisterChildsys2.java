/*
 * Device registration screen. onCreate prepares sizes and a main-thread handler, then a worker
 * thread creates the RegisterManager, reads the device key and sets the server URL. When that
 * thread finishes it sends message 120, which clears the status text. Submit checks network, input
 * and that the device key has arrived, then runs RegisterTask in the background. On success the
 * device key is saved and MainActivity opens; on failure the message is shown and the button is
 * re-enabled.
 */
package com.pelsara.jyeducation803.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.entity.BaseEntity;
import com.pelsara.jyeducation803.storage.RegisterHelper;
import com.pelsara.jyeducation803.storage.ToastUtils;
import com.pelsara.jyeducation803.utility.CommonUtils;

import rj.system.register.RegisterManager;
import rj.system.register.RegisterResult;

public class RegisterChildsys2 extends FrameActivity implements View.OnClickListener {
    private EditText inputField;
    private Button submitButton;
    private TextView statusText;
    /**
     * Text from the input field, sent as the account when registering.
     */
    private String inputText;
    /**
     * Null until the worker thread runs; deviceCode is assigned after it, so a non-empty
     * deviceCode implies this is set.
     */
    private RegisterManager registerClient;
    private String deviceCode;
    /**
     * String resource sent as the nickname in RegisterTask.
     */
    private String hintText;

    private boolean registering = false;
    private String logTag = "RegisterChildsys2";

    private Context context;
    private Handler statusHandler;

    private int screenWidth;//屏幕宽度
    private int screenHeight;//屏幕高度
    private int iconSize;//icon大小
    private ImageView closeButton;

    /**
     * Must run in onCreate on the main thread: StatusHandler binds to the creating thread's
     * looper, so its messages can update views.
     */
    private void initState() {
        context = this;
        statusHandler = new StatusHandler();
        hintText = getString(R.string.ad);

        //适配
        DisplayMetrics screenMetrics = CommonUtils.getScreenMetrics(this);
        screenWidth = screenMetrics.widthPixels;
        screenHeight = screenMetrics.heightPixels;
        iconSize = (int) (105f * screenWidth / 1280);
    }

    private void findViews() {
        inputField = findViewById(R.id.bl);
        submitButton = findViewById(R.id.al);
        statusText = findViewById(R.id.gs);
        closeButton = findViewById(R.id.d6);
    }

    private void bindListeners() {
        submitButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    private void reserved() {
    }


    /**
     * Disables submit so only one task runs at a time; onResult re-enables it only on failure.
     */
    private void submitRegistration() {
        statusText.setText(2131558562);
        submitButton.setEnabled(false);
        RegisterTask registerTask = new RegisterTask(inputText, hintText);
        // The null parameter is ignored, because doInBackground uses only the constructor fields.
        registerTask.execute((Void) null);
    }

    /**
     * The worker thread writes registerClient and deviceCode, which onClick reads later. The catch
     * only covers creating and starting the thread, not failures inside run.
     */
    private void startRegisterThread() {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 1. 获取MAC地址信息
                    registerClient = new RegisterManager(RegisterChildsys2.this);
                    deviceCode = registerClient.getDeviceKey();
                    registerClient.setServerUrl(getString(R.string.en));
                    statusHandler.sendEmptyMessage(120);
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.al:
                // Checks run in order: network, then non-empty input (shown both as text and as a
                // toast), then whether the device key is available.
                if (!CommonUtils.isNetworkConnected(this)) {
                    statusText.setText(getString(R.string.d_));
                } else {
                    inputText = inputField.getText().toString();
                    if (inputText == null || inputText.length() == 0) {
                        statusText.setText(getString(R.string.dg));
                        ToastUtils.makeToast(this, getString(R.string.dg)).show();
                    } else if (deviceCode == null || deviceCode.length() == 0) {
                        statusText.setText(getString(R.string.d7));
                    } else {
                        submitRegistration();
                    }
                }

                break;
            case R.id.d6:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ah);

        initState();
        findViews();
        bindListeners();
        reserved();

        startRegisterThread();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus) {
            return;
        }

        RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        closeButtonParams.width = iconSize;
        closeButtonParams.height = iconSize;
        closeButton.setLayoutParams(closeButtonParams);
    }

    public class RegisterTask extends AsyncTask<Void, Void, RegisterResult> {
        private String nickname;
        private String account;

        public RegisterTask(String account, String nickname) {
            this.account = account;
            this.nickname = nickname;
        }

        @Override
        protected RegisterResult doInBackground(Void... arg) {
            return doRegister(arg);
        }

        protected RegisterResult doRegister(Void... arg) {
            // Runs on the background thread and calls the registration client with the account and
            // nickname.
            return registerClient.register(account, nickname);
        }

        @Override
        protected void onPostExecute(RegisterResult result) {
            onResult(result);
        }

        /**
         * Runs on the main thread after the background call, and assumes register returned a
         * non-null result.
         */
        protected void onResult(RegisterResult result) {
            if (result.isSuccess()) {
                statusText.setText(R.string.dm);
                // Stores the device key, not the entered account.
                RegisterHelper.saveRegisterInfo(context, deviceCode);

                Intent intent = new Intent(context, MainActivity.class);
                RegisterChildsys2.this.startActivity(intent);
                // Finishing removes this screen from the back stack after MainActivity starts.
                RegisterChildsys2.this.finish();

            } else {
                statusText.setText(result.getMessage());
                submitButton.setEnabled(true);
            }
        }
    }

    /**
     * Handles only message 120, which the worker thread sends once setup is done.
     */
    private class StatusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 120) {
                statusText.setText("");
            }

        }
    }

    private static BaseEntity registerInfo = new BaseEntity();
}
