/*
 * Shows device-owner setup instructions; when the user taps done, it asks DevicePolicyManager
 * whether this package is now device owner and returns that answer with RESULT_OK as the boolean
 * extra IS_DEVICE_OWNER_ENABLED.
 */
package org.wso2.iot.agent.activities;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.wso2.iot.agent.R;

/**
 * Explains that the agent must be device owner; its button returns whether it is now.
 */
public class DeviceOwnerEnableInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_owner_enable_info);
        findViewById(R.id.buttonDeviceOwnerDone).setOnClickListener(v -> {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            Intent result = new Intent();
            // The check runs at tap time, so the answer reflects any setup the user did while the
            // screen was open.
            result.putExtra("IS_DEVICE_OWNER_ENABLED", devicePolicyManager.isDeviceOwnerApp(getPackageName()));
            setResult(RESULT_OK, result);
            finish();
        });
    }
}
