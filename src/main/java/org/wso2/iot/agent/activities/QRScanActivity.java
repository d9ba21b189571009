/*
 * Drives a device enrollment from a scanned QR code. onCreate opens the ZXing scanner, unless the
 * device is unregistered and a default ownership is configured, and it always binds the remote
 * enrollment service. onActivityResult parses the provisioning extras and picks a path:
 * work-profile types go to WorkProfileManager, device-owner types go through an owner-enable
 * screen or an activation handoff, and the rest enroll directly through enrollAgent. Service
 * callbacks arrive on binder threads, so UI work is posted to the UI thread. A license prompt
 * leads to the device-name and agreement dialogs, and a later SERVER_SYNC broadcast, accepted only
 * once onSuccess has set isInitializing, finishes the flow according to enrollmentType.
 */
package org.wso2.iot.agent.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.telvelia.iot.agent.api.IEnrollmentService;
import io.telvelia.iot.agent.api.ILicenseCallback;
import io.telvelia.iot.agent.api.IResultCallback;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.wso2.iot.agent.AgentLogSender;
import org.wso2.iot.agent.R;
import org.wso2.iot.agent.WorkProfileManager;
import org.wso2.iot.agent.services.AgentDeviceAdminReceiver;
import org.wso2.iot.agent.utils.CommonDialogUtils;
import org.wso2.iot.agent.utils.CommonUtils;
import org.wso2.iot.agent.utils.Constants;
import org.wso2.iot.agent.utils.Preference;

public class QRScanActivity extends AppCompatActivity {

    /**
     * User restriction key passed to addUserRestriction in enableKioskActivity so a kiosk device
     * cannot reboot into safe mode.
     */
    private static final String DISALLOW_SAFE_BOOT = "no_safe_boot";
    private static final String TAG = "QRScanActivity";
    /**
     * Static, so it is shared by every instance; the license callbacks write it before
     * promptForDeviceName, and the device-name OK handler reads it later when it opens the
     * agreement.
     */
    private static String licenceText;

    /**
     * token, serverIp and enrollmentType are filled from the scanned QR extras; they are read
     * again after the owner-enable result (request 319), by startWorkProfileManager, and by the
     * sync receiver's routing.
     */
    private String token;
    private String serverIp;
    private String enrollmentType;
    /**
     * Set only by the connection callbacks; both enroll methods return early while it is false, so
     * an enrollment requested before binding completes is dropped with just a log line.
     */
    private boolean mServiceBound = false;
    /**
     * Becomes true when the status callback reports no REMOVED entry, or after a sync;
     * onActivityResult checks it only on the direct enrollAgent path.
     */
    private boolean isEnrolled = false;
    private boolean isGoogleWorkProfile = false;
    /**
     * Shared between the enroll methods, the callbacks, the sync receiver and the pause/resume
     * handlers; null means no enrollment progress is being shown.
     */
    private ProgressDialog progressDialog;
    private IEnrollmentService enrollmentService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
            Log.i(TAG, "Service disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Service connected");
            mServiceBound = true;
            // Converts the raw binder into a proxy; every later enrollment call goes through this
            // object, so it must be set before enrollAgent or enrollAgentCredentials run.
            enrollmentService = IEnrollmentService.Stub.asInterface(service);
            try {
                // The status answer comes back through the callback, so isEnrolled changes only
                // when onSuccess runs, not when this call returns.
                enrollmentService.enrollmentStatus(new IResultCallback.Stub() {
                    @Override
                    public void onSuccess(String msg) {
                        //If call back message contain any object ID for REMOVED devices it wont be enrolled
                        isEnrolled = !msg.contains("REMOVED");
                    }

                    @Override
                    public void onFail(final String msg) {
                        Log.e(TAG, msg);
                        // onFail runs on a binder thread, so the alert is posted to the UI thread;
                        // the catch below shows its alert directly because connection callbacks
                        // are delivered on the main thread.
                        QRScanActivity.this.runOnUiThread(() -> CommonDialogUtils.getAlertDialogWithOneButtonAndTitle(
                                QRScanActivity.this, QRScanActivity.this.getResources().
                                        getString(R.string.error_registration_failed),
                                msg,
                                QRScanActivity.this.getResources().getString(R.string.button_ok), null).show());
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Exception when registering IResultCallback", e);
                CommonDialogUtils.getAlertDialogWithOneButtonAndTitle(
                        QRScanActivity.this, QRScanActivity.this.getResources().
                                getString(R.string.error_registration_failed),
                        e.getMessage(),
                        QRScanActivity.this.getResources().getString(R.string.button_ok), null).show();
            }

            // Unattended enrollment: the build's default hostname, tenant and credentials are
            // used, with the ownership constant as the enrollment type; it runs only while the
            // registered flag is false and the ownership is non-empty.
            if (!Preference.getBoolean(getApplicationContext(), "registered") && Constants.DEFAULT_OWNERSHIP != null &&
                    !Constants.DEFAULT_OWNERSHIP.isEmpty()) {
                enrollAgentCredentials(Constants.DEFAULT_HOSTNAME, Constants.DEFAULT_OWNERSHIP, Constants.DEFAULT_TENANT,
                        Constants.DEFAULT_USERNAME, Constants.DEFAULT_PASSWORD);
            }
        }
    };

    /**
     * Set by an enrollment onSuccess, so a SERVER_SYNC broadcast that arrives before success is
     * ignored.
     */
    private boolean isInitializing = false;
    private final BroadcastReceiver syncUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The flag is cleared right after the navigation is posted, so a second sync broadcast
            // does not start another activity.
            if (isInitializing) {
                QRScanActivity.this.runOnUiThread(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                    Toast.makeText(QRScanActivity.this, "Device synced", Toast.LENGTH_LONG).show();
                    isEnrolled = true;
                    // Routing example: COSU turns on kiosk mode, COPE opens
                    // AlreadyRegisteredActivity, and any other type, such as BYOD or WORK_PROFILE,
                    // opens PinCodeActivity; each branch finishes this activity.
                    if ("COSU".equals(enrollmentType)) {
                        enableKioskActivity();
                        QRScanActivity.this.finish();
                    } else if ("COPE".equals(enrollmentType)) {
                        Intent registeredIntent = new Intent(getApplicationContext(), AlreadyRegisteredActivity.class);
                        registeredIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        QRScanActivity.this.startActivity(registeredIntent);
                        QRScanActivity.this.finish();
                    } else {
                        Intent pinCodeIntent = new Intent(getApplicationContext(), PinCodeActivity.class);
                        pinCodeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        QRScanActivity.this.startActivity(pinCodeIntent);
                        QRScanActivity.this.finish();
                    }
                });
                isInitializing = false;
            }
        }
    };


    @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_qr_scan);
         Log.i(TAG, "QR scan activity");
         AgentLogSender.log(this, "on create");

         // Unregistered devices with a configured default ownership skip the scanner; their
         // enrollment starts from onServiceConnected once the service is bound.
         if (!Preference.getBoolean(getApplicationContext(), "registered") && Constants.DEFAULT_OWNERSHIP != null) {
                startService();
         } else {
             // The integrator starts the scanner for a result; the scanned text comes back through
             // onActivityResult, where parseActivityResult picks it out.
             IntentIntegrator integrator = new IntentIntegrator(this);
             integrator.setPrompt("Scan");
             integrator.setBeepEnabled(true);
             integrator.setCameraId(0);
             integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
             integrator.setOrientationLocked(false);
             integrator.setBarcodeImageEnabled(true);
             integrator.initiateScan();
             // The service is bound while the scanner is open, so mServiceBound can already be
             // true when the scan result arrives.
             startService();
         }
     }

    /**
    * Enroll IoT agent with host name, enrollment type, token
    * @param hostName
    * @param type
    * @param token
    * **/
   private void enrollAgent(String hostName, String type, String token) {
       if (!mServiceBound) {
           Log.e(TAG, "Enrollment service not running");
           return;
       }
       // The indeterminate dialog is cleared by the license prompt or by a failure; after success
       // it stays up until the sync receiver dismisses it.
       progressDialog = ProgressDialog.show(this,
               getResources().getString(R.string.dialog_authenticate),
               getResources().getString(R.string.dialog_message_please_wait), true);
       try {
           // Two callbacks: the license callback opens the device-name and agreement dialogs,
           // whose buttons report back through acceptLicense, and the result callback reports the
           // outcome.
           enrollmentService.enrollWithToken(hostName, type, token, new ILicenseCallback.Stub() {
               @Override
               public void onLicensePrompt( final String licenseText) {
                   Log.i(TAG, "Prompting accept licence");
                   QRScanActivity.this.runOnUiThread(() -> {
                       try {
                           if (progressDialog != null && progressDialog.isShowing()) {
                               progressDialog.dismiss();
                           }
                           progressDialog = null;
                       } catch (Exception e) {
                           Log.i(TAG, "Dialog dismisses failed");
                       }

                       QRScanActivity.licenceText = licenseText;
                       QRScanActivity.this.promptForDeviceName();
                   });

               }
           },
           new IResultCallback.Stub() {
               @Override
               public void onSuccess(String msg) {
                   Log.i(TAG, "Enrollment success: " + msg);
                   // Success only arms the sync receiver; navigation waits for the SERVER_SYNC
                   // broadcast.
                   isInitializing = true;
               }

               @Override
               public void onFail(String msg) {
                   Log.i(TAG, "Enrollment failed: " + msg);
                   // showEnrollmentFailure posts its own UI work, so it can be called from this
                   // binder thread.
                   showEnrollmentFailure(msg);
               }
           });
       } catch (Exception e) {
           Log.i(TAG, "IResultCallback registering failed " + e);
           showEnrollmentFailure(e.getMessage());
       }
   }

    /**
     * Closes the progress dialog and shows why enrollment failed; its button returns to
     * enrollment selection.
     */
    private void showEnrollmentFailure(String message) {
        // Posted because callers include binder callbacks; the OK button goes back to
        // EnrollmentSelectionActivity, and finishAffinity also closes this activity.
        QRScanActivity.this.runOnUiThread(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            CommonDialogUtils.getAlertDialogWithOneButtonAndTitle(QRScanActivity.this,
                    getString(R.string.error_enrollment_failed), message, getString(R.string.button_ok),
                    (dialog, which) -> startEnrollmentSelectionActivity()).show();
        });
    }

    /**
     * Enroll IoT agent with host name, enrollment type, user name and password
     * @param hostName
     * @param type
     * @param tenantName
     * @param userName
     * @param password
     * **/
    private void enrollAgentCredentials(String hostName, String type, String tenantName, String userName, String password){
        // Same guard as enrollAgent: without a bound service nothing is shown and the call is
        // dropped.
        if (!mServiceBound) {
            Log.e(TAG, "Enrollment service not running");
            return;

        }
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.dialog_authenticate),
                getResources().getString(R.string.dialog_message_please_wait), true);
        try {
            // Follows the same callback flow as enrollWithToken, but the service gets a tenant,
            // user name and password instead of a token.
            enrollmentService.enrollWithCredentials(hostName, type, tenantName, userName, password,  new ILicenseCallback.Stub() {
                @Override
                public void onLicensePrompt(final String licenseText) {
                    Log.i(TAG, "Prompting accept licence");
                    QRScanActivity.this.runOnUiThread(() -> {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        progressDialog = null;
                        QRScanActivity.licenceText = licenseText;
                        QRScanActivity.this.promptForDeviceName();
                    });

                }
            },
                new IResultCallback.Stub() {
                    @Override
                    public void onSuccess(String msg) {
                        Log.i(TAG, "Enrollment success: " + msg);
                        isInitializing = true;
                    }

                    @Override
                    public void onFail(String msg) {
                        Log.i(TAG, "Enrollment failed: " + msg);
                        showEnrollmentFailure(msg);
                    }
                });
        } catch (Exception e) {
            Log.i(TAG, "IResultCallback registering failed " + e);
            showEnrollmentFailure(e.getMessage());
        }
    }

    private void promptForDeviceName() {
        // The name dialog appears only when the preference requires a custom name and none has
        // been stored yet; otherwise the agreement opens directly.
        boolean isCustomDeviceNameRequired = Preference.getBoolean(this, "isCustomDeviceNameRequired");
        String customDeviceName = Preference.getString(this, "customDeviceName");

        if (isCustomDeviceNameRequired && customDeviceName == null) {
            final EditText etDeviceName = new EditText(this);

            AlertDialog.Builder builder = CommonDialogUtils.getAlertDialogWithOneButtonAndEditView(this,
                    getString(R.string.dialog_device_name_title),
                    getString(R.string.button_ok),
                    null,
                    etDeviceName);
            final AlertDialog dialog = builder.create();
            etDeviceName.setHint(getString(R.string.dialog_device_name_hint));

            // The click listener is set in onShow because getButton returns the button only after
            // the dialog is shown, and replacing it keeps the dialog open when validation fails.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String deviceName = etDeviceName.getText().toString();
                            // The empty check runs on the raw text and the length check on trimmed
                            // text: "   " passes the first check, trims to length 0 and gets the
                            // length error, while "ab" passes both.
                            if (StringUtils.isEmpty(deviceName)) {
                                etDeviceName.setError(getString(R.string.validation_device_name_empty));
                            } else if (deviceName.trim().length() < 2) {
                                etDeviceName.setError(getString(R.string.validation_device_name_length));
                            } else {
                                // The untrimmed input is saved under both keys, so the prompt is
                                // skipped on later license prompts.
                                Preference.putString(getApplicationContext(), "customDeviceName", deviceName);
                                Preference.putString(getApplicationContext(), "changedDeviceName", deviceName);
                                dialog.dismiss();
                                showAgreement(licenceText, getString(R.string.txt_policy_agreement));
                            }
                        }
                    });
                }
            });

            dialog.show();
        } else {
            showAgreement(licenceText, getString(R.string.txt_policy_agreement));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for request codes the integrator did not issue, so the
        // owner-enable result below does not enter the scan block.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        // 319 matches the request code used to start DeviceOwnerEnableInfoActivity; enrollment
        // continues only if that screen reports device owner enabled, using the fields stored from
        // the scan.
        if (requestCode == 319 && data != null) {
            boolean isDeviceOwnerEnabled = data.getExtras().getBoolean("IS_DEVICE_OWNER_ENABLED");
            if (isDeviceOwnerEnabled) {
                enrollAgent(serverIp,
                        enrollmentType, token);
            }
        }
        if (result != null) {
            if (result.getContents() != null) {
                String scannedContents = result.getContents();
                try {
                    //Get the host details from QR Code and check whether provide proper host details are provided with QR Code
                    JSONObject jsonObject = new JSONObject(scannedContents).getJSONObject("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE");

                    // getString throws for missing keys, which goes to the catch; keys that are
                    // present but empty fall to the invalid configuration branch.
                    if (!jsonObject.getString("android.app.extra.serverIp").isEmpty() && !jsonObject.getString("android.app.extra.defaultOwner").isEmpty() && !jsonObject.getString("android.app.extra.token").isEmpty() && !TextUtils.isEmpty(jsonObject.getString("android.app.extra.serverIp"))) {
                        token = jsonObject.getString("android.app.extra.token");
                        serverIp = jsonObject.getString("android.app.extra.serverIp");
                        enrollmentType = jsonObject.getString("android.app.extra.defaultOwner");
                        AgentLogSender.log(this, "QR code scanned with type " + enrollmentType);
                        // The ownership type is saved before the host is validated, so an invalid
                        // server address still leaves it stored.
                        Preference.putString(this, "OWNERSHIP_TYPE", enrollmentType);

                        // The host must match Android's WEB_URL pattern; otherwise the user is
                        // sent back to enrollment selection.
                        if (Patterns.WEB_URL.matcher(serverIp).matches()) {
                            // WORK_PROFILE and GOOGLE_ENTERPRISE are stored as deviceType BYOD;
                            // every other type is stored as scanned.
                            if (enrollmentType.equals("WORK_PROFILE") || enrollmentType.equals("GOOGLE_ENTERPRISE")) {
                                Preference.putString(this, "deviceType", "BYOD");
                            } else {
                                Preference.putString(this, "deviceType", enrollmentType);
                            }
                            CommonUtils.saveHostDetails(this, serverIp);

                            // GOOGLE_ENTERPRISE uses the work profile only when the device
                            // supports it; otherwise it matches none of the device-owner types and
                            // reaches the final else, enrolling directly with type
                            // GOOGLE_ENTERPRISE.
                            if (enrollmentType.equals("WORK_PROFILE") || (enrollmentType.equals("GOOGLE_ENTERPRISE") &&
                                    CommonUtils.hasWorkProfileCapability(this))) {

                                if (enrollmentType.equals("GOOGLE_ENTERPRISE")) {
                                    isGoogleWorkProfile = true;
                                }
                                startWorkProfileManager();
                            } else if (enrollmentType.equals("COSU") ||
                                    enrollmentType.equals("COPE") ||
                                    enrollmentType.equals("DEDICATED_DEVICE") ||
                                    enrollmentType.equals("FULLY_MANAGED")) {

                                // COSU and COPE go through DeviceOwnerEnableInfoActivity;
                                // FULLY_MANAGED and DEDICATED_DEVICE take the branch below.
                                if (!enrollmentType.equals("FULLY_MANAGED") &&
                                        !enrollmentType.equals("DEDICATED_DEVICE")) {
                                    Log.i(TAG, "Using legacy COPE mode");
                                    // Device owner has to be enabled before enrolling; enrollment continues on the result
                                    startActivityForResult(new Intent(this, DeviceOwnerEnableInfoActivity.class), 319);
                                } else {

                                    Log.i(TAG, "Scanned a " + enrollmentType + " QR code");
                                    // Return the provisioning extras to the caller when started from Google managed account setup
                                    if (Preference.getBoolean(this, "GOOGLE_MANAGED_ACCOUNT_FROM_SETUP") &&
                                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                        // PersistableBundle exists only from API 21, which is why
                                        // the branch checks LOLLIPOP.
                                        Intent intent = new Intent();
                                        PersistableBundle bundle = new PersistableBundle();
                                        bundle.putString("android.app.extra.token", token);
                                        bundle.putString("android.app.extra.defaultOwner", enrollmentType);
                                        bundle.putString("android.app.extra.serverIp", serverIp);

                                        // PersistableBundle.putBoolean was added in API 22, so on
                                        // API 21 the agentQR flag is left out.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                            bundle.putBoolean("android.app.extra.agentQR", false);
                                        }

                                        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, bundle);
                                        // The bundle goes back to the caller, and this activity
                                        // finishes without enrolling.
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    } else {
                                        // Outside the setup flow, the scanned values go to
                                        // GoogleActivationActivity with agentQR set to true; this
                                        // activity is not finished here.
                                        Intent intent = new Intent(this, GoogleActivationActivity.class);
                                        intent.putExtra("android.app.extra.token", token);
                                        intent.putExtra("android.app.extra.serverIp", serverIp);
                                        intent.putExtra("android.app.extra.defaultOwner", enrollmentType);
                                        intent.putExtra("android.app.extra.agentQR", true);
                                        startActivity(intent);
                                    }
                                }
                            } else {
                                // An already enrolled device only logs and stays on this screen;
                                // nothing else happens.
                                if (isEnrolled) {
                                    Log.i(TAG, "The device is already enrolled ");
                                } else {
                                    enrollAgent(serverIp,
                                            enrollmentType, token);
                                }
                            }
                        } else {
                            Log.e(TAG, "Invalid server IP from QR code" + serverIp);
                            Toast.makeText(this, R.string.toast_message_invalid_server_address_from_QR_code, Toast.LENGTH_LONG).show();
                            startEnrollmentSelectionActivity();
                        }
                    } else {
                        Log.e(TAG, "Invalid configurations from QR code");
                        Toast.makeText(this, R.string.toast_message_invalid_configurations, Toast.LENGTH_LONG).show();
                        startEnrollmentSelectionActivity();
                    }

                } catch (JSONException e) {
                    // Any JSON error in the block above, including a missing key, ends here and
                    // returns the user to enrollment selection.
                    e.printStackTrace();
                    Log.e(TAG, "Invalid QR code " + e);
                    Toast.makeText(this, R.string.toast_message_invalid_QR_code, Toast.LENGTH_LONG).show();
                    startEnrollmentSelectionActivity();
                }
            } else {
                // Null contents mean the scan was cancelled, so the user goes back to enrollment
                // selection.
                startEnrollmentSelectionActivity();
            }
        }
    }

    private void startEnrollmentSelectionActivity() {
        Intent intent = new Intent(this, EnrollmentSelectionActivity.class);
        // CLEAR_TOP together with finishAffinity closes this activity and the others in its task
        // affinity, so selection starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finishAffinity();
    }

    /**
     * Hands the scanned values to WorkProfileManager; the GOOGLE_ENTERPRISE_ENABLED extra tells it
     * which of the two work-profile types was scanned.
     */
    private void startWorkProfileManager() {
        Intent intent = new Intent(this, WorkProfileManager.class);
        intent.putExtra("android.app.extra.token", token);
        intent.putExtra("android.app.extra.serverIp", serverIp);
        intent.putExtra("android.app.extra.defaultOwner", enrollmentType);
        intent.putExtra("IS_WORKPROFILE_ENABLED_QR", true);
        intent.putExtra("GOOGLE_ENTERPRISE_ENABLED", isGoogleWorkProfile);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Setting the package makes the action intent explicit, as bindService requires from API 21;
     * starting the service before binding keeps it running after onDestroy unbinds.
     */
    private void startService() {
        Intent intent = new Intent("io.telvelia.iot.agent.enrollment.START_SERVICE");
        intent.setPackage("io.telvelia.iot.agent");
        startService(intent);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // The receiver is registered as not exported, so other apps cannot deliver SERVER_SYNC to
        // it; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter("org.wso2.iot.agent.SERVER_SYNC");
        ContextCompat.registerReceiver(this, syncUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

   /**
    * Posted to the UI thread so it can be called from any thread; the dialog cannot be cancelled,
    * so one of its two buttons must be used.
    */
   private void showAgreement(final String license, final String title) {
       QRScanActivity.this.runOnUiThread(() -> {
           final android.app.Dialog licenseDialog = new android.app.Dialog(this, R.style.Dialog);
           licenseDialog.setContentView(R.layout.dialog_license);
           licenseDialog.setCancelable(false);

           TextView licenseTextView = licenseDialog.findViewById(R.id.webViewLicense);
           CommonDialogUtils.setTextAsHtml(licenseTextView, license);

           final TextView textViewDeviceNameTitle = licenseDialog.findViewById(R.id.textViewDeviceNameTitle);
           textViewDeviceNameTitle.setText(title);

           final Button okButton = licenseDialog.findViewById(R.id.dialogButtonOK);
           final Button cancelButton = licenseDialog.findViewById(R.id.dialogButtonCancel);

           okButton.setOnClickListener(
                   view -> {
                       // isAgreed is stored before the service hears the answer; the progress
                       // dialog is not shown again, and the flow then waits for the enrollment
                       // result and the sync broadcast.
                       Preference.putBoolean(this, "isAgreed", true);
                       licenseDialog.dismiss();
                       try {
                           enrollmentService.acceptLicense(true);
                       } catch (RemoteException e) {
                           Log.e(TAG, "Licence acceptance error" + e);
                       }
                   });

           cancelButton.setOnClickListener(
                   view -> {
                       // Declining clears the client credentials and returns to SplashActivity;
                       // the service call after finish still works because the binding is released
                       // only in onDestroy.
                       licenseDialog.dismiss();
                       CommonUtils.clearClientCredentials(this);
                       Intent intent = new Intent(this, SplashActivity.class);
                       intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                       startActivity(intent);
                       finish();
                       try {
                           enrollmentService.acceptLicense(false);
                       } catch (RemoteException e) {
                           Log.e(TAG, "Licence acceptance error" + e);
                       }
                   });

           licenseDialog.setOnKeyListener(
                   (dialogInterface, keyCode, event) -> {
                       // Events with repeat count 0, which include the down and up of a single
                       // press, are consumed for SEARCH and BACK; key repeats return false and get
                       // default handling.
                       if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                           // Disable SEARCH key while browsing agreement.
                           return true;
                       } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                           // Disable BACK key while browsing agreement.
                           return true;
                       }
                       return false;
                   });

           licenseDialog.show();
       });
   }

    /**
     * Called from the sync receiver for COSU. setLockTaskPackages and setPermissionGrantState need
     * device-owner rights; this method lets the agent package run in lock task mode, blocks safe
     * boot and pre-grants the runtime permissions listed in Constants before opening
     * KioskActivity.
     */
    public void enableKioskActivity() {

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = AgentDeviceAdminReceiver.getComponentName(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lock task packages and addUserRestriction both need API 21, hence the LOLLIPOP
            // check.
            devicePolicyManager.setLockTaskPackages(adminComponent, new String[]{"io.telvelia.iot.agent"});
            setUserRestriction(devicePolicyManager, adminComponent, DISALLOW_SAFE_BOOT, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions exist from API 23, so grant states are set only on M and later.
            for (String permissionName : Constants.ANDROID_COSU_PERMISSIONS) {
                devicePolicyManager.setPermissionGrantState(adminComponent, "io.telvelia.iot.agent", permissionName, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            }
        }
        Intent launchIntent = new Intent(this, KioskActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
    }

    /**
     * disallow chooses between adding and clearing the restriction; this file only calls it with
     * true.
     */
    private void setUserRestriction(DevicePolicyManager devicePolicyManager, ComponentName adminComponent, String restriction, boolean disallow) {
        if (disallow) {
            devicePolicyManager.addUserRestriction(adminComponent, restriction);
        } else {
            devicePolicyManager.clearUserRestriction(adminComponent, restriction);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This assumes startService ran in onCreate, which both branches do, so the receiver is
        // always registered and the service bound at this point.
        unregisterReceiver(syncUpdateReceiver);
        unbindService(mServiceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the dialog again after onPause dismissed it without clearing it, so an enrollment
        // still in progress stays visible; the enrollment's callbacks clear it once it ends.
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A dialog that is showing is dismissed but kept, so onResume shows it again; a reference
        // to a dialog that is not showing is dropped, so it will not come back.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        } else {
            progressDialog = null;
        }
    }
}
