/*
 * Registers an AndroidIdChangeObserver on the gservices content URI and the URIs below it, then
 * broadcasts ACTION_CHECKIN, so any change that follows the broadcast is seen. The observer's
 * result is reposted to the background handler. There a done flag lets only the first result
 * through, the observer is unregistered, and a non-null id becomes onSuccess while a null one
 * becomes CHECKIN_FAILED.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

import org.wso2.iot.agent.services.AndroidIdChangeObserver;
import org.wso2.iot.agent.services.ServiceResultCallback;

/**
 * Waits until the device has checked in with Google, i.e. the GSF android id exists.
 */
class CheckinHelper {

  static final Uri GSERVICES_URI = Uri.parse("content://com.google.android.gsf.gservices");
  static final String ACTION_CHECKIN = "android.server.checkin.CHECKIN";

  private final Context context;
  private final Handler backgroundHandler;
  private AndroidIdChangeObserver observer;
  /**
   * Read and set only inside runnables on the background handler, so the check-then-set on that
   * single thread makes reporting one-shot without a lock.
   */
  private boolean done = false;

  CheckinHelper(Context context, Handler backgroundHandler) {
    this.context = context;
    this.backgroundHandler = backgroundHandler;
  }

  // Reports on the background handler once, success with an id, failure without one.
  void ensureCheckinComplete(final WorkingEnvironmentCallback callback) {
    observer = new AndroidIdChangeObserver(backgroundHandler, context,
        new ServiceResultCallback() {
          @Override
          public void onServiceCompletion(final String androidId) {
            backgroundHandler.post(new Runnable() {
              @Override
              public void run() {
                if (done) {
                  return;
                }
                done = true;
                // The observer field is assigned before registration, so it is already set by the
                // time any result runs here.
                context.getContentResolver().unregisterContentObserver(observer);
                if (androidId != null) {
                  Log.i("dpcsupport", "Checkin complete.");
                  callback.onSuccess();
                } else {
                  callback.onFailure(Error.CHECKIN_FAILED);
                }
              }
            });
          }
        });
    context.getContentResolver().registerContentObserver(GSERVICES_URI, true, observer);
    context.sendBroadcast(new Intent(ACTION_CHECKIN));
  }
}
