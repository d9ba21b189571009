/*
 * Tests server sync and chat against a local test server. setUp starts the server, enrolls the
 * device the way enrollment leaves it, binds the agent's foreground service through its AIDL
 * interface and counts SERVER_SYNC broadcasts in syncs. Sync work finishes off the main thread, so
 * waitFor alternates draining the main looper with short sleeps until its condition holds. The
 * chat tests drive ChatActivity's consent dialog, message list and send button, then check the
 * reply the agent pushes over the server's socket.
 */
package org.wso2.iot.agent.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import okhttp3.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.wso2.iot.agent.IAgentServiceInterface;
import org.wso2.iot.agent.R;
import org.wso2.iot.agent.activities.*;
import org.wso2.iot.agent.utils.*;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SyncChatTest {
    private final StandInServer server = new StandInServer();
    private Application app;
    private IAgentServiceInterface agent;
    private int syncs;

    @Before
    public void setUp() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
        enroll(server, app);
        agent = IAgentServiceInterface.Stub.asInterface(
                Robolectric.buildService(AgentForegroundService.class).create().get().onBind(new Intent()));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Counts every sync broadcast received; the tests compare this count with exact
                // numbers.
                syncs++;
            }
        }, new IntentFilter("org.wso2.iot.agent.SERVER_SYNC"));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Passing null restores the system default time zone, undoing the "15h" zone the chat test
        // installs.
        TimeZone.setDefault(null);
    }

    /** The device as enrollment leaves it: registered on the server with a token. */
    public static void enroll(StandInServer server, Context app) throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        String token = server.issueToken();
        Preference.putString(app, "accessToken", token);
        CommonUtils.saveHostDetails(app, server.url());
        Preference.putBoolean(app, "registered", true);
        // Registers device-1 on the server with the same bearer token the agent will send.
        new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/api/devices/")
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create("{\"id\":\"device-1\"}", MediaType.get("application/json")))
                .build()).execute().close();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds, before the final assert fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Checked once more so that a timeout fails with an assertion instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void immediateSyncRunsQueuedOperationsAndBroadcasts() throws Exception {
        // Queues operation 3 with payload true for device-1 so that the sync has something to
        // fetch and run.
        server.queueOperation("device-1", 3, "DISALLOW_TURN_ON_AIRPLANE_MODE", true);
        agent.requestImmediateSync();
        waitFor(() -> syncs == 1);
        // The operation's effect is stored as a preference under its own code.
        assertTrue(Preference.getBoolean(app, "DISALLOW_TURN_ON_AIRPLANE_MODE"));
        assertTrue(Preference.getLong(app, "lastServerCall") > 0);
    }

    @Test
    public void rejectedSyncNeitherStoresNorBroadcasts() throws Exception {
        // A token the server never issued makes the sync fail.
        Preference.putString(app, "accessToken", "unknown");
        agent.requestImmediateSync();
        // There is no condition to wait for; the fixed pause gives a failed sync time to end
        // before the test checks that nothing happened.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, syncs);
        assertFalse(Preference.hasPreferenceKey(app, "lastServerCall"));
    }

    @Test
    public void chatRequestAdminMessageAndReply() throws Exception {
        // It is 15:xx here, so the times must show the 24-hour form.
        TimeZone.setDefault(new SimpleTimeZone((15 - (int) (System.currentTimeMillis() / 3_600_000 % 24)) * 3_600_000, "15h"));
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        // Accepting the consent dialog is what sends the chat request for this device.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.chatRequests().contains("device-1"));

        server.queueOperation("device-1", 7, "CHAT", "How can I help?");
        agent.requestImmediateSync();
        RecyclerView list = chat.get().findViewById(R.id.recyclerViewMessageList);
        // The admin message arrives as the second of two list items.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // A RecyclerView has no child views until it is measured and laid out, so getChildAt needs
        // these two calls first.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals("How can I help?", ((TextView) list.getChildAt(1).findViewById(R.id.text_message_body)).getText().toString());
        for (int row = 0; row < 2; row++) {
            String time = ((TextView) list.getChildAt(row).findViewById(R.id.text_message_time)).getText().toString();
            assertTrue(time, time.matches("1[56]:\\d\\d"));
        }

        EditText box = chat.get().findViewById(R.id.edittext_chatbox);
        View send = chat.get().findViewById(R.id.button_chatbox_send);
        box.setText("My screen is frozen");
        send.performClick();
        // The typed text goes back over the socket as a COMPLETED response to operation 7.
        waitFor(() -> server.socketMessages().size() == 1);
        JsonObject reply = JsonParser.parseString(server.socketMessages().get(0)).getAsJsonObject();
        assertEquals(7, reply.get("id").getAsInt());
        assertEquals("CHAT", reply.get("code").getAsString());
        assertEquals("COMPLETED", reply.get("status").getAsString());
        assertEquals("My screen is frozen", reply.get("operationResponse").getAsString());

        // A blank message is not sent.
        box.setText("  ");
        // Whitespace-only text adds no item and stays in the box.
        send.performClick();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("  ", box.getText().toString());
    }

    @Test
    public void decliningChatGoesBack() {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // Declining opens the registered-device screen and finishes the chat without sending a
        // request to the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlreadyRegisteredActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chat.isFinishing());
        assertTrue(server.chatRequests().isEmpty());
    }
}
