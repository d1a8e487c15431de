/*
 * Plays a note sequence on a background worker, sounding each key through an audio helper and
 * telling a listener which button to light. play() checks the pack, sets the playback flag and
 * submits one task; the task waits on a shared latch, then sounds, marks and silences each note in
 * turn on a wall-clock schedule. stop() clears that flag, tears down the audio and shuts the
 * executor, so it relies on play() having created mService first. The listener is called from the
 * worker thread, not the caller's.
 */
package quasavo.com.pianolessons.util;

import quasavo.com.pianolessons.R;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MusicPlaybackController {
    private IMusicPlaybackListener mListener;
    private static final HashMap<String, Integer> NOTE_MAP = new HashMap<>();
    static {
        // Sharp and flat spellings of a black key share one button id (CS and DF both give
        // buttonCS). "R" is a rest and maps to -1.
        NOTE_MAP.put("C1",R.id.buttonC1);
        NOTE_MAP.put("CS",R.id.buttonCS); NOTE_MAP.put("DF",R.id.buttonCS);
        NOTE_MAP.put("D1",R.id.buttonD1);
        NOTE_MAP.put("DS",R.id.buttonDS); NOTE_MAP.put("EF",R.id.buttonDS);
        NOTE_MAP.put("E1",R.id.buttonE1);
        NOTE_MAP.put("F1",R.id.buttonF1);
        NOTE_MAP.put("FS",R.id.buttonFS); NOTE_MAP.put("GF",R.id.buttonFS);
        NOTE_MAP.put("G1",R.id.buttonG1);
        NOTE_MAP.put("GS",R.id.buttonGS); NOTE_MAP.put("AF",R.id.buttonGS);
        NOTE_MAP.put("A1",R.id.buttonA1);
        NOTE_MAP.put("AS",R.id.buttonAS); NOTE_MAP.put("BF",R.id.buttonAS);
        NOTE_MAP.put("B1",R.id.buttonB1);
        NOTE_MAP.put("C2",R.id.buttonC2);
        NOTE_MAP.put("R",-1);
    }

    private AudioTrackUtil mAudio = new AudioTrackUtil(1);

    /**
     * Names missing from the map, like "R", yield -1, which the play loop treats as a rest with no
     * sound.
     */
    public static int getSoundIdOrRest(String _noteName) {
        Integer id = NOTE_MAP.get(_noteName);
        return id==null ? -1 : id;
    }

    public MusicPlaybackController(IMusicPlaybackListener _listener) {
        mListener = _listener;
    }

    /**
     * Each call builds a fresh single-thread executor; sequence and times must be the same length
     * or it throws before any state changes.
     */
    public void play(final MusicData.MusicPack pack) {
        if (pack.sequence.length != pack.times.length) {
            throw new IllegalArgumentException(String.format("sequence:%d, times:%d", pack.sequence.length, pack.times.length));
        }

        mIsPlayback = true;
        mService = Executors.newFixedThreadPool(1);
        mService.submit(new Runnable() {
            MusicData.MusicPack mPack;
            int musicRate;

            Runnable set(MusicData.MusicPack _pack) { mPack = _pack; return this; }

            @Override
            public void run() {
                // Milliseconds per beat: tempo 120 gives 500.
                musicRate = 60000 / mPack.tempo;

                // The worker counts the shared latch down and then waits on it before the first
                // note.
                CountDownLatchUtil.getInstance().countDown();
                CountDownLatchUtil.getInstance().await();

                long begin = System.currentTimeMillis();
                for (int iSeq=0; mIsPlayback && iSeq<mPack.sequence.length; iSeq++) {
                    final int id = getSoundIdOrRest(mPack.sequence[iSeq]);
                    if (id != -1 && !mPack.mute) {
                        mAudio.put(id); // 音を鳴らす
                    }
                    // Sent for rests too, with id -1.
                    mListener.notifyButtonId(true, id); // 画面を更新する

                    // The absolute value is used, so a negative time lasts as long as a positive
                    // one.
                    float scoreTimeAbs = Math.abs(mPack.times[iSeq].floatValue());
                    // The sound is held for half the note: tempo 120 with time 1.0 holds it until
                    // 250 ms after begin, then the note ends at 500 ms.
                    long elapse = ((long)(musicRate*0.5f*scoreTimeAbs)) + begin - System.currentTimeMillis();
                    if (0 < elapse) {
                        try { Thread.sleep( elapse ); } catch(InterruptedException e){ e.printStackTrace();}
                    }
                    mAudio.remove(id); // 音を消す

                    elapse = ((long)(musicRate*scoreTimeAbs)) + begin - System.currentTimeMillis();
                    if (0 < elapse) {
                        try { Thread.sleep( elapse ); } catch(InterruptedException e){ e.printStackTrace();}
                        // After an on-time sleep the schedule restarts from now.
                        begin = System.currentTimeMillis();
                    } else{
                        // When behind schedule, elapse is negative, so the next note's start is
                        // pulled earlier by the overrun to catch up.
                        begin = System.currentTimeMillis() + elapse;
                    }
                }
                // Runs after the last note or after stop() ends the loop, telling the listener
                // nothing is set.
                mListener.notifyButtonId(false, -1); // 画面を更新する

            }
        }.set(pack));
    }
    public void stop() {
        mIsPlayback = false;
        mAudio.teardown();
        mService.shutdown();
    }

    /**
     * Written by stop() on the caller's thread and read by the worker loop, hence volatile.
     */
    private volatile boolean mIsPlayback;
    private ExecutorService mService;

    public enum GameEvaluationType {
        ePerfect,
        eGreat,
        eGood,
        eBad,
    }

    public interface IMusicPlaybackListener{
        void notifyScrollEnd();
        void notifyButtonId(boolean isSet, int buttonId);
        void notifyGameEvaluation(GameEvaluationType e);
    }
}
