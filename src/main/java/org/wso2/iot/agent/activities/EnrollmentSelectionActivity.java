/*
 * Entry screen for an unenrolled device with two buttons: one opens QRScanActivity to read
 * enrollment values from a QR code, the other opens SampleBackgroundEnrollment for sign-in. It
 * does not finish, so back returns here.
 */
package org.wso2.iot.agent.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.telvelia.iot.agent.sample.SampleBackgroundEnrollment;

import org.wso2.iot.agent.R;

/**
 * Lets the user enroll by scanning a QR code or by signing in.
 */
public class EnrollmentSelectionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enrollment_selection);
        findViewById(R.id.buttonScanQr).setOnClickListener(
                v -> startActivity(new Intent(this, QRScanActivity.class)));
        findViewById(R.id.buttonSignIn).setOnClickListener(
                v -> startActivity(new Intent(this, SampleBackgroundEnrollment.class)));
    }
}
