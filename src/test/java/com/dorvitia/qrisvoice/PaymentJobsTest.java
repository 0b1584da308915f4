/*
 * Drives the app end to end in Robolectric. GopayNotificationListener receives hand-built
 * StatusBarNotifications, and any service intent it starts is fed back into a running
 * PaymentAlertService. The service's effects are then read from shadows: spoken text, vibration,
 * tones, posted notifications and the foreground status notification. setUp creates both services
 * and completes the speech engine's init before each test, because later speech checks go through
 * the instance captured there. Taps are simulated by pulling the intent saved in an action's
 * PendingIntent and delivering it as another start command.
 */
package com.dorvitia.qrisvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Locale;

/** The app's jobs, from a posted notification or a tapped action through the service. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private GopayNotificationListener listener;
    /**
     * Kept as a controller rather than the bare service, so later intents can be delivered with
     * withIntent and startCommand.
     */
    private ServiceController<PaymentAlertService> service;
    private TextToSpeech tts;

    @Before
    public void setUp() {
        listener = Robolectric.buildService(GopayNotificationListener.class).create().get();
        service = Robolectric.buildService(PaymentAlertService.class).create().startCommand(0, 1);
        // The host's part: the device's TTS engine knows Indonesian and reports ready.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("id", "ID"));
        // The service created just above made this engine, so it is the last shadow instance;
        // reporting SUCCESS lets speech go out at once in the tests.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** Posts another app's notification to the listener; returns the intent it started, or null. */
    private Intent post(String pkg, int id, String title, String text) {
        // Only title and text are set; the channel id is any string because this notification is
        // never posted to a manager, only handed to the listener.
        Notification n = new Notification.Builder(app, "x")
                .setContentTitle(title).setContentText(text).build();
        listener.onNotificationPosted(new StatusBarNotification(
                pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, 0));
        // Popping the shadow queue means each call sees only the start it caused, and null when
        // the listener started nothing.
        return shadowOf(app).getNextStartedService();
    }

    private void run(Intent intent) {
        // Each run is another start command on the same service, so whatever the service keeps
        // between intents carries across calls within one test.
        service.withIntent(intent).startCommand(0, 2);
    }

    private Notification status() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /** What tapping action i of notification n sends. */
    private static Intent tap(Notification n, int i) {
        return shadowOf(n.actions[i].actionIntent).getSavedIntent();
    }

    private Notification shown(String title) {
        // Scans every notification posted through NotificationManager by title and returns the
        // first match, or null, so tests can also assert that something was not shown.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    @Test
    public void announcesEachPaymentOncePerKey() {
        Intent first = post("id.dana", 1, "Pembayaran diterima", "Rp25.000");
        assertEquals(PaymentAlertService.ACTION_ANNOUNCE, first.getAction());
        run(first);

        // The alert is expected to show the amount rewritten as "Rp 25.000" on the alert channel,
        // with a 400 ms vibration, one tone, and the amount spoken in Indonesian words.
        Notification alert = shown("Pembayaran diterima");
        assertEquals("Rp 25.000", String.valueOf(alert.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(Notif.CHANNEL_ALERT, alert.getChannelId());
        assertEquals(400, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals("Pembayaran sukses sebesar dua puluh lima ribu rupiah", shadowOf(tts).getLastSpokenText());

        // A no-break space (U+00A0) after Rp and dots as thousands separators still read as
        // 1,250,000.
        run(post("id.dana", 2, "Pembayaran diterima", "Rp\u00A01.250.000"));
        assertEquals("Pembayaran sukses sebesar satu juta dua ratus lima puluh ribu rupiah",
                shadowOf(tts).getLastSpokenText());
        // Same package, id and text as the first post: expected to be dropped as a repeat, leaving
        // the spoken count at 2.
        run(post("id.dana", 1, "Pembayaran diterima", "Rp25.000"));
        assertEquals(2, shadowOf(tts).getSpokenTextList().size());
        // The payment app reuses id 1 for the next payment, posted 20 s later.
        SystemClock.sleep(20_000);
        // Robolectric's paused clock lets SystemClock.sleep move time without waiting; 20 s later
        // the same key is spoken again, so repeats are held back for at most 20 s.
        run(post("id.dana", 1, "Pembayaran diterima", "Rp25.000"));
        assertEquals(3, shadowOf(tts).getSpokenTextList().size());
    }

    @Test
    public void firstPaymentIsSpokenOnceSpeechEngineIsReady() {
        // This second service gets its payment before its engine reports ready; the text is
        // expected spoken only once onInit(SUCCESS) arrives, so the announcement waits for the
        // engine.
        ServiceController<PaymentAlertService> fresh = Robolectric.buildService(PaymentAlertService.class).create();
        TextToSpeech freshTts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        fresh.withIntent(post("id.dana", 1, "Pembayaran diterima", "Rp25.000")).startCommand(0, 1);
        shadowOf(freshTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Pembayaran sukses sebesar dua puluh lima ribu rupiah", shadowOf(freshTts).getLastSpokenText());
    }

    @Test
    public void promosUnknownTextsAndSystemNotificationsStartNothing() {
        // A receipt title with "Promo" in the text is rejected, and so is an amount under a title
        // with no receipt words; system packages and this app's own package start nothing even
        // with a matching payment.
        assertNull(post("id.dana", 1, "Pembayaran diterima", "Promo cashback Rp10.000"));
        assertNull(post("id.dana", 2, "Info", "Rp 10.000"));
        for (String pkg : new String[] {"android", "com.android.systemui", app.getPackageName()}) {
            assertNull(post(pkg, 3, "Pembayaran diterima", "Rp 10.000"));
        }
    }

    @Test
    public void tesSuaraAnnouncesSample() {
        // Action 0 of the status notification is "Tes Suara"; its sample amount 12.345 is expected
        // spoken in words.
        run(tap(status(), 0));
        assertEquals("Pembayaran sukses sebesar dua belas ribu tiga ratus empat puluh lima rupiah",
                shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void tangkapTogglesCaptureMode() {
        // Action 1 toggles capture mode; while on, another app's notification is echoed as
        // "Tertangkap: <package>" on the capture channel, and once toggled off nothing new is
        // echoed.
        run(tap(status(), 1));
        assertEquals("Memantau pembayaran • Mode Tangkap AKTIF",
                String.valueOf(status().extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("Tangkap: ON", status().actions[1].title);
        post("com.example.toko", 1, "Pesanan", "Pesanan dikirim");
        assertEquals(Notif.CHANNEL_CAPTURE, shown("Tertangkap: com.example.toko").getChannelId());

        run(tap(status(), 1));
        assertEquals("Tangkap: OFF", status().actions[1].title);
        post("com.example.lain", 1, "Pesanan", "Pesanan dikirim");
        assertNull(shown("Tertangkap: com.example.lain"));
    }

    @Test
    public void trustedSourceIsAnnouncedWithoutReceiptWords() {
        // Capture is turned on so this notification, which has no receipt words and starts
        // nothing, is echoed; tapping action 0 of that echo sets its package as payment source.
        run(tap(status(), 1));
        assertNull(post("com.example.kasir", 1, "Info", "Rp 5.000"));
        run(tap(shown("Tertangkap: com.example.kasir"), 0));
        assertNotNull(shown("Sumber pembayaran diset"));

        // From then on the same text starts an announce carrying 5000 in EXTRA_AMOUNT, while an
        // exclusion word such as "Voucher" still blocks it.
        assertEquals(5000L, post("com.example.kasir", 2, "Info", "Rp 5.000")
                .getLongExtra(PaymentAlertService.EXTRA_AMOUNT, 0));
        assertNull(post("com.example.kasir", 3, "Info", "Voucher Rp 5.000"));
    }

    @Test
    public void stopStopsService() {
        // ACTION_STOP is delivered as a start command, and the shadow records that the service
        // stopped itself.
        run(new Intent(app, PaymentAlertService.class).setAction(PaymentAlertService.ACTION_STOP));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
