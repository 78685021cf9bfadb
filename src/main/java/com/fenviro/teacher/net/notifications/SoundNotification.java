/*
 * Plays the message and system alert sounds through one shared static SoundPool. The pool is built
 * lazily on the first playSound: init loads both raw sounds, and a load callback marks them ready.
 * Each play then runs on its own thread, which waits for that flag before playing. release drops
 * the pool and clears every flag, so the next playSound builds it again.
 */
package com.fenviro.teacher.net.notifications;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.message.MessageConst;
import com.fenviro.teacher.util.Utils;

/**
 * 声音通知（系统和消息）
 * 
 */
public class SoundNotification {

    private static SoundPool mSoundPool = null;
    
    /**
     * Captured once in init as a ratio of the music stream volume; later volume changes are not
     * picked up until release and a new init.
     */
    private static float volume;
    
    /**
     * Set when loading has not finished after about ten seconds; after that, every play is skipped
     * until release clears it.
     */
    private static boolean isInitFailure = false;

    private static boolean isInitialized = false;

    /**
     * Set by the first load callback for either sample, whatever its status.
     */
    private static boolean isLoadCompleted = false;
    
    private static int soundId_msg;
    
    private static int soundId_system;

    /**
     * 初始化声音资源
     */
    public synchronized static void init(Context context) {
        try {
            volume = getSystemVolume(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SoundPool.Builder builder = new SoundPool.Builder();
                builder.setMaxStreams(2);
                AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
                attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                builder.setAudioAttributes(attrBuilder.build());
                mSoundPool = builder.build();
            }
            else {
                mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
            }
            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    isLoadCompleted = true;
                }
            });
            soundId_msg = mSoundPool.load(context, R.raw.msg, 5);
            soundId_system = mSoundPool.load(context, R.raw.system, 5);
            // Set only if nothing above threw, so a failed init is retried on the next playSound.
            isInitialized = true;
        } catch (Throwable e) {
        }
    }

    /**
     * 在新线程中播放声音，类型为通知类型（-1 系统，0 消息）
     */
    public synchronized static void playSound(final Context context, final int type) {
        if (!isInitialized) {
            init(context);
        }
        if (mSoundPool != null && !isInitFailure) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    int count = 0;
                    // Polls every 100 ms and gives up after the 101st check, about ten seconds in
                    // total.
                    while (!isLoadCompleted) {
                        Utils.sleep(100);
                        if (count++ >= 100) {
                            isInitFailure = true;
                            return;
                        }
                    }
                    try {
                        int soundId = 0;
                        // SOUND_SYSTEM and SOUND_MESSAGE pick the two loaded samples; any other
                        // type leaves soundId at 0.
                        switch (type) {
                            case MessageConst.SOUND_SYSTEM:
                                soundId = soundId_system;
                                break;
                            case MessageConst.SOUND_MESSAGE:
                                soundId = soundId_msg;
                                break;
                        }
                        mSoundPool.play(soundId, volume, volume, 0, 0, 1);
                    } catch (Throwable e) {
                    }
                }
            }.start();
        }
    }

    /**
     * 获取系统音量
     */
    public static float getSystemVolume(Context context) {
        float volume = 1;
        try {
            AudioManager am = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
            if (am != null) {
                float current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                float max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Current over maximum, for example 7 of 15 gives about 0.47.
                volume = current / max;
            }
        } catch (Throwable e) {
        }
        // Any ratio outside 0 to 1 falls back to full volume.
        if (volume < 0 || volume > 1) {
            volume = 1;
        }
        return volume;
    }

    public static void release() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        isInitialized = false;
        isLoadCompleted = false;
        isInitFailure = false;
    }
}
