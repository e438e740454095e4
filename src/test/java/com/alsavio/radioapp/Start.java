package com.alsavio.radioapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as Android would and prints what it shows:
 * mvn -q test -Dtest=Start. The test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records started services: hand each intent on to one MyService.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, 1);
        }
        ImageView button = activity.findViewById(R.id.playStopBtn_store);
        System.out.println("Button: " + app.getResources()
                .getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId()));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("Notification: " + (notification == null ? "none"
                : notification.extras.get(Notification.EXTRA_TITLE) + " - "
                + notification.extras.get(Notification.EXTRA_TEXT)));
    }
}
