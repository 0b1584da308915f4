/*
 * Defines the three notification channels the app posts on and the ids shared by its
 * notifications. The payment service calls ensureChannels when it is created, before it posts
 * anything. The listener numbers capture notifications upward from the capture base.
 */
package com.dorvitia.qrisvoice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Kanal-kanal notifikasi (Android O+):
 *  - qris_status_v2 : indikator "layanan aktif" (tanpa suara dan getar).
 *  - qris_alert     : pengumuman pembayaran masuk.
 *  - qris_capture   : mode diagnosa menampilkan notifikasi terdeteksi.
 */
public final class Notif {
    private Notif() {}

    public static final String CHANNEL_STATUS = "qris_status_v2";
    public static final String CHANNEL_ALERT = "qris_alert";
    public static final String CHANNEL_CAPTURE = "qris_capture";

    public static final int STATUS_NOTIF_ID = 1001;
    public static final int ALERT_NOTIF_ID  = 2001;
    /**
     * The listener increments the counter before each use, so the first capture gets 3001. Each
     * later capture gets a new id, so captures stack instead of replacing one another.
     */
    public static final int CAPTURE_NOTIF_BASE = 3000; // ditambah nomor urut

    public static void ensureChannels(Context ctx) {
        // Channels exist only from Android O; on older versions notifications post without a
        // channel and the channel id is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        NotificationChannel status = new NotificationChannel(
                CHANNEL_STATUS, "Status Layanan", NotificationManager.IMPORTANCE_DEFAULT);
        status.setDescription("Indikator QRIS Voice sedang berjalan");
        status.setShowBadge(false);
        // A null sound, together with no vibration, keeps the always-on status indicator silent.
        status.setSound(null, null);
        status.enableVibration(false);
        // Creating a channel whose id already exists does not reset importance or sound the user
        // changed, so this can run on every service start.
        nm.createNotificationChannel(status);

        NotificationChannel alert = new NotificationChannel(
                CHANNEL_ALERT, "Pembayaran Masuk", NotificationManager.IMPORTANCE_HIGH);
        alert.setDescription("Pengumuman pembayaran QRIS diterima");
        alert.enableVibration(true);
        nm.createNotificationChannel(alert);

        NotificationChannel capture = new NotificationChannel(
                CHANNEL_CAPTURE, "Mode Tangkap (Diagnosa)", NotificationManager.IMPORTANCE_LOW);
        capture.setDescription("Menampilkan notifikasi yang terdeteksi untuk identifikasi format GoPay");
        capture.setShowBadge(false);
        nm.createNotificationChannel(capture);
    }
}
