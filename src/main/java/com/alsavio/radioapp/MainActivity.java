package com.alsavio.radioapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.alsavio.radioapp.fragment.StoreFragment;

/**
 * Launcher screen. Shows StoreFragment and creates the channel that MyService's notification uses.
 */
public class MainActivity extends FragmentActivity {

    // 0 until StoreFragment's first view creation bumps it.
    public static int ilkKontrol = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("musicApp",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // A re-created activity keeps the fragment it has.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, StoreFragment.newInstance())
                    .commit();
        }
    }
}
