package org.wso2.iot.agent.services.operation;

import android.content.Context;

/**
 * Gives the OperationManager that carries out the server's operations.
 */
public class OperationManagerFactory {

    private final Context context;

    public OperationManagerFactory(Context context) {
        this.context = context;
    }

    public OperationManager getOperationManager() {
        return new OperationManager(context);
    }
}
