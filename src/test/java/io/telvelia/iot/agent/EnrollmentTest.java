/*
 * Runs the agent's enrollment flows under Robolectric against a StandInServer that each test
 * starts and shuts down. The flows are the CLI provisioning screen driven by ordered broadcasts,
 * the sample sign-in screen with its licence dialog, and the bound enrollment service's failure
 * callback. setUp binds the real EnrollmentService, so a bindService call for that component gets
 * its binder. Results arrive asynchronously, so tests poll with waitFor until the server's device
 * list, a started intent, a dialog or a preference shows the outcome. runStartedSync plays the
 * started AgentForegroundService so the flows that wait for a server sync can finish.
 */
package io.telvelia.iot.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import io.telvelia.iot.agent.api.IEnrollmentService;
import io.telvelia.iot.agent.api.IResultCallback;
import io.telvelia.iot.agent.enrollment.EnrollmentService;
import io.telvelia.iot.agent.sample.SampleBackgroundEnrollment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.wso2.iot.agent.activities.SplashActivity;
import org.wso2.iot.agent.services.AgentForegroundService;
import org.wso2.iot.agent.utils.Preference;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    /**
     * Action prefix for CLI commands: "GET_IMEI" is sent as
     * "io.telvelia.iot.agent.cliprovision.GET_IMEI".
     */
    private static final String CLI = "io.telvelia.iot.agent.cliprovision.";
    /**
     * A new server for each test instance; setUp starts it and tearDown shuts it down.
     */
    private final StandInServer server = new StandInServer();
    private Application app;
    /**
     * Kept so serviceReportsServerDown can call the service directly through the AIDL stub,
     * without going through a bind.
     */
    private IBinder binder;

    @Before
    public void setUp() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID lets the tests find "device-1" in server.deviceIds() once enrollment
        // has reached the server.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // The host's part: binding the START_SERVICE intent connects to the real service.
        binder = Robolectric.buildService(EnrollmentService.class).create().get().onBind(new Intent());
        // From here on, any bindService for this component in the shadow application connects to
        // this same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EnrollmentService.class), binder);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Checks the condition up to 400 times with a 25 ms sleep between checks, so roughly ten
     * seconds, and fails the test if it never holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            // Drains queued main-thread work so callbacks posted from background work can change
            // state before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        fail();
    }

    /** Sends a CLI command as `am broadcast` does and returns the result data. */
    private String command(String action, String... extras) {
        Intent intent = new Intent(CLI + action);
        // Extras come in key, value pairs; an odd count would index past the end of the array at
        // extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // A one-element array lets the anonymous receiver hand its value back. It stays null when
        // no receiver set result data, which the first GET_IMEI relies on.
        final String[] result = new String[1];
        // The final receiver of an ordered broadcast runs after all others, so getResultData holds
        // whatever the CLI receiver set. The initial code is RESULT_OK and there is no initial
        // data.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, null, null);
        // The final receiver only runs when the main looper is idled, so the result is read after
        // this call.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /** Runs AgentForegroundService as the enrollment started it; its first sync broadcasts SERVER_SYNC. */
    private void runStartedSync() throws InterruptedException {
        final Intent[] started = new Intent[1];
        // Each poll consumes one started-service intent and drops intents for other services, so
        // polling stops at the first start of AgentForegroundService.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && new ComponentName(app, AgentForegroundService.class).equals(started[0].getComponent()));
        // Creates the service with the intent the enrollment started, then delivers onStartCommand
        // with flags 0 and startId 1.
        Robolectric.buildService(AgentForegroundService.class, started[0]).create().startCommand(0, 1);
    }

    private String dialogTitle() {
        // Title of the AlertDialog that Robolectric recorded as shown most recently.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void cliAnswersImeiEnrollsWithTokenAndOpensSplash() throws Exception {
        // The screen is set up before any permission is granted, so the first command comes from a
        // sender without DUMP.
        Robolectric.buildActivity(CLIProvisioningActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Commands come only from senders holding DUMP, as the adb shell does.
        assertNull(command("GET_IMEI"));
        // READ_PHONE_STATE lets the IMEI be read. Granting DUMP alone gives the error answer
        // checked in the next test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.DUMP);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("490154203237518");
        assertEquals("{\"success\":\"490154203237518\"}", command("GET_IMEI"));

        // "started" only acknowledges the request. The device appears on the server later, so the
        // test waits for device-1 before playing the sync.
        assertEquals("{\"success\":\"started\"}", command("START_ENROLLMENT", "serverUrl", server.url(),
                "adminToken", server.issueToken(), "ownership", "COPE"));
        waitFor(() -> server.deviceIds().contains("device-1"));
        // SplashActivity is looked for only after the sync has run.
        runStartedSync();
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && new ComponentName(app, SplashActivity.class).equals(next.getComponent());
        });
        assertRandomPin();
        // On the enrolled device the screen waits for no command, and leaving it does not crash.
        ActivityController<CLIProvisioningActivity> enrolled = Robolectric.buildActivity(CLIProvisioningActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the second screen checks that its teardown works when it never waited for a
        // command.
        enrolled.destroy();
    }

    @Test
    public void cliRefusesWithoutPhonePermissionOrWorkProfileSupport() {
        Robolectric.buildActivity(CLIProvisioningActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).grantPermissions(Manifest.permission.DUMP);
        // Only DUMP is granted, so GET_IMEI answers under an "error" key rather than "success".
        assertEquals("{\"error\":\"Manifest permissions not granted\"}", command("GET_IMEI"));
        // A refused ownership answers under a "fail" key, distinct from the "error" key used for
        // missing permissions.
        assertEquals("{\"fail\":\"device not supported for WORK_PROFILE\"}", command("START_ENROLLMENT",
                "serverUrl", server.url(), "adminToken", server.issueToken(), "ownership", "WORK_PROFILE"));
    }

    /**
     * Waits until enrollment has stored a PIN, then requires it to differ from "1234".
     */
    private void assertRandomPin() throws InterruptedException {
        waitFor(() -> Preference.getString(app, "PIN") != null);
        assertNotEquals("1234", Preference.getString(app, "PIN"));
    }

    /**
     * Fills the server URL, user "admin" and the given password, then clicks. It returns the
     * button because its text switches between sign in and sign out.
     */
    private Button signIn(SampleBackgroundEnrollment activity, String password) {
        ((EditText) activity.findViewById(R.id.editTextServerUrl)).setText(server.url());
        ((EditText) activity.findViewById(R.id.etUsername)).setText("admin");
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        Button button = activity.findViewById(R.id.btnSignIn);
        button.performClick();
        return button;
    }

    @Test
    public void sampleSignsInAfterLicenceAndSignsOut() throws Exception {
        server.addUser("admin", "secret");
        // This text is later checked as the licence dialog's message.
        server.setLicense("Terms of enrollment", false);
        ActivityController<SampleBackgroundEnrollment> screen = Robolectric.buildActivity(SampleBackgroundEnrollment.class).setup();
        SampleBackgroundEnrollment activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        Button button = signIn(activity, "secret");
        // A correct password leads to the licence dialog, found by its txt_policy_agreement title.
        waitFor(() -> activity.getString(R.string.txt_policy_agreement).equals(dialogTitle()));
        assertEquals("Terms of enrollment", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the licence lets enrollment go on to the server.
        licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.deviceIds().contains("device-1"));
        // The user leaves while it runs: the spinner is back on return, and stays closed once it ended.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Pausing and resuming while enrollment runs must leave the spinner showing.
        screen.pause().resume();
        assertTrue(progress.isShowing());
        // The screen stays paused while the sync completes, so the finish happens in the
        // background.
        screen.pause();
        runStartedSync();
        // The button turns into sign out once enrollment has finished.
        waitFor(() -> activity.getString(R.string.btn_sign_out).contentEquals(button.getText()));
        screen.resume();
        assertFalse(progress.isShowing());
        assertRandomPin();

        // Clicking the button again signs out, which removes the device from the server and clears
        // the "registered" flag.
        button.performClick();
        waitFor(() -> activity.getString(R.string.btn_sign_in).contentEquals(button.getText()));
        assertTrue(server.deviceIds().isEmpty());
        assertFalse(Preference.getBoolean(app, "registered"));

        // The next sign-in asks for the licence again.
        signIn(activity, "secret");
        // Comparing against the first licence dialog's instance stops the old dialog's title from
        // satisfying the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != licence
                && activity.getString(R.string.txt_policy_agreement).equals(dialogTitle()));
    }

    @Test
    public void sampleFailsOnWrongPasswordAndDeclinedLicence() throws Exception {
        server.addUser("admin", "secret");
        SampleBackgroundEnrollment activity = Robolectric.buildActivity(SampleBackgroundEnrollment.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        signIn(activity, "wrong");
        // A wrong password ends in the dialog titled error_enrollment_failed.
        waitFor(() -> activity.getString(R.string.error_enrollment_failed).equals(dialogTitle()));

        signIn(activity, "secret");
        waitFor(() -> activity.getString(R.string.txt_policy_agreement).equals(dialogTitle()));
        // The negative button declines the licence, which also ends in the failure dialog and
        // leaves no device on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> activity.getString(R.string.error_enrollment_failed).equals(dialogTitle()));
        assertTrue(server.deviceIds().isEmpty());
    }

    @Test
    public void serviceReportsServerDown() throws Exception {
        // The URL is read before shutdown, so the service is pointed at a server that no longer
        // answers.
        String url = server.url();
        server.shutdown();
        final String[] failure = new String[1];
        // Arguments are the URL, ownership "BYOD", a token, a null fourth argument and the
        // callback.
        IEnrollmentService.Stub.asInterface(binder).enrollWithToken(url, "BYOD", "token", null,
                new IResultCallback.Stub() {
                    @Override
                    public void onSuccess(String message) {
                    }

                    @Override
                    public void onFail(String message) {
                        failure[0] = message;
                    }
                });
        // Only onFail records anything, so the wait ends only on a failure report.
        waitFor(() -> failure[0] != null);
        // A failed enrollment must leave the device unregistered.
        assertFalse(Preference.getBoolean(app, "registered"));
    }
}
