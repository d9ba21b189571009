package org.wso2.iot.agent.transport.websocket;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import org.wso2.iot.agent.beans.Operation;
import org.wso2.iot.agent.transport.exception.TransportHandlerException;
import org.wso2.iot.agent.utils.CommonUtils;
import org.wso2.iot.agent.utils.Constants;
import org.wso2.iot.agent.utils.OkHttpSingleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The device's WebSocket to the server, on which it reports operation results.
 */
public class WebSocketSessionHandler {

    private static final String TAG = WebSocketSessionHandler.class.getSimpleName();
    private static WebSocketSessionHandler instance;
    private Context context;
    private WebSocket webSocket;
    private String socketUrl;

    private WebSocketSessionHandler() {
    }

    public static synchronized WebSocketSessionHandler getInstance(Context context) {
        if (instance == null) {
            instance = new WebSocketSessionHandler();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Sends the operation as JSON, opening the socket first when there is none for the current
     * server and device.
     */
    public synchronized void sendMessage(Operation operation) throws TransportHandlerException {
        try {
            String url = CommonUtils.getServerURL(context) + Constants.DEVICE_ENDPOINT
                    + CommonUtils.getDeviceId(context) + Constants.WEBSOCKET;
            if (webSocket == null || !url.equals(socketUrl)) {
                connect(url);
            }
            if (!webSocket.send(new Gson().toJson(operation))) {
                webSocket = null;
                throw new TransportHandlerException("The WebSocket is closed", null);
            }
        } catch (IllegalArgumentException e) {
            throw new TransportHandlerException("Invalid WebSocket address", e);
        }
    }

    private void connect(String url) {
        if (webSocket != null) {
            webSocket.close(1000, null);
        }
        Request request = CommonUtils.buildSecuredRequest(context, url, "GET", null);
        socketUrl = url;
        webSocket = OkHttpSingleton.getInstance().getClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                drop(socket);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                Log.e(TAG, "WebSocket failed: " + t);
                drop(socket);
            }
        });
    }

    private synchronized void drop(WebSocket socket) {
        if (webSocket == socket) {
            webSocket = null;
        }
    }
}
