/*
 * Runs background playback of one fixed network stream as a started service that cannot be bound.
 * Each start command carries a playStop extra: "play" requests audio focus and, if it is granted,
 * builds an ExoPlayer for Config.STREAMING_URL, takes CPU and Wi-Fi locks and starts playback; any
 * other value tears the player down. The playPause flag and the nullable player field are the
 * shared state that stops a second "play" from building a second player and lets stop run
 * repeatedly. Focus loss and onDestroy both go through stop, which releases the player, the locks
 * and audio focus.
 */
package com.alsavio.radioapp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * Passed as the listener in requestFocus, so focus changes arrive in onAudioFocusChange.
 */
public class MyService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Non-null only between initPlayer and the next stop, which sets it back to null after
     * release.
     */
    private SimpleExoPlayer player;
    private WifiManager.WifiLock mWiFiLock;
    private PowerManager.WakeLock mWakeLock;
    /**
     * True once a player has been built; initPlayer skips setup while it is true, and stop clears
     * it.
     */
    private boolean playPause = false;
    private AudioManager audioManager;
    private MediaSource mediaSource;
    @Override
    public void onCreate() {
        // Get AudioManager
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getStringExtra returns null when the extra is absent, so such intents go to stop, like
        // any value other than "play".
        String playStop = intent.getStringExtra("playStop");
        if (playStop != null && playStop.equals("play")) {
            // When focus is refused nothing is built, yet the service still goes to the foreground
            // below.
            if (requestFocus()) {
                initPlayer();
            }
        } else {
            stop();
        }
        // Runs for both play and stop commands with notification id 1 each time, so the one
        // notification is posted or replaced.
        startForeground(1, getNotification());
        // If the system kills the process, the service is not recreated until a new start command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop returns early when player is null, so destroyPlayer here still releases any locks
        // on that path.
        stop();
        destroyPlayer();

        super.onDestroy();
    }

    private Notification getNotification() {
        // On Android 8 and later the "musicApp" channel id has to name an existing notification
        // channel.
        return new NotificationCompat.Builder(this)
                .setContentText("Canlı Yayın ...")
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_note)
                .setChannelId("musicApp")
                .build();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Permanent and transient losses both tear the player down fully; no gain case is
            // handled, so playback does not resume by itself.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                stop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
        }
    }

    private boolean requestFocus() {
        // Only a granted result counts; any other result means initPlayer is skipped.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void play() {
        player.setForegroundMode(true);
        // prepare loads the source before setPlayWhenReady, so playback starts as soon as enough
        // data is buffered.
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
    }

    private void stop() {
        // Cleared before the null check so a later "play" can build a player even when none exists
        // now.
        playPause = false;
        // No player if playback was never started or has been stopped since
        if (player == null) {
            return;
        }
        try {
            player.setPlayWhenReady(false);
        }catch (Exception e){
            e.printStackTrace();
        }
        player.stop();
        player.stop(true);
        player.release();
        // Nulling the field makes repeated stop calls from focus loss, a stop command or onDestroy
        // return early.
        player = null;
        destroyPlayer();
        // Focus is abandoned only on this path, that is, when a player existed.
        audioManager.abandonAudioFocus(this);
    }

    private void initPlayer() {
        // Keeps a second "play" command from creating another player while one is already running.
        if (!playPause) {
            playPause = true;
            player = ExoPlayerFactory.newSimpleInstance(getApplicationContext());
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                    Util.getUserAgent(getApplicationContext(), "exoPlayerSample"));
            ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
            mediaSource = factory.createMediaSource(Uri.parse(Config.STREAMING_URL));
            // Locks are taken before play so streaming can continue with the screen off.
            lockWiFi();
            lockCPU();
            play();
        }
    }

    /**
     * Releases both locks; each unlock method does nothing for a lock that was never taken.
     */
    private void destroyPlayer() {
        unlockCPU();
        unlockWiFi();
    }

    /**
     * Held with no timeout until unlockCPU runs in stop or onDestroy.
     */
    @SuppressLint("WakelockTimeout")
    private void lockCPU() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return;
        }

        // A partial lock keeps the CPU running but lets the screen turn off.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getSimpleName());
        mWakeLock.acquire();
    }

    private void unlockCPU() {
        // The field is cleared only after a real release.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    private void lockWiFi() {
        ConnectivityManager conn = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) {
            return;
        }

        // The Wi-Fi lock is taken only if Wi-Fi is connected at start; on other networks no Wi-Fi
        // lock is created.
        NetworkInfo info = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null && info.isConnected()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                // WIFI_MODE_FULL keeps the Wi-Fi radio active instead of letting it sleep.
                mWiFiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                        MyService.class.getSimpleName());
                mWiFiLock.acquire();
            }
        }
    }

    private void unlockWiFi() {
        if (mWiFiLock != null && mWiFiLock.isHeld()) {
            mWiFiLock.release();
            mWiFiLock = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, not bind to it.
        return null;
    }
}
