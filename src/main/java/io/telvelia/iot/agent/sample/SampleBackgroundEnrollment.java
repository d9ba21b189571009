/*
 * Drives device enrollment through an agent app's bound enrollment service, from one screen that
 * switches between a sign-in form and a sign-out button. onCreate starts and binds the service and
 * registers a receiver for the server sync broadcast. When the connection arrives, the service's
 * enrollment status sets isEnrolled and the layout. The button then calls enrollAgent or unenroll,
 * which pass callback stubs to the service; those callbacks can run on binder threads, so every
 * view change is posted with runOnUiThread. Enrollment ends in stages: an optional license prompt,
 * a success callback that sets isInitializing and a PIN, then a sync broadcast that marks the
 * device enrolled.
 */
package io.telvelia.iot.agent.sample;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.telvelia.iot.agent.R;
import io.telvelia.iot.agent.api.IEnrollmentService;
import io.telvelia.iot.agent.api.ILicenseCallback;
import io.telvelia.iot.agent.api.IResultCallback;

import org.wso2.iot.agent.utils.CommonDialogUtils;

import java.security.SecureRandom;

public class SampleBackgroundEnrollment extends Activity {

    private static final String TAG = SampleBackgroundEnrollment.class.getSimpleName();

    /**
     * Stays null until onServiceConnected. Both button actions check mServiceBound before using
     * it, and that flag is set in the same callback.
     */
    private IEnrollmentService enrollmentService;
    /**
     * Set true on connect and false on disconnect. It gates both button actions, which show a
     * toast and return instead of calling the service.
     */
    private boolean mServiceBound = false;
    /**
     * One dialog is shared by enroll, unenroll, the sync receiver and the lifecycle methods.
     * Whatever ends an operation dismisses it and sets it to null, and onResume reads null as
     * "nothing to show again".
     */
    private ProgressDialog progressDialog;
    /**
     * Set by the enrollment success callback and cleared by the sync receiver. As a result, only
     * the first sync after a successful enrollment switches the screen to enrolled, and other sync
     * broadcasts change nothing.
     */
    private boolean isInitializing = false;
    /**
     * Chooses what the button does: true means the next press unenrolls. It is set by
     * enrollmentStatus, the sync receiver and unenroll success.
     */
    private boolean isEnrolled = false;

    private TextView txtDetails;
    private Button btnAction;
    private LinearLayout loginFieldsLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_enrollment_sample);
        txtDetails = findViewById(R.id.textViewSignIn);
        loginFieldsLayout = findViewById(R.id.loginFieldsLayout);
        final EditText etServerUrl = findViewById(R.id.editTextServerUrl);
        final EditText etTenantDomain = findViewById(R.id.etDomain);
        final EditText etUsername = findViewById(R.id.etUsername);
        final EditText etPassword = findViewById(R.id.etPassword);
        btnAction = findViewById(R.id.btnSignIn);
        // One button serves both actions. Its label and the visibility of the login fields are
        // updated wherever isEnrolled changes, so they stay in step with the flag.
        btnAction.setOnClickListener(v -> {
            if (isEnrolled) {
                unenroll();
            } else {
                enrollAgent(etServerUrl.getText().toString(),
                        etTenantDomain.getText().toString(),
                        etUsername.getText().toString(),
                        etPassword.getText().toString());
            }
        });

        // The intent names the agent package explicitly. The service is started as well as bound,
        // so the unbind in onDestroy does not by itself end the service.
        Intent intent = new Intent("io.telvelia.iot.agent.enrollment.START_SERVICE");
        intent.setPackage("io.telvelia.iot.agent");
        startService(intent);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // The receiver is registered for the activity's whole life and unregistered in onDestroy;
        // its broadcast is the last stage of enrollment.
        final IntentFilter syncUpdateFilter = new IntentFilter("org.wso2.iot.agent.SERVER_SYNC");
        registerReceiver(syncUpdateReceiver, syncUpdateFilter);
    }


    /**
     * Unenroll current agent from server
     */
    private void unenroll() {
        if (!mServiceBound) {
            Log.e(TAG, "Enrollment service is not running");
            Toast.makeText(SampleBackgroundEnrollment.this, "Enrollment service not running. Try again.", Toast.LENGTH_LONG).show();
            return;
        }
        // This indeterminate dialog stays up until one of the callbacks below, or the
        // RemoteException handler, dismisses it.
        progressDialog = ProgressDialog.show(SampleBackgroundEnrollment.this,
                getResources().getString(R.string.dialog_message_unregistering),
                getResources().getString(R.string.dialog_message_please_wait), true);
        try {
            enrollmentService.unenroll(
                    new IResultCallback.Stub() {
                        @Override
                        public void onSuccess(String msg) {
                            Log.i(TAG, "Unenrollment success: " + msg);
                            isEnrolled = false;
                            // View changes must run on the main thread, so each callback posts
                            // them with runOnUiThread.
                            runOnUiThread(() -> {
                                Toast.makeText(SampleBackgroundEnrollment.this, msg, Toast.LENGTH_LONG).show();
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // Setting the dialog to null after dismissing it tells onResume
                                // there is nothing to redisplay.
                                progressDialog = null;
                                loginFieldsLayout.setVisibility(View.VISIBLE);
                                btnAction.setText(R.string.btn_sign_in);
                                txtDetails.setText(R.string.txt_sign_in);
                            });
                        }

                        @Override
                        public void onFail(String msg) {
                            Log.e(TAG, "Unenrollment error: " + msg);
                            runOnUiThread(() -> {
                                Toast.makeText(SampleBackgroundEnrollment.this, msg, Toast.LENGTH_LONG).show();
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                progressDialog = null;
                                // A failure leaves isEnrolled and the layout unchanged, so the
                                // button still offers sign-out.
                                CommonDialogUtils.getAlertDialogWithOneButtonAndTitle(
                                        SampleBackgroundEnrollment.this,
                                        getResources().getString(R.string.error_unregistration_failed),
                                        msg,
                                        getResources().getString(R.string.button_ok),
                                        null).show();
                            });
                        }
                    });
        } catch (RemoteException e) {
            // The call did not complete, so no callback is expected; the dialog is closed here
            // instead.
            Log.e(TAG, "Exception when registering IResultCallback", e);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Enroll agent
    */
    private void enrollAgent(String server, String domain, String username, String password) {
        if (!mServiceBound) {
            Log.e(TAG, "Enrollment service is not running");
            Toast.makeText(SampleBackgroundEnrollment.this, "Enrollment service not running. Try again.", Toast.LENGTH_LONG).show();
            return;
        }
        // Shown before the remote call. It is first closed by onLicensePrompt or onFail; onSuccess
        // leaves it up.
        progressDialog = ProgressDialog.show(SampleBackgroundEnrollment.this,
                getResources().getString(R.string.dialog_authenticate),
                getResources().getString(R.string.dialog_message_please_wait), true);
        try {
                // Passes the entered fields unchanged, with the fixed value "BYOD", and two
                // callbacks: one for a license prompt, which this screen answers through
                // acceptLicense, and one for the result.
                enrollmentService.enrollWithCredentials(server,
                        "BYOD",
                        domain,
                        username,
                        password,
                        new ILicenseCallback.Stub(){
                            @Override
                            public void onLicensePrompt(String licenseText) {
                                Log.i(TAG, "Prompting license text to accept");
                                // The waiting dialog is replaced by a two-button agreement dialog
                                // that shows the license text supplied by the service.
                                runOnUiThread(() -> {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    progressDialog = null;
                                    CommonDialogUtils.getAlertDialogWithTwoButtonAndTitle(SampleBackgroundEnrollment.this,
                                            getResources().getString(R.string.txt_policy_agreement),
                                            licenseText,
                                            getResources().getString(R.string.button_agree),
                                            getResources().getString(R.string.button_cancel),
                                            (dialog, which) -> {
                                                try {
                                                    dialog.dismiss();
                                                    // A new progress dialog covers the remaining
                                                    // enrollment after the user agrees; it is dismissed
                                                    // by the sync broadcast, by onFail or below.
                                                    progressDialog = ProgressDialog.show(SampleBackgroundEnrollment.this,
                                                            getResources().getString(R.string.dialog_enrolling),
                                                            getResources().getString(R.string.dialog_message_please_wait), true);
                                                    enrollmentService.acceptLicense(true);
                                                } catch (RemoteException e) {
                                                    Log.e(TAG, "Error in notifying license acceptance", e);
                                                    progressDialog.dismiss();
                                                }
                                            },
                                            (dialog, which) -> {
                                                try {
                                                    dialog.dismiss();
                                                    enrollmentService.acceptLicense(false);
                                                } catch (RemoteException e) {
                                                    Log.e(TAG, "Error in notifying license acceptance", e);
                                                }
                                            }
                                    ).show();
                                });
                            }
                        },
                        new IResultCallback.Stub() {
                            @Override
                            public void onSuccess(String msg) {
                                Log.i(TAG, "Enrollment success: " + msg);
                                runOnUiThread(() -> Toast.makeText(SampleBackgroundEnrollment.this, msg, Toast.LENGTH_LONG).show());
                                // Set here so that the next sync broadcast completes the flow.
                                // This callback keeps the progress dialog and the layout as they
                                // are; the receiver handles both.
                                isInitializing = true;
                                try {
                                    // Runs on the binder thread right after success; a failure
                                    // here is only logged and does not undo the enrollment. Each
                                    // device gets its own random PIN.
                                    enrollmentService.setPinCode(1000 + new SecureRandom().nextInt(9000));
                                } catch (RemoteException e) {
                                    Log.e(TAG, "Error in setting pin code", e);
                                }
                            }

                            @Override
                            public void onFail(String msg) {
                                Log.e(TAG, "Enrollment error: " + msg);
                                runOnUiThread(() -> {
                                    Toast.makeText(SampleBackgroundEnrollment.this, msg, Toast.LENGTH_LONG).show();
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    progressDialog = null;
                                    // The error dialog appears only after the progress dialog has
                                    // been closed and cleared, so onResume will not bring the
                                    // progress dialog back.
                                    CommonDialogUtils.getAlertDialogWithOneButtonAndTitle(
                                            SampleBackgroundEnrollment.this,
                                            getResources().getString(R.string.error_enrollment_failed),
                                            msg,
                                            getResources().getString(R.string.button_ok),
                                            null).show();
                                });
                            }
                        });
        } catch (RemoteException e) {
            // The call did not complete, so no callback will close the dialog; it is dismissed
            // here instead.
            Log.e(TAG, "Exception when registering IResultCallback", e);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
    
    /**
     * The receiver is registered without a handler, so onReceive runs on the main thread, and
     * runOnUiThread runs the posted block at once.
     */
    private final BroadcastReceiver syncUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInitializing) {
                runOnUiThread(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                    Toast.makeText(SampleBackgroundEnrollment.this, "Device synced", Toast.LENGTH_LONG).show();
                    isEnrolled = true;
                    loginFieldsLayout.setVisibility(View.GONE);
                    btnAction.setText(R.string.btn_sign_out);
                    txtDetails.setText(R.string.txt_unregistration_message);
                });
                // Because the block above has already run on this thread, clearing the flag here
                // means any later sync broadcast is ignored until the next successful enrollment.
                isInitializing = false;
            }
        }
    };

    /**
     * Android calls both methods on the main thread, which is why the catch block below shows its
     * dialog without runOnUiThread.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Log.w(TAG, "Service disconnected");
            // Only the flag is cleared. enrollmentService keeps its old value, and the
            // mServiceBound guards keep the button actions from using it until a reconnect
            // replaces it.
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            Log.i(TAG, "Service connected");
            // The status query runs on every connect, including a reconnect after a disconnect, so
            // the layout is refreshed from the service each time.
            mServiceBound = true;
            enrollmentService = IEnrollmentService.Stub.asInterface(service);
            try {
                enrollmentService.enrollmentStatus(
                        new IResultCallback.Stub() {
                            @Override
                            public void onSuccess(String msg) {
                                Log.i(TAG, msg);
                                runOnUiThread(()-> {
                                    // Any success message that contains "REMOVED" counts as not
                                    // enrolled; every other success message shows the enrolled
                                    // layout, whatever its text.
                                    if (msg.contains("REMOVED")) {
                                        isEnrolled = false;
                                        loginFieldsLayout.setVisibility(View.VISIBLE);
                                        btnAction.setText(R.string.btn_sign_in);
                                        txtDetails.setText(R.string.txt_sign_in);
                                    } else {
                                        isEnrolled = true;
                                        loginFieldsLayout.setVisibility(View.GONE);
                                        btnAction.setText(R.string.btn_sign_out);
                                        txtDetails.setText(R.string.txt_unregistration_message);
                                    }
                                });
                            }
                            @Override
                            public void onFail(String msg) {
                                Log.e(TAG, msg);
                                // A failed status query leaves isEnrolled and the layout as they
                                // were, which is the sign-in form on first connect.
                                runOnUiThread(() -> CommonDialogUtils.getAlertDialogWithOneButtonAndTitle(
                                        SampleBackgroundEnrollment.this,
                                        getResources().getString(R.string.error_registration_failed),
                                        msg,
                                        getResources().getString(R.string.button_ok),
                                        null).show()
                                );
                            }
                        });
            } catch (RemoteException e) {
                Log.e(TAG, "Exception when registering IResultCallback", e);
                CommonDialogUtils.getAlertDialogWithOneButtonAndTitle(
                        SampleBackgroundEnrollment.this,
                        getResources().getString(R.string.error_registration_failed),
                        e.getMessage(),
                        getResources().getString(R.string.button_ok),
                        null).show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(syncUpdateReceiver);
        // onCreate always binds, so the binding is released even before a connect or after a
        // disconnect.
        unbindService(mServiceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows again a progress dialog that onPause hid, so an operation still running stays
        // visible after returning; the operation's callbacks clear it once it ends.
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A visible dialog is hidden but kept, so onResume can show it again; a dialog that is not
        // showing is dropped. For example, if the user leaves during enrollment, the dialog is
        // hidden and kept, and it reappears on return unless a callback has cleared it in the
        // meantime.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        } else {
            progressDialog = null;
        }
    }

}
