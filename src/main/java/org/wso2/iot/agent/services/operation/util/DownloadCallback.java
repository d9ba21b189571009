/*
 * Callback that receives a text status string reported by FileDownloader.download.
 */
package org.wso2.iot.agent.services.operation.util;

public interface DownloadCallback {
    public void callback(String status);
}
