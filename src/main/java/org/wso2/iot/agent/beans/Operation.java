/*
 * Mutable holder for one operation. Gson fills it from the pending operations list, and the result
 * receiver builds one by hand to report a result. code selects the handler in OperationManager,
 * while status and operationResponse carry the outcome back. payLoad is untyped, so handlers
 * convert it with String.valueOf.
 */
package org.wso2.iot.agent.beans;

/**
 * One device operation as the server hands it out and as the device reports it back.
 */
public class Operation {

    private int id;
    private String code;
    private String status;
    private String operationResponse;
    private Object payLoad;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOperationResponse() {
        return operationResponse;
    }

    public void setOperationResponse(String operationResponse) {
        this.operationResponse = operationResponse;
    }

    public Object getPayLoad() {
        return payLoad;
    }

    public void setPayLoad(Object payLoad) {
        this.payLoad = payLoad;
    }
}
