/*
 * Copies the enrollment token, server address, owner type and Google enterprise flag from the
 * launching intent into a persistable bundle, then asks the system to create a managed profile
 * with the device admin receiver as its admin. The activity shows no screen of its own. It
 * finishes right away when no activity can handle provisioning, and otherwise finishes when the
 * provisioning result comes back, whatever its code.
 */
package org.wso2.iot.agent;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.widget.Toast;

import org.wso2.iot.agent.services.AgentDeviceAdminReceiver;

/**
 * Starts managed-profile provisioning with this agent as admin; the received enrollment values
 * travel in the admin extras bundle to AgentDeviceAdminReceiver.onProfileProvisioningComplete.
 */
public class WorkProfileManager extends Activity {
    private static final String TAG = "WorkProfileManager";
    private static final int REQUEST_PROVISION_MANAGED_PROFILE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent received = getIntent();
        // Provisioning extras must be a PersistableBundle, so each value is copied by hand; a
        // missing string extra is stored as null and a missing flag as false.
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("android.app.extra.token", received.getStringExtra("android.app.extra.token"));
        bundle.putString("android.app.extra.serverIp", received.getStringExtra("android.app.extra.serverIp"));
        bundle.putString("android.app.extra.defaultOwner", received.getStringExtra("android.app.extra.defaultOwner"));
        bundle.putBoolean("GOOGLE_ENTERPRISE_ENABLED", received.getBooleanExtra("GOOGLE_ENTERPRISE_ENABLED", false));

        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                AgentDeviceAdminReceiver.getComponentName(this));
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, bundle);
        // Without this check startActivityForResult would throw ActivityNotFoundException on
        // devices that cannot provision a managed profile.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_PROVISION_MANAGED_PROFILE);
        } else {
            Log.e(TAG, "Managed profile provisioning is not supported");
            Toast.makeText(this, R.string.toast_work_profile_unsupported, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Managed profile provisioning result " + resultCode);
        finish();
    }
}
