/*
 * Sets up a fully managed or dedicated device in two stages. First WorkingEnvironmentSupport
 * prepares the device for managed Google Play and reports progress to the bar. On success, enroll
 * turns on managed configurations, registers a receiver for the app-internal SERVER_SYNC broadcast
 * and starts EnrollmentService with the token, server address and owner type taken from this
 * activity's intent. When that broadcast arrives, the owner type picks the next screen:
 * KioskActivity for DEDICATED_DEVICE, AlreadyRegisteredActivity otherwise. A preparation failure
 * shows a dialog whose button closes the activity.
 */
package org.wso2.iot.agent.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentOptions;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentSupport;

import io.telvelia.iot.agent.enrollment.EnrollmentService;

import org.wso2.iot.agent.R;
import org.wso2.iot.agent.services.AgentDeviceAdminReceiver;
import org.wso2.iot.agent.utils.CommonDialogUtils;

/**
 * Fully managed and dedicated devices: prepares Play for managed Google Play, then enrolls with
 * the provisioning token and opens the home screen once the first server sync is done.
 */
public class GoogleActivationActivity extends Activity {

    private static final String TAG = GoogleActivationActivity.class.getSimpleName();

    private ProgressBar progressBar;
    /**
     * Tracks whether syncReceiver was registered, because enroll only runs after preparation
     * succeeds and unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The owner type is read from this activity's intent, not from the broadcast, so the
            // broadcast needs no extras.
            boolean dedicated = "DEDICATED_DEVICE".equals(
                    getIntent().getStringExtra("android.app.extra.defaultOwner"));
            startActivity(new Intent(GoogleActivationActivity.this,
                    dedicated ? KioskActivity.class : AlreadyRegisteredActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_activation);
        progressBar = findViewById(R.id.progressGoogleActivation);
        final ComponentName admin = AgentDeviceAdminReceiver.getComponentName(this);
        new WorkingEnvironmentSupport(this, admin).prepareWorkingEnvironment(
                new WorkingEnvironmentCallback() {
                    @Override
                    public void onSuccess() {
                        // Each callback is posted with runOnUiThread, so view updates, dialogs and
                        // the service start happen on the main thread whatever thread the library
                        // calls from.
                        runOnUiThread(() -> enroll(admin));
                    }

                    @Override
                    public void onFailure(Error error) {
                        runOnUiThread(() -> showError(error));
                    }

                    @Override
                    public void onProgressChange(float progress) {
                        // Progress is scaled by 100 and truncated, so 0.427f becomes 42.
                        runOnUiThread(() -> progressBar.setProgress((int) (progress * 100)));
                    }
                }, new WorkingEnvironmentOptions());
    }

    private void enroll(ComponentName admin) {
        // The activity may already be closing when preparation finishes, and then enrolling is
        // skipped.
        if (isFinishing()) {
            return;
        }
        new ManagedConfigurationsSupport(this, admin).enableManagedConfigurations();
        // The enrollment service's first sync broadcasts SERVER_SYNC from inside this app.
        ContextCompat.registerReceiver(this, syncReceiver,
                new IntentFilter("org.wso2.iot.agent.SERVER_SYNC"), ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
        Intent intent = new Intent(this, EnrollmentService.class);
        intent.putExtra("android.app.extra.token", getIntent().getStringExtra("android.app.extra.token"));
        intent.putExtra("android.app.extra.serverIp", getIntent().getStringExtra("android.app.extra.serverIp"));
        intent.putExtra("android.app.extra.defaultOwner",
                getIntent().getStringExtra("android.app.extra.defaultOwner"));
        startService(intent);
    }

    private void showError(WorkingEnvironmentCallback.Error error) {
        if (isFinishing()) {
            return;
        }
        // The error enum's name becomes the dialog message, and tapping OK finishes the activity.
        CommonDialogUtils.getAlertDialogWithOneButtonAndTitle(this,
                getString(R.string.error_google_activation_failed), error.name(),
                getString(R.string.button_ok), (dialog, which) -> finish()).show();
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(syncReceiver);
        }
        super.onDestroy();
    }
}
