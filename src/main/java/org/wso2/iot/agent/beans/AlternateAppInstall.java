/*
 * Mutable holder for one queued install, with a getter and setter per field and no logic. The id
 * is the server operation id. OperationManager stores it as the running install. The result
 * receiver reads it back to report the outcome, and it sends progress as that report's response
 * text.
 */
package org.wso2.iot.agent.beans;

/**
 * One entry of the alternate app install queue, kept as JSON in the preferences.
 */
public class AlternateAppInstall {

    private int id;
    private String packageName;
    private String url;
    private String operationState;
    private String operationErrorText;
    private String progress;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOperationState() {
        return operationState;
    }

    public void setOperationState(String operationState) {
        this.operationState = operationState;
    }

    public String getOperationErrorText() {
        return operationErrorText;
    }

    public void setOperationErrorText(String operationErrorText) {
        this.operationErrorText = operationErrorText;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }
}
