/*
 * Process-wide singleton holding the selected sound id, music id, tempo, unlock time and play mode
 * as plain fields with getters and setters, so any screen can read what another set.
 */
package quasavo.com.pianolessons.util;

public class SharedMemory {
	private int soundId = 0;
	private int musicId = 0;
    /**
     * Starts at 80 until a caller sets another tempo.
     */
    private int tempo = 80;
    private long unlockTime = 0;

    /**
     * A fresh instance begins in auto-scroll mode.
     */
    private MUSIC_PLAY_MODE playMode = MUSIC_PLAY_MODE.eAutoScroll;

    public enum MUSIC_PLAY_MODE {
        eAutoScroll,
        eAutoScrollNoSound,
        ePracticePlay,
        eGamePlay,
    };

	private static SharedMemory mInstance = new SharedMemory();
	private SharedMemory() {}

	public int getSoundId() {
		return soundId;
	}

	public void setSoundId(int _id) {
		soundId = _id;
	}

    public static SharedMemory getInstance() {
        return mInstance;
    }

    public int getMusicId() {
		return musicId;
	}

	public void setMusicId(int _id) {
		musicId = _id;
	}

    public int getTempo() {
        return tempo;
    }

    public void setTempo(int _tempo) {
        tempo = _tempo;
    }

    public MUSIC_PLAY_MODE getPlayMode() { return playMode; }
    public void setPlayMode(MUSIC_PLAY_MODE _mode) { playMode = _mode; }

    public void setUnlockTime(long _time) { unlockTime = _time; }
    public long getUnlockTime() { return unlockTime; }
}
