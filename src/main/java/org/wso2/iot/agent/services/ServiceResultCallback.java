package org.wso2.iot.agent.services;

/**
 * Receives the result of a service-side wait.
 */
public interface ServiceResultCallback {
    /**
     * The result is text; its meaning is set by the wait that reports it.
     */
    void onServiceCompletion(String result);
}
