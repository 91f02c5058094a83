/*
 * Checks the step from consent to service. A granted consent starts CastService in the foreground
 * as a media-projection service, with a notification showing the waiting text and a Stop action. A
 * refused consent, or a start with an Intent that carries no projection, leaves no service and no
 * notification.
 */
package com.he.ardc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import device.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void consentStartsTheServiceInTheForegroundWithItsStopAction() {
        Phone.setUp();
        Phone.launch(true);
        CastService service = Phone.service();
        assertNotNull(service);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.getForegroundServiceType());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.notification_waiting), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(service.getString(R.string.action_stop), notification.actions[0].title.toString());
        assertNotNull(notification.actions[0].actionIntent);
    }

    @Test
    public void refusedOrMissingConsentStartsNothing() {
        Phone.setUp();
        Phone.launch(false);
        assertNull(Phone.notification());
        // a consent that yields no projection
        CastService.start(RuntimeEnvironment.getApplication(), new Intent());
        // Delivers the start intent; Phone.idle destroys a service that stopped itself, so
        // service() is then null.
        Phone.idle(0);
        assertNull(Phone.service());
        assertNull(Phone.notification());
    }
}
