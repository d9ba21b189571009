package io.telvelia.iot.agent.api;

/** Result of an enrollment service call. */
interface IResultCallback {
    void onSuccess(String message);
    void onFail(String message);
}
