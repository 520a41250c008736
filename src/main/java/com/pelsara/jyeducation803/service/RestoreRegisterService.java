/*
 * Tries once to register the device with a server and then stops itself. onCreate starts a worker
 * thread that checks the network, reads the device key and posts it with an agent code to get
 * register data. The worker reports through a Handler: message 101 (no network) and 103 (no usable
 * answer) stop the service. Message 102 starts an AsyncTask that calls RegisterManager.register.
 * On success the task enables sound in MyApplication and saves the device code through
 * RegisterHelper, and it stops the service in every case.
 */
package com.pelsara.jyeducation803.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.MyApplication;
import com.pelsara.jyeducation803.entity.AgentRegister;
import com.pelsara.jyeducation803.storage.RegisterHelper;
import com.lzy.okgo.OkGo;

import java.net.HttpURLConnection;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import rj.system.register.RegisterManager;
import rj.system.register.RegisterResult;

public class RestoreRegisterService extends Service {
    private Context context;
    private RegisterManager register;
    /**
     * Written by the worker thread and read on the main thread only after message 102 arrives.
     */
    private String deviceCode, registerSerial, registerCode;

    public RestoreRegisterService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Built while the service is created on the main thread, so messages run there and the
     * AsyncTask in case 102 is started from that thread.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch( msg.what) {
                case 101:
                    stopSelf();
                    break;
                case 102:
                    startRegisterTask();
                    break;
                case 103:
                    Log.e( "RestoreRegisterService", "not register");
                    stopSelf();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    private void initContext() {
        context = this;
    }

    private void startRegistration() {
        try {
            //启动注册，新创建一个异步线程
            new Thread( new Runnable() {
                @Override
                public void run() {
                    String errmsg;
                    if( !RegisterHelper.isNetworkAvailable( context)) {
                        messageHandler.sendEmptyMessage( 101);
                        return ;
                    }
                    // A null or empty device key is only logged; requestRegister then returns null
                    // for both agent codes, which ends in message 103.
                    register = new RegisterManager(context);
                    deviceCode = register.getDeviceKey();
                    if( deviceCode == null) {
                        errmsg = "mDeviceCode == null";
                        Log.e( "RestoreRegisterService", errmsg);
                    } else if( deviceCode.length() == 0) {
                        errmsg = "mDeviceCode.length() == 0";
                        Log.e( "RestoreRegisterService", errmsg);
                    }
                    //由异步线程发起注册请求,网络请求不能在主线程内
                    register.setServerUrl( getString(R.string.en));

                    String agent_code_1 = getString(R.string.af);
                    String agent_code_2 = getString(R.string.ad);
                    // The second agent code is tried first; the first is used only when that
                    // attempt gives no result.
                    AgentRegister ar = requestRegister( deviceCode, agent_code_2);
                    if( ar == null) {
                        ar = requestRegister( deviceCode, agent_code_1);
                    }
                    if( ar != null) {
                        registerSerial = ar.getRegisterCode();
                        registerCode = ar.getAgentCode();
                        // Registration goes ahead only when both returned strings are non-empty.
                        boolean isInvalid = ((registerSerial == null) || (registerSerial.length() <= 0)
                                || (registerCode == null) || (registerCode.length() <= 0));
                        if( !isInvalid) {
                            messageHandler.sendEmptyMessage( 102);
                            return ;
                        }
                    }
                    messageHandler.sendEmptyMessage( 103);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts {mac, agentCode} as JSON and waits for the reply, so it must run off the main thread.
     * Only an HTTP 200 with a body holding registerCode yields a result. Empty inputs return null
     * at once, and any exception, such as a missing field, is logged and also gives null.
     */
    private AgentRegister requestRegister( String pDeviceCode, String agentCode) {
        AgentRegister agentRegister = null;
        if( (pDeviceCode == null) || (agentCode == null)
                || (pDeviceCode.length() == 0) || (agentCode.length() == 0)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("mac", pDeviceCode);
            json.put("agentCode", agentCode);
            String url = getString(R.string.el);
            Response response = OkGo.post(url)
                    .tag(url)
                    .upJson(json)
                    .execute();
            if( (response != null) && (HttpURLConnection.HTTP_OK == response.code())) {
                ResponseBody responseBody = response.body();
                if( responseBody != null) {
                    String jsonStr =  responseBody.string();
                    json = new JSONObject(jsonStr);
                    String registerCode = json.getString("registerCode");
                    agentRegister = new AgentRegister( pDeviceCode, agentCode, registerCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("RestoreRegisterService", e.getMessage());
        }
        return agentRegister;
    }

    private void startRegisterTask() {
        String regCode = registerSerial;
        // The task's mac and agentCode receive registerSerial and registerCode, which it passes to
        // RegisterManager.register in that order.
        new RegisterTask( regCode, registerCode).execute( (Void)null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initContext();
        startRegistration();
    }

    /**
     * doInBackground runs the blocking register call on a background thread; onPostExecute hands
     * the result back on the main thread.
     */
    private class RegisterTask extends AsyncTask<Void, Void, RegisterResult> {
        private String mac, agentCode;
        RegisterTask( String mac, String agentCode) {
            this.mac = mac;
            this.agentCode = agentCode;
        }
        // 注册应该放在后台线程进行。
        @Override
        protected RegisterResult doInBackground( Void... params) {
            return doRegister( params);
        }
        protected RegisterResult doRegister( Void... params) {
            RegisterResult rs = register.register(mac, agentCode);
            return rs;
        }
        @Override
        protected void onPostExecute( RegisterResult result) {
            onRegistered( result);
        }
        // 记录注册结果
        protected void onRegistered( RegisterResult result) {
            String msg;
            if( result.isSuccess()) {
                msg = "register success: " + result.getMessage();
                Log.e( "RestoreRegisterService", msg);
                MyApplication.isSoundEnabled = true;
                RegisterHelper.saveRegisterInfo( context, deviceCode);
            } else {
                msg = "register failed: " + result.getMessage();
                Log.e( "RestoreRegisterService", msg);
            }
            // Stops on both success and failure, so each start makes a single attempt.
            stopSelf();
        }
    }


}
