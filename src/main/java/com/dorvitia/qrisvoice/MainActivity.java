package com.dorvitia.qrisvoice;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Titik mulai dari peluncur, tanpa tampilan sendiri (kendali aplikasi ada di
 * notifikasi statusnya): minta izin notifikasi, jalankan PaymentAlertService,
 * buka pengaturan akses notifikasi bila belum diberikan, lalu selesai.
 */
public class MainActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // POST_NOTIFICATIONS is a runtime permission only from Android 13. Below that it needs no
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // The request does not wait for an answer, so the service starts whether or not it is
            // granted.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        ContextCompat.startForegroundService(this, new Intent(this, PaymentAlertService.class));
        if (!NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName())) {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        }
        // Finishing at once leaves only the dialog or settings screen on view.
        finish();
    }
}
