package org.wso2.iot.agent.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.wso2.iot.agent.utils.Preference;

/**
 * The launcher: an enrolled device goes to the enrolled screen, any other to the enrollment
 * choices.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> next = Preference.getBoolean(this, "registered") ?
                AlreadyRegisteredActivity.class : EnrollmentSelectionActivity.class;
        startActivity(new Intent(this, next));
        // Finishing keeps the splash off the back stack, so back leaves the app instead of
        // returning here.
        finish();
    }
}
