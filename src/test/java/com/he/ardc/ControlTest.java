/*
 * Sends a chain of command lines on the screen port in one app run and checks each effect on the
 * frames. The steps share the client and the app's settings, so each step sees what earlier ones
 * left, and quality, pace, rotation and screen state are set back at the end of their steps.
 */
package com.he.ardc;

import static com.he.ardc.Client.assertColour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.view.Surface;
import device.Phone;
import device.Screen;
import java.awt.image.BufferedImage;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

/** The command lines on 9851, in one run of the app: its ports and state outlive a test method. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    /**
     * One connection used by every step, opened in the test method and closed after the last step.
     */
    private Client client;

    @Test
    public void commandLinesChangeTheStream() throws Exception {
        Phone.setUp();
        Phone.launch(true);
        client = new Client(Client.SCREEN_PORT);
        videoIsOffUntilMjpg1();
        qualityChangesTheEncoding();
        offsetCropsWhereTheRowsHoldIt();
        pauseStopsFramesAndShotSendsOne();
        fpsChangesThePace();
        rotationSwapsTheFrames();
        aScreenOffSendsNoFrames();
        mjpg0AndQuitEndTheFrames();
        client.close();
    }

    private void videoIsOffUntilMjpg1() throws IOException {
        // Nothing comes before MJPG1; the full frame is then 864x1536, which is 1080 and 1920
        // times 0.8.
        assertEquals(0, client.frames(800));
        client.send("MJPG1");
        assertSize(864, 1536, client.frame());
    }

    private void qualityChangesTheEncoding() throws IOException {
        int high = client.jpeg().length;
        client.send("QUALITY10");
        client.frames(400);
        int low = client.jpeg().length;
        assertTrue(low + " < " + high, low < high);
        client.send("QUALITY80");
    }

    private void offsetCropsWhereTheRowsHoldIt() throws IOException {
        // A 768x768 crop at x 96, y 768 maps frame point (150, 384) to (246, 1152), left of 432
        // and below 768, so BLUE; (600, 384) maps to (696, 1152), so WHITE.
        cropTo("OFFSET96#768#768#768");
        BufferedImage frame = client.frame();
        assertSize(768, 768, frame);
        assertColour(Screen.BLUE, frame, 150, 384);
        assertColour(Screen.WHITE, frame, 600, 384);
        // A line with only two fields leaves the previous crop in place.
        cropTo("OFFSET1#2");
        frame = client.frame();
        assertSize(768, 768, frame);
        assertColour(Screen.BLUE, frame, 150, 384);
        // EncodeThread takes a crop only where each row still holds 4 bytes a pixel of it
        cropTo("OFFSET0#0#400#400");
        assertSize(864, 1536, client.frame());
        // 100 + 1500 = 1600 rows run past the frame's 1536, and this crop also gives the full
        // frame.
        cropTo("OFFSET0#100#864#1500");
        assertSize(864, 1536, client.frame());
    }

    private void pauseStopsFramesAndShotSendsOne() throws IOException {
        client.send("PAUSE1");
        client.frames(400);
        assertEquals(0, client.frames(800));
        client.send("SHOT");
        assertEquals(1, client.frames(800));
        client.send("PAUSE0");
        assertTrue(client.frames(800) > 3);
    }

    private void fpsChangesThePace() throws IOException {
        int normal = client.frames(2000);
        client.send("FPS2");
        client.frames(800);
        int slow = client.frames(2000);
        // At FPS2 a 2000 ms read should hold about 4 frames; the check asks for at least 2 and
        // fewer than half the count at the earlier pace.
        assertTrue(slow + " frames at FPS2, " + normal + " before", slow >= 2 && slow * 2 < normal);
        // malformed lines leave the pace as it is
        client.send("FPS0");
        client.send("FPSx");
        client.frames(800);
        int after = client.frames(2000);
        assertTrue(after + " frames after, " + slow + " before", after >= 2 && after * 2 < normal);
        client.send("FPS25");
    }

    private void rotationSwapsTheFrames() throws IOException {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRotation(Surface.ROTATION_90);
        client.frames(600);
        // The 600 ms read lets the rotation message (type 2) arrive and land in client.last, and
        // the frame's sides swap to 1536x864.
        assertEquals(Surface.ROTATION_90, (int) client.last.get(2));
        assertSize(1536, 864, client.frame());
        display.setRotation(Surface.ROTATION_0);
        client.frames(600);
        assertEquals(Surface.ROTATION_0, (int) client.last.get(2));
        assertSize(864, 1536, client.frame());
    }

    private void aScreenOffSendsNoFrames() throws IOException {
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        client.frames(400);
        // Screen off sends a screen-state message (type 1) with 0 and stops the frames; screen on
        // sends 1.
        assertEquals(0, (int) client.last.get(1));
        assertEquals(0, client.frames(800));
        shadowOf(power).setIsInteractive(true);
        assertTrue(client.frames(800) > 3);
        assertEquals(1, (int) client.last.get(1));
    }

    private void mjpg0AndQuitEndTheFrames() throws IOException {
        client.send("MJPG0");
        client.frames(400);
        assertEquals(0, client.frames(800));
        client.send("MJPG1");
        assertTrue(client.frames(800) > 3);
        client.send("QUIT");
        client.frames(400);
        // frames() also stops at the end of the stream, so this holds whether QUIT closes the
        // connection or only stops the frames.
        assertEquals(0, client.frames(800));
    }

    /**
     * The 400 ms read discards frames encoded before the new offset took effect, so the next
     * frame() shows the crop.
     */
    private void cropTo(String offset) throws IOException {
        client.send(offset);
        client.frames(400);
    }

    private static void assertSize(int width, int height, BufferedImage frame) {
        assertEquals(width + "x" + height, frame.getWidth() + "x" + frame.getHeight());
    }
}
