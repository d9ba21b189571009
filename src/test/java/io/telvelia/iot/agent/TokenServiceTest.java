/*
 * Checks the ITokenService that TokenService returns from onBind. It is called both as a local
 * stub and through Binder transactions, as another process would call it. Each view gets the same
 * checks: with "registered" false, getToken reports through onFail. With "registered" true and an
 * "accessToken" stored, getToken reports that token through onSuccess, getServerUrl returns the
 * saved host with an https scheme, and getDeviceId returns ANDROID_ID. The last assert confirms
 * that the second view really is the marshalling proxy.
 */
package io.telvelia.iot.agent;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.wso2.iot.agent.utils.CommonUtils;
import org.wso2.iot.agent.utils.Preference;

import io.telvelia.iot.agent.api.IResultCallback;
import io.telvelia.iot.agent.api.ITokenService;

@RunWith(RobolectricTestRunner.class)
public class TokenServiceTest {

    /**
     * Records the message from each callback. The test reads the fields right after getToken
     * returns, so it expects the callback to have run by then.
     */
    private static class Result extends IResultCallback.Stub {
        String success;
        String fail;

        @Override
        public void onSuccess(String message) {
            success = message;
        }

        @Override
        public void onFail(String message) {
            fail = message;
        }
    }

    @Test
    public void anotherAppGetsTokenServerAndDeviceId() throws RemoteException {
        Application app = RuntimeEnvironment.getApplication();
        CommonUtils.saveHostDetails(app, "mdm.example");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        IBinder binder = Robolectric.setupService(TokenService.class).onBind(new Intent());
        // Seen from another process: no local interface, so asInterface gives the marshalling Proxy.
        IBinder remote = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwards each transaction to the service's binder, so arguments and replies pass
                // through Parcels in both directions.
                return binder.transact(code, data, reply, flags);
            }
        };
        // Runs the same checks against the local stub and then against the proxy.
        for (ITokenService service : new ITokenService[]{
                ITokenService.Stub.asInterface(binder), ITokenService.Stub.asInterface(remote)}) {
            // Preferences are set at the start of each pass, so the proxy pass also begins
            // unregistered.
            Preference.putBoolean(app, "registered", false);
            Result result = new Result();
            service.getToken(result);
            assertNotNull(result.fail);

            Preference.putBoolean(app, "registered", true);
            Preference.putString(app, "accessToken", "token-1");
            result = new Result();
            service.getToken(result);
            assertEquals("token-1", result.success);
            assertEquals("https://mdm.example", service.getServerUrl());
            assertEquals("device-1", service.getDeviceId());
        }
        // Confirms that the remote view is not the stub itself, so the second pass went through
        // marshalling.
        assertFalse(ITokenService.Stub.asInterface(remote) instanceof ITokenService.Stub);
    }
}
