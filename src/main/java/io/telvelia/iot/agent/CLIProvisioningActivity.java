/*
 * Drives device enrollment from the command line. On creation it starts and binds an enrollment
 * service and asks it for the current enrollment status; only when that status reports removal
 * does it listen for GET_IMEI and START_ENROLLMENT broadcasts. GET_IMEI answers with the IMEI or
 * an error as JSON result data, while START_ENROLLMENT either enrolls through the bound service or
 * hands off to work profile provisioning, depending on ownership. After a successful enrollment, a
 * server sync broadcast closes the progress dialog, applies kiosk restrictions for COSU devices
 * and opens the splash screen. The progress dialog and the bound and initializing flags are shared
 * between binder callbacks, receivers and lifecycle methods, so binder-side results are posted to
 * the UI thread before touching views.
 */
package io.telvelia.iot.agent;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import io.telvelia.iot.agent.api.IEnrollmentService;
import io.telvelia.iot.agent.api.IResultCallback;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.wso2.iot.agent.WorkProfileManager;
import org.wso2.iot.agent.activities.SplashActivity;
import org.wso2.iot.agent.api.DeviceInfo;
import org.wso2.iot.agent.services.AgentDeviceAdminReceiver;
import org.wso2.iot.agent.utils.CommonDialogUtils;
import org.wso2.iot.agent.utils.CommonUtils;
import org.wso2.iot.agent.utils.Preference;

public class CLIProvisioningActivity extends Activity {
    private static final String TAG = CLIProvisioningActivity.class.getSimpleName();
    /**
     * Request code passed to requestPermissions in onCreate and matched again in
     * onRequestPermissionsResult; results for any other code are ignored.
     */
    private static final int PERMISSION_REQUEST = 48;
    private static final String ACTION_CLIPROVISION_GET_IMEI =
            "io.telvelia.iot.agent.cliprovision.GET_IMEI";
    private static final String ACTION_CLIPROVISION_START_ENROLLMENT =
            "io.telvelia.iot.agent.cliprovision.START_ENROLLMENT";
    /**
     * Same key as the platform's UserManager.DISALLOW_SAFE_BOOT restriction, added for COSU
     * devices after the first sync.
     */
    private static final String DISALLOW_SAFE_BOOT = "no_safe_boot";
    /**
     * True only between onServiceConnected and onServiceDisconnected; enrollAgent sends nothing to
     * the service while it is false.
     */
    private boolean mServiceBound = false;
    private IEnrollmentService enrollmentService;
    /**
     * Set by enrollAgent while an enrollment is pending; onPause and onResume hide and reshow it,
     * and the sync receiver or the fail callback clears it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by the enrollment success callback so that only the first server sync after enrolling
     * runs the finishing steps.
     */
    private boolean isInitializing = false;
    /**
     * Guards onDestroy, since unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean isCommandReceiverRegistered = false;

    /**
     * Receives the enrollment service binder; connecting immediately queries enrollment status,
     * and that answer decides whether command broadcasts are accepted at all.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.w(TAG, "Service disconnected");
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "Service connected");
            mServiceBound = true;
            enrollmentService = IEnrollmentService.Stub.asInterface(service);
            try {
                // The callback methods run on a binder thread rather than the main thread, which
                // is why each one posts its work with runOnUiThread.
                enrollmentService.enrollmentStatus(new IResultCallback.Stub() {
                    @Override
                    public void onSuccess(final String msg) {
                        Log.i(TAG, msg);
                        runOnUiThread(() -> {
                            // Only a status containing REMOVED opens the command channel, so a
                            // device in any other state never registers provisionCommandReceiver
                            // and CLI commands get no handler.
                            if (msg.contains("REMOVED")) {
                                IntentFilter intentFilter = new IntentFilter();
                                intentFilter.addAction(ACTION_CLIPROVISION_GET_IMEI);
                                intentFilter.addAction(ACTION_CLIPROVISION_START_ENROLLMENT);
                                // Only senders holding DUMP, such as the adb shell, can send commands.
                                registerReceiver(provisionCommandReceiver, intentFilter, Manifest.permission.DUMP, null);
                                isCommandReceiverRegistered = true;
                            }
                        });
                    }

                    @Override
                    public void onFail(final String msg) {
                        Log.e(TAG, msg);
                        runOnUiThread(() -> {
                            CommonDialogUtils.getAlertDialogWithOneButtonAndTitle(CLIProvisioningActivity.this,
                                    getResources().getString(R.string.error_registration_failed), msg,
                                    getResources().getString(R.string.button_ok), null).show();
                        });
                    }
                });
            } catch (RemoteException e) {
                Log.e(TAG, "Exception when registering IResultCallback", e);
                // onServiceConnected itself runs on the main thread, so this dialog can be shown
                // directly without posting.
                CommonDialogUtils.getAlertDialogWithOneButtonAndTitle(CLIProvisioningActivity.this,
                        getResources().getString(R.string.error_registration_failed), e.getMessage(),
                        getResources().getString(R.string.button_ok), null).show();
            }
        }
    };

    /**
     * Handles the two CLI commands and reports back through setResultData, which reaches the
     * sender when the broadcast is ordered, as with am broadcast from the adb shell. Each outcome
     * is a one-key JSON object such as {"success":"started"} or {"error":"Cannot access IMEI"}.
     */
    private final BroadcastReceiver provisionCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.i(TAG, "Intent can not be null");
                return;
            }

            JSONObject resultObject = new JSONObject();
            try {
                switch (intent.getAction()) {
                    case ACTION_CLIPROVISION_GET_IMEI:
                        // On API 23 and above READ_PHONE_STATE is a runtime permission; if the
                        // request made in onCreate was denied, the command answers with an error
                        // instead of calling DeviceInfo.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            resultObject.put("error", "Manifest permissions not granted");
                            break;
                        }
                        DeviceInfo deviceInfo = new DeviceInfo(context);
                        if (deviceInfo.getIMEI() == null) {
                            resultObject.put("error", "Cannot access IMEI");
                        } else {
                            resultObject.put("success", deviceInfo.getIMEI());
                        }
                        break;
                    case ACTION_CLIPROVISION_START_ENROLLMENT:
                        String serverUrl = intent.getStringExtra("serverUrl");
                        String adminToken = intent.getStringExtra("adminToken");
                        String ownership = intent.getStringExtra("ownership");
                        String customDeviceName = intent.getStringExtra("customDeviceName");

                        // The name is saved under both keys; an absent or empty extra leaves any
                        // stored values untouched.
                        if (customDeviceName != null && !customDeviceName.isEmpty()) {
                            Preference.putString(getApplicationContext(), "customDeviceName", customDeviceName);
                            Preference.putString(getApplicationContext(), "changedDeviceName", customDeviceName);
                        }

                        // Any ownership other than the two profile modes, including a missing
                        // extra, enrolls directly through the service; for example BYOD goes to
                        // enrollAgent, while GOOGLE_ENTERPRISE first needs work profile support on
                        // the device.
                        if (!"WORK_PROFILE".equals(ownership) && !"GOOGLE_ENTERPRISE".equals(ownership)) {
                            enrollAgent(serverUrl, adminToken, ownership);
                            resultObject.put("success", "started");
                        } else if (CommonUtils.hasWorkProfileCapability(CLIProvisioningActivity.this)) {
                            startWorkProfileProvisioning(serverUrl, adminToken, ownership);
                            resultObject.put("success", "started");
                        } else {
                            resultObject.put("fail", "device not supported for " + ownership);
                        }
                        break;
                }
                // Reached after every break; an action matching neither case still sends back an
                // empty object, {}.
                setResultData(resultObject.toString());
            } catch (JSONException e) {
                Log.e(TAG, "Error occurred when creating result object.", e);
                // Built by hand because the JSONObject itself could not be filled.
                setResultData("{\"error\":\"" + e.getMessage() + "\"}");
            }
        }
    };

    /**
     * Listens for the agent's server sync broadcast for the whole life of the activity, but acts
     * only while isInitializing is true.
     */
    private final BroadcastReceiver syncUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (isInitializing) {
                runOnUiThread(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                    String deviceType = Preference.getString(context, "deviceType");

                    // For a COSU device the agent's own package is allowed into lock task mode and
                    // safe boot is disabled, which the platform permits only for an active device
                    // owner admin; below Lollipop both steps are skipped.
                    if ("COSU".equals(deviceType)) {
                        ComponentName adminComponentName = AgentDeviceAdminReceiver.getComponentName(context);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            devicePolicyManager.setLockTaskPackages(adminComponentName,
                                    new String[]{"io.telvelia.iot.agent"});
                            setUserRestriction(devicePolicyManager, adminComponentName, DISALLOW_SAFE_BOOT, true);
                        }
                    }
                    Toast.makeText(CLIProvisioningActivity.this, "Device synced", Toast.LENGTH_LONG).show();
                    Intent resultIntent = new Intent(CLIProvisioningActivity.this, SplashActivity.class);
                    startActivity(resultIntent);
                });
                // Receivers registered without a handler run on the main thread, so the posted
                // block has already run here; clearing the flag makes later sync broadcasts
                // no-ops.
                isInitializing = false;
            }
        }
    };

    DevicePolicyManager devicePolicyManager;
    /**
     * Passes server, token and ownership to WorkProfileManager under the extra names shown, flags
     * Google Enterprise mode from the ownership value, then finishes this activity, whose
     * onDestroy drops the receivers and the service binding.
     */
    private void startWorkProfileProvisioning(String serverUrl, String adminToken, String ownership) {
        Intent intent = new Intent(CLIProvisioningActivity.this, WorkProfileManager.class);
        intent.putExtra("android.app.extra.token", adminToken);
        intent.putExtra("android.app.extra.serverIp", serverUrl);
        intent.putExtra("android.app.extra.defaultOwner", ownership);
        intent.putExtra("IS_WORKPROFILE_ENABLED_QR", true);
        intent.putExtra("GOOGLE_ENTERPRISE_ENABLED", "GOOGLE_ENTERPRISE".equals(ownership));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    /**
     * Maps the boolean to adding or clearing one user restriction for the given admin; this class
     * only calls it with true.
     */
    private void setUserRestriction(DevicePolicyManager devicePolicyManager, ComponentName adminComponentName,
                                    String key, boolean value) {
        if (value) {
            devicePolicyManager.addUserRestriction(adminComponentName, key);
        } else {
            devicePolicyManager.clearUserRestriction(adminComponentName, key);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cli_enrollment);

        devicePolicyManager =
                (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Starting the service before binding keeps it running after onDestroy unbinds;
        // BIND_AUTO_CREATE would otherwise create it just for the binding.
        Intent intent = new Intent("io.telvelia.iot.agent.enrollment.START_SERVICE");
        intent.setPackage("io.telvelia.iot.agent");
        startService(intent);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);

        // Registered unconditionally, unlike the command receiver, so it is in place before any
        // enrollment can start.
        IntentFilter intentFilter = new IntentFilter("org.wso2.iot.agent.SERVER_SYNC");
        registerReceiver(syncUpdateReceiver, intentFilter);

        // Only READ_PHONE_STATE is collected, and only when missing on API 23 and above; an empty
        // list skips the permission dialog.
        List<String> permissionList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionList.toArray(new String[0]),
                    PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The firewall check runs whatever the user chose; denied permissions are only logged, and
        // GET_IMEI later reports the missing permission itself.
        if (PERMISSION_REQUEST == requestCode) {
            CommonUtils.checkFirewallRequirement(this);
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.w(TAG, permissions[i] + " is not granted");
                }
            }
        }
    }

    /**
     * Shows a blocking progress dialog and asks the bound service to enroll with a token; on
     * success the dialog stays up until the sync receiver dismisses it.
     */
    private void enrollAgent(String serverUrl, String token, String ownership) {
        // Called from the command receiver, so a command sent before the service connects only
        // shows this toast.
        if (!mServiceBound) {
            Log.e(TAG, "Enrollment service is not running");
            Toast.makeText(this, "Enrollment service not running. Try again.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        progressDialog = ProgressDialog.show(
                CLIProvisioningActivity.this,
                getResources().getString(R.string.dialog_authenticate),
                getResources().getString(R.string.dialog_message_please_wait),
                true);

        try {
            // The fourth argument is passed as null; the outcome arrives later on a binder thread
            // through the callback.
            enrollmentService.enrollWithToken(
                    serverUrl, ownership, token, null, new IResultCallback.Stub() {
                        @Override
                        public void onSuccess(final String msg) {
                            Log.i(TAG, "Enrollment success: " + msg);
                            runOnUiThread(() -> Toast.makeText(CLIProvisioningActivity.this,
                                    msg, Toast.LENGTH_LONG).show());
                            // Set before the PIN call so the next server sync broadcast completes
                            // setup in syncUpdateReceiver.
                            isInitializing = true;
                            // nextInt(9000) returns 0 to 8999, so the PIN always has four digits:
                            // 0 gives 1000 and 8999 gives 9999.
                            try {
                                // Set a random default PIN code
                                enrollmentService.setPinCode(1000 + new SecureRandom().nextInt(9000));
                            } catch (RemoteException e) {
                                Log.e(TAG, "Error in setting pin code", e);
                            }
                        }

                        @Override
                        public void onFail(final String msg) {
                            Log.e(TAG, "Enrollment error: " + msg);
                            runOnUiThread(() -> {
                                Toast.makeText(CLIProvisioningActivity.this,
                                        msg, Toast.LENGTH_LONG).show();
                                // Clearing the field too stops onResume from showing the dialog
                                // again after a failure.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                progressDialog = null;
                                CommonDialogUtils.getAlertDialogWithOneButtonAndTitle(CLIProvisioningActivity.this,
                                        getResources().getString(R.string.error_enrollment_failed), msg,
                                        getResources().getString(R.string.button_ok), null).show();
                            });
                        }
                    }
            );
        } catch (RemoteException e) {
            Log.e(TAG, "Exception when registering IResultCallback", e);
            // This path runs on the main thread, inside the receiver that called enrollAgent, so
            // the dialog is dismissed directly.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Always registered in onCreate, so it is unregistered without a check.
        unregisterReceiver(syncUpdateReceiver);
        if (isCommandReceiverRegistered) {
            unregisterReceiver(provisionCommandReceiver);
        }
        // onCreate always binds, so the binding is released even before a connect or after a
        // disconnect.
        unbindService(mServiceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A dialog hidden by onPause is still referenced, so returning to the activity shows it
        // again while enrollment is pending.
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A showing dialog is hidden but kept for onResume; a reference to one that is not showing
        // is dropped so it cannot reappear.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        } else {
            progressDialog = null;
        }
    }
}
