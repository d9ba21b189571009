/*
 * Checks which screen the splash activity opens next. Each call builds a fresh splash through its
 * full lifecycle and reads the class of the activity it started, so the same helper sees the
 * choice both before and after the registered flag is stored.
 */
package org.wso2.iot.agent.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.wso2.iot.agent.utils.Preference;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private String nextScreen() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void freshInstallOpensEnrollmentSelectionAndEnrolledOpensEnrolledScreen() {
        assertEquals(EnrollmentSelectionActivity.class.getName(), nextScreen());
        // The flag is written between the two builds, so only the second splash can see it.
        Preference.putBoolean(RuntimeEnvironment.getApplication(), "registered", true);
        assertEquals(AlreadyRegisteredActivity.class.getName(), nextScreen());
    }
}
