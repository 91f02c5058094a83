/*
 * Device stand-in (not the app): the phone's playback audio. The system lets a playback capture
 * register its audio policy, and what is "played" is a known sequence of 16-bit stereo samples,
 * paced at 48 kHz: frame n holds the samples n and -n, little-endian.
 */
package device;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;

@Implements(AudioManager.class)
public class Sound extends ShadowAudioManager {
    public static final int BYTES_PER_SECOND = 48000 * 2 * 2;

    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        policy.setRegistration("playback-capture");
        return AudioManager.SUCCESS;
    }

    /** The byte at this position of what the phone plays. */
    public static byte played(long position) {
        short sample = (short) ((position & 2) == 0 ? position / 4 : -(position / 4));
        return (byte) ((position & 1) == 0 ? sample : sample >> 8);
    }

    /** Feeds the AudioRecord from the playback, from its start, in real time from the first read. */
    static void play() {
        long[] position = {0}, start = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                if (start[0] == 0) {
                    start[0] = System.nanoTime();
                }
                long due = start[0] + (position[0] + sizeInBytes) * 1_000_000_000L / BYTES_PER_SECOND - System.nanoTime();
                if (due > 0) {
                    try {
                        Thread.sleep(due / 1_000_000, (int) (due % 1_000_000));
                    } catch (InterruptedException e) {
                        return 0;
                    }
                }
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = played(position[0]++);
                }
                return sizeInBytes;
            }
        });
    }
}
