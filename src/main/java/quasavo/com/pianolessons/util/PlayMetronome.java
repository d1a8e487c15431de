/*
 * Streams a generated click tone for a metronome through one AudioTrack created once in the
 * private constructor and shared by every play. play() first stops any earlier worker and waits up
 * to one second for it, then submits one task that fills the stereo buffer with tone or silence
 * and writes it until mIsPlaying is cleared. stop() mutes, pauses and flushes the track, clears
 * the flag and shuts the executor.
 */
package quasavo.com.pianolessons.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PlayMetronome {
    private final int SAMPLE_RATE_HZ = 8000;
    private AudioTrack mAudioTrack;
    private short[] mAudioBuffers;

	private int mTempo;
    private volatile boolean mIsPlaying;
    private ExecutorService mService;
	private static PlayMetronome mInstance = new PlayMetronome();

	private PlayMetronome() {
        int bufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE_HZ, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize counts bytes, so bufSize*2 shorts hold four times the minimum; samples
        // are interleaved left/right, hence the loop's step of 2.
        mAudioBuffers = new short[bufSize*2];
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE_HZ, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);

		mTempo = 60;
	}

    public static PlayMetronome getInstance() {
        return mInstance;
    }

	public void play(int _tempo) {
        if (mService != null) {
            // Ends the previous worker first, so that two never write to the one track.
            stop();
            try {
                // If interrupted while waiting, it only logs and carries on.
                mService.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Logger.w(e.toString());
            }
        }
		mTempo = _tempo;
        mIsPlaying = true;
		mService = Executors.newFixedThreadPool(1);
		mService.submit(new Runnable() {

			@Override
			public void run() {
				// Restores full volume, since stop() leaves the track muted.
				changeVolume(mAudioTrack,1.0f);
				mAudioTrack.play();
                double sampleIndex = 0.0;
                // A click cycle lasts 2 * musicOnSamples samples, about half tone and half silence.
                // Tempo 60 gives 4000, so one 8000-sample cycle is 1 s, one per beat. Tempo 0
                // throws.
                int musicOnSamples = (60*1000*4) / mTempo;
				int musicOnOffCount = 0;
				// The flag is checked only between buffers, so a stop takes effect after the
				// current write.
				while(mIsPlaying) {

					for (int i=0; i<mAudioBuffers.length; i+=2) {
						// At tempo 120, musicOnSamples is 2000: counts 0 to 1998 give 1999 tone
						// frames, then 2001 silent frames before the reset, 4000 frames or 0.5 s
						// per click.
						if(musicOnOffCount+1 < musicOnSamples) {
                            // A full-scale 880 Hz sine, written the same to both channels.
                            // sampleIndex keeps the phase running across buffers.
                            mAudioBuffers[i + 1] = mAudioBuffers[i] = (short) (Math.sin((2.0d * Math.PI * sampleIndex * 880.0d) / SAMPLE_RATE_HZ) * Short.MAX_VALUE);
                            sampleIndex = sampleIndex + 1d;

							musicOnOffCount++;
						} else {
                            mAudioBuffers[i + 1] = mAudioBuffers[i] = 0;
							if(musicOnOffCount + 1 >= musicOnSamples *2) {
								musicOnOffCount = 0;
							} else {
								musicOnOffCount++;
							}
						}
					}
					// In stream mode the write blocks until the data is queued, which paces the
					// loop to playback speed.
					mAudioTrack.write(mAudioBuffers, 0, mAudioBuffers.length);
				}
                try{
				    mAudioTrack.pause();
                }
                catch (IllegalStateException e) {
                    Logger.w(e.toString());
                }
                mAudioTrack.flush();
			}
		});
	}

	public void stop() {
		changeVolume(mAudioTrack,0);
        try{
            mAudioTrack.pause();
        } catch (IllegalStateException e) {
            Logger.w(e.toString());
        }
		mAudioTrack.flush();
        mIsPlaying = false;
        mService.shutdown();
	}

    private void changeVolume(@NonNull AudioTrack _audioTrack, float _volume) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            _audioTrack.setVolume(_volume);
        else
            _audioTrack.setStereoVolume(_volume, _volume);
    }
}
