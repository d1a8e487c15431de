/*
 * Robolectric tests of MainActivity's keys, choosers, metronome, sound library and teardown.
 * Before each test, chooseDefaults resets SharedMemory to song 0, auto scroll, sound 0 and tempo
 * 80, and clears AudioTrackShadow's kept writes; launch then starts the activity, which reads
 * those values. Helpers send touches to key views, reach MusicLibrary's SoundPool through its
 * shadow, find threads by the class whose run() is on their stack, and wait for the first audio
 * write. PlayTest reuses launch, touch, soundPool and threadsIn.
 */
package quasavo.com.pianolessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import quasavo.com.pianolessons.util.AudioTrackUtil;
import quasavo.com.pianolessons.util.MusicLibrary;
import quasavo.com.pianolessons.util.SharedMemory;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A singleton that outlives each test, which is why chooseDefaults resets it every time.
     */
    private final SharedMemory memory = SharedMemory.getInstance();

    @Before
    public void chooseDefaults() {
        memory.setMusicId(0);
        memory.setPlayMode(SharedMemory.MUSIC_PLAY_MODE.eAutoScroll);
        memory.setSoundId(0);
        memory.setTempo(80);
        // WRITES is static and keeps at most 64 writes, so an earlier test's writes would
        // otherwise fill it and hide this test's.
        AudioTrackShadow.WRITES.clear();
    }

    /**
     * Idling the main looper runs posted work, such as spinner selection callbacks, before the
     * test asserts.
     */
    static MainActivity launch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Sends the event to the key view itself, so it reaches MainActivity's onTouch as a real touch
     * would.
     */
    static void touch(MainActivity activity, int keyId, int action) {
        long now = SystemClock.uptimeMillis();
        activity.findViewById(keyId).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    /**
     * Reads MusicLibrary's private mSoundPool field by reflection, so renaming that field breaks
     * every test that uses this helper.
     */
    static ShadowSoundPool soundPool() {
        return shadowOf((SoundPool) ReflectionHelpers.getField(MusicLibrary.getInstanse(), "mSoundPool"));
    }

    /** The threads that are in the class's run(). */
    static List<Thread> threadsIn(String className) {
        List<Thread> found = new ArrayList<>();
        Thread.getAllStackTraces().forEach((thread, frames) -> {
            for (StackTraceElement frame : frames) {
                if (frame.getClassName().equals(className) && frame.getMethodName().equals("run")) {
                    found.add(thread);
                }
            }
        });
        return found;
    }

    /**
     * Polls 200 times, 10 ms apart, so it waits about 2 s. If nothing was written by then, get(0)
     * throws and the test fails.
     */
    static short[] awaitWrite() throws InterruptedException {
        for (int i = 0; i < 200 && AudioTrackShadow.WRITES.isEmpty(); i++) {
            Thread.sleep(10);
        }
        return AudioTrackShadow.WRITES.get(0);
    }

    @Test
    public void pianoKeyPlaysItsSampleAndABusyKeyboardPlaysNothing() {
        MainActivity activity = launch();
        int[] keys = {R.id.buttonC1, R.id.buttonD1, R.id.buttonE1, R.id.buttonF1};
        for (int key : keys) {
            touch(activity, key, MotionEvent.ACTION_DOWN);
        }
        assertTrue(soundPool().wasResourcePlayed(R.raw.piano_92_c6));
        assertTrue(soundPool().wasResourcePlayed(R.raw.piano_92_f6));

        touch(activity, R.id.buttonG1, MotionEvent.ACTION_DOWN);
        assertFalse(soundPool().wasResourcePlayed(R.raw.piano_92_g6));

        touch(activity, R.id.buttonC1, MotionEvent.ACTION_UP);
        touch(activity, R.id.buttonG1, MotionEvent.ACTION_DOWN);
        assertTrue(soundPool().wasResourcePlayed(R.raw.piano_92_g6));
    }

    @Test
    public void beepKeyWritesItsToneToAnAudioTrack() throws InterruptedException {
        // Sound id 1 is the beep instrument, as the chooser test shows ("Beep" at position 1).
        memory.setSoundId(1);
        MainActivity activity = launch();
        touch(activity, R.id.buttonA1, MotionEvent.ACTION_DOWN);
        short[] written = awaitWrite();
        touch(activity, R.id.buttonA1, MotionEvent.ACTION_CANCEL);

        // Each frame is two equal shorts, left and right. For example, frame 5 expects
        // sin(2π·440·5/8000) = sin(0.55π) ≈ 0.988 of Short.MAX_VALUE.
        for (int frame = 0; frame < written.length / 2; frame++) {
            short expected = (short) (Math.sin(2.0 * Math.PI * 440.0 * frame / 8000) * Short.MAX_VALUE);
            assertEquals(expected, written[2 * frame]);
            assertEquals(expected, written[2 * frame + 1]);
        }

        // fast presses reuse each voice at once; the held key's voice then fills its ring alone
        for (int i = 0; i < 100; i++) {
            touch(activity, R.id.buttonA1, MotionEvent.ACTION_DOWN);
            touch(activity, R.id.buttonA1, MotionEvent.ACTION_UP);
        }
        touch(activity, R.id.buttonC1, MotionEvent.ACTION_DOWN);
        Thread.sleep(200);
        // Only the held C's oscillator thread should still be running.
        assertEquals(1, threadsIn(AudioTrackUtil.class.getName() + "$OscRunnableImp").size());
        touch(activity, R.id.buttonC1, MotionEvent.ACTION_UP);
    }

    @Test
    public void choosersStartAtTheCurrentValuesAndSetThem() {
        memory.setMusicId(2);
        memory.setPlayMode(SharedMemory.MUSIC_PLAY_MODE.ePracticePlay);
        memory.setSoundId(1);
        memory.setTempo(120);
        MainActivity activity = launch();
        Spinner song = activity.findViewById(R.id.songChooser);
        Spinner mode = activity.findViewById(R.id.modeChooser);
        Spinner instrument = activity.findViewById(R.id.instrumentChooser);
        Spinner tempo = activity.findViewById(R.id.tempoChooser);
        assertEquals("Sharps and Flats", song.getSelectedItem().toString());
        assertEquals("Practice", mode.getSelectedItem());
        assertEquals("Beep", instrument.getSelectedItem());
        assertEquals(120, tempo.getSelectedItem());
        for (int i = 0; i < tempo.getCount(); i++) {
            assertTrue((Integer) tempo.getItemAtPosition(i) > 0);
        }

        song.setSelection(1);
        // Mode position 3 is eGamePlay and instrument position 2 is stored as sound id 2; the idle
        // below delivers the selection callbacks.
        mode.setSelection(3);
        instrument.setSelection(2);
        tempo.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, memory.getMusicId());
        assertEquals(SharedMemory.MUSIC_PLAY_MODE.eGamePlay, memory.getPlayMode());
        assertEquals(2, memory.getSoundId());
        assertEquals(tempo.getItemAtPosition(0), memory.getTempo());
    }

    @Test
    public void metronomeClicksAtTheChosenTempoUntilSwitchedOff() throws InterruptedException {
        memory.setTempo(240);
        MainActivity activity = launch();
        CompoundButton metronome = activity.findViewById(R.id.metronomeToggle);
        metronome.setChecked(true);
        awaitWrite();
        Thread.sleep(100);
        short[][] clicks = AudioTrackShadow.WRITES.toArray(new short[0][]);
        metronome.setChecked(false);
        Thread.sleep(50);
        AudioTrackShadow.WRITES.clear();
        Thread.sleep(100);
        assertTrue(AudioTrackShadow.WRITES.isEmpty());

        List<Integer> silenceStarts = new ArrayList<>();
        // frame counts across all writes, so a silent run split between two writes still counts.
        int frame = 0;
        int silent = 0;
        for (short[] written : clicks) {
            for (int i = 0; i < written.length; i += 2, frame++) {
                silent = written[i] == 0 ? silent + 1 : 0;
                // Testing for exactly 20 records each run once, at its start, however long the run
                // lasts.
                if (silent == 20) {
                    silenceStarts.add(frame - 19);
                }
            }
        }
        // More than three run starts gives at least three intervals to check.
        assertTrue(silenceStarts.size() > 3);
        for (int i = 1; i < silenceStarts.size(); i++) {
            // 240 beats a minute at 8000 frames a second: a click every 2000 frames
            assertEquals(2000, silenceStarts.get(i) - silenceStarts.get(i - 1));
        }
    }

    @Test
    public void soundLibraryPlaysSilentWhenMutedAndLoopsMusic() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The library reads this preference, under these names as they stand, and plays at zero
        // volume when it is true.
        context.getSharedPreferences("TetrisInformation", Context.MODE_PRIVATE)
                .edit().putBoolean("SoudMute", true).commit();
        MainActivity activity = launch();
        touch(activity, R.id.buttonE1, MotionEvent.ACTION_DOWN);
        ShadowSoundPool.Playback played = soundPool().getResourcePlaybacks(R.raw.piano_92_e6).get(0);
        assertEquals(0f, played.leftVolume, 0f);
        assertEquals(0f, played.rightVolume, 0f);

        // Registers the c7 resource's URI so that ShadowMediaPlayer can prepare it; the create
        // listener collects each player made.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + activity.getPackageName() + "/" + R.raw.piano_92_c7), new ShadowMediaPlayer.MediaInfo());
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((MediaPlayer created, ShadowMediaPlayer shadow) -> players.add(created));
        MusicLibrary music = MusicLibrary.getInstanse();
        music.playMusic(activity, R.raw.piano_92_c7);
        assertTrue(players.get(0).isLooping());
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(0f, player.getLeftVolume(), 0f);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        music.pauseMusic();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        music.playMusic();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // a second track ends the first, so that one loops at a time
        music.playMusic(activity, R.raw.piano_92_c7);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        music.stopMusic();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void destroyReleasesEveryKeysAudioTrack() {
        // With the beep instrument, each voice holds an AudioTrack.
        memory.setSoundId(1);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Object keyAudio = ReflectionHelpers.getField(app.get(), "mKeyAudio");
        List<AudioTrack> tracks = new ArrayList<>();
        // The tracks are read by reflection before any play, so the check covers idle voices as
        // well as the one that sounds.
        for (Object pack : (Queue<?>) ReflectionHelpers.getField(keyAudio, "mQueue")) {
            tracks.add(ReflectionHelpers.getField(pack, "mAudioTrack"));
        }
        // one key sounds, the others idle
        touch(app.get(), R.id.buttonA1, MotionEvent.ACTION_DOWN);
        app.pause().stop().destroy();
        // Four voices, one for each of MainActivity's KEY_VOICES.
        assertEquals(4, tracks.size());
        for (AudioTrack track : tracks) {
            assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        }
    }
}
