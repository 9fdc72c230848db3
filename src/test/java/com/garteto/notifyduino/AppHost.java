package com.garteto.notifyduino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): runs the app as a phone would, under Robolectric, against the server
 * stand-in on this machine's port -Dserver.port. It starts the launcher, runs the registration
 * service that the launcher starts, opens the screen it leads to and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() {
        TestSupport.pointAppAt(Integer.getInteger("server.port", 8080));
        RegistrationActivity launcher = RegistrationTest.launch();
        TestSupport.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null
                || launcher.findViewById(R.id.registration_button).isShown());

        Activity screen = launcher;
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next != null)
            screen = Robolectric.buildActivity(NotifyActivity.class, next).setup().get();
        System.out.println(screen.getClass().getSimpleName() + " shows: "
                + TestSupport.texts(screen.getWindow().getDecorView()));
    }
}
