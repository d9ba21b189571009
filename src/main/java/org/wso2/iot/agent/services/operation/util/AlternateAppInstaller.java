/*
 * Keeps a queue of alternate app installs in preferences under the key
 * APP_ALTERNATE_INSTALL_QUEUE, as a map from the operation id (as a string) to the Gson JSON of an
 * AlternateAppInstall. Each query or update method reads that map again from preferences, and each
 * change writes the whole map back, so no state is kept in memory between calls. An entry must be
 * added with putAlternateAppInstall before any progress update can touch it, because both
 * updateProgress overloads only rewrite ids that are already stored. After a restart,
 * updateQueueOnAgentRestart sends unfinished entries back to QUEUED, and restartQueue then hands
 * one QUEUED entry to the operation manager's downloader. When that download finishes,
 * triggerAlternateAppInstall streams the APK into a PackageInstaller session and commits it.
 */
package org.wso2.iot.agent.services.operation.util;

import android.content.Context;
import android.content.pm.PackageInstaller;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.wso2.iot.agent.api.ApplicationManager;
import org.wso2.iot.agent.beans.AlternateAppInstall;
import org.wso2.iot.agent.beans.Operation;
import org.wso2.iot.agent.services.operation.OperationManagerFactory;
import org.wso2.iot.agent.utils.CommonUtils;
import org.wso2.iot.agent.utils.Preference;

public class AlternateAppInstaller {

    private static final String TAG = AlternateAppInstaller.class.getSimpleName();


    /**
     * Parses each stored JSON value in turn and stops at the first whose package name matches
     * exactly (case-sensitive String.equals). Returns false when the key is absent or the map is
     * empty.
     */
    public static boolean isPackageAlreadyInQueue(Context context, String packageName) {
        boolean alreadyInQueue = false;
        if (Preference.hasPreferenceKey(context, "APP_ALTERNATE_INSTALL_QUEUE")) {
            Map<String, String> alternateAppQueue = Preference.getStringMap(context, "APP_ALTERNATE_INSTALL_QUEUE");
            Iterator it = alternateAppQueue.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                AlternateAppInstall appToCheck = (new Gson()).fromJson((String) pair.getValue(), AlternateAppInstall.class);
                if (appToCheck.getPackageName().equals(packageName)) {
                    alreadyInQueue = true;
                    break;
                }
            }
        }
        return  alreadyInQueue;
    }

    /**
     * Same scan as isPackageAlreadyInQueue, but returns the matching bean, or null. If several
     * entries share a package name, the stored map's iteration order decides which one is
     * returned.
     */
    public static AlternateAppInstall getByPackageName(Context context, String packageName) {
        AlternateAppInstall app = null;
        if (Preference.hasPreferenceKey(context, "APP_ALTERNATE_INSTALL_QUEUE")) {
            Map<String, String> alternateAppQueue = Preference.getStringMap(context, "APP_ALTERNATE_INSTALL_QUEUE");
            Iterator it = alternateAppQueue.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                AlternateAppInstall appToCheck = (new Gson()).fromJson((String) pair.getValue(), AlternateAppInstall.class);
                if (appToCheck.getPackageName().equals(packageName)) {
                    app = appToCheck;
                    break;
                }
            }
        }
        return app;
    }

    /**
     * Counts entries in every state, including finished and failed ones, not only QUEUED ones;
     * gives 0 when the key was never written.
     */
    public static int getQueueSize(Context context) {
        int queueSize = 0;
        if (Preference.hasPreferenceKey(context, "APP_ALTERNATE_INSTALL_QUEUE")) {
            Map<String, String> alternateAppQueue = Preference.getStringMap(context, "APP_ALTERNATE_INSTALL_QUEUE");
            queueSize = alternateAppQueue.size();
        }
        return queueSize;
    }

    /**
     * Compares keys only, without parsing any JSON; for example, operation 42 is stored under the
     * key "42". The id must be non-null, since equals is called on it.
     */
    public static boolean isIdAlreadyInQueue(Context context, String id) {
        boolean alreadyInQueue = false;
        if (Preference.hasPreferenceKey(context, "APP_ALTERNATE_INSTALL_QUEUE")) {
            Map<String, String> alternateAppQueue = Preference.getStringMap(context, "APP_ALTERNATE_INSTALL_QUEUE");
            Iterator it = alternateAppQueue.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                if (id.equals(pair.getKey())) {
                    alreadyInQueue = true;
                    break;
                }
            }
        }
        return  alreadyInQueue;
    }

    /**
     * Lookup by key that deserializes only the matching value; returns null when the key or the id
     * is missing.
     */
    public static AlternateAppInstall getByID(Context context, String id) {
        AlternateAppInstall appFound = null;
        if (Preference.hasPreferenceKey(context, "APP_ALTERNATE_INSTALL_QUEUE")) {
            Map<String, String> alternateAppQueue = Preference.getStringMap(context, "APP_ALTERNATE_INSTALL_QUEUE");
            Iterator it = alternateAppQueue.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                if (id.equals(pair.getKey())) {
                    AlternateAppInstall appToCheck = (new Gson()).fromJson((String) pair.getValue(), AlternateAppInstall.class);
                    appFound = appToCheck;
                    break;
                }
            }
        }
        return appFound;
    }

    /**
     * The removal is saved only through putStringMap, and nothing is written when the id is not
     * found, in which case false is returned.
     */
    public static boolean removeByID(Context context, String id) {
        boolean removed = false;
        if (Preference.hasPreferenceKey(context, "APP_ALTERNATE_INSTALL_QUEUE")) {
            Map<String, String> alternateAppQueue = Preference.getStringMap(context, "APP_ALTERNATE_INSTALL_QUEUE");
            Iterator it = alternateAppQueue.entrySet().iterator();
            String pairKeyToBeRemoved = null;
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                if (id.equals(pair.getKey())) {
                    pairKeyToBeRemoved = id;
                }
            }
            if (pairKeyToBeRemoved != null) {
                alternateAppQueue.remove(pairKeyToBeRemoved);
                Preference.putStringMap(context, "APP_ALTERNATE_INSTALL_QUEUE", alternateAppQueue);
                removed = true;
            }
        }
        return  removed;
    }

    /**
     * Builds a new list, which is empty when nothing is stored, in the map's iteration order.
     * Changing a returned bean does not touch storage until it is passed to
     * updateProgress(Context, AlternateAppInstall).
     */
    public static List<AlternateAppInstall> getAllApps(Context context) {
        List<AlternateAppInstall> allApps = new ArrayList<>();
        if (Preference.hasPreferenceKey(context, "APP_ALTERNATE_INSTALL_QUEUE")) {
            Map<String, String> alternateAppQueue = Preference.getStringMap(context, "APP_ALTERNATE_INSTALL_QUEUE");
            Iterator it = alternateAppQueue.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                AlternateAppInstall appInstall = (new Gson()).fromJson((String) pair.getValue(), AlternateAppInstall.class);
                allApps.add(appInstall);
            }
        }
        return allApps;
    }

    /**
     * Replaces the stored JSON for the bean's id with a fresh serialization of the whole bean. It
     * never inserts: an unknown id leaves storage unchanged and returns false.
     */
    public static boolean updateProgress(Context context, AlternateAppInstall appInstall) {
        boolean isUpdated = false;
        if (Preference.hasPreferenceKey(context, "APP_ALTERNATE_INSTALL_QUEUE")) {
            String updatedAppJson = null;
            Map<String, String> alternateAppQueue = Preference.getStringMap(context, "APP_ALTERNATE_INSTALL_QUEUE");
            Iterator it = alternateAppQueue.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                if (String.valueOf(appInstall.getId()).equals(pair.getKey())) {
                    updatedAppJson = (new Gson()).toJson(appInstall);
                }
            }
            if (updatedAppJson != null) {
                alternateAppQueue.remove(String.valueOf(appInstall.getId()));
                alternateAppQueue.put(String.valueOf(appInstall.getId()), updatedAppJson);
                // Writing the whole map back is what later calls see, because each method reloads
                // the map from preferences.
                Preference.putStringMap(context, "APP_ALTERNATE_INSTALL_QUEUE", alternateAppQueue);
                isUpdated = true;
            }
        }
        return isUpdated;
    }

    /**
     * Refuses a duplicate operation id and returns false without overwriting the existing entry.
     * The first insert creates the map.
     */
    public static boolean putAlternateAppInstall(AlternateAppInstall alternateAppInstall, final Context context) {
        if (isIdAlreadyInQueue(context, String.valueOf(alternateAppInstall.getId()))) {
            return false;
        }

        String alternateAppInstallJson = (new Gson()).toJson(alternateAppInstall);
        Map<String, String> alternateAppInstallQueue;
        if (Preference.hasPreferenceKey(context, "APP_ALTERNATE_INSTALL_QUEUE")) {
            alternateAppInstallQueue = Preference.getStringMap(context, "APP_ALTERNATE_INSTALL_QUEUE");
        } else {
            alternateAppInstallQueue = new HashMap<>();
        }
        alternateAppInstallQueue.put(String.valueOf(alternateAppInstall.getId()), alternateAppInstallJson);
        Preference.putStringMap(context, "APP_ALTERNATE_INSTALL_QUEUE", alternateAppInstallQueue);

        return true;
    }

    /**
     * The id is set before parsing, so a bean built from a malformed payload still carries its
     * operation id. The payload must be JSON with "url" and "appIdentifier" strings. If either is
     * missing, only the error text is set and the state is never set to QUEUED.
     */
    public static AlternateAppInstall getAppInstallPayload(Operation operation) {
        AlternateAppInstall alternateAppInstallBean = new AlternateAppInstall();
        try {
            alternateAppInstallBean.setId(operation.getId());
            JSONObject jsonObj = new JSONObject(operation.getPayLoad().toString());
            String appUrl = jsonObj.getString("url");
            String packageName = jsonObj.getString("appIdentifier");
            alternateAppInstallBean.setPackageName(packageName);
            alternateAppInstallBean.setUrl(appUrl);
            alternateAppInstallBean.setOperationState("QUEUED");
        } catch (JSONException e) {
            alternateAppInstallBean.setOperationErrorText("Error in parsing APP_ALTERNATE_INSTALL payload");
        }
        return alternateAppInstallBean;
    }

    /**
     * Lifts the app-install block, opens a full-install session for packageName, copies the file
     * into it and commits. The install result arrives later through the IntentSender for the
     * ALTERNATE_APP_INSTALL_RESULT action, not through this method. Any exception records
     * INSTALL_FAILED and adds DISALLOW_INSTALL_APPS back to the restriction list.
     */
    public static void triggerAlternateAppInstall(int operationId, File sourceFile, String packageName, Context context) {
        try {
            CommonUtils.removeAppInstallBlock(context);
            final InputStream in = new FileInputStream(sourceFile);
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);
            int sessionId = packageInstaller.createSession(params);
            PackageInstaller.Session session = packageInstaller.openSession(sessionId);
            // Stream the downloaded APK into the installer session
            OutputStream out = session.openWrite("io.telvelia.iot.agent", 0, -1);
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            // Flushes the written APK bytes to the session before the streams close and the
            // session is committed.
            session.fsync(out);
            in.close();
            out.close();
            // Recorded before commit, so the history shows the trigger even though the install
            // outcome arrives asynchronously; the state stays DOWNLOAD_COMPLETED here.
            updateProgress(context, operationId, "INSTALLATION_TRIGGERED", "DOWNLOAD_COMPLETED");
            session.commit(ApplicationManager.createIntentSender(context,
                    "io.telvelia.iot.agent.action.ALTERNATE_APP_INSTALL_RESULT", sessionId, packageName));
        } catch (IOException e) {
            Log.e(TAG, "Error when installing " + packageName + " due to " + e.getMessage());
            updateProgress(context, operationId, "Failure: " + e.getMessage(), "INSTALL_FAILED");
            // Adds back the install restriction that removeAppInstallBlock lifted at the start of
            // the attempt.
            CommonUtils.addRestrictionWithPreference(context, "USER_RESTRICTIONS_LIST", "DISALLOW_INSTALL_APPS");
        } catch (Exception e) {
            Log.e(TAG, "Unexpected Error when installing " + packageName + " due to " + e.getMessage());
            updateProgress(context, operationId, "Unexpected Failure: " + e.getMessage(), "INSTALL_FAILED");
            CommonUtils.addRestrictionWithPreference(context, "USER_RESTRICTIONS_LIST", "DISALLOW_INSTALL_APPS");
        }
    }

    /**
     * Looks up the entry by id, sets the new state, appends a history line and saves it; does
     * nothing if the id is not queued. For example, history "State: QUEUED, x" updated with
     * ("50%", "DOWNLOADING") becomes "State: QUEUED, x<br>State: DOWNLOADING, 50%".
     */
    public static void updateProgress(Context context, int id, String progress, String updatedOperationState) {
        AlternateAppInstall appInstall = AlternateAppInstaller.getByID(context, String.valueOf(id));
        if (appInstall != null) {
            appInstall.setOperationState(updatedOperationState);
            String updatedProgress = "State: " + updatedOperationState + ", " + progress;
            // Append to the existing progress history
            if (appInstall.getProgress() != null) {
                updatedProgress = appInstall.getProgress() + "<br>State: " + updatedOperationState + ", " + progress;
            }
            appInstall.setProgress(updatedProgress);
            AlternateAppInstaller.updateProgress(context, appInstall);
        }
    }

    /**
     * Resets every entry that is not INSTALLED, DOWNLOAD_FAILED, INSTALL_FAILED or CANCELLED (a
     * null state included) to QUEUED. An entry left DOWNLOADING or DOWNLOAD_COMPLETED is therefore
     * picked up again by restartQueue, which only starts QUEUED entries. Only the state changes:
     * the bean overload of updateProgress adds no history line.
     */
    public static void updateQueueOnAgentRestart(Context context) {
        List<AlternateAppInstall> allAlternateApps = AlternateAppInstaller.getAllApps(context);
        if (allAlternateApps != null && allAlternateApps.size() > 0) {
            for (AlternateAppInstall app : allAlternateApps) {
                String appState = app.getOperationState();
                if (!"INSTALLED".equals(appState) &&
                        !"DOWNLOAD_FAILED".equals(appState) &&
                        !"INSTALL_FAILED".equals(appState) &&
                        !"CANCELLED".equals(appState)) {
                    app.setOperationState("QUEUED");
                    AlternateAppInstaller.updateProgress(context, app);
                }
            }
        }
    }

    /**
     * Starts at most one download, and only when the stored integer
     * APP_ALTERNATE_INSTALL_OPERATION is zero or below. The entry chosen is the first QUEUED one
     * in the stored map's iteration order.
     */
    public static void restartQueue(Context context) {
        List<AlternateAppInstall> allAlternateApps = AlternateAppInstaller.getAllApps(context);
        if (allAlternateApps != null && allAlternateApps.size() > 0 &&
                Preference.getInt(context, "APP_ALTERNATE_INSTALL_OPERATION") <= 0) {
            for (AlternateAppInstall app : allAlternateApps) {
                if ("QUEUED".equals(app.getOperationState())) {
                    new OperationManagerFactory(context).getOperationManager().triggerAlternateDownloader(app);
                    // Stopping after the first match keeps to one download started per call.
                    break;
                }
            }
        }
    }

}
