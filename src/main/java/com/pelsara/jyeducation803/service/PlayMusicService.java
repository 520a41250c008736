/*
 * Plays one audio file at a time on a MediaPlayer, driven by start commands, and reports to the UI
 * with broadcasts on one ACTION_SEND action: duration and position, playing status, completion and
 * error. onCreate builds the player, registers a receiver for seek requests and starts a thread.
 * That thread broadcasts progress and status once a second while running is true. onDestroy clears
 * that flag, unregisters the receiver and releases the player.
 */
package com.pelsara.jyeducation803.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;

public class PlayMusicService extends Service
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    private MediaPlayer player;
    /**
     * volatile because the progress thread reads it while onDestroy writes it on the main thread.
     */
    private volatile boolean running = false;
    private BroadcastReceiver commandReceiver;
    /**
     * Milliseconds the progress thread sleeps between broadcasts.
     */
    public final int statusInterval = 1000;     //播报状态间隔

    public PlayMusicService()
    {
    }

    private void initPlayer()
    {
        running = true;
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    /**
     * reset lets the player take a new source while it holds an earlier file. prepare is
     * synchronous, so this call blocks until the file is ready. A failure is only printed, and no
     * MUSIC_ERROR broadcast is sent from here.
     */
    private void playFile(String name)
    {
        if(name == null)
            return;
        try
        {
            player.reset();
            player.setDataSource(name);
            player.prepare();
            player.start();
            // Sent at once so the UI gets the new duration without waiting for the next one-second
            // pass.
            sendProgress();	//通知播放界面歌曲时长和当前时间位置
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shares the progress action; receivers tell the messages apart by which extra is present.
     */
    private void sendPlayingStatus( boolean isPlaying) {
        Intent intent = new Intent();
        intent.setAction("com.pelsara.jyeducation8.PlayMusicService.ACTION_SEND");
        intent.putExtra("MUSIC_STATUS", isPlaying);
        sendBroadcast(intent);
    }

    private void registerCommandReceiver()
    {
        commandReceiver = new SeekReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsara.jyeducation8.PlayMusicService.ACTION_RECEIVE");
        registerReceiver(commandReceiver, filter);
    }

    private void sendProgress()
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsara.jyeducation8.PlayMusicService.ACTION_SEND");
        intent.putExtra("MUSIC_DURATION", player.getDuration());
        intent.putExtra("MUSIC_CURRENTPOSITION", player.getCurrentPosition());
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsara.jyeducation8.PlayMusicService.ACTION_SEND");
        intent.putExtra("MUSIC_COMPLETION", true);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        initPlayer();
        registerCommandReceiver();
        //启动一个进度服务线程
        new ProgressThread().start();
    }

    @Override
    public void onDestroy()
    {
        running = false;
        unregisterReceiver(commandReceiver);
        if(player != null)
        {
            player.reset();
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Intent intent = new Intent();
        intent.setAction("com.pelsara.jyeducation8.PlayMusicService.ACTION_SEND");
        intent.putExtra("MUSIC_ERROR", true);
        sendBroadcast(intent);
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener: the activity moves on once, on MUSIC_ERROR.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, as from a sticky restart, does nothing.
        if(intent != null)
        {
            // A missing command counts as 1, so a bare start plays MUSIC_PATH_NAME, and playFile
            // returns at once when that is null too.
            int command = intent.getIntExtra("MUSIC_COMMAND", 1);
            if(command == 1)	//收到播放新文件的命令
                playFile(intent.getStringExtra("MUSIC_PATH_NAME"));
            else if(command == 2)
            {
                //收到播放/暂停命令
                if(player.isPlaying())
                    player.pause();
                else
                    player.start();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private class ProgressThread extends Thread
    {
        @Override
        public void run()
        {
            super.run();
            // running is checked once per interval, so the loop ends within about one second after
            // onDestroy clears it.
            while(running)
            {
                try
                {
                    sendProgress();

                    boolean isPlaying = player.isPlaying();
                    sendPlayingStatus( isPlaying);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                try
                {
                    // Also after a failed pass, so a player in its error state does not make the loop spin.
                    sleep(statusInterval);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * MUSIC_SEEK is a position in milliseconds for seekTo; a missing extra reads as -1, and that
     * or any other negative value is ignored.
     */
    private class SeekReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals("com.pelsara.jyeducation8.PlayMusicService.ACTION_RECEIVE"))
            {
                int progress = intent.getIntExtra("MUSIC_SEEK", -1);
                if(progress >= 0)
                {
                    player.seekTo(progress);
                }
            }
        }
    }
}
