/*
 * Device stand-in (not the app): the phone under Robolectric. Its Wi-Fi is on this machine's
 * loopback (IP 127.0.0.1, broadcast address 127.255.255.255), its screen is 1080x1920 (Screen),
 * it plays audio (Sound), the user grants RECORD_AUDIO and answers the screen-capture consent
 * (with a Consent token), and it delivers service intents and runs the main looper as Android would.
 * main() is the start: it runs the app for the number of seconds given, then taps Stop.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import com.he.ardc.CastService;
import com.he.ardc.MainActivity;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** Android applies this "projection needs a callback" change only from targetSdk 34; Robolectric to every target. */
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;
    public static Consent token;
    private static ServiceController<CastService> service;
    private static int startId;
    private static CharSequence shownText;

    public static void setUp() {
        service = null;
        ShadowLog.stream = System.out;
        wifi("127.0.0.1");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf(wifiManager()).setDhcpInfo(dhcp);
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(1080);
        display.setRealHeight(1920);
        display.setDensityDpi(420);
        Sound.play();
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(MEDIA_PROJECTION_REQUIRES_CALLBACK)));
    }

    /** Connects the Wi-Fi with this IP, or with none, and tells the apps. */
    public static void wifi(String ip) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(ip == null ? null : InetAddress.getByName(ip));
        } catch (Exception e) {
            throw new IllegalArgumentException(ip, e);
        }
        shadowOf(wifiManager()).setConnectionInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /** The user opens the app, grants RECORD_AUDIO and answers the capture consent. */
    public static void launch(boolean consent) {
        Application application = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        shadowOf(application).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        ShadowActivity.IntentForResult capture = screen.getNextStartedActivityForResult();
        Intent data = new Intent();
        if (consent) {
            token = new Consent();
            Bundle extras = new Bundle();
            extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
            data.putExtras(extras);
        }
        screen.receiveResult(capture.intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle(0);
    }

    /** Runs the main looper and delivers service intents for this long. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(CastService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    service = null;
                }
            }
            Notification shown = notification();
            CharSequence text = shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text == null ? shownText != null : !text.equals(shownText)) {
                System.out.println("notification: " + (text == null ? "(none)" : text));
                shownText = text;
            }
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    public static CastService service() {
        return service == null ? null : service.get();
    }

    /** The notification the app shows, or null. */
    public static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    /** The user taps the notification's Stop action. */
    public static void tapStop() throws Exception {
        notification().actions[0].actionIntent.send();
        idle(0);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void run() throws Exception {
        setUp();
        launch(true);
        idle(Long.getLong("seconds", 60) * 1000);
        tapStop();
        idle(1000);
    }

    public static void main(String[] args) {
        System.setProperty("seconds", args.length > 0 ? args[0] : "60");
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
