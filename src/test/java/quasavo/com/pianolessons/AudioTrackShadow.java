package quasavo.com.pianolessons;

import android.media.AudioTrack;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack lets 16-bit writes pass unseen: this one keeps the first of them, so
 * that a test can see what was written.
 */
@Implements(AudioTrack.class)
public class AudioTrackShadow extends ShadowAudioTrack {
    private static final int KEPT_WRITES = 64;
    public static final List<short[]> WRITES = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        if (WRITES.size() < KEPT_WRITES) {
            WRITES.add(Arrays.copyOfRange(data, offset, offset + size));
        }
        return size;
    }
}
