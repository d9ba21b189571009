package org.wso2.iot.agent.proxy.interfaces;

import java.util.Map;

/**
 * Receives the result of a call to the server: "status" (the HTTP status code) and "response"
 * (the body) with the request code the caller passed.
 */
public interface APIResultCallBack {
    /**
     * status is text, so callers compare it with "200", not with a number.
     */
    void onReceiveAPIResult(Map<String, String> result, int requestCode);
}
