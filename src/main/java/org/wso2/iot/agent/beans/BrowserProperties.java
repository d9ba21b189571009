package org.wso2.iot.agent.beans;

import java.io.Serializable;

/**
 * Browser settings of a kiosk profile.
 */
public class BrowserProperties implements Serializable {
    /**
     * Only primaryURL has a getter; the enabled flag is readable only inside this package.
     */
    String primaryURL;
    boolean isBrowserPropertyEnabled;

    public String getPrimaryURL() {
        return primaryURL;
    }
}
