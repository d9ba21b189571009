package org.wso2.iot.agent.transport.exception;

public class TransportHandlerException extends Exception {
    public TransportHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
