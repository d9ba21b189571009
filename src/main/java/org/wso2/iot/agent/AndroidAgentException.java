/*
 * Checked agent failure that keeps a message and its underlying cause.
 */
package org.wso2.iot.agent;

public class AndroidAgentException extends Exception {
    public AndroidAgentException(String message, Throwable cause) {
        super(message, cause);
    }
}
