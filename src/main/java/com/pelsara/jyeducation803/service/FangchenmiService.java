/*
 * Counts down a usage allowance once per second and, when the count reaches zero, opens the
 * warning activity unless the app is in the foreground. The count and the whole AddictionEntity
 * settings, as JSON, live in the default SharedPreferences. onCreate loads the settings and starts
 * the timer, and onStartCommand loads the count. saveCount writes both back on each expiry, on
 * destroy and on system shutdown. countdown is static, so a later instance in the same process
 * sees the same value, and onDestroy starts the service again unless debug mode is set or the
 * launcher is missing.
 */
package com.pelsara.jyeducation803.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.pelsara.jyeducation803.activity.FangchenmiWarnActivity;
import com.pelsara.jyeducation803.activity.MyApplication;
import com.pelsara.jyeducation803.entity.AddictionEntity;
import com.pelsara.jyeducation803.storage.RegisterHelper;
import com.pelsara.jyeducation803.utility.DateTools;

import java.util.Timer;
import java.util.TimerTask;

public class FangchenmiService extends Service {
    private Context context;
    /**
     * Counted in one-second timer ticks; zero or below is what onStartCommand treats as no count,
     * which makes it load one.
     */
    private static int countdown;
    private Timer timer;
    private SharedPreferences prefs;
    private AddictionEntity fcmSettings;
    private BroadcastReceiver shutdownReceiver = null;
    TimerTask tickTask = new TimerTask() {
        @Override
        public void run() {
            // Only the step from 1 to 0 enters the block; a count already at or below zero just
            // keeps decreasing.
            --countdown;
            if (0 == countdown) {
                if( !MyApplication.isForeground){
                    Intent intent = new Intent( context, FangchenmiWarnActivity.class);
                    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity( intent);
                }
                // Unless a new allowance is granted below, the warning comes back every two ticks.
                countdown = 2;
                if( fcmSettings.validTimes > 0) {
                    String currentTime = DateTools.getCurrentDateTime();
                    if( (fcmSettings.lastTime == null) || (fcmSettings.lastTime.length() == 0))
                        fcmSettings.lastTime = DateTools.getCurrentDateTime();
                    long diff = DateTools.getDiffMinute( fcmSettings.lastTime, currentTime);
                    // A new allowance needs more than intervalMinuteTime minutes since lastTime
                    // and at least one validTimes left. Each grant uses one.
                    // The stored count (2 here) is zeroed first so that loadTimeCount grants a
                    // fresh allowance, and validTimes is kept from the reset loadTimeCount makes.
                    // lastTime is cleared, so the next wait starts at the next expiry.
                    if(diff > fcmSettings.intervalMinuteTime) {
                        int validTimes = fcmSettings.validTimes;
                        resetTimeCount(context);
                        countdown = loadTimeCount();
                        fcmSettings.validTimes = validTimes - 1;
                        fcmSettings.lastTime = null;
                    }
                }
                // Saved on every expiry, so the stored count is either 2 or the newly granted
                // allowance.
                saveCount( countdown);
            }
        }
    };
    /**
     * Zeroes only the stored count, leaving a running countdown alone; the next loadTimeCount sees
     * zero as used up and grants a fresh allowance. commit writes synchronously.
     */
    public static void resetTimeCount( Context ctx) {
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("KEY_FCM_TIME_COUNT", 0);
        ed.commit();
    }

    /**
     * The count goes both to its own key, which loadTimeCount reads, and into the settings JSON,
     * which initState reads. saveTime is stamped so loadTimeCount can tell when a day has passed.
     */
    private void saveCount(int val) {
        fcmSettings.setTimeCount( val);
        fcmSettings.setSaveTime( DateTools.getCurrentTime());
        Gson gson = new Gson();
        String json = gson.toJson( fcmSettings);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("KEY_FCM_TIME_COUNT", val);
        ed.putString( "KEY_FCM_SET_ALL_STR", json);
        ed.commit();
    }

    private void initState() {
        // Set before the timer starts because tickTask uses context for the warning intent and for
        // resetTimeCount.
        context = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String json = prefs.getString( "KEY_FCM_SET_ALL_STR", null);
        // With no saved JSON, a default AddictionEntity is used.
        if( json == null) {
            fcmSettings = new AddictionEntity();
        } else {
            Gson gson = new Gson();
            fcmSettings = gson.fromJson( json, AddictionEntity.class);
        }
        timer = new Timer();
        //启动定时任务，每1秒钟中执行一次
        timer.schedule(tickTask, 0, 1000);
    }

    /**
     * Keeps the stored count unless saveTime is on an earlier day or the count is used up; then
     * the KEY_FCM_SET level decides. Level 17, also the default, gives Integer.MAX_VALUE ticks.
     * Any other level gives (level*5+10)*60 ticks; for example, level 2 gives (10+10)*60 = 1200
     * seconds. A new allowance also resets validTimes to timesOfDay minus one, never below zero.
     */
    private int loadTimeCount() {
        int val = prefs.getInt("KEY_FCM_TIME_COUNT", 0);
        String savedTime = DateTools.getFormatDate( DateTools.getDateObj( fcmSettings.saveTime));
        long diff = DateTools.getIntervalDays( savedTime, DateTools.getCurrentDate());
        if( diff > 0) {
            fcmSettings.setSaveTime( DateTools.getCurrentTime());
            val = 0;
        }
        if( val <= 0) {
            int level = prefs.getInt("KEY_FCM_SET", 17);
            if (level == 17) {
                val = Integer.MAX_VALUE;
            } else {
                val = (level * 5 + 10) * 60;
            }
            fcmSettings.setValidTimes( fcmSettings.timesOfDay > 0 ? (fcmSettings.timesOfDay - 1) : 0);
        }
        Log.d("FangchenmiService", "getFcmTimeCount()=" + val);
        fcmSettings.setTimeCount( val);
        fcmSettings.setUseTime( val);
        return val;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        Log.d("FangchenmiService", "onCreate");
        super.onCreate();
        initState();

        // 创建关闭系统广播接收者，执行保存数据
        shutdownReceiver = new ShutdownReceiver();
        registerReceiver( shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));

    }
    @Override
    public void onDestroy() {
        Log.d("FangchenmiService", "onDestroy");
        MyApplication.isForeground = false;
        timer.cancel();
        // A used-up count is saved as 30, so the next loadTimeCount keeps it instead of granting a
        // fresh allowance, unless the day has changed.
        if( countdown <= 0)
            countdown = 30;
        saveCount( countdown);
        if( shutdownReceiver != null)
            unregisterReceiver( shutdownReceiver);

        // The restart keeps the countdown alive after the service is destroyed.
        if( (!MyApplication.isDebugMode)
                && (!RegisterHelper.isLauncherMissing(context))) {
            Intent restartIntent = new Intent(this, FangchenmiService.class);
            this.startService(restartIntent);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {
        Log.d("FangchenmiService", "onStartCommand");
        // The default onStartCommand result is sticky, so the system may restart the service with
        // a null intent. In that case the count is reloaded only when this process has none yet.
        if( intent != null || countdown <= 0) {
            countdown = loadTimeCount();
        }
        return super.onStartCommand(intent, flags, startId);

    }


    public class ShutdownReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent) {
            Log.i("FangchenmiService", "system closing...");
            // This makes onDestroy skip its restart after the stopSelf below.
            MyApplication.isDebugMode = true;
            saveCount( countdown);
            stopSelf();
        }
    }

    /**
     * Only logs; it does not start the service.
     */
    public class BootCompletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent) {
            Log.i("FangchenmiService", "system start finish!");
        }
    }

}
