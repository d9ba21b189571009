/*
 * Single-method callback interface that receives one AlternateAppInstall queue entry.
 */
package org.wso2.iot.agent.services.operation.util;

import org.wso2.iot.agent.beans.AlternateAppInstall;

public interface DownloadTaskCallback {
    public void callback(AlternateAppInstall pendingApk);
}
