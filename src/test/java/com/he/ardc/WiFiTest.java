package com.he.ardc;

import static org.junit.Assert.assertTrue;

import device.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WiFiTest {
    @Test
    public void aWiFiChangeIsReadAndLogged() {
        Phone.setUp();
        Phone.launch(true);
        Phone.wifi("127.0.0.2");
        // Runs the main looper so the network-state broadcast sent by Phone.wifi is delivered.
        Phone.idle(0);
        assertTrue(ShadowLog.getLogsForTag("ARDC").stream().anyMatch(log -> log.msg.equals("本机IP: 127.0.0.2")));
    }
}
