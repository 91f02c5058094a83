/*
 * Checks the audio path end to end. AUDIO1 on the screen port lets an audio-port client receive
 * the phone's playback byte for byte, and AUDIO0 stops the bytes until the next AUDIO1. The
 * notification reads forwarding while the audio client is connected and waiting after it closes.
 */
package com.he.ardc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import device.Phone;
import device.Sound;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    @Test
    public void anAudioClientGetsThePlaybackWhileAudioIsOnAndTheNotificationFollowsIt() throws Exception {
        Phone.setUp();
        Phone.launch(true);
        CastService service = Phone.service();
        try (Client control = new Client(Client.SCREEN_PORT)) {
            control.send("AUDIO1");
            Thread.sleep(200);
            Client audio = new Client(Client.AUDIO_PORT);
            Phone.idle(300);
            assertEquals(service.getString(R.string.notification_forwarding), text());

            // Half a second is 48000*2*2/2 = 96000 bytes, and each must equal Sound.played from
            // position 0, so nothing is dropped or reordered.
            byte[] received = new byte[Sound.BYTES_PER_SECOND / 2];
            audio.in.readFully(received);
            for (int i = 0; i < received.length; i++) {
                assertEquals("byte " + i, Sound.played(i), received[i]);
            }

            control.send("AUDIO0");
            // The first 300 ms drains bytes already sent before AUDIO0; only the 700 ms after must
            // be empty.
            audio.bytes(300);
            assertEquals(0, audio.bytes(700));

            control.send("AUDIO1");
            assertTrue(audio.bytes(300) > 0);
            audio.close();
            Phone.idle(1000);
            assertEquals(service.getString(R.string.notification_waiting), text());
        }
    }

    private static String text() {
        return Phone.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
