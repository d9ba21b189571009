/*
 * Handles the status intent the package installer sends for the alternate install in progress. A
 * pending-user-action status only launches the confirmation screen and waits for the next status.
 * A final status records progress for the operation id kept in the preferences, re-applies the
 * DISALLOW_INSTALL_APPS restriction and clears that id. It then reports COMPLETED or ERROR over
 * the web socket and restarts the queue so the next app can begin.
 */
package org.wso2.iot.agent.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import org.wso2.iot.agent.beans.AlternateAppInstall;
import org.wso2.iot.agent.beans.Operation;
import org.wso2.iot.agent.services.operation.util.AlternateAppInstaller;
import org.wso2.iot.agent.transport.exception.TransportHandlerException;
import org.wso2.iot.agent.transport.websocket.WebSocketSessionHandler;
import org.wso2.iot.agent.utils.CommonUtils;
import org.wso2.iot.agent.utils.Preference;

/**
 * Receives the installer's status of the running alternate app install, records and reports it
 * and starts the next queued app.
 */
public class AlternateAppInstallResultReceiver extends BroadcastReceiver {

    private static final String TAG = AlternateAppInstallResultReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status is read as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Not device owner: the user confirms the install, and the final status follows.
            Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(confirmIntent);
            return;
        }
        // Read before it is reset to 0 below; this one id names both the queue entry and the
        // operation being reported.
        int id = Preference.getInt(context, "APP_ALTERNATE_INSTALL_OPERATION");
        boolean installed = status == PackageInstaller.STATUS_SUCCESS;
        if (installed) {
            AlternateAppInstaller.updateProgress(context, id, "Installed", "INSTALLED");
        } else {
            AlternateAppInstaller.updateProgress(context, id, "Failure: " +
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), "INSTALL_FAILED");
        }
        CommonUtils.addRestrictionWithPreference(context, "USER_RESTRICTIONS_LIST", "DISALLOW_INSTALL_APPS");
        Preference.putInt(context, "APP_ALTERNATE_INSTALL_OPERATION", 0);

        // If no queue entry has this id, nothing is reported, but the queue still restarts below.
        AlternateAppInstall app = AlternateAppInstaller.getByID(context, String.valueOf(id));
        if (app != null) {
            Operation operation = new Operation();
            operation.setId(id);
            operation.setCode("APP_ALTERNATE_INSTALL");
            operation.setStatus(installed ? "COMPLETED" : "ERROR");
            operation.setOperationResponse(app.getProgress());
            try {
                WebSocketSessionHandler.getInstance(context).sendMessage(operation);
            } catch (TransportHandlerException e) {
                // A failed report is only logged; the result stays recorded locally and the queue
                // moves on.
                Log.e(TAG, "Could not report the install result of " + app.getPackageName(), e);
            }
        }
        AlternateAppInstaller.restartQueue(context);
    }
}
