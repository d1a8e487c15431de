/*
 * Plays short sound effects through a SoundPool and one looping background track through a
 * MediaPlayer, behind a single shared instance. setup must run first: it builds the pool, loads
 * each raw resource, records its sound id by resource id, and sets volumes from the saved mute
 * flag. playSE records the stream id of each play by resource id, and stopSE, pauseSE and resumeSE
 * look that id up. teardown stops those streams, unloads every sound and releases the pool.
 */
package quasavo.com.pianolessons.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MusicLibrary {
    private SoundPool mSoundPool;
    /**
     * Maps a resource id to the sound id that load returned.
     */
    private Map<Integer, Integer> mSoundPoolMap = new HashMap<>();
    /**
     * Maps a resource id to the stream id of its latest play. A later play of the same resource
     * replaces the entry, so only that newest stream can be stopped, paused or resumed.
     */
    private Map<Integer, Integer> mSoundPoolPlayMap = new HashMap<>();
    private float mVolume = 1.0f;
    private float mMusicVolume = 1.0f;

    private MediaPlayer mPlayer = null;

    static final MusicLibrary mInstanse = new MusicLibrary();

    public static MusicLibrary getInstanse() {
        return mInstanse;
    }

    public void setup(Context context, int[] resIds) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            mSoundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(resIds.length)
                    .build();
        } else {
            mSoundPool = new SoundPool(resIds.length, AudioManager.STREAM_MUSIC, 0);
        }
        for (int resId : resIds) {
            // load returns at once, and the sound may still be loading when it is first played.
            int soundId = mSoundPool.load(context, resId, 1);
            mSoundPoolMap.put(resId, soundId);
        }
        mSoundPoolPlayMap.clear();
        setMuteState(context);
    }

    public void setMuteState(Context context) {
        if (getSoundMute(context)) {
            mVolume = 0f;
            mMusicVolume = 0f;
        } else {
            mVolume = 1.0f;
            mMusicVolume = 1.0f;
        }
    }

    /**
     * Only plays started afterwards use the new volume.
     */
    public void setSEVolume(float seVolume) {
        mVolume = seVolume;
    }

    public void playSE(int resourceId, int loop, float rate) {
        Integer soundId = mSoundPoolMap.get(resourceId);
        if (soundId != null) {
            // Resource ids that setup never loaded are ignored.
            int playId = mSoundPool.play(soundId, mVolume, mVolume, 0, loop, rate);
            mSoundPoolPlayMap.put(resourceId, playId);
        }
    }

    public void playSE(int resourceId) {
        playSE(resourceId, 0, 1.0f);
    }

    public void stopSE(int resourceId) {
        Integer playId = mSoundPoolPlayMap.get(resourceId);
        if (playId != null) {
            // Once the entry is removed, a later pauseSE or resumeSE for this resource does
            // nothing.
            mSoundPoolPlayMap.remove(resourceId);
            mSoundPool.pause(playId);
            mSoundPool.stop(playId);
        }
    }

    /**
     * The entry is kept so that resumeSE can still find the stream.
     */
    public void pauseSE(int resourceId) {
        Integer playId = mSoundPoolPlayMap.get(resourceId);
        if (playId != null) {
            mSoundPool.pause(playId);
        }
    }

    public void resumeSE(int resourceId) {
        Integer playId = mSoundPoolPlayMap.get(resourceId);
        if (playId != null) {
            mSoundPool.resume(playId);
        }
    }

    public void playMusic(Context context, int resId) {
        // Ends a track that still plays, so that only the new one loops.
        stopMusic();
        mPlayer = MediaPlayer.create(context, resId);
        mPlayer.setLooping(true);
        // The volume is read once here, so setMusicVolume affects only tracks started later.
        mPlayer.setVolume(mMusicVolume, mMusicVolume);
        mPlayer.start();
    }

    public void setMusicVolume(float vol) {
        mMusicVolume = vol;
    }

    public void stopMusic() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void pauseMusic() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    /**
     * Resumes the current player after pauseMusic. It needs a player from playMusic(Context, int)
     * that stopMusic has not released.
     */
    public void playMusic() {
        mPlayer.start();
    }

    public void teardown() {
        // stopSE removes entries, so iterate over a copy of the keys
        for (Integer key : new ArrayList<>(mSoundPoolPlayMap.keySet())) {
            stopSE(key);
        }
        mSoundPoolPlayMap.clear();

        // Each loaded sound is unloaded before the pool is released, and setup must run again
        // before any further effects can play.
        for (Integer key : mSoundPoolMap.keySet()) {
            mSoundPool.unload(mSoundPoolMap.get(key));
        }
        mSoundPoolMap.clear();
        mSoundPool.release();
    }

    private boolean getSoundMute(Context context) {
        // A missing flag counts as not muted.
        SharedPreferences pref = context.getSharedPreferences("TetrisInformation", Context.MODE_PRIVATE);
        return pref.getBoolean("SoudMute", false);
    }
}
