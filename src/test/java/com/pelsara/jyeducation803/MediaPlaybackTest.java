/*
 * Drives the audio player activity, its playback service and the video player under Robolectric,
 * checking play, pause, seek, track change on completion or error, play counts, the saved position
 * and the clean-up of videos. Each audio test first plants downloaded tracks with downloadedTrack
 * (a database row in folder 13 plus a file with shadow media info), then opens PlayMusicActivity
 * with the folder extras. The shadow application records startService calls instead of running
 * them, so the activity's commands are read back with nextPlayerCommand and fed by hand into a
 * PlayMusicService built by startService. The music and service controllers are fields so
 * closePlayer can tear down whichever ones a test created.
 */
package com.pelsara.jyeducation803;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.lzy.okgo.OkGo;
import com.lzy.okserver.OkDownload;
import com.pelsara.jyeducation803.activity.ActivityPlayVideo;
import com.pelsara.jyeducation803.activity.PlayMusicActivity;
import com.pelsara.jyeducation803.business.InitDataBusiness;
import com.pelsara.jyeducation803.dao.MediaFileDao;
import com.pelsara.jyeducation803.entity.StudyRecord;
import com.pelsara.jyeducation803.service.PlayMusicService;
import com.pelsara.jyeducation803.storage.StoragePaths;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 (play audio) and 4 (play video). */
public class MediaPlaybackTest extends AppTestBase {

    /**
     * Folder under StoragePaths.rootDir where downloadedTrack writes its files; openMusic also
     * sends it as the "path" extra, so the activity lists exactly those files.
     */
    private static final String AUDIO_FOLDER = "audio/qinzigushi";
    /**
     * Broadcast action of the service; the error test scans the recorded broadcasts for it
     * together with a true MUSIC_ERROR extra.
     */
    private static final String ACTION_SEND = "com.pelsara.jyeducation8.PlayMusicService.ACTION_SEND";

    /**
     * Set by openMusic and by startService; either stays null when a test never creates it, which
     * closePlayer checks before tearing down.
     */
    private ActivityController<PlayMusicActivity> music;
    private ServiceController<PlayMusicService> service;

    /**
     * The service is destroyed first, then the activity is taken through pause, stop and destroy
     * in lifecycle order.
     */
    @After
    public void closePlayer() {
        if (service != null) {
            service.destroy();
        }
        if (music != null) {
            music.pause().stop().destroy();
        }
    }

    /**
     * Two tracks are listed; clicking item 0 sends a command for the first path, which the service
     * plays, and the DAO then shows one play with a last-play time under a minute old.
     */
    @Test
    public void playAudioPlaysPausesSeeksMovesOnAndCountsPlays() throws Exception {
        String first = downloadedTrack("a.mp3");
        String second = downloadedTrack("b.mp3");
        openMusic();

        ListView list = (ListView) music.get().findViewById(R.id.dn);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        MediaPlayer player = startService(first);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(first), shadowOf(player).getDataSource());
        StudyRecord played = new MediaFileDao(app).findByPathAndName(13, "a.mp3");
        assertEquals(1, played.getPlayCount());
        assertTrue(System.currentTimeMillis() - played.getLastPlayTime().getTime() < 60000);

        // Each click on R.id.ak sends one more command, and the shadow state only changes once
        // that command is fed to the service, going from STARTED to PAUSED and back.
        music.get().findViewById(R.id.ak).performClick();
        command(nextPlayerCommand());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        music.get().findViewById(R.id.ak).performClick();
        command(nextPlayerCommand());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        SeekBar seekBar = (SeekBar) music.get().findViewById(R.id.et);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        // A user drag is replayed as start, change to 2000 and stop; the 2000 ms lies within the
        // 5000 ms duration set by downloadedTrack, and the test waits because the position reaches
        // the player only later.
        seek.onStartTrackingTouch(seekBar);
        seek.onProgressChanged(seekBar, 2000, true);
        seek.onStopTrackingTouch(seekBar);
        waitFor(() -> player.getCurrentPosition() == 2000, 5000);

        // Completion of the first track must move currentIndex off 0 and send a command naming the
        // second path.
        shadowOf(player).invokeCompletionListener();
        waitFor(() -> currentIndex() != 0, 5000);
        assertEquals(second, nextPlayerCommand().getStringExtra("MUSIC_PATH_NAME"));
    }

    /**
     * With three tracks, one error must be broadcast and advance exactly one track: after the
     * command for b.mp3 no further command may be queued, so c.mp3 is never jumped to.
     */
    @Test
    public void playerErrorIsReportedAndMovesOnOnce() throws Exception {
        String first = downloadedTrack("a.mp3");
        String second = downloadedTrack("b.mp3");
        downloadedTrack("c.mp3");
        openMusic();
        ((ListView) music.get().findViewById(R.id.dn)).performItemClick(null, 0, 0);
        MediaPlayer player = startService(first);

        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        waitFor(() -> currentIndex() != 0, 5000);

        // The |= keeps scanning every recorded broadcast; any single one with both the action and
        // the extra is enough.
        boolean reported = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            reported |= ACTION_SEND.equals(intent.getAction()) && intent.getBooleanExtra("MUSIC_ERROR", false);
        }
        assertTrue("the service reports the error", reported);
        assertEquals(second, nextPlayerCommand().getStringExtra("MUSIC_PATH_NAME"));
        assertNull("one error moves on one track", nextPlayerCommand());
    }

    /**
     * R.id.ak with no chosen track sends nothing; choosing a track whose file was deleted also
     * sends nothing and leaves its play count at 0.
     */
    @Test
    public void nothingPlaysWithoutAChosenTrackOrItsFile() throws Exception {
        String first = downloadedTrack("a.mp3");
        openMusic();

        music.get().findViewById(R.id.ak).performClick();
        assertNull(nextPlayerCommand());

        new File(first).delete();
        ((ListView) music.get().findViewById(R.id.dn)).performItemClick(null, 0, 0);
        assertNull(nextPlayerCommand());
        assertEquals(0, new MediaFileDao(app).findByPathAndName(13, "a.mp3").getPlayCount());
    }

    /**
     * A track downloaded while the activity is stopped must show after the restart cycle, taking
     * the count from 1 to 2.
     */
    @Test
    public void listFollowsTheDownloadsOnOpenAndOnReturn() throws Exception {
        downloadedTrack("a.mp3");
        openMusic();
        ListView list = (ListView) music.get().findViewById(R.id.dn);
        assertEquals(1, list.getCount());

        downloadedTrack("b.mp3");
        music.pause().stop().restart().start().resume();
        assertEquals(2, list.getCount());
    }

    @Test
    public void reopeningPlaysTheSavedTrack() throws Exception {
        downloadedTrack("a.mp3");
        String second = downloadedTrack("b.mp3");
        // Position 1 is stored in the qinzigushi preferences before opening, so the first command
        // names the second track and currentIndex starts at 1.
        app.getSharedPreferences("qinzigushi", 0).edit().putInt("position", 1).commit();
        openMusic();

        assertEquals(second, nextPlayerCommand().getStringExtra("MUSIC_PATH_NAME"));
        assertEquals(1, currentIndex());
    }

    @Test
    public void playVideoPlaysTheFileAndAfterAnErrorDeletesItWithResult21() throws Exception {
        // A 100-byte video is played; the error listener returns false, and the completion that
        // follows deletes the file, sets result 21 and finishes.
        String path = writeFile(new File(StoragePaths.rootDir + "video/qimengyingyu/a.mp4"), 100).getPath();
        ActivityController<ActivityPlayVideo> video = playVideo(path);
        ShadowVideoView view = shadowOf((VideoView) video.get().findViewById(R.id.h2));
        assertEquals(path, view.getVideoPath());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());

        assertFalse(view.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        view.getOnCompletionListener().onCompletion(null);
        assertFalse(new File(path).exists());
        assertEquals(21, shadowOf(video.get()).getResultCode());
        assertTrue(video.get().isFinishing());
    }

    @Test
    public void videoStillDownloadingIsKeptAndAMissingPathClosesThePlayer() throws Exception {
        String path = writeFile(new File(StoragePaths.rootDir + "video/qimengyingyu/a.mp4"), 100).getPath();
        // registered as DownloadMFileActivity registers it: eh + folder + "/" + name
        String url = app.getString(R.string.eh) + "video/qimengyingyu/a.mp4";
        // The download is recorded with this folder and URL, so the player sees the file as one
        // still downloading and keeps it after the error.
        OkDownload.getInstance().setFolder(StoragePaths.rootDir + "video/qimengyingyu/");
        OkDownload.request(url, OkGo.<File>get(url)).save();
        ActivityPlayVideo video = playVideo(path).get();
        shadowOf((VideoView) video.findViewById(R.id.h2)).getOnErrorListener().onError(null, 1, 0);
        assertTrue("a file still downloading is kept", new File(path).exists());

        // Without the EXTRA_VIDEO_NAME extra the activity shows the R.string.bj toast and
        // finishes.
        Activity empty = Robolectric.buildActivity(ActivityPlayVideo.class,
                new Intent(app, ActivityPlayVideo.class)).setup().get();
        assertEquals(app.getString(R.string.bj), ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    /** A downloaded track of folder 13 (qinzigushi), as the downloads store it, playable by the player. */
    private String downloadedTrack(String name) throws Exception {
        // Rows use folder id 13, the same pathId that openMusic sends and the tests query with
        // findByPathAndName.
        new InitDataBusiness(app).initDatabase();
        new MediaFileDao(app).insert(new StudyRecord(13, name, 100, 1, new Date(), 0, 1));
        String path = writeFile(new File(StoragePaths.rootDir + AUDIO_FOLDER, name), 100).getPath();
        // Gives the path a 5000 ms duration in ShadowMediaPlayer, which needs media info
        // registered for a data source before the shadow player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        return path;
    }

    /** Opens the player with the extras SecondMenu sends for an audio item. */
    private void openMusic() {
        Intent intent = new Intent(app, PlayMusicActivity.class);
        intent.putExtra("pathId", 13);
        intent.putExtra("path", AUDIO_FOLDER);
        music = Robolectric.buildActivity(PlayMusicActivity.class, intent).setup();
    }

    /** Runs the service the activity started, checks it plays that path, and returns its player. */
    private MediaPlayer startService(String path) throws Exception {
        // The first PlayMusicService command must name the expected path; that same intent creates
        // the service and is then delivered through command.
        Intent intent = nextPlayerCommand();
        assertEquals(path, intent.getStringExtra("MUSIC_PATH_NAME"));
        service = Robolectric.buildService(PlayMusicService.class, intent).create();
        command(intent);
        // The service's player is read by reflection from its field named player, so the shadow
        // state can be checked directly.
        MediaPlayer player = (MediaPlayer) field(PlayMusicService.class, "player").get(service.get());
        assertNotNull(player);
        return player;
    }

    /** The next command the activity sent to PlayMusicService (the app starts other services too). */
    private Intent nextPlayerCommand() {
        Intent intent;
        // getNextStartedService consumes the shadow queue, so intents for other services are
        // dropped and each call returns a later PlayMusicService command, or null when none is
        // left.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !PlayMusicService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private int currentIndex() throws Exception {
        // Reflective read of the activity's position in the track list; 0 is the first track.
        return (Integer) field(PlayMusicActivity.class, "currentIndex").get(music.get());
    }

    private void command(Intent intent) {
        // Delivers the command synchronously with flags 0 and start id 1, standing in for the
        // start the shadow only records.
        service.get().onStartCommand(intent, 0, 1);
    }

    private ActivityController<ActivityPlayVideo> playVideo(String path) {
        Intent intent = new Intent(app, ActivityPlayVideo.class);
        intent.putExtra(ActivityPlayVideo.EXTRA_VIDEO_NAME, path);
        return Robolectric.buildActivity(ActivityPlayVideo.class, intent).setup();
    }
}
