package com.dorvitia.qrisvoice;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Menangkap notifikasi dari aplikasi lain. Aplikasi sumber mana pun boleh
 * diproses, tetapi hanya notifikasi yang terbaca seperti pembayaran masuk
 * yang memicu pengumuman. Di Mode Tangkap, setiap notifikasi bukan-sistem
 * ditampilkan ulang agar formatnya dapat diidentifikasi.
 */
public class GopayNotificationListener extends NotificationListenerService {

    /**
     * Ids are incremented before use, so the first capture gets 3001. Each capture gets its own id
     * and does not replace the one before it.
     */
    private static final AtomicInteger captureCounter = new AtomicInteger(Notif.CAPTURE_NOTIF_BASE);

    // Paket sistem yang diabaikan.
    private static final Set<String> IGNORE_PACKAGES = new HashSet<>();
    static {
        IGNORE_PACKAGES.add("android");
        IGNORE_PACKAGES.add("com.android.systemui");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) return;
        String pkg = sbn.getPackageName();
        // Skip this app's own notifications. Otherwise each capture notification posted below
        // would be captured again, over and over, while capture mode is on.
        if (pkg == null || pkg.equals(getPackageName())) return;
        // Abaikan notifikasi sistem; selebihnya diproses.
        if (IGNORE_PACKAGES.contains(pkg)) return;

        Notification n = sbn.getNotification();
        if (n == null) return;
        Bundle extras = n.extras;
        String title = norm(charSeq(extras, Notification.EXTRA_TITLE));
        String text = charSeq(extras, Notification.EXTRA_TEXT);
        String bigText = charSeq(extras, Notification.EXTRA_BIG_TEXT);
        // Text and big text are joined so an amount in either is found. If both are null, body is
        // an empty string, never null.
        String body = norm(
                (text == null ? "" : text) + " " + (bigText == null ? "" : bigText));

        SharedPreferences prefs = getSharedPreferences(PaymentAlertService.PREFS, MODE_PRIVATE);
        boolean captureMode = prefs.getBoolean(PaymentAlertService.PREF_CAPTURE, false);
        // This set is only read here. Packages are added to it through ACTION_SET_PACKAGE in
        // PaymentAlertService.
        boolean knownGopay = prefs.getStringSet(PaymentAlertService.PREF_PACKAGES, new HashSet<String>())
                .contains(pkg);

        // DIAGNOSA: tampilkan setiap notifikasi bukan-sistem (judul + isi) lewat
        // notifikasi, tanpa syarat "mirip pembayaran".
        if (captureMode) {
            // Capture does not depend on parsing, so a notification can be both shown here and
            // announced.
            showCapture(pkg, title, body);
        }

        // Pengumuman suara: parser menentukan apakah "rp <jumlah>" merupakan pembayaran.
        // Untuk paket yang sudah dipercaya, hanya daftar pengecualian yang diterapkan.
        long amount = GopayPaymentParser.paymentAmount(title, body, knownGopay);
        // paymentAmount returns -1 for anything it rejects, so only positive amounts reach the
        // service.
        if (amount > 0) {
            Intent svc = new Intent(this, PaymentAlertService.class)
                    .setAction(PaymentAlertService.ACTION_ANNOUNCE)
                    .putExtra(PaymentAlertService.EXTRA_AMOUNT, amount)
                    // Kunci + waktu notifikasi: aplikasi boleh memakai ulang id-nya untuk pembayaran berikutnya.
                    .putExtra(PaymentAlertService.EXTRA_ORDER_ID, sbn.getKey() + "|" + n.when)
                    .putExtra(PaymentAlertService.EXTRA_RAW,
                            (title == null ? "" : title) + " | " + body);
            // The service calls startForeground at the start of every onStartCommand, which a
            // service started this way must do promptly.
            ContextCompat.startForegroundService(this, svc);
        }
    }

    /** Tampilkan notifikasi tangkap + aksi "pakai aplikasi ini sbg sumber". */
    private void showCapture(String pkg, String title, String body) {
        Intent add = new Intent(this, PaymentAlertService.class)
                .setAction(PaymentAlertService.ACTION_SET_PACKAGE)
                .putExtra(PaymentAlertService.EXTRA_PACKAGE, pkg);
        // FLAG_IMMUTABLE exists only from API 23. Older versions get FLAG_UPDATE_CURRENT alone.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // The package hash is the request code, so each source package keeps its own action. A
        // later capture from the same package updates that PendingIntent.
        PendingIntent addPi = PendingIntent.getService(this, pkg.hashCode(), add, flags);

        Notification captureNotif = new NotificationCompat.Builder(this, Notif.CHANNEL_CAPTURE)
                .setContentTitle("Tertangkap: " + pkg)
                .setContentText((title == null ? "" : title) + " — " + body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        "pkg: " + pkg + "\njudul: " + title + "\nisi: " + body))
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)
                .addAction(0, "Pakai aplikasi ini sbg sumber", addPi)
                .build();
        NotificationManagerCompat.from(this)
                .notify(captureCounter.incrementAndGet(), captureNotif);
    }

    /**
     * Aplikasi e-wallet boleh jadi memakai non-breaking space (\u00A0) di antara
     * "Rp" dan jumlahnya. Normalkan spasi khusus jadi spasi biasa lalu rapikan tepinya.
     */
    private static String norm(String s) {
        if (s == null) return null;
        return s.replace('\u00A0', ' ')
                .replace('\u202F', ' ')
                .replace('\uFEFF', ' ')
                .trim();
    }

    /**
     * Notification.extras menyimpan teks sebagai CharSequence yang bisa berisi
     * span (bold/warna); ambil sebagai CharSequence lalu toString().
     */
    private static String charSeq(Bundle extras, String key) {
        if (extras == null) return null;
        CharSequence cs = extras.getCharSequence(key);
        // toString drops spans such as bold or colour, leaving plain text for matching.
        return cs == null ? null : cs.toString();
    }
}
