/*
 * Names the HTTP methods that callers pass to the secured API call.
 */
package org.wso2.iot.agent.proxy.utils;

public class Constants {
    public enum HTTP_METHODS {
        GET, POST, PUT, DELETE
    }
}
