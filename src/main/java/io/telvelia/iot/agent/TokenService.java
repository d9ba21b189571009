/*
 * Answers binder calls with values read from the agent's preferences and CommonUtils: the stored
 * access token once the device is registered, the server URL and the device id.
 */
package io.telvelia.iot.agent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import org.wso2.iot.agent.utils.CommonUtils;
import org.wso2.iot.agent.utils.Preference;

import io.telvelia.iot.agent.api.IResultCallback;
import io.telvelia.iot.agent.api.ITokenService;

/**
 * Exported service through which other apps ask for the access token, the server URL and the
 * device id.
 */
public class TokenService extends Service {

    private final ITokenService.Stub binder = new ITokenService.Stub() {
        @Override
        public void getToken(IResultCallback callback) throws RemoteException {
            String token = Preference.getString(TokenService.this, "accessToken");
            // The token is given only when the registered flag is set and a token is stored;
            // otherwise the callback gets a failure message, never a null token.
            if (Preference.getBoolean(TokenService.this, "registered") && token != null) {
                callback.onSuccess(token);
            } else {
                callback.onFail("Device is not enrolled");
            }
        }

        @Override
        public String getServerUrl() {
            return CommonUtils.getServerURL(TokenService.this);
        }

        @Override
        public String getDeviceId() {
            return CommonUtils.getDeviceId(TokenService.this);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
