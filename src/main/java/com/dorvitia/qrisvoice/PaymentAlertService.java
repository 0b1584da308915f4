/*
 * Runs the foreground service that turns a detected payment into an alert notification, a
 * vibration, a beep and a spoken Indonesian sentence. The notification listener sends ANNOUNCE and
 * SET_PACKAGE intents, and the status notification's buttons send TEST and TOGGLE_CAPTURE. The
 * PREFS preferences are shared with the listener, which reads the capture flag and the trusted
 * package set. Each announcement first passes a 60 second duplicate check on its order key. It
 * then holds a timed wake lock, and its speech is queued until the TTS engine has finished
 * initializing.
 */
package com.dorvitia.qrisvoice;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Layanan latar depan yang mengumumkan pembayaran masuk lewat notifikasi,
 * getar, nada, dan suara TTS, dengan deduplikasi dan wake lock singkat.
 */
public class PaymentAlertService extends Service {

    public static final String ACTION_ANNOUNCE = "com.dorvitia.qrisvoice.ANNOUNCE";
    public static final String ACTION_TEST = "com.dorvitia.qrisvoice.TEST";
    public static final String ACTION_TOGGLE_CAPTURE = "com.dorvitia.qrisvoice.TOGGLE_CAPTURE";
    public static final String ACTION_STOP = "com.dorvitia.qrisvoice.STOP";
    public static final String ACTION_SET_PACKAGE = "com.dorvitia.qrisvoice.SET_PACKAGE";

    public static final String APP_VERSION = "v3.0";

    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_ORDER_ID = "order_id";
    public static final String EXTRA_RAW = "raw";
    public static final String EXTRA_PACKAGE = "package";

    public static final String PREFS = "qris_prefs";
    public static final String PREF_CAPTURE = "capture_mode";
    /**
     * The listener checks this set to decide which packages skip the payment keyword requirement.
     */
    public static final String PREF_PACKAGES = "gopay_packages"; // set<String> paket GoPay

    /**
     * Within this window a repeated order key counts as the same payment.
     */
    private static final long DEDUP_TTL_MS = 60_000;
    private static final String WAKE_TAG = "qrisvoice:announce";

    private TextToSpeech tts;
    private boolean ttsReady = false;
    private boolean ttsInitDone = false;
    /**
     * Speech requested before the TTS init callback runs waits here, and that callback runs the
     * queue once.
     */
    private final List<Runnable> pendingSpeech = new ArrayList<>();
    private PowerManager.WakeLock wakeLock;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last-seen time for each order key, read and written only by isDuplicate.
     */
    private final Map<String, Long> recent = new HashMap<>();

    @Override public void onCreate() {
        super.onCreate();
        Notif.ensureChannels(this);
        initTts();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs for every action, including STOP. A service started through
        // startForegroundService must call startForeground promptly, or the system stops it with
        // an error.
        startAsForeground();
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_ANNOUNCE.equals(action)) {
            // A missing amount defaults to 0, and the check below then ignores the request.
            long amount = intent.getLongExtra(EXTRA_AMOUNT, 0L);
            String orderId = intent.getStringExtra(EXTRA_ORDER_ID);
            String raw = intent.getStringExtra(EXTRA_RAW);
            if (amount > 0) announce(amount, orderId, raw);
        } else if (ACTION_TEST.equals(action)) {
            // The timestamp makes every test key unique, so test announcements are never
            // suppressed as duplicates.
            announce(12345L, "test-" + System.currentTimeMillis(), "TES: contoh Rp12.345");
        } else if (ACTION_TOGGLE_CAPTURE.equals(action)) {
            SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
            boolean on = !p.getBoolean(PREF_CAPTURE, false);
            p.edit().putBoolean(PREF_CAPTURE, on).apply();
            // Calling startForeground again with the same id replaces the status notification, so
            // the button label reflects the new state.
            startAsForeground(); // perbarui label tombol
        } else if (ACTION_SET_PACKAGE.equals(action)) {
            String pkg = intent.getStringExtra(EXTRA_PACKAGE);
            if (pkg != null && !pkg.isEmpty()) {
                SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
                // The set is copied because the set returned by getStringSet must not be modified
                // in place.
                Set<String> set = new HashSet<>(
                        p.getStringSet(PREF_PACKAGES, new HashSet<String>()));
                set.add(pkg);
                p.edit().putStringSet(PREF_PACKAGES, set).apply();
                announceConfigured(pkg);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // On a sticky restart the system delivers a null intent. That intent matches no branch and
        // only re-shows the status notification.
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    // ---------- inisialisasi TTS berbahasa Indonesia ----------
    private void initTts() {
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS && tts != null) {
                // Even when init succeeds, missing Indonesian voice data leaves ttsReady false.
                // Announcements then still show the alert, vibrate and beep, but without speech.
                int r = tts.setLanguage(new Locale("id", "ID"));
                ttsReady = r != TextToSpeech.LANG_MISSING_DATA
                        && r != TextToSpeech.LANG_NOT_SUPPORTED;
            } else {
                ttsReady = false;
            }
            // Init is marked done before the queue is drained, so any later announce speaks at
            // once instead of queueing.
            ttsInitDone = true;
            for (Runnable r : pendingSpeech) r.run();
            pendingSpeech.clear();
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            // Each finished or failed utterance releases one hold of the wake lock taken in
            // announce.
            @Override public void onDone(String id) { releaseWakeLock(); }
            @Override public void onError(String id) { releaseWakeLock(); }
        });
    }

    // ---------- Pengumuman ----------
    private void announce(long amount, String orderKey, String raw) {
        // Duplicates are dropped before any side effect, so a notification re-posted within the
        // window produces no second alert.
        if (isDuplicate(orderKey)) return;

        acquireWakeLock();
        showAlertNotification(amount, raw);
        vibrate();
        playChime();

        String kalimat = "Pembayaran sukses sebesar "
                + IndonesianNumberFormatter.toWords(amount) + " rupiah";
        // For 12345 this speaks "Pembayaran sukses sebesar dua belas ribu tiga ratus empat puluh
        // lima rupiah".
        Runnable bicara = () -> {
            if (ttsReady && tts != null) {
                Bundle params = new Bundle();
                params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
                // QUEUE_ADD makes back-to-back payments play one after another instead of cutting
                // each other off. The utterance id falls back to the amount when no key is given.
                tts.speak(kalimat, TextToSpeech.QUEUE_ADD, params,
                        "utt-" + (orderKey != null ? orderKey : amount));
            } else {
                // With no speech there is no onDone callback, so the wake lock is released after 4
                // seconds instead.
                handler.postDelayed(this::releaseWakeLock, 4000);
            }
        };
        // Mesin TTS belum selesai inisialisasi: ucapkan setelah onInit.
        if (ttsInitDone) bicara.run(); else pendingSpeech.add(bicara);
    }

    private boolean isDuplicate(String key) {
        if (key == null) return false;
        long now = System.currentTimeMillis();
        recent.values().removeAll(Collections.singleton(null));
        Long last = recent.get(key);
        // The timestamp is refreshed even for a duplicate. Posts at 0 s, 50 s and 100 s are each
        // 50 s after the previous one, so only the first is announced.
        recent.put(key, now);
        // Clearing everything past 200 keys keeps the map bounded, but it also forgets recent
        // keys. A repeat that arrives just after a clear is therefore announced again.
        if (recent.size() > 200) { recent.clear(); recent.put(key, now); }
        return last != null && (now - last) < DEDUP_TTL_MS;
    }

    private void playChime() {
        try {
            // The volume is on ToneGenerator's 0 to 100 scale. The constructor throws a
            // RuntimeException when the tone generator cannot be created, and the catch absorbs
            // it.
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90);
            tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 350);
            // The generator is released after 600 ms so the 350 ms tone can finish first.
            handler.postDelayed(tg::release, 600);
        } catch (RuntimeException ignored) {}
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A 400 ms one-shot vibration; versions before O use the plain duration overload.
            v.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(400);
        }
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            // Satu hitungan per ucapan: onDone yang pertama tak memutus ucapan berikutnya.
            if (wakeLock == null) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_TAG);
            // The 15 second timeout frees the lock even if no utterance callback ever arrives.
            wakeLock.acquire(15_000);
        } catch (RuntimeException ignored) {}
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (RuntimeException ignored) {}
    }

    // ---------- Notifikasi ----------
    private void startAsForeground() {
        Notification n = buildStatusNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android Q and later take an explicit foreground service type here.
            startForeground(Notif.STATUS_NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(Notif.STATUS_NOTIF_ID, n);
        }
    }

    private Notification buildStatusNotification() {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        boolean tangkap = p.getBoolean(PREF_CAPTURE, false);
        String isi = tangkap
                ? "Memantau pembayaran • Mode Tangkap AKTIF"
                : "Memantau pembayaran QRIS";

        return new NotificationCompat.Builder(this, Notif.CHANNEL_STATUS)
                .setContentTitle("QRIS Voice aktif • " + APP_VERSION)
                .setContentText(isi)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setShowWhen(false)
                .addAction(0, "Tes Suara", servicePending(ACTION_TEST, 11))
                .addAction(0, tangkap ? "Tangkap: ON" : "Tangkap: OFF",
                        servicePending(ACTION_TOGGLE_CAPTURE, 12))
                .build();
    }

    private void showAlertNotification(long amount, String raw) {
        // For 12345, "%,d" in the US locale gives "12,345", and swapping commas for dots yields
        // "Rp 12.345".
        String rp = "Rp " + String.format(Locale.US, "%,d", amount).replace(',', '.');
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, Notif.CHANNEL_ALERT)
                .setContentTitle("Pembayaran diterima")
                .setContentText(rp)
                .setSmallIcon(android.R.drawable.stat_sys_speakerphone)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setAutoCancel(true);
        if (raw != null && !raw.trim().isEmpty()) {
            b.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(rp + "\n\nTerbaca dari: " + raw.trim()));
        }
        // The fixed id means each new payment alert replaces the previous one.
        NotificationManagerCompat.from(this).notify(Notif.ALERT_NOTIF_ID, b.build());
    }

    private void announceConfigured(String pkg) {
        Notification n = new NotificationCompat.Builder(this, Notif.CHANNEL_CAPTURE)
                .setContentTitle("Sumber pembayaran diset")
                .setContentText(pkg + " kini dipercaya sebagai aplikasi pembayaran")
                .setSmallIcon(android.R.drawable.stat_sys_speakerphone)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();
        // Id 2999 lies outside the alert id and the capture ids from 3001, so repeated source
        // selections replace a single confirmation.
        NotificationManagerCompat.from(this).notify(2999, n);
    }

    private PendingIntent servicePending(String action, int reqCode) {
        Intent i = new Intent(this, PaymentAlertService.class).setAction(action);
        // Distinct request codes keep the test and toggle PendingIntents apart, and
        // FLAG_UPDATE_CURRENT refreshes an existing one.
        return PendingIntent.getService(this, reqCode, i, piFlags());
    }

    private static int piFlags() {
        int f = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23, and recent Android versions require a mutability
        // flag on every PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) f |= PendingIntent.FLAG_IMMUTABLE;
        return f;
    }

    @Override public void onDestroy() {
        releaseWakeLock();
        // Setting tts to null makes a late init callback or queued speech skip the shut-down
        // engine.
        if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
        super.onDestroy();
    }
}
