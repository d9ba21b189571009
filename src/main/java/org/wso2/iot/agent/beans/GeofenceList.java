/*
 * Wraps a serializable list of GeofenceData entries. The constructor starts it as an empty
 * ArrayList, so getFenceList returns a non-null list unless setFenceList was given null; the list
 * returned is the live field, so adding to it changes this object.
 */
package org.wso2.iot.agent.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GeofenceList implements Serializable{

    private static final long serialVersionUID = -7903305584717643572L;

    /**
     * @return the fenceList
     */
    public List<GeofenceData> getFenceList() {
        return fenceList;
    }

    /**
     * Set the fenceList
     *
     * @param fenceList the fenceList to set
     */
    public void setFenceList(List<GeofenceData> fenceList) {
        this.fenceList = fenceList;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    private List<GeofenceData> fenceList;

    public GeofenceList(){
        fenceList = new ArrayList<>();
    }

}
