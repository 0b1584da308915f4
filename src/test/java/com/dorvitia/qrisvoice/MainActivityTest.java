/*
 * Runs MainActivity under Robolectric and checks what one launch leaves behind. The activity
 * finishes at once and a start of PaymentAlertService is queued. Notification access and the
 * notification permission decide which settings or permission screens open. The first test also
 * builds the service from the queued intent, to check its foreground status notification and the
 * channels it creates.
 */
package com.dorvitia.qrisvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start: the launcher opens MainActivity, which sets the service going. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchStartsServiceAndAsksForNotificationAccess() {
        // An empty listener list leaves this package out, so onCreate takes the branch that opens
        // the listener settings screen.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        // setupActivity drives onCreate through resume, and onCreate calls finish(), so
        // isFinishing is already true when it returns.
        assertTrue(Robolectric.setupActivity(MainActivity.class).isFinishing());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PaymentAlertService.class.getName(), started.getComponent().getClassName());
        // Building the service from the very intent MainActivity sent and running create then
        // startCommand gives it the lifecycle a real start would, so the foreground notification
        // read below exists.
        PaymentAlertService service = Robolectric.buildService(PaymentAlertService.class, started)
                .create().startCommand(0, 1).get();

        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals(Notif.STATUS_NOTIF_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("QRIS Voice aktif • v3.0", status.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tes Suara", status.actions[0].title);
        assertEquals("Tangkap: OFF", status.actions[1].title);
        assertEquals(3, app.getSystemService(NotificationManager.class).getNotificationChannels().size());

        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
        // The permission request is recorded as an activity start with the platform's
        // REQUEST_PERMISSIONS action, expected after the settings intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void launchWithAccessAndPermissionGrantedOpensNothing() {
        // Granting POST_NOTIFICATIONS and listing this app's listener as package/class closes both
        // branches in onCreate, so only the service start should be recorded.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + GopayNotificationListener.class.getName());
        Robolectric.setupActivity(MainActivity.class);

        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
