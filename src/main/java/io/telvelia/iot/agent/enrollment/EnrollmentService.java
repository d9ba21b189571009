/*
 * Runs enrollment, sign-in and unenrollment against the server through call, which sends the
 * stored access token, and keeps the outcome in Preference flags such as registered and isAgreed.
 * Binder methods that reach the server start a new thread and return at once. A licence prompt
 * parks that thread on licenseAnswers until acceptLicense supplies an answer. TokenService reads
 * the registered flag and the token stored here.
 */
package io.telvelia.iot.agent.enrollment;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport;

import io.telvelia.iot.agent.api.IEnrollmentService;
import io.telvelia.iot.agent.api.ILicenseCallback;
import io.telvelia.iot.agent.api.IResultCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.wso2.iot.agent.api.DeviceInfo;
import org.wso2.iot.agent.services.AgentDeviceAdminReceiver;
import org.wso2.iot.agent.services.AgentForegroundService;
import org.wso2.iot.agent.utils.CommonUtils;
import org.wso2.iot.agent.utils.Constants;
import org.wso2.iot.agent.utils.OkHttpSingleton;
import org.wso2.iot.agent.utils.Preference;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Enrolls this device with the device-management server and removes it again, for the screens
 * that bind it and, through a start intent carrying a token, for managed provisioning. The server
 * calls run on a thread of their own; results go to the callbacks from there.
 */
public class EnrollmentService extends Service {
    private static final String TAG = EnrollmentService.class.getSimpleName();
    /** The answer to a licence prompt, handed from acceptLicense to the waiting enrollment. */
    private final BlockingQueue<Boolean> licenseAnswers = new LinkedBlockingQueue<>();

    private final IEnrollmentService.Stub binder = new IEnrollmentService.Stub() {
        @Override
        public void enrollmentStatus(IResultCallback callback) {
            // Answered on the binder thread straight from the registered flag: ACTIVE when it is
            // set, REMOVED otherwise.
            success(callback, Preference.getBoolean(EnrollmentService.this, "registered") ? "ACTIVE" : "REMOVED");
        }

        @Override
        public void enrollWithToken(String server, String ownership, String token, ILicenseCallback licenseCallback,
                                    IResultCallback callback) {
            // enroll blocks on network calls and possibly on the licence answer, so it runs on a
            // new thread and the binder call returns at once.
            new Thread(() -> enroll(server, ownership, token, licenseCallback, callback)).start();
        }

        @Override
        public void enrollWithCredentials(String server, String ownership, String tenant, String username,
                                          String password, ILicenseCallback licenseCallback, IResultCallback callback) {
            new Thread(() -> {
                try {
                    // The server is saved first because call builds its URL from the stored server
                    // address.
                    CommonUtils.saveHostDetails(EnrollmentService.this, server);
                    JSONObject credentials = new JSONObject().put("username", username)
                            .put("password", password).put("tenant", tenant);
                    // A reply without access_token throws JSONException, which ends here as a
                    // failure before any enrollment step runs.
                    String token = new JSONObject(call("POST", Constants.TOKEN_ENDPOINT, credentials.toString()))
                            .getString("access_token");
                    enroll(server, ownership, token, licenseCallback, callback);
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    Log.e(TAG, "Sign in failed", e);
                    fail(callback, e.getMessage());
                }
            }).start();
        }

        @Override
        public void unenroll(IResultCallback callback) {
            new Thread(() -> {
                try {
                    // The device is deleted on the server first; if that throws an IOException,
                    // nothing local changes and the device still reads as registered.
                    call("DELETE", Constants.DEVICE_ENDPOINT + CommonUtils.getDeviceId(EnrollmentService.this), null);
                    // Local cleanup runs only after the server agreed: flags and client
                    // credentials are cleared, the foreground service is stopped and managed
                    // configurations are disabled before success is reported.
                    Preference.putBoolean(EnrollmentService.this, "registered", false);
                    Preference.putBoolean(EnrollmentService.this, "isAgreed", false);
                    CommonUtils.clearClientCredentials(EnrollmentService.this);
                    stopService(new Intent(EnrollmentService.this, AgentForegroundService.class));
                    new ManagedConfigurationsSupport(EnrollmentService.this,
                            AgentDeviceAdminReceiver.getComponentName(EnrollmentService.this))
                            .disableManagedConfigurations();
                    success(callback, "Device unenrolled");
                } catch (IOException e) {
                    Log.e(TAG, "Unenrollment failed", e);
                    fail(callback, e.getMessage());
                }
            }).start();
        }

        @Override
        public void acceptLicense(boolean accepted) {
            // LinkedBlockingQueue is unbounded, so offer never blocks the binder thread; the
            // answer is taken by the enrollment waiting on its prompt.
            licenseAnswers.offer(accepted);
        }

        @Override
        public void setPinCode(int pin) {
            // Stored as a decimal string, for example 4821 becomes "4821".
            Preference.putString(EnrollmentService.this, "PIN", String.valueOf(pin));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A start intent carrying a token enrolls with it, without a licence prompt or callbacks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without the token extra, starts nothing.
        String token = intent == null ? null : intent.getStringExtra("android.app.extra.token");
        if (token != null) {
            String server = intent.getStringExtra("android.app.extra.serverIp");
            String ownership = intent.getStringExtra("android.app.extra.defaultOwner");
            new Thread(() -> enroll(server, ownership, token, null, null)).start();
        }
        // START_NOT_STICKY: the service is not recreated after its process is killed unless a new
        // start arrives.
        return START_NOT_STICKY;
    }

    /**
     * Enrolls with a token the server issued; runs on a worker thread.
     */
    private void enroll(String server, String ownership, String token, ILicenseCallback licenseCallback,
                        IResultCallback callback) {
        // Host and token are stored before the first call because call reads both from storage.
        CommonUtils.saveHostDetails(this, server);
        Preference.putString(this, "accessToken", token);
        // WORK_PROFILE and GOOGLE_ENTERPRISE are stored as BYOD and any other value as given, for
        // example COPE stays COPE; the device record below still sends the unmapped ownership.
        Preference.putString(this, "deviceType",
                "WORK_PROFILE".equals(ownership) || "GOOGLE_ENTERPRISE".equals(ownership) ? "BYOD" : ownership);
        try {
            // The licence is fetched on every enrollment, even when no prompt will follow.
            JSONObject license = new JSONObject(call("GET", Constants.LICENSE_ENDPOINT, null));
            // The prompt is shown only when the licence was not yet agreed and a licence callback
            // exists, so the start-intent path never prompts.
            if (!Preference.getBoolean(this, "isAgreed") && licenseCallback != null) {
                Preference.putBoolean(this, "isCustomDeviceNameRequired",
                        license.optBoolean("isCustomDeviceNameRequired"));
                // Clearing first drops any answer left from an earlier prompt, so take waits for
                // the answer to this one.
                licenseAnswers.clear();
                licenseCallback.onLicensePrompt(license.getString("text"));
                // take blocks this worker thread until acceptLicense offers; a decline ends the
                // enrollment before registered is set.
                if (!licenseAnswers.take()) {
                    fail(callback, "License agreement declined");
                    return;
                }
                // Once agreed, later enrollments skip the prompt until unenroll clears the flag.
                Preference.putBoolean(this, "isAgreed", true);
            }
            String name = Preference.getString(this, "customDeviceName");
            JSONObject device = new JSONObject()
                    .put("id", CommonUtils.getDeviceId(this))
                    .put("name", name != null ? name : Build.MODEL)
                    .put("ownership", ownership)
                    .put("imei", new DeviceInfo(this).getIMEI());
            call("POST", Constants.DEVICE_ENDPOINT, device.toString());
        } catch (IOException | JSONException | IllegalArgumentException | RemoteException
                | InterruptedException e) {
            // Any failure, including an interrupted wait for the licence, leaves registered unset
            // and is reported through fail.
            Log.e(TAG, "Enrollment failed", e);
            fail(callback, e.getMessage());
            return;
        }
        // Set only after the device POST succeeded; TokenService checks this flag before handing
        // out the token.
        Preference.putBoolean(this, "registered", true);
        success(callback, "Device enrolled");
        // Its first sync broadcasts SERVER_SYNC, which the enrolling screen waits for.
        ContextCompat.startForegroundService(this, new Intent(this, AgentForegroundService.class));
    }

    /**
     * Calls the server with the stored access token; the body of a successful answer, else an
     * IOException naming the status (IllegalArgumentException for an address that is no URL).
     */
    private String call(String method, String path, String body) throws IOException {
        // The URL is the stored server URL plus the path, for example the device endpoint followed
        // by the device id for DELETE.
        Request request = CommonUtils.buildSecuredRequest(this, CommonUtils.getServerURL(this) + path, method, body);
        // execute blocks until the reply arrives, so callers run on worker threads;
        // try-with-resources closes the response.
        try (Response response = OkHttpSingleton.getInstance().getClient().newCall(request).execute()) {
            // The body is read before the status check so an error message carries the server's
            // text, for example a 404 with body gone becomes "Server answered 404 gone".
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("Server answered " + response.code() + " " + text);
            }
            return text;
        }
    }

    private static void success(IResultCallback callback, String message) {
        // A null callback, as on the start-intent path, gets nothing; a RemoteException from a
        // caller that went away is logged, so the worker thread still finishes.
        try {
            if (callback != null) {
                callback.onSuccess(message);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Result not delivered", e);
        }
    }

    private static void fail(IResultCallback callback, String message) {
        try {
            if (callback != null) {
                callback.onFail(message);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Result not delivered", e);
        }
    }
}
