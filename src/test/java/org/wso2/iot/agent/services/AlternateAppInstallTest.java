/*
 * Tests queued alternate app installs. APP_ALTERNATE_INSTALL operations run through the operation
 * manager, and their files come from a local test server. A shadowed PackageInstaller session
 * records each commit's status receiver instead of finishing it. The test then acts as the
 * installer by sending a status intent to a recorded receiver. This lets it check per-app states,
 * the pointer to the current operation, the install-apps restriction and the results the agent
 * reports over the server's socket. COMMITTED is static, so its contents outlive a single test.
 */
package org.wso2.iot.agent.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.wso2.iot.agent.beans.AlternateAppInstall;
import org.wso2.iot.agent.beans.Operation;
import org.wso2.iot.agent.services.operation.OperationManagerFactory;
import org.wso2.iot.agent.services.operation.util.AlternateAppInstaller;
import org.wso2.iot.agent.services.operation.util.FileDownloader;
import org.wso2.iot.agent.utils.OkHttpSingleton;
import org.wso2.iot.agent.utils.Preference;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlternateAppInstallTest.CommitOnly.class)
public class AlternateAppInstallTest {
    /**
     * Status receivers in commit order; index n is the n-th session committed, as finish expects.
     */
    private static final List<IntentSender> COMMITTED = new ArrayList<>();
    private final Application context = RuntimeEnvironment.getApplication();

    /** Robolectric's session reports a status-less success at once; here the test is the installer. */
    @Implements(PackageInstaller.Session.class)
    public static class CommitOnly extends ShadowPackageInstaller.ShadowSession {
        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // Recording instead of completing keeps each install pending until the test calls
            // finish.
            COMMITTED.add(statusReceiver);
        }
    }

    /**
     * Runs one operation the way the agent would on receipt, then drains the main looper so
     * callbacks posted there are done before the caller asserts.
     */
    private void execute(int id, String payload) {
        Operation operation = new Operation();
        operation.setId(id);
        operation.setCode("APP_ALTERNATE_INSTALL");
        operation.setPayLoad(payload);
        new OperationManagerFactory(context).getOperationManager().executeOperation(operation);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlternateAppInstall app(int id) {
        // Reads the stored install record for an operation id; ids are looked up as strings.
        return AlternateAppInstaller.getByID(context, String.valueOf(id));
    }

    /**
     * Acts as the system installer: sends the status and message to the receiver of the session
     * committed at that index, then drains the looper so the agent's result handling runs.
     */
    private void finish(int session, int status, String message) throws Exception {
        COMMITTED.get(session).sendIntent(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message), null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queuedAppsAreDownloadedInstalledAndReportedInTurn() throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        try {
            String token = server.issueToken();
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
            Preference.putString(context, "serverUrl", server.url());
            Preference.putString(context, "accessToken", token);
            // Registers dev1 on the test server with the same bearer token the agent will use for
            // its reports.
            OkHttpSingleton.getInstance().getClient().newCall(new Request.Builder().url(server.url() + "/api/devices/")
                    .header("Authorization", "Bearer " + token).post(RequestBody.create("{\"id\":\"dev1\"}", null))
                    .build()).execute().close();
            server.putFile("/app.apk", new byte[]{1, 2, 3});
            shadowOf(context.getSystemService(DevicePolicyManager.class))
                    .setDeviceOwner(AgentDeviceAdminReceiver.getComponentName(context));
            // Async tasks run inline on the calling thread, so each download finishes inside
            // execute.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

            // Both payloads share this prefix; appending "one'}" or "two'}" completes the
            // single-quoted JSON.
            String apk = "{'url':'" + server.url() + "/app.apk','appIdentifier':'com.example.";
            execute(7, apk + "one'}");
            execute(8, apk + "two'}");
            // Only one install runs at a time: app 7 is downloaded and committed, app 8 waits in
            // the queue, and exactly one session exists.
            assertEquals("DOWNLOAD_COMPLETED", app(7).getOperationState());
            assertEquals("QUEUED", app(8).getOperationState());
            assertEquals(1, COMMITTED.size());

            // Success on session 0 marks app 7 installed and moves the current-operation
            // preference on to 8.
            finish(0, PackageInstaller.STATUS_SUCCESS, null);
            assertEquals("INSTALLED", app(7).getOperationState());
            assertEquals(8, Preference.getInt(context, "APP_ALTERNATE_INSTALL_OPERATION"));
            // Session 1 belongs to app 8. Its failure message ends up in the progress text, the
            // current pointer falls to 0, and the install-apps restriction is in place afterwards.
            finish(1, PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_INVALID_APK");
            assertEquals("INSTALL_FAILED", app(8).getOperationState());
            assertTrue(app(8).getProgress().endsWith("Failure: INSTALL_FAILED_INVALID_APK"));
            assertEquals(0, Preference.getInt(context, "APP_ALTERNATE_INSTALL_OPERATION"));
            assertTrue(context.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS));

            // Socket reports come from another thread; this polls up to 50 times at 100 ms, about
            // five seconds, for both reports.
            for (int i = 0; i < 50 && server.socketMessages().size() < 2; i++) {
                Thread.sleep(100);
            }
            List<String> sent = server.socketMessages();
            // Reports arrive in order, 7 as COMPLETED and 8 as ERROR; the raw message doubles as
            // the failure text.
            assertTrue(sent.get(0), sent.get(0).matches(".*\"id\":7.*\"COMPLETED\".*"));
            assertTrue(sent.get(1), sent.get(1).matches(".*\"id\":8.*\"ERROR\".*"));
        } finally {
            server.shutdown();
        }
    }

    /**
     * Stores the install record before building the downloader, so app(id) can read whatever state
     * the download leaves.
     */
    private FileDownloader downloader(int id, String url) {
        AlternateAppInstall install = new AlternateAppInstall();
        install.setId(id);
        install.setUrl(url);
        install.setPackageName("com.example.a" + id);
        AlternateAppInstaller.putAlternateAppInstall(install, context);
        return new FileDownloader(context, install, null);
    }

    @Test
    public void refusedDownloadStaysFailedWhenTheNextOneSucceeds() throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        try {
            server.putFile("/app.apk", new byte[]{1, 2, 3});
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            // The server answers 401 for the missing file; the second download runs before the
            // first one's result is handled.
            downloader(5, server.url() + "/missing.apk").execute();
            // With tasks inline, the second download completes before the looper handles the first
            // one's result; the failed state of app 5 must survive that.
            downloader(6, server.url() + "/app.apk").execute();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("DOWNLOAD_FAILED", app(5).getOperationState());
        } finally {
            server.shutdown();
            // Emptying the static list lets a later test count sessions from index 0 again.
            COMMITTED.clear();
        }
    }

    @Test
    public void badPayloadRecordsTheParsingError() {
        // A payload that isn't JSON leaves a parsing error text on the record for id 9.
        execute(9, "not json");
        assertEquals("Error in parsing APP_ALTERNATE_INSTALL payload", app(9).getOperationErrorText());
    }
}
