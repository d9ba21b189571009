/*
 * Tests how QRScanActivity handles a scanned provisioning code: JSON whose admin-extras bundle
 * holds a server address, a default owner and a token. Each ownership takes its own path. BYOD
 * asks for a device name and a licence and ends at PinCodeActivity. COSU waits on
 * DeviceOwnerEnableInfoActivity, then enrolls and opens KioskActivity. FULLY_MANAGED goes to
 * GoogleActivationActivity or answers ProvisioningModeActivity's request. WORK_PROFILE hands off
 * to WorkProfileManager and finishes through the admin receiver. Bad codes show a toast and return
 * to EnrollmentSelectionActivity, and refused enrollments show a failure dialog. setUp starts the
 * server, fixes ANDROID_ID and binds the real EnrollmentService.
 */
package org.wso2.iot.agent.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.widget.EditText;

import io.telvelia.iot.agent.enrollment.EnrollmentService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.wso2.iot.agent.R;
import org.wso2.iot.agent.WorkProfileManager;
import org.wso2.iot.agent.services.AgentDeviceAdminReceiver;
import org.wso2.iot.agent.services.AgentForegroundService;
import org.wso2.iot.agent.utils.Constants;
import org.wso2.iot.agent.utils.Preference;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class QRScanActivityTest {
    private final StandInServer server = new StandInServer();
    private Application app;
    /**
     * Key of the admin extras, used in the scanned JSON and as the extra on provisioning intents
     * and results.
     */
    private static final String EXTRAS = DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
        dpm = app.getSystemService(DevicePolicyManager.class);
        admin = AgentDeviceAdminReceiver.getComponentName(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EnrollmentService.class),
                Robolectric.buildService(EnrollmentService.class).create().get().onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Nests the three values under the admin extras key, as the scanner's text would carry them.
     */
    private String code(String serverIp, String owner, String token) throws Exception {
        return new JSONObject().put("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", new JSONObject()
                .put("android.app.extra.serverIp", serverIp).put("android.app.extra.defaultOwner", owner)
                .put("android.app.extra.token", token)).toString();
    }

    private String code(String owner) throws Exception {
        // Each code gets a fresh token issued by the server, so enrollment with it is accepted.
        return code(server.url(), owner, server.issueToken());
    }

    /** Opens the scan screen and hands it the scanner's result, as zxing's CaptureActivity does. */
    private QRScanActivity scan(String text) {
        QRScanActivity activity = Robolectric.buildActivity(QRScanActivity.class).setup().get();
        idle();
        // Setting up the activity launches the scanner for a result. That request is answered with
        // the text under "SCAN_RESULT".
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike EnrollmentTest's version, this idles before each check. After 400 tries, about ten
     * seconds, it fails through assertTrue.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        for (int i = 0; i < 400 && !met; i++) {
            idle();
            met = condition.getAsBoolean();
            Thread.sleep(25);
        }
        assertTrue(met);
    }

    private String lastStarted() {
        // Consumes the next started activity; it throws if none was started.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /** Agrees to the licence; once enrolled, plays AgentForegroundService's first sync. */
    private void agreeAndSync() throws InterruptedException {
        // Clicks OK in the custom licence dialog to agree.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && new ComponentName(app, AgentForegroundService.class).equals(started.getComponent());
        });
        // Plays the SERVER_SYNC broadcast, limited to this app, that the foreground service's
        // first sync sends, so the flow moves to its next screen.
        app.sendBroadcast(new Intent("org.wso2.iot.agent.SERVER_SYNC").setPackage(app.getPackageName()));
        idle();
        // Exactly one device must be on the server after agreeing.
        assertEquals(1, server.deviceIds().size());
    }

    @Test
    public void byodAsksNameAndLicenceThenPin() throws Exception {
        server.setLicense("Terms", true);
        scan(code("BYOD"));
        // ProgressDialog is an AlertDialog, so the wait skips the spinner until the name dialog is
        // the latest alert.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(nameDialog).getView();
        // An empty name and a one-character name are each rejected with their own error, and the
        // dialog stays open for the next try.
        for (String[] n : new String[][]{{"", "validation_device_name_empty"}, {"a", "validation_device_name_length"}}) {
            name.setText(n[0]);
            nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(string(n[1]), name.getError().toString());
        }
        name.setText("Desk phone");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        agreeAndSync();
        // The accepted name is stored as the custom device name.
        assertEquals("Desk phone", Preference.getString(app, "customDeviceName"));
        assertEquals(PinCodeActivity.class.getName(), lastStarted());
    }

    @Test
    public void cosuWaitsForDeviceOwnerThenEnrolls() throws Exception {
        QRScanActivity activity = scan(code("COSU"));
        // Without device owner, COSU sends the user to the info screen first.
        assertEquals(DeviceOwnerEnableInfoActivity.class.getName(), lastStarted());
        shadowOf(dpm).setDeviceOwner(admin);
        Activity info = Robolectric.buildActivity(DeviceOwnerEnableInfoActivity.class).setup().get();
        info.findViewById(R.id.buttonDeviceOwnerDone).performClick();
        // Returns the info screen's result to the scan activity as the answer to that request.
        shadowOf(activity).receiveResult(new Intent(activity, DeviceOwnerEnableInfoActivity.class),
                Activity.RESULT_OK, shadowOf(info).getResultIntent());
        // Waits for the licence dialog, recognised by its OK button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK) != null);
        agreeAndSync();
        assertEquals(KioskActivity.class.getName(), lastStarted());
    }

    @Test
    public void fullyManagedGoesToGoogleActivationOrBackToSetup() throws Exception {
        scan(code("FULLY_MANAGED"));
        assertEquals(GoogleActivationActivity.class.getName(), lastStarted());

        Activity setup = Robolectric.buildActivity(ProvisioningModeActivity.class).setup().get();
        // ProvisioningModeActivity starts the scan for a result. That request is kept so the
        // scan's result can be sent back to it.
        Intent request = shadowOf(setup).getNextStartedActivityForResult().intent;
        QRScanActivity activity = scan(code("FULLY_MANAGED"));
        // The scan activity's result becomes setup's answer, which must carry the fully managed
        // mode and the extras.
        shadowOf(setup).receiveResult(request, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        Intent result = shadowOf(setup).getResultIntent();
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
                result.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
        // The extras are returned as a PersistableBundle that still holds the scanned server
        // address.
        assertEquals(server.url(), ((PersistableBundle) result.getParcelableExtra(EXTRAS)).getString("android.app.extra.serverIp"));
    }

    @Test
    public void invalidCodesReturnToSelection() throws Exception {
        // Cases: a server address that is not valid, an empty token, an empty bundle, and text
        // that is not JSON. Each case names the toast string it expects.
        String[][] cases = {{code("not a server", "BYOD", "t"), "toast_message_invalid_server_address_from_QR_code"},
                {code(server.url(), "BYOD", ""), "toast_message_invalid_configurations"},
                {"{\"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE\":{}}", "toast_message_invalid_QR_code"},
                {"plain text", "toast_message_invalid_QR_code"}};
        for (String[] c : cases) {
            scan(c[0]);
            assertEquals(string(c[1]), ShadowToast.getTextOfLatestToast());
            assertEquals(EnrollmentSelectionActivity.class.getName(), lastStarted());
        }
    }

    /** The enrollment's failure closes the spinner, is shown, and its button leads back to selection. */
    private void closeFailure() throws InterruptedException {
        // Waits until the latest alert is showing with the failure title.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && string("error_enrollment_failed")
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // No spinner may still be showing behind the failure dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(EnrollmentSelectionActivity.class.getName(), lastStarted());
    }

    @Test
    public void refusedTokenOrDefaultSignInShowsFailure() throws Exception {
        // "unknown" was never issued by the server, so enrollment is refused.
        scan(code(server.url(), "BYOD", "unknown"));
        closeFailure();
        // With these defaults, the screen is expected to enroll with the default user on setup,
        // without a scan, and "nobody" with "wrong" fails.
        Constants.DEFAULT_HOSTNAME = server.url();
        Constants.DEFAULT_OWNERSHIP = "BYOD";
        Constants.DEFAULT_USERNAME = "nobody";
        Constants.DEFAULT_PASSWORD = "wrong";
        try {
            Robolectric.buildActivity(QRScanActivity.class).setup();
            closeFailure();
        } finally {
            // The constants are static, so DEFAULT_OWNERSHIP is reset in finally to keep later
            // tests off the default path even when an assert fails.
            Constants.DEFAULT_OWNERSHIP = null;
        }
    }

    @Test
    public void workProfileProvisionsThenEnrolls() throws Exception {
        scan(code("WORK_PROFILE"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WorkProfileManager.class.getName(), started.getComponent().getClassName());
        // Gives the managed-profile provisioning intent something to resolve to, so
        // WorkProfileManager can start it for a result.
        ResolveInfo provisioning = new ResolveInfo();
        provisioning.activityInfo = new android.content.pm.ActivityInfo();
        provisioning.activityInfo.packageName = "com.android.managedprovisioning";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE), provisioning);
        Activity manager = Robolectric.buildActivity(WorkProfileManager.class, started).setup().get();
        Intent provision = shadowOf(manager).getNextStartedActivityForResult().intent;
        // The provisioning request names this app's device admin component.
        assertEquals(admin, provision.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        PersistableBundle values = provision.getParcelableExtra(EXTRAS);

        // The system has made the profile; the admin enrolls with the values.
        shadowOf(dpm).setProfileOwner(admin);
        // Calls the receiver directly with the completion action and the extras the provisioning
        // request carried.
        new AgentDeviceAdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .putExtra(EXTRAS, values));
        List<Intent> services = shadowOf(app).getAllStartedServices();
        // The latest started service is taken as the enrollment start and run, so enrollment
        // reaches the server.
        Robolectric.buildService(EnrollmentService.class, services.get(services.size() - 1)).create().startCommand(0, 1);
        waitFor(() -> server.deviceIds().size() == 1);
    }

    private String string(String name) {
        // Looks up a string resource by its name, so cases can give string names as text.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }
}
