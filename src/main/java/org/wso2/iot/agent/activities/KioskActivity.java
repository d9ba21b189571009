/*
 * Home screen for a dedicated device: it pins itself in lock task mode each time it starts, when
 * this package is permitted to, and offers one button that opens DisplayDeviceInfoActivity.
 */
package org.wso2.iot.agent.activities;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.wso2.iot.agent.R;

/**
 * The home screen of a COSU device: pinned in lock task, it only opens the device information.
 */
public class KioskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk);
        findViewById(R.id.buttonKioskDeviceInfo).setOnClickListener(v -> {
            Intent intent = new Intent(this, DisplayDeviceInfoActivity.class);
            // The kioskDeviceInfo extra marks the launch as coming from the kiosk;
            // DisplayDeviceInfoActivity forwards its extras to the adapter.
            intent.putExtra("kioskDeviceInfo", DisplayDeviceInfoActivity.class.getSimpleName());
            startActivity(intent);
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager.isLockTaskPermitted(getPackageName())) {
            startLockTask();
        }
    }
}
