/*
 * Holds an operation as the agent keeps it locally: a local id, the operation id and code, a
 * status, a response, a payload, a server update status string, and received and update times.
 * convertToOperation builds an Operation from it, either with the stored status or with a status
 * passed in.
 */
package org.wso2.iot.agent.beans;

public class ServerOperation {

    /**
     * Separate from operationId; only operationId is copied into Operation.setId by either
     * conversion.
     */
    int id;

    int operationId;

    String operationCode;

    String operationStatus;

    String operationResponse;

    /**
     * payload, serverUpdateStatus and both times are not copied into the Operation by either
     * conversion.
     */
    String payload;

    String serverUpdateStatus;

    long updateTime;

    long receivedTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOperationId() {
        return operationId;
    }

    public void setOperationId(int operationId) {
        this.operationId = operationId;
    }

    public String getOperationCode() {
        return operationCode;
    }

    public void setOperationCode(String operationCode) {
        this.operationCode = operationCode;
    }

    public String getOperationStatus() {
        return operationStatus;
    }

    public void setOperationStatus(String operationStatus) {
        this.operationStatus = operationStatus;
    }

    public String getOperationResponse() {
        return operationResponse;
    }

    public void setOperationResponse(String operationResponse) {
        this.operationResponse = operationResponse;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getServerUpdateStatus() {
        return serverUpdateStatus;
    }

    public void setServerUpdateStatus(String serverUpdateStatus) {
        this.serverUpdateStatus = serverUpdateStatus;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    /**
     * Convert to operation class object.
     *
     * @param status status to set on the operation.
     * @return operation.
     */
    public Operation convertToOperation(String status) {
        Operation operation = new Operation();
        operation.setId(this.operationId);
        operation.setCode(this.operationCode);
        operation.setStatus(status);
        operation.setOperationResponse(this.operationResponse);
        return operation;
    }

    /**
     * Convert to operation class object.
     *
     * @return operation.
     */
    public Operation convertToOperation() {
        Operation operation = new Operation();
        operation.setId(this.operationId);
        operation.setCode(this.operationCode);
        operation.setStatus(this.operationStatus);
        operation.setOperationResponse(this.operationResponse);
        return operation;
    }

}
