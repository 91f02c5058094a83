/*
 * Taps the notification's Stop action mid-cast and checks that the service is destroyed, the
 * notification is gone, the projection token is stopped, and both streams fall silent. Closing the
 * client then brings no announcement, so the app is not running. A fresh launch casts on both
 * ports again.
 */
package com.he.ardc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import device.Phone;
import java.net.DatagramSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopTest {
    @Test
    public void theStopActionEndsTheServiceAndTheCasting() throws Exception {
        // Listening starts before launch so the same socket can check the silence after Stop.
        try (DatagramSocket udp = Client.listen()) {
            Phone.setUp();
            Phone.launch(true);
            Client screen = new Client(Client.SCREEN_PORT);
            screen.send("MJPG1");
            screen.send("AUDIO1");
            Client audio = new Client(Client.AUDIO_PORT);
            assertTrue(screen.frames(500) > 0);
            assertTrue(audio.bytes(500) > 0);

            Phone.tapStop();
            assertNull(Phone.service());
            assertNull(Phone.notification());
            assertTrue(Phone.token.stopped);
            // These reads drain data sent before Stop; only the 1000 ms reads after must be empty.
            screen.frames(500);
            audio.bytes(500);
            assertEquals(0, screen.frames(1000));
            assertEquals(0, audio.bytes(1000));
            // with the client gone, a running app would announce itself again
            screen.close();
            Client.broadcasts(udp, 600);
            assertEquals(0, Client.broadcasts(udp, 1200));
            audio.close();

            // the user opens the app again, and it casts as before
            Phone.launch(true);
            try (Client again = new Client(Client.SCREEN_PORT)) {
                again.send("MJPG1");
                again.send("AUDIO1");
                assertTrue(again.frames(500) > 0);
                try (Client sound = new Client(Client.AUDIO_PORT)) {
                    assertTrue(sound.bytes(500) > 0);
                }
            }
        }
    }
}
