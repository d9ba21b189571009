/*
 * Drives the airplane-mode restriction end to end. A policy operation is run through
 * OperationManager. Airplane mode changes are then simulated by writing the global setting,
 * broadcasting the change and draining the main looper so that the running foreground service
 * reacts. The tests check three things: a restriction lock screen starts with its lock type and
 * preference flags set, a repeated change only refreshes the open lock, and turning the mode off
 * finishes the lock and clears the flags. Setup makes the agent device owner and creates the
 * service before any test step.
 */
package org.wso2.iot.agent.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.wso2.iot.agent.activities.RestrictionLock;
import org.wso2.iot.agent.beans.Operation;
import org.wso2.iot.agent.services.operation.OperationManager;
import org.wso2.iot.agent.utils.Preference;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AirplaneModeLockTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(AgentDeviceAdminReceiver.getComponentName(app));
        // The enrolled agent's running service listens for airplane mode changes.
        Robolectric.buildService(AgentForegroundService.class).create();
    }

    private void setAirplaneMode(boolean on) {
        // The value is stored before the broadcast goes out, so whatever handles the broadcast
        // reads the new state; idling the main looper then delivers it within this call.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setPolicy(boolean disallow) {
        Operation operation = new Operation();
        operation.setCode("DISALLOW_TURN_ON_AIRPLANE_MODE");
        // The payload is the boolean as text, "true" or "false".
        operation.setPayLoad(String.valueOf(disallow));
        new OperationManager(app).executeOperation(operation);
    }

    @Test
    public void airplaneModeOnLocksUntilItIsTurnedOff() {
        setPolicy(true);
        setAirplaneMode(true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RestrictionLock.class.getName(), started.getComponent().getClassName());
        assertEquals("DISALLOW_AIRPLANE_MODE", started.getStringExtra("DEVICE_LOCK_TYPE"));
        assertTrue(Preference.getBoolean(app, "IS_RESTRICTION_LOCK_ENABLED"));
        assertTrue(Preference.getBoolean(app, "LOCATION_LOCK_ENABLED"));
        assertEquals(Collections.singleton("DISALLOW_AIRPLANE_MODE"),
                Preference.getStringSet(app, "DEVICE_LOCK_RESTRICTION_SET"));
        // Launching the lock from the started intent gives a live activity whose finishing can be
        // checked later.
        ActivityController<RestrictionLock> lock = Robolectric.buildActivity(RestrictionLock.class, started).setup();

        // A second on-change while already locked must start no new lock; a
        // RESTRICTION_LOCK_UPDATE broadcast is expected instead, and the open lock stays.
        setAirplaneMode(true);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "RESTRICTION_LOCK_UPDATE".equals(intent.getAction())));
        assertFalse(lock.get().isFinishing());

        // Turning the mode off ends the lock and resets all three preferences set when it started.
        setAirplaneMode(false);
        assertTrue(lock.get().isFinishing());
        assertFalse(Preference.getBoolean(app, "IS_RESTRICTION_LOCK_ENABLED"));
        assertFalse(Preference.getBoolean(app, "LOCATION_LOCK_ENABLED"));
        assertTrue(Preference.getStringSet(app, "DEVICE_LOCK_RESTRICTION_SET").isEmpty());
    }

    @Test
    public void withoutTheRestrictionNothingHappens() {
        // With the policy set to false, the change is ignored and no lock flag is stored.
        setPolicy(false);
        setAirplaneMode(true);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(Preference.getBoolean(app, "IS_RESTRICTION_LOCK_ENABLED"));
    }
}
