package org.wso2.iot.agent;

/** The binder of AgentForegroundService. */
interface IAgentServiceInterface {
    /** Syncs with the server now. */
    void requestImmediateSync();
}
