/*
 * Background service that runs the app's periodic server polling and plays music from a shared
 * song list. A client binds, gets the instance through MyBinder and calls start(), which builds a
 * fresh Timer with its polling tasks and starts a thread that fetches the song list, whose result
 * arrives in mHandler. Playback reads the current position from MyApplication.getCntSongList() and
 * either plays a file from the song cache directory or starts a download, and a finished download
 * goes back into play(). Each playback change is sent as an ordered broadcast from one shared
 * Intent, and onUnbind cancels the timer and releases the player.
 */
package com.example.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.amap.api.services.nearby.NearbySearch;
import com.example.bean.MusicSongBean;
import com.example.hddriverassistant.MyApplication;
import com.example.thread.DownloadSongThread;
import com.example.thread.GetSongThread;
import com.example.timertask.GetDisobeyRecordTimerTask;
import com.example.timertask.GetFriendReqTimerTask;
import com.example.timertask.GetMsgWithUnreadComTimerTask;
import com.example.timertask.GetNearbyUsersTimerTask;
import com.example.timertask.UpdateCarRTDataTimerTask;
import com.example.timertask.UpdateUserRTDataTimerTask;
import com.example.util.LoopList;

import java.io.File;
import java.util.Timer;

public class CarAssistantService extends Service implements MediaPlayer.OnCompletionListener {

    /**
     * Replaced by a new instance for every new song in playNewSong, and released and set to null
     * in onUnbind; it stays null until the first song starts.
     */
    private MediaPlayer mMediaPlayer;
    private Context mContext;
    private NotificationManager mNotificationManager;

    // 定时器部分
    // 获取好友请求定时器任务
    private GetFriendReqTimerTask mGetFriendRequestTimerTask;

    /**
     * Recreated by initTimerTask because a cancelled Timer cannot schedule tasks again; all
     * polling tasks run on this one timer's background thread.
     */
    private Timer mTimer;

    // 更新用户实时位置定时器任务
    private UpdateUserRTDataTimerTask mUpdateUserRTDataTimerTask;
    private UpdateCarRTDataTimerTask mUpdateCarRTDataTimerTask;
    private GetMsgWithUnreadComTimerTask mGetMsgWithUnreadComTimerTask;
    private GetNearbyUsersTimerTask mGetNearbyUsersTimerTask;
    private GetDisobeyRecordTimerTask mGetDisobeyRecordTimerTask;
    
    private NearbySearch.NearbyQuery mNearbyQuery;

    /**
     * List position of the song loaded in mMediaPlayer, with -1 for none, so the first play()
     * always loads. play() compares it with the list's current position to choose between resuming
     * and loading.
     */
    private int cntIndex = -1;
    
    /**
     * Set by next() and previous() after they send their own broadcast, so playNewSong skips its
     * load broadcast for that song; cleared again after each load or resume.
     */
    private boolean  isSended = false;

    /**
     * Shared by every broadcast; each send first overwrites its music_state extra.
     */
    private Intent intent = new Intent();

    /**
     * Requires start() to have run first, because mTimer and mContext are created there; the
     * nearby-users task then runs at once and every second after.
     */
    public void setNearbyQuery(NearbySearch.NearbyQuery mNearbyQuery) {
        mGetNearbyUsersTimerTask = new GetNearbyUsersTimerTask(mContext, mNearbyQuery);
        mTimer.schedule(mGetNearbyUsersTimerTask, 0, 1000);
        this.mNearbyQuery = mNearbyQuery;
    }

    public CarAssistantService() {
        // Sets the action of the shared broadcast intent once, so every state broadcast carries
        // it.
        intent.setAction("HD_MUSIC_MSG");
    }

    public MediaPlayer getmMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Handed to bound clients so they call the public methods of this same service instance
     * directly.
     */
    public class MyBinder extends Binder {
        public CarAssistantService getService() {
            return CarAssistantService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return new MyBinder();
    }

    // 开始服务
    public void start() {
        // The context and notification manager must be set before initTimerTask, because several
        // tasks receive them in their constructors.
        mContext = getApplicationContext();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        initTimerTask();
        // 每8秒获取未读好友请求列表
        mTimer.schedule(mGetFriendRequestTimerTask, 0, 8000);

        // 每8秒更新用户当前位置数据
        mTimer.schedule(mUpdateUserRTDataTimerTask, 0, 8000);

        mTimer.schedule(mGetMsgWithUnreadComTimerTask, 0, 8000);

        mTimer.schedule(mUpdateCarRTDataTimerTask, 0, 5000);
        
        // 3600000 ms is one hour.
        mTimer.schedule(mGetDisobeyRecordTimerTask, 0, 3600000);

        // 初始化列表
        new GetSongThread(mHandler, 67, 68, 11).start();
    }

    private void initTimerTask() {
        // Cancels the timer from an earlier start() so its tasks stop before the new ones are
        // made.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();

        mGetFriendRequestTimerTask = new GetFriendReqTimerTask(mContext, mNotificationManager);
        mGetMsgWithUnreadComTimerTask = new GetMsgWithUnreadComTimerTask(mContext,
                mNotificationManager);
        mUpdateUserRTDataTimerTask = new UpdateUserRTDataTimerTask();
        mUpdateCarRTDataTimerTask = new UpdateCarRTDataTimerTask();
        mGetDisobeyRecordTimerTask = new GetDisobeyRecordTimerTask(mContext, mNotificationManager);
    }

    public void setCntIndex(int index) {
        this.cntIndex = index;
    }

    // 开始播放
    public void play() {
        // Same position as the loaded song, so the existing player is resumed instead of reloaded.
        if (cntIndex == MyApplication.getCntSongList().getCntPosition()) {
            intent.putExtra("music_state", 504);
            sendOrderedBroadcast(intent, null);
            isSended = false;
            mMediaPlayer.start();
        } else {
            // Cache file name is the last path segment of song_id with any query string removed,
            // e.g. .../music/abc.mp3?x=1 gives abc.mp3.
            String[] tmp = MyApplication.getCntSongList()
                    .get(MyApplication.getCntSongList().getCntPosition()).song_id
                    .split("/");
            String fileName = tmp[tmp.length - 1].split("\\?")[0];
            File songFile = new File(MyApplication.getmSongCacheDirPath(), fileName);
            String filePath = songFile.getAbsolutePath();

            // 本地存在音乐文件
            File musicFile = new File(filePath);
            if (musicFile.exists()) {
                // 播放新歌
                playNewSong(musicFile);
            } else {// 下载歌曲
                // Not cached: download to the same cache path; mHandler starts it on message 73
                // only if it is still the current song.
                String[] tmp1 = MyApplication.getCntSongList()
                        .get(MyApplication.getCntSongList().getCntPosition()).song_id
                        .split("/");
                String fileName1 = tmp1[tmp1.length - 1].split("\\?")[0];
                new DownloadSongThread(
                        mHandler,
                        73,
                        74,
                        MyApplication.getCntSongList().get(
                                MyApplication.getCntSongList().getCntPosition()),
                        new File(MyApplication.getmSongCacheDirPath(), fileName1)
                                .getAbsolutePath()).start();
            }
        }
    }

    // 暂停播放
    public void pause() {
        // The player may not exist yet, but the paused state is broadcast either way.
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
        intent.putExtra("music_state", 503);
        sendOrderedBroadcast(intent, null);
    }

    // 下一首
    public void next() {
        intent.putExtra("music_state", 502);
        isSended = true;
        sendOrderedBroadcast(intent, null);
        // Moves the shared list's position, so play() finds it differs from cntIndex and loads
        // that song.
        MyApplication.getCntSongList().setCntPosition(MyApplication.getCntSongList().getCntPosition() + 1);
        play();
    }

    // 上一首
    public void previous() {
        intent.putExtra("music_state", 501);
        isSended = true;
        sendOrderedBroadcast(intent, null);
        MyApplication.getCntSongList().setCntPosition(MyApplication.getCntSongList().getCntPosition() - 1);
        play();
    }

    // 解绑服务
    @Override
    public boolean onUnbind(Intent intent) {
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        return super.onUnbind(intent);
    }

    /**
     * Releases any previous player before creating the next, so only one MediaPlayer holds
     * resources at a time.
     */
    private void playNewSong(File musicFile) {
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            mMediaPlayer = MediaPlayer.create(getBaseContext(), Uri.fromFile(musicFile));
            mMediaPlayer.setOnCompletionListener(this);
            if(!isSended){
                intent.putExtra("music_state", 500);
                sendOrderedBroadcast(intent, null);
            }
            isSended = false;
            
            mMediaPlayer.start();
            // Records the loaded position so a later play() at the same position resumes instead
            // of reloading.
            cntIndex= MyApplication.getCntSongList().getCntPosition();
        } catch (Exception e) {
            // Any failure treats the cached file as bad: it is deleted, and the repeated play()
            // finds it missing and downloads it again.
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
            }
            musicFile.delete();
            play();
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        next();
    }

    /**
     * Created without a Looper argument, so its messages are handled on the thread that constructs
     * the service.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 67:
                    // Stores the fetched list as entry 2 of the music type list, and makes it the
                    // current list only when none is set yet.
                    MyApplication.getmMusicTypeList().get(2).songList = (LoopList) msg.obj;
                    LoopList<MusicSongBean> mDatas = (LoopList<MusicSongBean>) msg.obj;
                    if (MyApplication.getCntSongList() == null) {
                        MyApplication.setCntSongList(mDatas);
                    }
                    // Starts playback only when no player exists yet, at a random position from 1
                    // to size-1: for size 10, Math.random()*9 truncates to 0..8, and adding 1
                    // gives 1..9.
                    if (MyApplication.getmService().getmMediaPlayer() == null) {
                        int index = 1 + (int) (Math.random() * (MyApplication.getCntSongList().size() - 1));
                        MyApplication.getCntSongList().setCntPosition(index);
                        MyApplication.getmService().play();
                    }
                    break;

                case 68:
                    // Retries the song list fetch with the same arguments.
                    new GetSongThread(mHandler, 67, 68, 11).start();
                    break;

                case 73:
                    // Plays only if the finished download's path equals the current song's cache
                    // path, so a download for a song already skipped past does not interrupt
                    // playback.
                    String fileName = (String) msg.obj;
                    String[] tmp = MyApplication.getCntSongList()
                            .get(MyApplication.getCntSongList().getCntPosition()).song_id
                            .split("/");
                    String finalfileName = tmp[tmp.length - 1].split("\\?")[0];
                    File songFile = new File(MyApplication.getmSongCacheDirPath(), finalfileName);
                    String filePath = songFile.getAbsolutePath();
                    if (filePath.equals(fileName)) {
                        play();
                    }
                    break;
                case 74:
                    Toast.makeText(getApplication(), "歌曲缓存失败...", Toast.LENGTH_SHORT).show();
                    break;
            }

        };
    };

    // get || set
    public void setGetNearbyUsersEnable(boolean isEnable) {
        // Requires setNearbyQuery to have run first, because the task is created there.
        mGetNearbyUsersTimerTask.setEnable(isEnable);
    }
    
    /**
     * Returns the task built by the latest start(), so callers reach the instance the timer is
     * running.
     */
    public GetFriendReqTimerTask getmGetFriendRequestTimerTask() {
        return mGetFriendRequestTimerTask;
    }
    
    public GetMsgWithUnreadComTimerTask getmGetMsgWithUnreadComTimerTask() {
        return mGetMsgWithUnreadComTimerTask;
    }
    public GetDisobeyRecordTimerTask getmGetDisobeyRecordTimerTask() {
        return mGetDisobeyRecordTimerTask;
    }
    

}
