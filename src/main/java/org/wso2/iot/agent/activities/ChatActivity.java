/*
 * Shows a chat conversation whose messages are kept as a JSON list in the "CHAT_LIST" preference,
 * and sends the user's replies to the server. On a first open, when "CHAT_SESSION_INITIATED" is
 * not set, it clears any stored chat and asks whether to start one. Yes posts a request to the
 * device's request-chat endpoint, and No returns to AlreadyRegisteredActivity. Each sent message
 * is appended to the stored list through addMessage, then sent over the web socket as a completed
 * "CHAT" operation. Because the activity listens to preference changes, any write to CHAT_LIST
 * redraws the list.
 */
package org.wso2.iot.agent.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.wso2.iot.agent.AgentLogSender;
import org.wso2.iot.agent.R;
import org.wso2.iot.agent.adapters.ChatMessageListAdapter;
import org.wso2.iot.agent.beans.Message;
import org.wso2.iot.agent.beans.Operation;
import org.wso2.iot.agent.proxy.interfaces.APIResultCallBack;
import org.wso2.iot.agent.transport.exception.TransportHandlerException;
import org.wso2.iot.agent.transport.websocket.WebSocketSessionHandler;
import org.wso2.iot.agent.utils.CommonDialogUtils;
import org.wso2.iot.agent.utils.CommonUtils;
import org.wso2.iot.agent.utils.Constants;
import org.wso2.iot.agent.utils.Preference;

public class ChatActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, APIResultCallBack {
    Button sendButton;
    EditText sendMessageBody;
    List<Message> messageList = new ArrayList<>();
    Gson gson = new Gson();
    /**
     * Gson needs this token to rebuild a List of Message from JSON, because List.class alone loses
     * the element type; every read of CHAT_LIST uses it.
     */
    Type type = new TypeToken<List<Message>>() {
    }.getType();
    private final static String TAG = ChatActivity.class.getSimpleName();
    private RecyclerView mMessageRecycler;
    private ChatMessageListAdapter mMessageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        AgentLogSender.log(this,"on create");
        mMessageRecycler = findViewById(R.id.recyclerViewMessageList);

        // Only the Yes button of the dialog sets this flag, so until a session is accepted every
        // launch discards the stored list and operation id and starts empty.
        if (!Preference.getBoolean(this, "CHAT_SESSION_INITIATED")) {
            Preference.removePreference(this, "CHAT_LIST");
            Preference.removePreference(this, "CHAT_OPERATION_ID");
            CommonDialogUtils.getAlertDialogWithTwoButtonAndTitle(this, getResources().getString(R.string.chat_initiate_dialogbox_title),
                    getResources().getString(R.string.chat_initiate_dialogbox_message),
                    getResources().
                            getString(R.string.chat_initiate_positive_button),
                    getResources().getString(R.string.chat_initiate_negative_button),
                    alertDialogYesClickListner,
                    alertDialogNoClickListner)
                    .show();

        } else {
            // For an accepted session the stored JSON list is restored and drawn before any new
            // message is added.
            messageList = gson.fromJson(Preference.getString(this, "CHAT_LIST"), type);
            setRecyclerViewAdapter(messageList);
        }
        sendMessageBody = findViewById(R.id.edittext_chatbox);
        sendButton = findViewById(R.id.button_chatbox_send);
        sendButton.setOnClickListener(v -> {
            // Empty or whitespace-only input is ignored: nothing is stored, sent or cleared.
            if (StringUtils.isNotBlank(sendMessageBody.getText().toString())) {
                // The message is shown and persisted before the network send, so it stays in the
                // chat even when sending throws.
                addMessage(sendMessageBody.getText().toString(), "USER");
                try {
                    Operation chatReplyPayload = new Operation();
                    // The reply carries the id stored under CHAT_OPERATION_ID, is marked
                    // COMPLETED, and holds the typed text as its operation response.
                    chatReplyPayload.setId(Preference.getInt(this, "CHAT_OPERATION_ID"));
                    chatReplyPayload.setCode("CHAT");
                    chatReplyPayload.setOperationResponse(sendMessageBody.getText().toString());
                    chatReplyPayload.setStatus("COMPLETED");
                    WebSocketSessionHandler websocket = WebSocketSessionHandler.getInstance(this);
                    websocket.sendMessage(chatReplyPayload);
                } catch (TransportHandlerException e) {
                    Log.e(TAG, "Error occurred while sending web socket message :" + e);
                }
                // The input box is cleared after the send attempt whether or not it succeeded.
                sendMessageBody.setText("");
            }
        });
    }

    /**
     * Re-reads the stored list before appending, so entries persisted since the last read are
     * kept; then redraws and writes the list back. That write also fires onSharedPreferenceChanged
     * while the listener is registered, which redraws once more.
     */
    public void addMessage(String messageBody, String messageSender) {
        // The time is formatted as "ddMMyyyyHHmm" with a 24-hour hour field, so 14:05 on 3 Jan
        // 2024 becomes "030120241405".
        @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmm", Locale.getDefault());
        Date date = new Date();
        String currentDate = dateFormat.format(date);
        Message message = new Message(currentDate, messageBody, messageSender);
        // With nothing stored, the in-memory list is used, for example the empty list at the start
        // of a new session.
        if (Preference.getString(this, "CHAT_LIST") != null) {
            messageList = gson.fromJson(Preference.getString(this, "CHAT_LIST"), type);
        }
        messageList.add(message);
        setRecyclerViewAdapter(messageList);
        Preference.putString(this, "CHAT_LIST", gson.toJson(messageList));

    }

    /**
     * Yes records an opening user message and marks the session started so later launches restore
     * the list. It then POSTs an empty body to the device's request-chat endpoint, and the result
     * arrives in onReceiveAPIResult with request code 200.
     */
    private final DialogInterface.OnClickListener alertDialogYesClickListner = (dialog, which) -> {
        addMessage(getResources().getString(R.string.user_initiated_chat_message), "USER");
        Preference.putBoolean(this, "CHAT_SESSION_INITIATED", true);
        CommonUtils.callSecuredAPI(this, (CommonUtils.getServerURL(this) +
                Constants.DEVICE_ENDPOINT +
                CommonUtils.getDeviceId(this) + "/request-chat"),
                org.wso2.iot.agent.proxy.utils.Constants.HTTP_METHODS.POST, "", this, 200);
    };

    /**
     * No stores nothing, opens AlreadyRegisteredActivity and closes the chat.
     */
    private final DialogInterface.OnClickListener alertDialogNoClickListner = (dialog, which) -> {
        startActivity(new Intent(this, AlreadyRegisteredActivity.class));
        finish();
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the chat list key causes a redraw; changes to other keys are ignored.
        if ("CHAT_LIST".equals(key)) {
            messageList = gson.fromJson(Preference.getString(this, "CHAT_LIST"), type);
            setRecyclerViewAdapter(messageList);
        }
    }

    /**
     * Each call builds a fresh adapter and layout manager instead of updating the existing ones.
     * The scroll is posted so that it runs after the RecyclerView has taken the new items, which
     * leaves the last message in view.
     */
    private void setRecyclerViewAdapter(List<Message> messageList) {
        mMessageAdapter = new ChatMessageListAdapter(this, messageList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mMessageRecycler.setLayoutManager(linearLayoutManager);
        mMessageRecycler.setAdapter(mMessageAdapter);
        mMessageRecycler.post(() -> mMessageRecycler.scrollToPosition(mMessageAdapter.getItemCount() - 1));

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration starts in onStart so that writes to CHAT_LIST redraw the screen; onDestroy
        // removes it.
        Preference.registerPreference(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Preference.unRegisterPreference(this, this);
    }

    @Override
    public void onReceiveAPIResult(Map<String, String> result, int requestCode) {
        Log.i(TAG,"Chat request has send to the server, wating for admin to initiate a chat session..");
    }
}
