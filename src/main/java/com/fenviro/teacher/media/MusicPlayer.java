package com.fenviro.teacher.media;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.fenviro.teacher.util.Dbg;

import java.io.File;

/**
 * 播放语音文件。每次play都新建一个MediaPlayer，stop时释放。
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private MediaPlayer mPlayer;

    private OnPlayCallback onPlayCallback;

    public MusicPlayer() {
    }

    /**
     * 播放文件，正在播放的会先停止。打开失败时回调code为-1
     */
    public void play(File file) {
        stop();
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setDataSource(file.getAbsolutePath());
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            Dbg.error("MusicPlayer", e);
            if (onPlayCallback != null) {
                onPlayCallback.onStateChanged(mPlayer, -1);
            }
        }
    }

    public void stop() {
        if (mPlayer != null) {
            try {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
            } catch (Exception e) {
                Dbg.error("MusicPlayer", e);
            }
            mPlayer = null;
        }
    }

    public boolean isPlaying() {
        try {
            return mPlayer != null && mPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    public void release() {
        stop();
    }

    public void setOnPlayCallback(OnPlayCallback onPlayCallback) {
        this.onPlayCallback = onPlayCallback;
    }

    // 播放完成
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (onPlayCallback != null) {
            onPlayCallback.onStateChanged(mp, 0);
        }
    }

    // 播放出错
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (onPlayCallback != null) {
            onPlayCallback.onStateChanged(mp, -1);
        }
        return true;
    }

    /**
     * code: 0 播放完成, -1 播放出错
     */
    public interface OnPlayCallback {
        void onStateChanged(MediaPlayer player, int code);
    }
}
