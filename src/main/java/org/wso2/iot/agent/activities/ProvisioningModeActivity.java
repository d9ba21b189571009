/*
 * Records in preferences that setup came through a managed Google account, opens QRScanActivity,
 * and turns the scan result into the answer for the setup wizard. A successful scan returns fully
 * managed mode together with the admin extras bundle the scanner produced. Any other outcome
 * returns RESULT_CANCELED.
 */
package org.wso2.iot.agent.activities;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import org.wso2.iot.agent.utils.Preference;

/**
 * Answers the setup wizard's GET_PROVISIONING_MODE for a managed Google account: the enrollment
 * values come from a scanned QR code and the device is provisioned fully managed.
 */
public class ProvisioningModeActivity extends Activity {
    private static final int REQUEST_QR_SCAN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preference.putBoolean(this, "GOOGLE_MANAGED_ACCOUNT_FROM_SETUP", true);
        startActivityForResult(new Intent(this, QRScanActivity.class), REQUEST_QR_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_QR_SCAN && resultCode == RESULT_OK && data != null) {
            // The bundle is read from the scan result under the admin extras key and passed on
            // unchanged; if it is absent it stays null.
            PersistableBundle bundle = data.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            Intent result = new Intent();
            result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                    DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
            result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, bundle);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        // The activity finishes in every case, so the wizard always receives a result.
        finish();
    }
}
