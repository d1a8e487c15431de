package quasavo.com.pianolessons.util;

/**
 * The songs that the app offers, as plain data. Each note is a name of
 * MusicPlaybackController's map ("R" for a rest) and a time in quarter notes, negative for a
 * rest. Each measure sums to 4.
 */
public class MusicData {

    public static class MusicPack {
        /** The song's shown name, also the key of its best rank. */
        public final String key;
        public final String[] sequence;
        public final Float[] times;
        /** Beats per minute, set by the start before each play. */
        public int tempo;
        /** True plays the song without sound. */
        public boolean mute;

        MusicPack(String key, String[] sequence, Float[] times) {
            this.key = key;
            this.sequence = sequence;
            this.times = times;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /** SharedMemory's music id is the index into this list. */
    public static final MusicPack[] MUSIC_LIST = {
            new MusicPack("Twinkle Twinkle",
                    new String[]{"C1", "C1", "G1", "G1", "A1", "A1", "G1",
                            "F1", "F1", "E1", "E1", "D1", "D1", "C1"},
                    new Float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 2.0f,
                            1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 2.0f}),
            new MusicPack("Ode to Joy",
                    new String[]{"E1", "E1", "F1", "G1", "G1", "F1", "E1", "D1",
                            "C1", "C1", "D1", "E1", "E1", "D1", "D1"},
                    new Float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,
                            1.0f, 1.0f, 1.0f, 1.0f, 1.5f, 0.5f, 2.0f}),
            new MusicPack("Sharps and Flats",
                    new String[]{"C1", "D1", "E1", "F1", "FS", "F1",
                            "G1", "GS", "A1", "R",
                            "BF", "A1", "B1", "C2"},
                    new Float[]{0.5f, 0.5f, 0.5f, 0.5f, 1.0f, 1.0f,
                            0.75f, 0.25f, 1.0f, -2.0f,
                            1.0f, 0.5f, 0.5f, 2.0f}),
    };
}
