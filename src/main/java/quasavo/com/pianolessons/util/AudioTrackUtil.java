/*
 * Plays up to a fixed number of notes at once for keyboard buttons. Each note either starts a
 * recorded sample through MusicLibrary or synthesizes sine tones into an AudioTrack. A static list
 * holds one instrument per sound choice, and each instrument maps a button id to a SoundStructure.
 * The constructor fills a queue of idle AudioTrackPacks: put takes one, binds it to the key and
 * starts the note, and remove stops it and returns it to the queue. For a synthesized note,
 * OscRunnableImp fills a ring of ten buffers on one pool and RunnableImp writes them to the track
 * on the other, and both loop while the pack's mIsContinuous flag stays true.
 */
package quasavo.com.pianolessons.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import quasavo.com.pianolessons.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AudioTrackUtil {

    /**
     * At 8000 Hz one frame index in OscRunnableImp is 1/8000 second, and the highest frequency the
     * sine can carry is 4000 Hz.
     */
    private static final int SAMPLE_RATE_HZ = 8000;
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_OUT_STEREO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * The static block fills this once, in the order piano, beep, organ. When a note starts,
     * SharedMemory's sound id is used directly as an index into this list.
     */
    private static final ArrayList<Instrument> INSTRUMENT_LIST = new ArrayList<>();

    static {
        // Piano keys play recorded samples whose raw resource ids go to MusicLibrary, which sounds
        // them only if its setup loaded those ids.
        SparseArray<SoundStructure> array = new SparseArray<>();
        array.put(R.id.buttonC1, new SoundStructure(R.raw.piano_92_c6));
        array.put(R.id.buttonCS, new SoundStructure(R.raw.piano_92_c6_sharp));
        array.put(R.id.buttonD1, new SoundStructure(R.raw.piano_92_d6));
        array.put(R.id.buttonDS, new SoundStructure(R.raw.piano_92_d6_sharp));
        array.put(R.id.buttonE1, new SoundStructure(R.raw.piano_92_e6));
        array.put(R.id.buttonF1, new SoundStructure(R.raw.piano_92_f6));
        array.put(R.id.buttonFS, new SoundStructure(R.raw.piano_92_f6_sharp));
        array.put(R.id.buttonG1, new SoundStructure(R.raw.piano_92_g6));
        array.put(R.id.buttonGS, new SoundStructure(R.raw.piano_92_g6_sharp));
        array.put(R.id.buttonA1, new SoundStructure(R.raw.piano_92_a6));
        array.put(R.id.buttonAS, new SoundStructure(R.raw.piano_92_a6_sharp));
        array.put(R.id.buttonB1, new SoundStructure(R.raw.piano_92_b6));
        array.put(R.id.buttonC2, new SoundStructure(R.raw.piano_92_c7));
        INSTRUMENT_LIST.add(new Instrument(R.string.instrument_piano, array));

        array = new SparseArray<>();
        // Beep uses one harmonic at full weight, a pure sine. The thirteen keys run from 261.62558
        // to 523.25116 Hz, and each step up multiplies by about 1.0595, so the last is exactly
        // double the first.
        array.put(R.id.buttonC1, new SoundStructure(261.62558f, new Integer[]{1}, new Float[]{1.0f}));
        array.put(R.id.buttonCS, new SoundStructure(277.183f, new Integer[]{1}, new Float[]{1.0f}));
        array.put(R.id.buttonD1, new SoundStructure(293.66476f, new Integer[]{1}, new Float[]{1.0f}));
        array.put(R.id.buttonDS, new SoundStructure(311.127f, new Integer[]{1}, new Float[]{1.0f}));
        array.put(R.id.buttonE1, new SoundStructure(329.62756f, new Integer[]{1}, new Float[]{1.0f}));
        array.put(R.id.buttonF1, new SoundStructure(349.22824f, new Integer[]{1}, new Float[]{1.0f}));
        array.put(R.id.buttonFS, new SoundStructure(369.994f, new Integer[]{1}, new Float[]{1.0f}));
        array.put(R.id.buttonG1, new SoundStructure(391.99423f, new Integer[]{1}, new Float[]{1.0f}));
        array.put(R.id.buttonGS, new SoundStructure(415.305f, new Integer[]{1}, new Float[]{1.0f}));
        array.put(R.id.buttonA1, new SoundStructure(440.0f, new Integer[]{1}, new Float[]{1.0f}));
        array.put(R.id.buttonAS, new SoundStructure(466.164f, new Integer[]{1}, new Float[]{1.0f}));
        array.put(R.id.buttonB1, new SoundStructure(493.8833f, new Integer[]{1}, new Float[]{1.0f}));
        array.put(R.id.buttonC2, new SoundStructure(523.25116f, new Integer[]{1}, new Float[]{1.0f}));
        INSTRUMENT_LIST.add(new Instrument(R.string.instrument_beep, array));

        array = new SparseArray<>();
        // Organ reuses the same base frequencies and adds the harmonics from getOrganTimes at the
        // weights from getOrganVolumes. Each call makes fresh arrays, so no two notes share an
        // array.
        array.put(R.id.buttonC1, new SoundStructure(261.62558f, getOrganTimes(), getOrganVolumes()));
        array.put(R.id.buttonCS, new SoundStructure(277.183f, getOrganTimes(), getOrganVolumes()));
        array.put(R.id.buttonD1, new SoundStructure(293.66476f, getOrganTimes(), getOrganVolumes()));
        array.put(R.id.buttonDS, new SoundStructure(311.127f, getOrganTimes(), getOrganVolumes()));
        array.put(R.id.buttonE1, new SoundStructure(329.62756f, getOrganTimes(), getOrganVolumes()));
        array.put(R.id.buttonF1, new SoundStructure(349.22824f, getOrganTimes(), getOrganVolumes()));
        array.put(R.id.buttonFS, new SoundStructure(369.994f, getOrganTimes(), getOrganVolumes()));
        array.put(R.id.buttonG1, new SoundStructure(391.99423f, getOrganTimes(), getOrganVolumes()));
        array.put(R.id.buttonGS, new SoundStructure(415.305f, getOrganTimes(), getOrganVolumes()));
        array.put(R.id.buttonA1, new SoundStructure(440.0f, getOrganTimes(), getOrganVolumes()));
        array.put(R.id.buttonAS, new SoundStructure(466.164f, getOrganTimes(), getOrganVolumes()));
        array.put(R.id.buttonB1, new SoundStructure(493.8833f, getOrganTimes(), getOrganVolumes()));
        array.put(R.id.buttonC2, new SoundStructure(523.25116f, getOrganTimes(), getOrganVolumes()));
        INSTRUMENT_LIST.add(new Instrument(R.string.instrument_organ, array));
    }

    /**
     * Idle packs. A pack sits either here or in mAudioTrackPackArray while its note sounds.
     */
    private Queue<AudioTrackPack> mQueue = new ArrayDeque<>();

    /**
     * Each sounding synthesized note holds one thread in each pool for as long as it plays,
     * because both of its loops run until shutdown clears mIsContinuous.
     */
    private ExecutorService mExServicePlay;
    private ExecutorService mExServiceMusicCreate;

    /**
     * Sounding packs keyed by button id, so that remove can find the pack that put started.
     */
    private SparseArray<AudioTrackPack> mAudioTrackPackArray = new SparseArray<>();

    public AudioTrackUtil(int max) {
        setup(max);
    }

    /**
     * max fixes both the number of simultaneous notes and the size of each pool, so every pack
     * taken from the queue can get both of its threads at once.
     */
    private void setup(int max) {
        Logger.d("set up audio resources.");
        mQueue.clear();
        for (int i = 0; i < max; i++) {
            mQueue.add(new AudioTrackPack());
        }

        mAudioTrackPackArray.clear();
        mExServicePlay = Executors.newFixedThreadPool(max);
        mExServiceMusicCreate = Executors.newFixedThreadPool(max);
    }

    /**
     * Silencing the sounding packs ends their loops before the pools shut down. Every pack's
     * track is released, idle or sounding.
     */
    public void teardown() {
        Logger.d("tear down audio resources.");
        for (AudioTrackPack pack : mQueue) {
            pack.mAudioTrack.release();
        }
        mQueue.clear();
        // SparseArray is walked by position, and keyAt reads each key.
        for (int i = 0; i < mAudioTrackPackArray.size(); i++) {
            int key = mAudioTrackPackArray.keyAt(i);
            AudioTrackPack pack = mAudioTrackPackArray.get(key);
            pack.shutdown();
            pack.mAudioTrack.release();
        }
        mAudioTrackPackArray.clear();
        // ExecutorService.shutdown does not wait for running tasks. The loops end because
        // pack.shutdown above has already cleared each flag.
        mExServiceMusicCreate.shutdown();
        mExServicePlay.shutdown();
    }

    /**
     * getMinBufferSize gives a byte count for 8000 Hz 16-bit stereo. The result is that count
     * divided by 32 with integer division, so a size below 32 yields 0.
     */
    public static int getMinBufferTime() {
        int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE_HZ, AUDIO_CHANNEL, AUDIO_FORMAT);
        return (minBufferSize / 32);
    }

    public static ArrayList<Instrument> getInstrument() {
        return INSTRUMENT_LIST;
    }

    /**
     * One voice: an AudioTrack plus a ring of BUFFER_SIZE sample arrays shared by one producer
     * thread and one consumer thread. Only OscRunnableImp advances mBufferIndex and only
     * RunnableImp advances mPlayIndex. Equal indices mean the ring is empty, and the producer
     * stops one slot short of mPlayIndex, so at most nine slots hold unplayed data.
     */
    class AudioTrackPack {
        final int BUFFER_SIZE = 10;

        short[] mAudioBuffers;
        AudioTrack mAudioTrack;
        short[][] mBuffer;
        int mId;
        int mBufSize;

        volatile int mBufferIndex;
        volatile int mPlayIndex;

        volatile boolean mIsContinuous;

        /** The last note's loops, which must have ended before the pack plays again. */
        Future<?> mOscFuture;
        Future<?> mPlayFuture;

        SoundStructure mSoundStructure;

        AudioTrackPack() {
            // The track's buffer and each ring slot are sized from the same minimum, and each slot
            // holds interleaved left and right samples.
            mBufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE_HZ, AUDIO_CHANNEL, AUDIO_FORMAT);
            mAudioBuffers = new short[mBufSize];
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE_HZ,
                    AUDIO_CHANNEL, AUDIO_FORMAT, mBufSize, AudioTrack.MODE_STREAM);
            mBuffer = new short[BUFFER_SIZE][mBufSize];
        }

        /**
         * The index reset and mIsContinuous must be set before the runnables are submitted.
         * Otherwise the loops could see the previous note's state or exit at once. The previous
         * note's loops, which shutdown has ended, are waited for first, so that they cannot run on
         * beside the new pair.
         */
        void submit(int id) {
            try {
                if (mPlayFuture != null) {
                    mOscFuture.get();
                    mPlayFuture.get();
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
            mId = id;
            mIsContinuous = true;
            // The instrument is read when the note starts, so changing the sound id affects only
            // later notes.
            mSoundStructure =
                    INSTRUMENT_LIST.get(SharedMemory.getInstance().getSoundId()).array.get(id);
            mBufferIndex = 0;
            mPlayIndex = 0;
            if (mSoundStructure.isFreq) {
                // Each submission creates new runnables bound to this pack, and the generator and
                // the writer run on separate pools.
                mOscFuture = mExServiceMusicCreate.submit(new OscRunnableImp().set(this));
                mPlayFuture = mExServicePlay.submit(new RunnableImp().set(this));
            } else {
                // Sampled notes use no thread, ring or track here, because MusicLibrary plays them
                // on its SoundPool.
                MusicLibrary.getInstanse().playSE(mSoundStructure.musicLibraryId);
            }
        }

        void shutdown() {
            if (mSoundStructure.isFreq) {
                // Muting before the pause silences the track at once. RunnableImp restores full
                // volume when the pack plays again.
                changeVolume(mAudioTrack, 0.0f);
                try {
                    mAudioTrack.pause();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                MusicLibrary.getInstanse().stopSE(mSoundStructure.musicLibraryId);
            }
            // Clearing the flag last ends both loops after the track is already quiet.
            mIsContinuous = false;
        }
    }

    static class SoundStructure {
        /**
         * Decides which fields matter: base, times and volumes for a synthesized tone, or
         * musicLibraryId for a sample.
         */
        boolean isFreq;
        float base;
        int musicLibraryId;
        /**
         * times[j] multiplies base to give one harmonic's frequency and volumes[j] weights that
         * harmonic, so volumes needs an entry for every element of times.
         */
        Integer[] times;
        Float[] volumes;

        SoundStructure(float base, Integer[] times, Float[] volumes) {
            this.base = base;
            this.times = times;
            this.volumes = volumes;
            isFreq = true;
        }

        SoundStructure(int musicLibraryId) {
            this.musicLibraryId = musicLibraryId;
            isFreq = false;
        }
    }

    public static class Instrument {
        /**
         * String resource id, returned by getName.
         */
        int name;
        SparseArray<SoundStructure> array;

        public int getName() {
            return name;
        }

        Instrument(int name, SparseArray<SoundStructure> array) {
            this.name = name;
            this.array = array;
        }
    }

    class RunnableImp implements Runnable {
        private AudioTrackPack mPack;

        RunnableImp set(AudioTrackPack pack) {
            mPack = pack;
            return this;
        }

        @Override
        public void run() {
            // Flushing discards samples the track still holds from the previous note, so the new
            // note starts from an empty track.
            mPack.mAudioTrack.flush();
            try {
                mPack.mAudioTrack.play();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            changeVolume(mPack.mAudioTrack, 1.0f);
            // While the ring is empty this loop spins without sleeping.
            while (mPack.mIsContinuous) {
                if (mPack.mPlayIndex != mPack.mBufferIndex) {
                    // In stream mode write blocks until the track accepts the data, which paces
                    // this loop to the playback rate.
                    mPack.mAudioTrack.write(mPack.mBuffer[mPack.mPlayIndex], 0, mPack.mBuffer[mPack.mPlayIndex].length);
                    // Advancing only after the write hands the slot back to the producer once its
                    // data is already in the track.
                    mPack.mPlayIndex = (mPack.mPlayIndex + 1) % mPack.BUFFER_SIZE;
                }
            }
        }
    }

    class OscRunnableImp implements Runnable {
        private AudioTrackPack mPack;

        OscRunnableImp set(AudioTrackPack pack) {
            mPack = pack;
            return this;
        }

        @Override
        public void run() {
            // The frame counter carries across slots, so the sine continues without a jump from
            // one slot to the next. It restarts at 0 for each note.
            int index = 0;
            while (mPack.mIsContinuous) {
                int nextBuffer = (mPack.mBufferIndex + 1) % mPack.BUFFER_SIZE;
                // A slot is filled only when advancing would not reach the player's slot.
                // Otherwise the thread waits 1 ms and tests again.
                if (nextBuffer != mPack.mPlayIndex) {
                    // バッファのデータを作成
                    for (int i = 0; i < mPack.mBuffer[mPack.mBufferIndex].length; i += 2) {
                        double sound = 0.0d;
                        int j = 0;
                        // Example: organ A at 440 Hz sums 440, 880, 1760 and 3520 Hz at weights
                        // 0.5, 0.3, 0.1 and 0.1.
                        for (Integer times : mPack.mSoundStructure.times) {
                            sound += generateSound(mPack.mSoundStructure.base * times,
                                    index) * mPack.mSoundStructure.volumes[j++];
                        }

                        // The weights in each table sum to 1.0, so sound stays within -1 to 1 and
                        // the scaled value fits a short.
                        short sSound = (short) (sound * Short.MAX_VALUE);

                        // Each frame writes the same sample to both stereo channels, and index
                        // counts frames, not array elements.
                        mPack.mBuffer[mPack.mBufferIndex][i + 1] = sSound;
                        mPack.mBuffer[mPack.mBufferIndex][i] = sSound;
                        index++;
                    }
                    // The new index is published only after the slot is complete, so the volatile
                    // write makes the data visible to the playing thread.
                    mPack.mBufferIndex = nextBuffer;
                } else {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * @param freq 周波数
         * @param pos  再生位置 1/8000秒
         * @return 音の大きさ
         */
        private double generateSound(double freq, double pos) {
            // Example: at 440 Hz each frame advances the phase by 2π·440/8000 ≈ 0.3456 rad, a
            // period of about 18.2 frames.
            return Math.sin(2.0d * Math.PI * freq * pos / SAMPLE_RATE_HZ); // 音の大きさを計算
        }
    }

    /**
     * setVolume exists from API 21. On older versions both channels get the same gain through
     * setStereoVolume.
     */
    private void changeVolume(@NonNull AudioTrack audioTrack, float volume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioTrack.setVolume(volume);
        } else {
            audioTrack.setStereoVolume(volume, volume);
        }
    }

    public void put(int key) {
        // When every pack is in use, poll returns null and the key is ignored, so at most max
        // notes sound.
        AudioTrackPack pack = mQueue.poll();
        if (pack != null) {
            mAudioTrackPackArray.put(key, pack);
            pack.submit(key);
        }
    }

    public void remove(int key) {
        AudioTrackPack pack = mAudioTrackPackArray.get(key);
        // A key that is not sounding is ignored.
        if (pack != null) {
            mAudioTrackPackArray.remove(key);
            pack.shutdown();
            mQueue.add(pack);
        }
    }

    private static Integer[] getOrganTimes() {
        return new Integer[]{1, 2, 4, 8};
    }

    private static Float[] getOrganVolumes() {
        // The weights sum to 1.0, with the fundamental loudest.
        return new Float[]{0.5f, 0.3f, 0.1f, 0.1f};
    }
}
