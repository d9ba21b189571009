/*
 * Tests the device information screens: the row list in DisplayDeviceInfoActivity, opened from the
 * kiosk screen or on its own, the DeviceDataLocal detail screen with its sync row,
 * CustomDeviceInfo's firmware value and the signal ratings. The firmware source is set through
 * CustomDeviceInfo's static "contents" field, which tearDown clears. next() idles the looper and
 * takes the intent that was just started, and the next screen is built from it, so each screen
 * opens as the previous one launched it. The kiosk test enrolls against a StandInServer with
 * SyncChatTest's helpers and binds AgentForegroundService so that tapping sync can complete.
 */
package org.wso2.iot.agent.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.wso2.iot.agent.services.SyncChatTest.enroll;
import static org.wso2.iot.agent.services.SyncChatTest.waitFor;

import android.app.*;
import android.content.*;
import android.net.wifi.*;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.wso2.iot.agent.R;
import org.wso2.iot.agent.api.CustomDeviceInfo;
import org.wso2.iot.agent.services.AgentForegroundService;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The field is static, so clearing it keeps one test's firmware contents out of the next
        // test.
        ReflectionHelpers.setStaticField(CustomDeviceInfo.class, "contents", null);
    }

    /**
     * Returns null when nothing was started, which the test for the list opened on its own checks
     * for the first row.
     */
    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private RecyclerView rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerViewDeviceInfo);
        // RecyclerView attaches row views only after measure and layout. A 1000 by 2000 layout is
        // tall enough to attach all five rows so getChildAt can reach them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void kioskDeviceInfoListsRowsAndSyncs() throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        enroll(server, app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AgentForegroundService.class),
                Robolectric.buildService(AgentForegroundService.class).create().get().onBind(new Intent()));
        // Both the build ID and the contents follow the underscore pattern, with different last
        // parts.
        ShadowBuild.setId("1.2.3_ABCD_123456");
        ReflectionHelpers.setStaticField(CustomDeviceInfo.class, "contents", "4.5.6_WXYZ_654321\n");

        Robolectric.buildActivity(KioskActivity.class).setup().get().findViewById(R.id.buttonKioskDeviceInfo).performClick();
        RecyclerView list = rows(Robolectric.buildActivity(DisplayDeviceInfoActivity.class, next()).setup().get());
        String[] titles = {"Model", "Android version", "IMEI", "Firmware", "Network and sync"};
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.titleText));
        }
        // The Firmware row shows "123456", the last underscore part of the build ID, not "654321"
        // from contents.
        assertEquals("123456", text(list.getChildAt(3), R.id.descriptionText));

        // The fifth row, "Network and sync", opens DeviceDataLocal.
        list.getChildAt(4).performClick();
        DeviceDataLocal local = Robolectric.buildActivity(DeviceDataLocal.class, next()).setup().get();
        View sync = local.findViewById(R.id.layoutSync);
        TextView lastSync = local.findViewById(R.id.textViewLastSync);
        // Opened from the kiosk path, the sync row is visible. Opened without kiosk, the other
        // test expects it GONE.
        assertEquals(View.VISIBLE, sync.getVisibility());
        // Before any sync, the last-sync text reads "never".
        assertEquals("never", lastSync.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        sync.performClick();
        // The regex matches exactly "never" or "Syncing…", so the wait ends once a real sync time
        // or another outcome is shown.
        waitFor(() -> !lastSync.getText().toString().matches("never|Syncing…"));
        server.shutdown();
    }

    @Test
    public void withoutKioskOnlyLastRowOpensDataWithoutSync() {
        RecyclerView list = rows(Robolectric.buildActivity(DisplayDeviceInfoActivity.class).setup().get());
        // Without kiosk, the first row starts nothing.
        list.getChildAt(0).performClick();
        assertNull(next());
        list.getChildAt(4).performClick();
        DeviceDataLocal local = Robolectric.buildActivity(DeviceDataLocal.class, next()).setup().get();
        assertEquals(View.GONE, local.findViewById(R.id.layoutSync).getVisibility());
    }

    @Test
    public void firmwarePartWithoutPatternIsNotAvailable() {
        // The build ID has no underscore parts, while contents still matches the pattern.
        ShadowBuild.setId("QP1A.190711.020");
        ReflectionHelpers.setStaticField(CustomDeviceInfo.class, "contents", "4.5.6_WXYZ_654321");
        // Contents with a matching pattern does not stand in for the build ID; the result is "Not
        // Available".
        assertEquals("Not Available", CustomDeviceInfo.getFirmwareVersion(app));
    }

    @Test
    public void signalAndWifiRatings() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // An RSSI of -68 is rated "Fair" on the Wi-Fi row.
        shadowOf(wifi).setRssi(-68);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        DeviceDataLocal local = Robolectric.buildActivity(DeviceDataLocal.class).setup().get();
        assertEquals("Fair", text(local.getWindow().getDecorView(), R.id.text_rate_wifi));
        // calculateRate is private, so it is called through reflection. -90 is rated "Fair" and
        // 115 is rated "No signal".
        assertEquals("Fair", ReflectionHelpers.callInstanceMethod(local, "calculateRate", ClassParameter.from(int.class, -90)));
        assertEquals("No signal", ReflectionHelpers.callInstanceMethod(local, "calculateRate", ClassParameter.from(int.class, 115)));
    }
}
