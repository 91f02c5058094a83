/*
 * Checks what a screen-port client receives. It gets eight little-endian header ints, then the
 * screen-state and rotation messages. After MJPG1 come JPEG frames of the scaled screen with
 * Screen's four quadrants in place, each a new capture.
 */
package com.he.ardc;

import static com.he.ardc.Client.assertColour;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import device.Phone;
import device.Screen;
import java.awt.image.BufferedImage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    @Test
    public void aClientGetsTheHeaderTheScreenStateAndFramesOfTheScreen() throws Exception {
        Phone.setUp();
        Phone.launch(true);
        try (Client client = new Client(Client.SCREEN_PORT)) {
            int[] header = new int[8];
            for (int i = 0; i < header.length; i++) {
                header[i] = client.readInt();
            }
            // a 1080x1920 screen is captured at 80%
            assertArrayEquals(new int[] {20090102, 1080, 1920, 864, 1536, 0, 80, 1928}, header);
            // Type 1 with 1 says the screen is on; type 2 with 0 is ROTATION_0.
            assertArrayEquals(new int[] {1, 1, 2, 0}, new int[] {client.readInt(), client.readInt(), client.readInt(), client.readInt()});
            client.send("MJPG1");
            BufferedImage frame = client.frame();
            assertEquals(864, frame.getWidth());
            assertEquals(1536, frame.getHeight());
            // The 864x1536 frame splits at x 432 and y 768, so (200, 400) lies top left, (600,
            // 400) top right, (200, 1100) bottom left and (600, 1100) bottom right.
            assertColour(Screen.RED, frame, 200, 400);
            assertColour(Screen.GREEN, frame, 600, 400);
            assertColour(Screen.BLUE, frame, 200, 1100);
            assertColour(Screen.WHITE, frame, 600, 1100);
            // the next frame is a new capture: the stand-in's frame counter along the top edge moved on
            assertNotEquals(frame.getRGB(400, 2), client.frame().getRGB(400, 2));
        }
    }
}
