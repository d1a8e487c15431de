/*
 * Robolectric tests that run whole plays through MainActivity's Start and Stop buttons, with
 * native graphics so that the surface's pixels can be read through SurfaceShadow. They follow a
 * play by polling which key is lit, press keys by touch, check which piano samples sounded, and
 * read colours off the surface: a rank colour at its centre, and placeholder colours for notes and
 * rests. Two preview tests build a PlaybackSurfaceView on a fresh SurfaceView and follow its
 * drawing thread. Each test ends by pressing Stop, so no drawing thread or controller carries
 * over.
 */
package quasavo.com.pianolessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import quasavo.com.pianolessons.fragment.PlaybackSurfaceView;
import quasavo.com.pianolessons.util.MusicData;
import quasavo.com.pianolessons.util.SharedMemory;
import quasavo.com.pianolessons.util.SharedPreferencesUtil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {
    /**
     * Colours at the surface's centre once the rank is shown: PERFECT after a play that hits every
     * note, BAD after one with no presses.
     */
    private static final int PERFECT = 0xFFFFC107;
    private static final int BAD = 0xFF9E9E9E;

    private final SharedMemory memory = SharedMemory.getInstance();
    private MainActivity activity;

    @Before
    public void launch() {
        // Piano, so that sounded() can check what the SoundPool played.
        memory.setSoundId(0);
        activity = MainActivityTest.launch();
    }

    @After
    public void stop() {
        activity.findViewById(R.id.stopButton).performClick();
    }

    /**
     * start reads these values from SharedMemory, so they must be set before Start is clicked.
     */
    private void choose(int song, SharedMemory.MUSIC_PLAY_MODE mode, int tempo) {
        memory.setMusicId(song);
        memory.setPlayMode(mode);
        memory.setTempo(tempo);
    }

    /** The lit key's id, or -1 when none is lit. */
    private int litKey() {
        // Idling first runs any posted notifyButtonId work, so the lit state is current.
        shadowOf(Looper.getMainLooper()).idle();
        for (int key : MainActivity.KEY_IDS) {
            if (activity.findViewById(key).isActivated()) {
                return key;
            }
        }
        return -1;
    }

    /**
     * Runs the UI for ms milliseconds and returns the keys lit in turn from the first, -1 where
     * none is lit after it.
     */
    private List<Integer> watch(long ms) throws InterruptedException {
        List<Integer> lit = new ArrayList<>();
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(2)) {
            int key = litKey();
            if (lit.isEmpty() ? key != -1 : key != lit.get(lit.size() - 1)) {
                lit.add(key);
            }
        }
        return lit;
    }

    private void press(int key) {
        // The up frees the key's voice, so repeated presses keep sounding.
        MainActivityTest.touch(activity, key, MotionEvent.ACTION_DOWN);
        MainActivityTest.touch(activity, key, MotionEvent.ACTION_UP);
    }

    private static Bitmap surface(View view) {
        return ((SurfaceShadow) Shadow.extract(view)).copySurface();
    }

    /** How many of the bitmap's pixels have the colour. */
    private static int count(Bitmap shown, int colour) {
        int found = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                found += shown.getPixel(x, y) == colour ? 1 : 0;
            }
        }
        return found;
    }

    /** Shows the pack's score preview on a new 800 x 240 view. */
    private SurfaceView preview(MusicData.MusicPack pack) {
        memory.setPlayMode(SharedMemory.MUSIC_PLAY_MODE.ePracticePlay);
        SurfaceView view = new SurfaceView(activity);
        view.layout(0, 0, 800, 240);
        view.setVisibility(View.INVISIBLE);
        new PlaybackSurfaceView(activity, view, pack);
        view.setVisibility(View.VISIBLE);
        return view;
    }

    private int surfaceCentre() {
        Bitmap shown = surface(activity.findViewById(R.id.surfaceView));
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    static List<Thread> drawingThreads() {
        return MainActivityTest.threadsIn(PlaybackSurfaceView.class.getName());
    }

    /** Twinkle Twinkle's keys as they light, repeated notes merged, then none. */
    private static final List<Integer> TWINKLE = Arrays.asList(R.id.buttonC1, R.id.buttonG1,
            R.id.buttonA1, R.id.buttonG1, R.id.buttonF1, R.id.buttonE1, R.id.buttonD1, R.id.buttonC1, -1);

    private boolean[] sounded() {
        // Indexed like PIANO_SAMPLES, so position i tells whether key i's sample played.
        boolean[] played = new boolean[MainActivity.PIANO_SAMPLES.length];
        for (int i = 0; i < played.length; i++) {
            played[i] = MainActivityTest.soundPool().wasResourcePlayed(MainActivity.PIANO_SAMPLES[i]);
        }
        return played;
    }

    @Test
    public void autoScrollSoundsTheSongAndLightsItsKeysInOrder() throws InterruptedException {
        choose(0, SharedMemory.MUSIC_PLAY_MODE.eAutoScroll, 240);
        activity.findViewById(R.id.startButton).performClick();
        assertEquals(TWINKLE, watch(5000));
        // C D E F G A sound, and no other key
        boolean[] song = {true, false, true, false, true, true, false, true, false, true, false, false, false};
        assertTrue(Arrays.equals(song, sounded()));
    }

    @Test
    public void autoScrollWithoutSoundLightsTheKeysAndSoundsNothing() throws InterruptedException {
        choose(0, SharedMemory.MUSIC_PLAY_MODE.eAutoScrollNoSound, 240);
        activity.findViewById(R.id.startButton).performClick();
        assertEquals(TWINKLE, watch(5000));
        assertTrue(Arrays.equals(new boolean[MainActivity.PIANO_SAMPLES.length], sounded()));
    }

    @Test
    public void practiceHaltsAtEachNoteUntilItsKeyIsPressed() throws InterruptedException {
        // Song 2 opens on C1: the wrong E leaves C lit, and only C moves on to D.
        choose(2, SharedMemory.MUSIC_PLAY_MODE.ePracticePlay, 240);
        activity.findViewById(R.id.startButton).performClick();
        assertEquals(Arrays.asList(R.id.buttonC1), watch(500));
        press(R.id.buttonE1);
        assertEquals(Arrays.asList(R.id.buttonC1), watch(300));
        press(R.id.buttonC1);
        assertEquals(Arrays.asList(R.id.buttonC1, R.id.buttonD1), watch(500));
    }

    @Test
    public void gameRanksEachPlayAndKeepsTheBestRank() throws InterruptedException {
        String song = "Sharps and Flats";
        // Song 2 totals 12 quarter notes, rests counted by size: 3 s at 240 beats a minute, so 4 s
        // covers the song and its rank.
        choose(2, SharedMemory.MUSIC_PLAY_MODE.eGamePlay, 240);
        activity.findViewById(R.id.startButton).performClick();
        watch(4000);
        assertEquals(BAD, surfaceCentre());
        // No presses store no best rank, so the default -1 comes back.
        assertEquals(-1, SharedPreferencesUtil.getInstance().read(activity, song, -1));

        // Start again after the song's end, and hit each note at once.
        memory.setTempo(120);
        activity.findViewById(R.id.startButton).performClick();
        int pressed = -1;
        for (long end = System.currentTimeMillis() + 7000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            int key = litKey();
            if (key != -1 && key != pressed) {
                // past the first frame, which announces the first note again
                Thread.sleep(40);
                press(key);
                pressed = key;
            }
        }
        assertEquals(PERFECT, surfaceCentre());
        // The perfect play stored rank 3 as the song's best.
        assertEquals(3, SharedPreferencesUtil.getInstance().read(activity, song, 0));
    }

    @Test
    public void stopEndsThePlay() throws InterruptedException {
        // At 80 beats a minute a quarter note lasts 750 ms, so the 800 ms windows below would each
        // catch a note if the controller still ran.
        choose(0, SharedMemory.MUSIC_PLAY_MODE.eAutoScroll, 80);
        activity.findViewById(R.id.startButton).performClick();
        watch(300);
        List<Thread> drawing = drawingThreads();
        assertEquals(1, drawing.size());

        activity.findViewById(R.id.stopButton).performClick();
        drawing.get(0).join(1000);
        assertFalse(drawing.get(0).isAlive());
        assertEquals(-1, litKey());
        // Sounds that were already underway at the stop can land in the first window; the cleared
        // second window must stay silent.
        Thread.sleep(800);
        MainActivityTest.soundPool().clearPlayed();
        Thread.sleep(800);
        assertTrue(Arrays.equals(new boolean[MainActivity.PIANO_SAMPLES.length], sounded()));
    }

    @Test
    public void previewScrollsThePacksNotesUntilItsSurfaceIsDestroyed() throws InterruptedException {
        MusicData.MusicPack pack = MusicData.MUSIC_LIST[0];
        // The preview's pack comes straight from MUSIC_LIST, so its tempo is set here rather than
        // by start.
        pack.tempo = 80;
        SurfaceView view = preview(pack);
        Thread.sleep(300);
        Bitmap first = surface(view);
        Thread.sleep(300);
        // Two copies 300 ms apart differ, so the score scrolls.
        assertFalse(first.sameAs(surface(view)));
        // the quarter note's placeholder colour
        assertTrue(count(first, 0xFF212121) > 100);

        // a changed surface keeps the one drawing thread
        ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 240);
        Thread.sleep(100);
        List<Thread> drawing = drawingThreads();
        assertEquals(1, drawing.size());
        view.setVisibility(View.INVISIBLE);
        drawing.get(0).join(1000);
        assertFalse(drawing.get(0).isAlive());
    }

    @Test
    public void previewDrawsASixteenthRestWithItsOwnPicture() throws InterruptedException {
        // MusicPack's constructor is package-private, so a one-rest pack is built by reflection;
        // -0.25 is a sixteenth rest.
        MusicData.MusicPack pack = ReflectionHelpers.callConstructor(MusicData.MusicPack.class,
                ClassParameter.from(String.class, "rest"), ClassParameter.from(String[].class, new String[]{"R"}),
                ClassParameter.from(Float[].class, new Float[]{-0.25f}));
        // At 1 beat a minute the sixteenth rest lasts 15 s, far beyond the 300 ms wait before the
        // copy.
        pack.tempo = 1;
        SurfaceView view = preview(pack);
        Thread.sleep(300);
        Bitmap shown = surface(view);
        view.setVisibility(View.INVISIBLE);
        // the placeholder colours of the sixteenth rest and of the eighth rest
        assertTrue(count(shown, 0xFF8D6E63) > 100);
        assertEquals(0, count(shown, 0xFF5D4037));
    }
}
