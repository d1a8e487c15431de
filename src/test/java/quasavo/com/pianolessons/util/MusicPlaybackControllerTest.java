/*
 * Plays a song pack through MusicPlaybackController and checks, through a listener, the order of
 * the button ids it sets and that playback ends by clearing with -1. The second test checks that a
 * pack whose note array and time array differ in length is refused with IllegalArgumentException.
 */
package quasavo.com.pianolessons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import quasavo.com.pianolessons.R;

@RunWith(RobolectricTestRunner.class)
public class MusicPlaybackControllerTest {

    @Test
    public void playsTheSongsKeysInOrderThenClears() throws InterruptedException {
        MusicData.MusicPack pack = MusicData.MUSIC_LIST[2];
        // The assignment changes the pack object stored in MusicData.MUSIC_LIST itself, not a
        // copy.
        pack.tempo = 3000;
        List<Integer> ids = new ArrayList<>();
        CountDownLatch cleared = new CountDownLatch(1);
        new MusicPlaybackController(new MusicPlaybackController.IMusicPlaybackListener() {
            @Override public void notifyScrollEnd() { }
            @Override public void notifyGameEvaluation(MusicPlaybackController.GameEvaluationType e) { }
            // Set calls are recorded in order. Only a clear call carrying -1 releases the latch;
            // other clears are ignored.
            @Override public void notifyButtonId(boolean isSet, int buttonId) {
                if (isSet) {
                    ids.add(buttonId);
                } else if (buttonId == -1) {
                    cleared.countDown();
                }
            }
        }).play(pack);

        // Waits up to ten seconds for that clear. The expected list also holds a -1 among the set
        // ids, so a set call with -1 counts as an entry, not as the end.
        assertTrue(cleared.await(10, TimeUnit.SECONDS));
        assertArrayEquals(new Integer[]{R.id.buttonC1, R.id.buttonD1, R.id.buttonE1, R.id.buttonF1,
                R.id.buttonFS, R.id.buttonF1, R.id.buttonG1, R.id.buttonGS, R.id.buttonA1, -1,
                R.id.buttonAS, R.id.buttonA1, R.id.buttonB1, R.id.buttonC2}, ids.toArray());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesSequenceAndTimesOfDifferentLengths() {
        // Two note names are paired with one time value. The listener is null because the test
        // expects the exception rather than any callback.
        new MusicPlaybackController(null).play(
                new MusicData.MusicPack("uneven", new String[]{"C1", "D1"}, new Float[]{1.0f}));
    }
}
