/*
 * Counts UDP announcements on the broadcast port. With no client, 3 to 5 come in 2.1 s; a
 * connected client silences them, QUIT brings them back, and losing the Wi-Fi address silences
 * them again.
 */
package com.he.ardc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import device.Phone;
import java.net.DatagramSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    @Test
    public void theAppAnnouncesItselfWhileNoClientIsConnectedAndItHasAnIp() throws Exception {
        // The socket is bound before launch so the first announcements are not missed.
        try (DatagramSocket udp = Client.listen()) {
            Phone.setUp();
            Phone.launch(true);
            int heard = Client.broadcasts(udp, 2100);
            assertTrue(heard + " in 2.1 s", heard >= 3 && heard <= 5);

            try (Client client = new Client(Client.SCREEN_PORT)) {
                // Each 600 ms read drains announcements sent before the change.
                Client.broadcasts(udp, 600);
                assertEquals(0, Client.broadcasts(udp, 1200));
                client.send("QUIT");
                assertTrue(Client.broadcasts(udp, 1200) > 0);
            }

            Phone.wifi(null);
            Client.broadcasts(udp, 600);
            assertEquals(0, Client.broadcasts(udp, 1200));
        }
    }
}
