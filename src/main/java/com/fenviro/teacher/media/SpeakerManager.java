package com.fenviro.teacher.media;

import android.media.MediaRecorder;
import android.os.SystemClock;

import com.fenviro.teacher.net.http.UserDataUtils;
import com.fenviro.teacher.util.DateTimeUtils;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.FileUtils;

import java.io.File;

/**
 * 录制语音，文件保存在当前用户的data/speaks目录下
 */
public class SpeakerManager {

    private MediaRecorder mRecorder;

    private File mSoundFile;

    // 录音开始和结束的时间(毫秒)
    private long startTime;
    private long stopTime;

    public SpeakerManager() {
    }

    /**
     * 开始录音。没有目录或者无法录音时，getSoundFile返回null
     */
    public void start() {
        startTime = SystemClock.elapsedRealtime();
        stopTime = startTime;

        File dir = UserDataUtils.getUserDirFrom(UserDataUtils.DIR_SPEAKS);
        if (dir == null) {
            return;
        }

        // 时间戳命名
        mSoundFile = new File(dir, "SPK_" + DateTimeUtils.makeTimestamp() + ".amr");
        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mSoundFile.getAbsolutePath());
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            // 没有录音权限或者麦克风被占用
            Dbg.error("SpeakerManager", e);
            releaseRecorder();
            FileUtils.deleteFile(mSoundFile);
            mSoundFile = null;
        }
    }

    /**
     * 停止录音。时间太短的录音文件会被删除
     */
    public void stop() {
        stopTime = SystemClock.elapsedRealtime();
        if (mRecorder != null) {
            boolean isOk = true;
            try {
                mRecorder.stop();
            } catch (Exception e) {
                // 录音时间太短时stop会抛出异常，文件无效
                Dbg.error("SpeakerManager", e);
                isOk = false;
            }
            releaseRecorder();

            if (!isOk || isTimeTooShort()) {
                FileUtils.deleteFile(mSoundFile);
                mSoundFile = null;
            }
        }
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            try {
                mRecorder.release();
            } catch (Exception e) {
            }
            mRecorder = null;
        }
    }

    /**
     * 录音时间是否小于1秒
     */
    public boolean isTimeTooShort() {
        return stopTime - startTime < 1000;
    }

    public File getSoundFile() {
        return mSoundFile;
    }

    /**
     * 录音时长(秒)
     */
    public long getSoundTime() {
        return (stopTime - startTime) / 1000;
    }
}
