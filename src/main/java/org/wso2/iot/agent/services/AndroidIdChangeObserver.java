/*
 * Obtains the device's Android ID from the Google services content provider and hands it, as a hex
 * string, to a ServiceResultCallback. The constructor starts a background thread that polls the
 * provider once a second until an ID is read, then reports it once. If that thread is interrupted,
 * it reports null instead. onChange reads the ID again on each content change and reports it only
 * when it is non-null, so the callback may be called more than once.
 */
package org.wso2.iot.agent.services;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import org.wso2.iot.agent.AgentLogSender;

/**
 * Observes the Google services framework Android ID and reports it through the result callback.
 */
public class AndroidIdChangeObserver extends ContentObserver {

    Context context;
    private static final String TAG = "AndroidIdChangeObserver";
    ServiceResultCallback resultCallback;

    public AndroidIdChangeObserver(Handler handler, final Context context, ServiceResultCallback mResultCallback) {
        super(handler);
        this.context = context;
        this.resultCallback = mResultCallback;
        Toast.makeText(context, TAG, Toast.LENGTH_SHORT);
        AgentLogSender.log(context, "AndroidIdChangeObserver initiated");
        new Thread() {
            @Override
            public void run() {
                try {
                    // Poll every second until the ID becomes available
                    String id = getGsfAndroidId(context);
                    // The loop has no upper bound; only an interrupt ends it before an ID is
                    // found.
                    while (id == null) {
                        id = getGsfAndroidId(context);
                        Log.i(TAG, "android id: " + id);
                        if (id == null) {
                            Thread.sleep(1000);
                        }
                    }
                    resultCallback.onServiceCompletion(id);
                    AgentLogSender.log(context, "AndroidIdChangeObserver id: " + id);

                } catch (InterruptedException ignored){
                    resultCallback.onServiceCompletion(null);
                    Log.e(TAG, "Thread is interrupted");
                }
            }
        }.start();
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {

        String id = getGsfAndroidId(context);

        Log.i(TAG, "android id: " + id);
        if(id != null){
            resultCallback.onServiceCompletion(id);
        }
    }

    /**
     * Queries the provider with android_id as the selection arguments. It returns null when there
     * is no cursor, no row, fewer than two columns, or a value that isn't a decimal long.
     * Otherwise column 1 is parsed and re-encoded in hex, so 255 becomes ff.
     */
    private String getGsfAndroidId(Context ctx) {
        Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        String ID_KEY = "android_id";
        String[] params = { ID_KEY };
        Cursor c = ctx.getContentResolver().query(URI, null, null, params, null);
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst() || c.getColumnCount() < 2) {
                return null;
            }
            return Long.toHexString(Long.parseLong(c.getString(1)));
        } catch (NumberFormatException e) {
            return null;
        } finally {
            // The cursor is closed on every path once it was obtained, including the early
            // returns.
            c.close();
        }
    }

}
