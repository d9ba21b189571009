package org.wso2.iot.agent.api;

/**
 * State of the device that DeviceDataLocal keeps a field for.
 */
public class DeviceState {
}
