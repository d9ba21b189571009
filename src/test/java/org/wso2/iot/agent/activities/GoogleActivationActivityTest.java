/*
 * Drives GoogleActivationActivity with the token, server address and default-owner extras that a
 * provisioning intent carries. When the Play Store and Play services packages are installed and
 * the app is device owner, the activity starts EnrollmentService with the token, and a later
 * SERVER_SYNC broadcast makes it open KioskActivity. Without those packages it shows an alert
 * whose message is the error name. A Robolectric shadow makes the work account helper report
 * success; instrumentedPackages lets the shadow apply to that class outside the Android SDK.
 */
package org.wso2.iot.agent.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import io.telvelia.iot.agent.enrollment.EnrollmentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.wso2.iot.agent.services.AgentDeviceAdminReceiver;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleActivationActivityTest.ShadowWorkAccountApiHelper.class,
        instrumentedPackages = "com.google.android.apps.work.dpcsupport")
public class GoogleActivationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Play Services can't run here: the work account API answers success. */
    @Implements(className = "com.google.android.apps.work.dpcsupport.WorkAccountApiHelper",
            isInAndroidSdk = false)
    public static class ShadowWorkAccountApiHelper {
        /**
         * Replaces the helper's method so enabling the work authenticator always reports true.
         */
        @Implementation
        protected boolean setWorkAuthenticatorEnabled(boolean enabled) {
            return true;
        }
    }

    private void installPlay(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(240_000_000);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Registers the package with Robolectric's package manager so lookups by name find it.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Polls up to 100 times, sleeping 50 ms and idling the looper each time, so about five
     * seconds. It returns the activity even if done never held, leaving the failure to the
     * caller's asserts.
     */
    private GoogleActivationActivity start(BooleanSupplier done) throws InterruptedException {
        Intent intent = new Intent(app, GoogleActivationActivity.class)
                .putExtra("android.app.extra.token", "t0k3n")
                .putExtra("android.app.extra.serverIp", "127.0.0.1:8080")
                .putExtra("android.app.extra.defaultOwner", "DEDICATED_DEVICE");
        GoogleActivationActivity activity =
                Robolectric.buildActivity(GoogleActivationActivity.class, intent).setup().get();
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void enrollsAndGoesOnAtServerSync() throws Exception {
        installPlay("com.android.vending");
        installPlay("com.google.android.gms");
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(AgentDeviceAdminReceiver.getComponentName(app));
        // peek leaves the intent queued, so the next call can consume and inspect it.
        GoogleActivationActivity activity = start(() -> shadowOf(app).peekNextStartedService() != null);
        Intent enroll = shadowOf(app).getNextStartedService();
        assertEquals(EnrollmentService.class.getName(), enroll.getComponent().getClassName());
        assertEquals("t0k3n", enroll.getStringExtra("android.app.extra.token"));

        // setPackage limits the broadcast to this app, standing for the server sync that lets the
        // activity go on.
        app.sendBroadcast(new Intent("org.wso2.iot.agent.SERVER_SYNC").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The device owner with DEDICATED_DEVICE ownership ends at KioskActivity.
        assertEquals(KioskActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failureShowsErrorName() throws Exception {
        // No Play packages are installed here, so the alert carries the PLAY_STORE_NOT_FOUND error
        // name.
        start(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PLAY_STORE_NOT_FOUND", shadowOf(dialog).getMessage().toString());
    }
}
