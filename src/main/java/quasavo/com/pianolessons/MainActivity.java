/*
 * Runs the lesson screen. onCreate loads the piano samples into MusicLibrary, opens a four-voice
 * key player, wires every key and both buttons, and fills four choosers from SharedMemory's stored
 * values. Each chooser writes its pick back to SharedMemory, and start reads those picks to set up
 * a MusicPack, a PlaybackSurfaceView and, in the two auto-scroll modes, a MusicPlaybackController.
 * Playback reports back through the listener methods: it lights keys, counts game judgements in
 * mEvaluationCounts and hands those counts to the view at the scroll's end. stop runs before each
 * start and on destroy, so only one play is wired at a time.
 */
package quasavo.com.pianolessons;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import quasavo.com.pianolessons.fragment.PlaybackSurfaceView;
import quasavo.com.pianolessons.util.AudioTrackUtil;
import quasavo.com.pianolessons.util.CountDownLatchUtil;
import quasavo.com.pianolessons.util.MusicData;
import quasavo.com.pianolessons.util.MusicLibrary;
import quasavo.com.pianolessons.util.MusicPlaybackController;
import quasavo.com.pianolessons.util.PlayMetronome;
import quasavo.com.pianolessons.util.SharedMemory;

import java.util.Arrays;

/**
 * The app's one screen: the score, the choosers, Start and Stop, the metronome toggle and the 13
 * keys.
 */
public class MainActivity extends Activity implements View.OnTouchListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
        MusicPlaybackController.IMusicPlaybackListener {

    /** The piano samples that AudioTrackUtil's piano plays through MusicLibrary. */
    static final int[] PIANO_SAMPLES = {
            R.raw.piano_92_c6, R.raw.piano_92_c6_sharp, R.raw.piano_92_d6, R.raw.piano_92_d6_sharp,
            R.raw.piano_92_e6, R.raw.piano_92_f6, R.raw.piano_92_f6_sharp, R.raw.piano_92_g6,
            R.raw.piano_92_g6_sharp, R.raw.piano_92_a6, R.raw.piano_92_a6_sharp, R.raw.piano_92_b6,
            R.raw.piano_92_c7};

    /**
     * The key buttons, each in the same place as its sound in PIANO_SAMPLES: buttonC1 plays
     * piano_92_c6 and buttonF1 plays piano_92_f6.
     */
    static final int[] KEY_IDS = {
            R.id.buttonC1, R.id.buttonCS, R.id.buttonD1, R.id.buttonDS, R.id.buttonE1,
            R.id.buttonF1, R.id.buttonFS, R.id.buttonG1, R.id.buttonGS, R.id.buttonA1,
            R.id.buttonAS, R.id.buttonB1, R.id.buttonC2};

    /**
     * Boxed so that Arrays.asList(TEMPOS) is a list of the tempos for indexOf; an int[] would give
     * a one-element list holding the array. A stored tempo of 120 selects index 4.
     */
    private static final Integer[] TEMPOS = {40, 60, 80, 100, 120, 160, 200, 240};

    /** How many keys sound at once; a key pressed while all of them sound plays nothing. */
    private static final int KEY_VOICES = 4;

    /**
     * Sounds keys as they are touched, keyed by the key's view id; it is made in onCreate and torn
     * down in onDestroy.
     */
    private AudioTrackUtil mKeyAudio;
    /**
     * Its visibility drives the play: start shows it and stop hides it.
     */
    private SurfaceView mSurfaceView;
    /** The play's view and, in the auto modes, its controller, from Start until Stop. */
    private PlaybackSurfaceView mPlaybackView;
    /**
     * Stays null in the practice and game modes, where the view alone follows the user's presses.
     */
    private MusicPlaybackController mController;
    /** The game's judgements, counted by GameEvaluationType ordinal. */
    private final int[] mEvaluationCounts =
            new int[MusicPlaybackController.GameEvaluationType.values().length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Each key then plays its matching sample through MusicLibrary's SoundPool.
        MusicLibrary.getInstanse().setup(this, PIANO_SAMPLES);
        mKeyAudio = new AudioTrackUtil(KEY_VOICES);
        for (int id : KEY_IDS) {
            findViewById(id).setOnTouchListener(this);
        }
        mSurfaceView = findViewById(R.id.surfaceView);
        findViewById(R.id.startButton).setOnClickListener(v -> start());
        findViewById(R.id.stopButton).setOnClickListener(v -> stop());

        // The chooser positions below are the stored values themselves, so each list's order must
        // match what SharedMemory's ids index.
        SharedMemory memory = SharedMemory.getInstance();
        String[] instruments = new String[AudioTrackUtil.getInstrument().size()];
        for (int i = 0; i < instruments.length; i++) {
            instruments[i] = getString(AudioTrackUtil.getInstrument().get(i).getName());
        }
        setUpChooser(R.id.songChooser, MusicData.MUSIC_LIST, memory.getMusicId());
        // The mode chooser's position is the MUSIC_PLAY_MODE ordinal, so play_modes must list its
        // names in the enum's order.
        setUpChooser(R.id.modeChooser, getResources().getStringArray(R.array.play_modes),
                memory.getPlayMode().ordinal());
        setUpChooser(R.id.instrumentChooser, instruments, memory.getSoundId());
        setUpChooser(R.id.tempoChooser, TEMPOS, Arrays.asList(TEMPOS).indexOf(memory.getTempo()));

        ((CompoundButton) findViewById(R.id.metronomeToggle)).setOnCheckedChangeListener(this);
    }

    /**
     * Plays the chosen song in the chosen mode at the chosen tempo, after ending any play that
     * runs.
     */
    private void start() {
        // Releases any earlier controller and surface callback before new ones are made, and
        // darkens the lit key.
        stop();
        SharedMemory memory = SharedMemory.getInstance();
        SharedMemory.MUSIC_PLAY_MODE mode = memory.getPlayMode();
        // The pack is a shared static object, so the tempo and mute set here stay on it until the
        // next start.
        MusicData.MusicPack pack = MusicData.MUSIC_LIST[memory.getMusicId()];
        pack.tempo = memory.getTempo();
        pack.mute = mode == SharedMemory.MUSIC_PLAY_MODE.eAutoScrollNoSound;
        // Zeroed so that the rank covers only this play's judgements.
        Arrays.fill(mEvaluationCounts, 0);
        CountDownLatchUtil.getInstance().newCountDownLatch();
        // The view registers as a callback on the surface holder (stop removes it). It does not
        // draw until the surface is made below.
        mPlaybackView = new PlaybackSurfaceView(this, mSurfaceView, pack, this);
        // Practice and game get no controller; in those modes the keys reach the view through
        // onTouch.
        if (mode == SharedMemory.MUSIC_PLAY_MODE.eAutoScroll
                || mode == SharedMemory.MUSIC_PLAY_MODE.eAutoScrollNoSound) {
            mController = new MusicPlaybackController(this);
            mController.play(pack);
        }
        // Showing the view makes its surface, which starts the view's drawing thread.
        mSurfaceView.setVisibility(View.VISIBLE);
    }

    /**
     * Each step checks for null, so a repeated stop, or a stop with no play, does nothing harmful.
     */
    private void stop() {
        if (mController != null) {
            mController.stop();
            mController = null;
        }
        // Hiding the view destroys its surface, which ends the drawing or the rank picture.
        mSurfaceView.setVisibility(View.INVISIBLE);
        if (mPlaybackView != null) {
            // Without this, the old view would still react when the surface is made again for the
            // next play.
            mSurfaceView.getHolder().removeCallback(mPlaybackView);
            mPlaybackView = null;
        }
        // -1 matches no key id, so every key is darkened.
        notifyButtonId(false, -1);
    }

    @Override
    public void notifyButtonId(final boolean isSet, final int buttonId) {
        // Callers such as the controller may run off the UI thread, so the change is posted. At
        // most one key, the one equal to buttonId, stays activated.
        runOnUiThread(() -> {
            for (int id : KEY_IDS) {
                findViewById(id).setActivated(isSet && id == buttonId);
            }
        });
    }

    @Override
    public void notifyGameEvaluation(MusicPlaybackController.GameEvaluationType e) {
        // Indexed by ordinal into an array sized to the enum, so each judgement type has its own
        // slot.
        mEvaluationCounts[e.ordinal()]++;
    }

    /** Called on the view's drawing thread, which shows the rank right after this returns. */
    @Override
    public void notifyScrollEnd() {
        // The local copy keeps a stop on the UI thread, which nulls the field, from landing
        // between the check and the call.
        PlaybackSurfaceView view = mPlaybackView;
        if (view != null) {
            view.notifyEvaluation(mEvaluationCounts);
        }
    }

    /**
     * Items are shown through toString, so MusicPacks show their key. The selection is set before
     * the listener is attached.
     */
    private void setUpChooser(int id, Object[] items, int selected) {
        Spinner chooser = findViewById(id);
        ArrayAdapter<Object> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chooser.setAdapter(adapter);
        chooser.setSelection(selected);
        chooser.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        SharedMemory memory = SharedMemory.getInstance();
        switch (parent.getId()) {
            case R.id.songChooser:
                memory.setMusicId(position);
                break;
            case R.id.modeChooser:
                memory.setPlayMode(SharedMemory.MUSIC_PLAY_MODE.values()[position]);
                break;
            case R.id.instrumentChooser:
                memory.setSoundId(position);
                break;
            // Reached by the tempo chooser, whose position indexes TEMPOS.
            default:
                memory.setTempo(TEMPOS[position]);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton metronome, boolean isChecked) {
        // The metronome takes the tempo current at switch-on; picking a new tempo does not change
        // a running metronome.
        if (isChecked) {
            PlayMetronome.getInstance().play(SharedMemory.getInstance().getTempo());
        } else {
            PlayMetronome.getInstance().stop();
        }
    }

    @Override
    public boolean onTouch(View key, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // With all four voices busy, this plays nothing until an up or cancel frees one.
                mKeyAudio.put(key.getId());
                if (mPlaybackView != null) {
                    mPlaybackView.receiveButtonId(key.getId());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mKeyAudio.remove(key.getId());
                break;
            default:
                break;
        }
        // The key goes on to show its pressed state.
        return false;
    }

    @Override
    protected void onDestroy() {
        stop();
        ((CompoundButton) findViewById(R.id.metronomeToggle)).setChecked(false);
        // Unchecking the toggle above goes through onCheckedChanged and stops the metronome. Only
        // then are the key voices and the sample library released.
        mKeyAudio.teardown();
        MusicLibrary.getInstanse().teardown();
        super.onDestroy();
    }
}
