/*
 * Drives MyService under Robolectric by handing it intents whose "playStop" extra is "play" or
 * "stop", then inspects its private player and Wi-Fi lock by reflection, along with the shadowed
 * wake lock, audio focus and foreground notification. Each test instance builds and creates its
 * own service, so a player carries over only between calls within one test. The send helpers start
 * a command and return whatever the "player" field then holds, which is null when playback never
 * began.
 */
package com.alsavio.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = app.getSystemService(AudioManager.class);
    private final ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();

    private SimpleExoPlayer send(Intent intent) {
        // onStartCommand runs synchronously here, so the field read on the next line already
        // reflects this intent.
        service.withIntent(intent).startCommand(0, 1);
        return ReflectionHelpers.getField(service.get(), "player");
    }

    private SimpleExoPlayer send(String playStop) {
        return send(new Intent().putExtra("playStop", playStop));
    }

    /** Plays on Wi-Fi, runs stopping, and checks the player is released and both locks are freed. */
    private SimpleExoPlayer playOnWifiAndRelease(Runnable stopping) {
        // Marking Wi-Fi as connected makes play also take a Wi-Fi lock; without it the field stays
        // null, as playPreparesStreamInForeground checks.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        SimpleExoPlayer player = send("play");
        // Both locks are captured before stopping, because the same objects must be checked
        // afterwards to prove they were freed.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(service.get(), "mWiFiLock");
        assertTrue(wifiLock.isHeld());

        // The stopping action is either a "stop" intent or the service's destroy; each must stop
        // and release the player and drop both locks.
        stopping.run();
        assertFalse(player.isPlaying());
        assertTrue(player.isReleased());
        assertFalse(wakeLock.isHeld());
        assertFalse(wifiLock.isHeld());
        return player;
    }

    private Notification foreground() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    @Test
    public void playPreparesStreamInForeground() {
        SimpleExoPlayer player = send("play");
        assertTrue(player.isPlaying());
        assertEquals(Uri.parse(Config.STREAMING_URL), ((ProgressiveMediaSource) player.getMediaSource()).getUri());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // On mobile data only the CPU is kept awake.
        assertNull(ReflectionHelpers.getField(service.get(), "mWiFiLock"));
        assertEquals("Canlı Yayın ...", foreground().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.app_name),
                foreground().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // A second play while already playing keeps the same player rather than building a new
        // one.
        assertSame(player, send("play"));
        assertTrue(player.isPlaying());
    }

    @Test
    public void playWithoutFocusOnlyGoesForeground() {
        // With focus refused, the service still posts its foreground notification but never
        // creates a player.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertNull(send("play"));
        assertNotNull(foreground());
    }

    @Test
    public void stopOrNoExtraStopsReleasesAndKeepsNotification() {
        SimpleExoPlayer player = playOnWifiAndRelease(() -> send("stop"));
        assertNotNull(foreground());
        // Stopping playback keeps the service in the foreground with its notification.
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        SimpleExoPlayer next = send("play");
        // The released player is not reused: the next play builds a fresh one and takes the wake
        // lock again.
        assertNotSame(player, next);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // An intent with no "playStop" extra stops playback just as "stop" does.
        send(new Intent());
        assertFalse(next.isPlaying());
    }

    @Test
    public void focusLossStopsButDuckDoesNot() {
        for (int loss : new int[] {AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT}) {
            SimpleExoPlayer player = send("play");
            // The listener comes from the focus request made by the play just before, so each loss
            // is delivered to the current player.
            shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(loss);
            assertFalse(player.isPlaying());
        }
        SimpleExoPlayer player = send("play");
        // Ducking keeps the stream playing, unlike full or transient loss.
        shadowOf(audioManager).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(player.isPlaying());
    }

    @Test
    public void destroyStopsAndReleasesLocks() {
        // Destroying the service must do the same cleanup as a stop intent.
        playOnWifiAndRelease(service::destroy);
    }
}
