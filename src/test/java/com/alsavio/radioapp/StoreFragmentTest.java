/*
 * Opens MainActivity under Robolectric and checks how StoreFragment's play/stop button, toasts and
 * saved flags react to a first open, taps, a lost network, re-creation, a ringing call and
 * pausing. Intents the screen starts for MyService are only recorded, and sent() pops the next one
 * to read its "playStop" extra. State lives in the "isPlaying" preferences file: its "isPlaying"
 * key is set on first open and cleared on pause, and "ikinciKontrol" is false after a stop tap and
 * true after a play tap.
 */
package com.alsavio.radioapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = app.getSharedPreferences("isPlaying", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;
    private Activity activity;

    @Before
    public void firstOpen() {
        // The flag is static and outlives a single activity, so it is reset here to make every
        // test start from a first open, which sends "play" at once.
        MainActivity.ilkKontrol = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static ImageView button(Activity activity) {
        return activity.findViewById(R.id.playStopBtn_store);
    }

    private static int icon(Activity activity) {
        return shadowOf(button(activity).getDrawable()).getCreatedFromResId();
    }

    /** The "playStop" extra of the next intent that the screen sent to MyService, or null. */
    private String sent() {
        // Started services queue up in order and each call removes one, which is why tests clear
        // the queue first to skip the first open's "play".
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getStringExtra("playStop");
    }

    @Test
    public void firstOpenPlays() {
        assertEquals("play", sent());
        assertEquals(R.drawable.ic_pause, icon(activity));
        assertEquals("Yükleniyor ...", ShadowToast.getTextOfLatestToast());
        assertTrue(pref.getBoolean("isPlaying", false));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("musicApp"));
    }

    @Test
    public void tapsStopThenPlay() {
        shadowOf(app).clearStartedServices();
        button(activity).performClick();
        assertEquals("stop", sent());
        assertEquals(R.drawable.ic_play, icon(activity));
        assertEquals("Durduruldu...", ShadowToast.getTextOfLatestToast());
        // The default of true makes this fail if the stop tap wrote nothing.
        assertFalse(pref.getBoolean("ikinciKontrol", true));

        button(activity).performClick();
        assertEquals("play", sent());
        assertEquals(R.drawable.ic_pause, icon(activity));
        // Here the default is false, so only a written true passes.
        assertTrue(pref.getBoolean("ikinciKontrol", false));
    }

    @Test
    public void tapWithoutNetworkOnlyWarns() {
        shadowOf(app).clearStartedServices();
        // With no active network the tap fails the connectivity check before any intent is built.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        button(activity).performClick();
        assertEquals("İnternet bağlantınızı kontrol ediniz", ShadowToast.getTextOfLatestToast());
        assertNull(sent());
        // Still true from the first open, so the failed tap changed no state.
        assertTrue(pref.getBoolean("ikinciKontrol", false));
    }

    @Test
    public void recreatedScreenRestoresIconOnly() throws InterruptedException {
        // This tap stops playback, so the recreated screen is expected to show the play icon.
        button(activity).performClick();
        shadowOf(app).clearStartedServices();
        // The loop thread of the fragment before re-creation, kept so its end can be checked once
        // the old view is gone.
        Thread oldLoop = ReflectionHelpers.getField(
                controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content), "nowPlayingThread");
        controller.recreate();
        assertEquals(R.drawable.ic_play, icon(controller.get()));
        // Restoring the icon must not send another command to the service.
        assertNull(sent());
        // The old view's receiver and loop are gone; only the new view's receiver listens.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.getIntentFilter().hasAction("android.intent.action.PHONE_STATE")).count());
        // Waits at most five seconds for the old loop to finish.
        oldLoop.join(5000);
        assertFalse(oldLoop.isAlive());
    }

    @Test
    public void ringingCallStopsThenExits() {
        shadowOf(app).clearStartedServices();
        // With a ringing call state, the PHONE_STATE broadcast below leads the screen to send
        // "stop" and then call System.exit(0).
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        SecurityManager before = System.getSecurityManager();
        // The installed manager refuses only exit, turning System.exit into a catchable exception;
        // checkPermission does nothing so that installing and later restoring managers are
        // allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
            assertEquals("exit 0",
                    assertThrows(SecurityException.class, () -> shadowOf(getMainLooper()).idle()).getMessage());
        } finally {
            // Restored in finally so a failed assertion does not leave the exit-refusing manager
            // in place for later tests.
            System.setSecurityManager(before);
        }
        // The stop intent was sent before the exit was attempted.
        assertEquals("stop", sent());
    }

    @Test
    public void leavingClearsIsPlaying() {
        // Pausing alone, with no tap, clears the saved playing flag.
        controller.pause();
        assertFalse(pref.getBoolean("isPlaying", true));
    }
}
