/*
 * Music player screen for one downloaded category. The intent supplies the category id and the
 * remote path, from which a local folder and a removable-storage folder are built. onStart reloads
 * the downloaded entries from MediaFileDao into two parallel lists, and the adapter lists them
 * with the current row in red. Track changes and pause toggles are sent to PlayMusicService
 * through startService. The service reports back by broadcast: the receiver updates the button,
 * seek bar and times, and advances when a track completes or fails. The current index is saved to
 * SharedPreferences and instance state, and playback resumes from it in onPostCreate.
 */
package com.pelsara.jyeducation803.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.BaseActivity;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.dao.MediaFileDao;
import com.pelsara.jyeducation803.entity.StudyRecord;
import com.pelsara.jyeducation803.service.PlayMusicService;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.pelsara.jyeducation803.utility.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlayMusicActivity extends FrameActivity implements View.OnClickListener, AdapterView.OnItemClickListener {


    /**
     * File names parallel to musicEntries: the same index refers to the same track in both lists,
     * and the adapter reads this list directly.
     */
    private List<String> musicNames = new ArrayList<String>();
    /**
     * Set true by the receiver when the service reports playing, and false on completion or error;
     * the play/pause click reads it to choose the icon.
     */
    private boolean isPlaying = false;
    /**
     * Index into both lists, or -1 when nothing has been chosen yet; -1 also suppresses the
     * automatic replay in onPostCreate.
     */
    private int currentIndex = -1;
    /**
     * True while the user drags the seek bar, so status broadcasts do not move the thumb.
     */
    private boolean isSeeking = false;
    private ListView playlistView;
    private PlaylistAdapter playlistAdapter;
    private SeekBar seekBar;
    private Button playPauseButton;
    private TextView currentTimeText;
    private TextView durationText;
    private String musicDirPath;
    private String externalMusicDir;
    /**
     * Last user-chosen progress. Since the seek bar's max is the reported duration, it is in the
     * same units as the service's position.
     */
    private int seekProgress;
    private int categoryId;
    private BroadcastReceiver playbackReceiver;
    //当前分类下已下载的音频
    private List<StudyRecord> musicEntries = new ArrayList<StudyRecord>();

    private int screenWidth;//屏幕宽度
    private int screenHeight;//屏幕高度
    private int iconSize;//icon大小

    private String remotePath;//远程根路径
    private Context context;
    private LinearLayout controlsLayout;
    private ImageView downloadButton, coverImage, closeButton;


    /**
     * 播放下一首
     */
    private void playNext() {
        currentIndex += 1;

        if (musicNames.size() <= currentIndex) {
            currentIndex = 0;
        }

        sendMusicCommand(1);
        playlistAdapter.setSelectedIndex(currentIndex);
        playlistAdapter.notifyDataSetChanged();
        playlistView.setSelection(currentIndex);
    }

    /**
     * Same as playNext without advancing; it resets a saved index that is out of range, such as 5
     * when only 3 files are downloaded, to 0.
     */
    private void playCurrent() {

        if (musicNames.size() <= currentIndex) {
            currentIndex = 0;
        }

        sendMusicCommand(1);
        playlistAdapter.setSelectedIndex(currentIndex);
        playlistAdapter.notifyDataSetChanged();
        playlistView.setSelection(currentIndex);
    }

    /**
     * Stored under the same "position" key that loadPosition reads; commit writes synchronously.
     */
    private void savePosition() {
        SharedPreferences sp = getSharedPreferences("qinzigushi", MODE_PRIVATE);//使用名字直接获取
        SharedPreferences.Editor editor = sp.edit();
        //使用editor把数据存入本地的sharedpreferences
        editor.putInt("position", currentIndex);
        editor.commit();
    }

    private void loadPosition() {
        SharedPreferences sp = getSharedPreferences("qinzigushi", MODE_PRIVATE);//使用名字直接获取
        // A default of -1 when nothing was saved means onPostCreate starts no playback.
        this.currentIndex = sp.getInt("position", -1);
    }


    /**
     * Callers in this class pass 1 when switching tracks and 2 from the play/pause button. The
     * path comes from the folder chosen by the entry's storage type plus its file name. If the
     * file is missing, nothing is sent and the record is not updated.
     */
    private void sendMusicCommand(int command) {

        if (musicNames.size() > currentIndex) {
            StudyRecord studyRecord = musicEntries.get(currentIndex);
            String musicPathName = musicDirPath + musicNames.get(currentIndex);
            // A storage type of 2 means the file lives under externalMusicDir instead of musicDirPath.
            if (studyRecord.getStorageType() == 2) {
                musicPathName = externalMusicDir + musicNames.get(currentIndex);
            }
            // A file deleted since the list was loaded is silently skipped rather than handed to
            // the service.
            if (!new File(musicPathName).exists()) {
                return;
            }

            // The service gets the command and the absolute file path as extras; startService is
            // used for every command, not just the first.
            Intent intent = new Intent(PlayMusicActivity.this, PlayMusicService.class);
            intent.putExtra("MUSIC_COMMAND", command);
            intent.putExtra("MUSIC_PATH_NAME", musicPathName);
            startService(intent);
            // Every command sent, including a pause toggle, stamps the entry with the current
            // time, adds 1 to its play count and stores it.
            StudyRecord entry = musicEntries.get(currentIndex);
            entry.setLastPlayTime(new Date());
            entry.setPlayCount(entry.getPlayCount() + 1);
            // Writes the updated play time and count back to the database by the entry's id.
            MediaFileDao mediaFileDao = new MediaFileDao(this);
            mediaFileDao.updateById(entry);
        }
    }

    private void bindListeners() {
        playPauseButton.setOnClickListener(this);
        playlistView.setOnItemClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekListener());
        closeButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
    }

    private void setupAdapter() {
        playlistView.setAdapter(playlistAdapter);
    }

    /**
     * Listens for status broadcasts from the service; onDestroy unregisters this same receiver.
     */
    private void registerPlaybackReceiver() {
        playbackReceiver = new MusicStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsara.jyeducation8.PlayMusicService.ACTION_SEND");
        registerReceiver(playbackReceiver, filter);
    }

    private void findViews() {
        playlistView = findViewById(R.id.dn);
        seekBar = findViewById(R.id.et);
        playPauseButton = findViewById(R.id.ak);
        currentTimeText = findViewById(R.id.go);
        durationText = findViewById(R.id.gc);
        controlsLayout = findViewById(R.id.db);
        closeButton = findViewById(R.id.d6);
        downloadButton = findViewById(R.id.bg);
        coverImage = findViewById(R.id.cp);
    }

    /**
     * Must run before setupAdapter, because it creates the adapter. It also runs before onStart,
     * which needs categoryId. Example: a 1280 px wide screen gives an icon size of 105.
     */
    private void initFromIntent() {
        //适配
        context = this;
        DisplayMetrics screenMetrics = CommonUtils.getScreenMetrics(this);
        screenWidth = screenMetrics.widthPixels;
        screenHeight = screenMetrics.heightPixels;
        iconSize = (int) (105f * screenWidth / 1280);

        Intent intent = getIntent();
        // Falls back to category 13 when the intent has no "pathId".
        categoryId = intent.getIntExtra("pathId", 13);

        //远程根路径
        remotePath = intent.getStringExtra("path");
        //本地路径是远程路径在sdcard中的另一部分。
        musicDirPath = CommonUtils.appendFileSeparator(StoragePaths.rootDir + remotePath);

        // Without external storage, externalMusicDir equals musicDirPath, so entries with storage
        // type 2 are read from the local directory.
        String externalStorageDir = CommonUtils.getRemovableStorageRoot(this);
        if (externalStorageDir != null) {
            // The removable-storage copy lives under "/simu/" plus the same remote path.
            externalMusicDir = CommonUtils.appendFileSeparator(externalStorageDir + "/simu/" + remotePath);
        } else {
            externalMusicDir = musicDirPath;
        }

        playlistAdapter = new PlaylistAdapter();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Opens the download screen for this same remote path and category. context is this
            // activity, cast to BaseActivity to reach startActivityWithFade.
            case R.id.bg:

                Intent intent = new Intent(context, DownloadMFileActivity.class);
                intent.putExtra("remotePath", remotePath);
                intent.putExtra("pathId", categoryId);
                ((BaseActivity) context).startActivityWithFade(intent);


                break;
            case R.id.ak://播放暂停

                // When playing, the icon switches to the paused look at once; otherwise the icon
                // is left to the receiver, which shows the playing look when the service reports
                // status true.
                if (isPlaying) {
                    playPauseButton.setBackgroundResource(R.drawable.ah);
                }
                // A toggle is sent only once a track has been chosen, so a fresh screen with no
                // saved index ignores the button.
                if (currentIndex != -1) {
                    sendMusicCommand(2);
                }
                break;
            case R.id.d6:
                finish();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b2);


        // Instance state takes priority over the stored preference; both use the key "position".
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("position");
        } else {
            loadPosition();
        }

        // Order matters: intent data and the adapter first, then views, the adapter binding,
        // listeners and finally the receiver.
        initFromIntent();
        findViews();
        setupAdapter();
        bindListeners();

        registerPlaybackReceiver();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs once, after the first onStart has filled the list that the saved index points into.
        if (currentIndex >= 0) {
            playCurrent();
        }
    }

    @Override
    protected void onDestroy() {

        // Saves the index for the next launch, stops the service (which ends playback) and
        // unregisters the receiver that registerPlaybackReceiver added.
        savePosition();
        seekBar.setProgress(0);
        Intent intent = new Intent();
        intent.setClass(this, PlayMusicService.class);
        stopService(intent);
        unregisterReceiver(playbackReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Tapping the row that is already current does nothing, so the track is not restarted.
        if (currentIndex == position) {
            return;
        }

        currentIndex = position;

        PlaylistAdapter adapter = (PlaylistAdapter) parent.getAdapter();
        adapter.setSelectedIndex(position);
        adapter.notifyDataSetChanged();

        // Sent after the index and highlight are updated, so the service receives the tapped row's
        // file.
        sendMusicCommand(1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Same key that onCreate reads back after recreation.
        outState.putInt("position", currentIndex);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every return to the screen, such as after the download screen, so new downloads
        // appear. Both lists are rebuilt from the same query, which keeps them in the same order.
        this.musicNames.clear();
        MediaFileDao mediaFileDao = new MediaFileDao(this);
        musicEntries = mediaFileDao.findDownloaded(categoryId);

        for (StudyRecord record : musicEntries) {
            this.musicNames.add(record.getFileName());
        }
        playlistAdapter.notifyDataSetChanged();
    }

    /**
     * Records only user-made changes and sends a single seek broadcast when the finger lifts,
     * carrying the last progress.
     */
    private class SeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                try {
                    seekProgress = progress;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            isSeeking = false;
            try {
                Intent intent = new Intent();
                // The seek goes to the service by broadcast on a separate action from the status
                // broadcasts received here.
                intent.setAction("com.pelsara.jyeducation8.PlayMusicService.ACTION_RECEIVE");
                intent.putExtra("MUSIC_SEEK", seekProgress);
                sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Missing extras read as false or -1, so a broadcast carrying only position data leaves the
     * play state untouched. Completion and error both advance: an unplayable file at index 1 of 3
     * moves playback on to index 2.
     */
    private class MusicStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.pelsara.jyeducation8.PlayMusicService.ACTION_SEND")) {
                // This local variable shadows the field, which is why the field is written through
                // PlayMusicActivity.this.
                boolean isPlaying = intent.getBooleanExtra("MUSIC_STATUS", false);
                if (isPlaying) {
                    playPauseButton.setBackgroundResource(R.drawable.ag);
                    PlayMusicActivity.this.isPlaying = true;
                }

                boolean isFinished = intent.getBooleanExtra("MUSIC_COMPLETION", false);
                boolean isError = intent.getBooleanExtra("MUSIC_ERROR", false);
                if (isFinished || isError) {
                    playPauseButton.setBackgroundResource(R.drawable.ah);
                    PlayMusicActivity.this.isPlaying = false;
                    playNext();
                }

                // Times are applied only when both position and duration are present, and are
                // shown through CommonUtils.formatDuration.
                int currentPosition = intent.getIntExtra("MUSIC_CURRENTPOSITION", -1);
                int duration = intent.getIntExtra("MUSIC_DURATION", -1);

                if (currentPosition != -1 && duration != -1) {
                    // Setting max to the duration keeps progress and seekProgress in the service's
                    // position units.
                    seekBar.setMax(duration);
                    // The thumb stays under the user's finger while the bar is dragged.
                    if (!isSeeking) {
                        seekBar.setProgress(currentPosition);
                    }

                    currentTimeText.setText(CommonUtils.formatDuration(currentPosition));

                    durationText.setText(CommonUtils.formatDuration(duration));
                }

            }
        }
    }

    /**
     * Reads the outer musicNames list, so callers must call notifyDataSetChanged after that list
     * changes. selectedIndex starts at -1, so no row is red until a track is chosen, and callers
     * keep it in step with currentIndex.
     */
    private class PlaylistAdapter extends BaseAdapter {
        private int selectedIndex = -1;

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        @Override
        public int getCount() {
            return musicNames.size();
        }

        @Override
        public Object getItem(int position) {
            return musicNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the holder stored in the tag instead of looking up the title
            // view again.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(context).inflate(R.layout.an, null);
                holder.titleView = convertView.findViewById(R.id.g4);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Removes ".mp3" wherever it occurs in the name: "song.mp3" displays as "song".
            holder.titleView.setText(musicNames.get(pos).replace(".mp3", ""));
            //当前播放的行，颜色改成红色
            if (selectedIndex == pos) {
                holder.titleView.setTextColor(Color.RED);
            } else {
                holder.titleView.setTextColor(Color.BLACK);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView titleView;
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus) {
            return;
        }

        // Sizes are proportional to the screen. On 1280x720 the list gets a top margin of 0.0833 *
        // 720 = 59.98, truncated to 59, and a height of 543.
        LinearLayout.LayoutParams listViewParams = (LinearLayout.LayoutParams) playlistView.getLayoutParams();
        listViewParams.topMargin = (int) (screenHeight * 0.0833f);

        listViewParams.height = (int) (screenHeight * 0.7546f);
        playlistView.setLayoutParams(listViewParams);

        // On 1280 px width the controls get a left margin of 99 and a width of 971. Their top
        // margin is 6 on a 720 px height.
        LinearLayout.LayoutParams controlParams = (LinearLayout.LayoutParams) controlsLayout.getLayoutParams();
        controlParams.leftMargin = (int) (screenWidth * 0.0781f);
        controlParams.width = (int) (screenWidth * 0.7589f);
        controlParams.topMargin = (int) (screenHeight * 0.0093f);
        controlsLayout.setLayoutParams(controlParams);

        RelativeLayout.LayoutParams seekBarParams = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
        // The seek bar reuses the controls' top margin so the two line up.
        seekBarParams.topMargin = controlParams.topMargin;
        seekBar.setLayoutParams(seekBarParams);

        RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        closeButtonParams.width = iconSize;
        closeButtonParams.height = iconSize;
        closeButton.setLayoutParams(closeButtonParams);
        // Sized only when visible. On 1280x720 the width is 786 and the height is 786 * 296 / 1179
        // = 197 by integer division, which keeps a 1179:296 shape. The top margin is 204 and the
        // left margin is 190.
        if (coverImage.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams coverImageParams = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
            coverImageParams.width = (int) (screenWidth * 0.6140625f);

            int h = coverImageParams.width * 296 / 1179;

            coverImageParams.height = h;
            coverImageParams.topMargin = (int) (screenHeight * 0.284259f);
            coverImageParams.leftMargin = (int) (screenWidth * 0.148958f);
            coverImage.setLayoutParams(coverImageParams);
        }
    }
}
