package org.wso2.iot.agent.beans;

import java.io.Serializable;

/**
 * One fence of a GeofenceList.
 */
public class GeofenceData implements Serializable {
}
