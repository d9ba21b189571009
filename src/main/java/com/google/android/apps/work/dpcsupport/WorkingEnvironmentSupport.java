/*
 * Each prepareWorkingEnvironment call starts its own HandlerThread, builds an EnvironmentPreparer
 * on it and posts the preparation there. The caller's callback is wrapped, so that success or
 * either kind of failure quits the thread before being forwarded. Progress passes through without
 * ending the thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

/**
 * Public entry that prepares the working environment for a managed Google Play account on a
 * background thread of its own. The callback is called on that thread.
 */
public class WorkingEnvironmentSupport {

  private final Context context;
  private final ComponentName admin;

  public WorkingEnvironmentSupport(Context context, ComponentName admin) {
    // The application context outlives any activity passed in, so the helpers built from it do not
    // keep that activity alive.
    this.context = context.getApplicationContext();
    this.admin = admin;
  }

  public void prepareWorkingEnvironment(final WorkingEnvironmentCallback callback,
                                        final WorkingEnvironmentOptions options) {
    final HandlerThread thread = new HandlerThread("dpcsupport");
    thread.start();
    Handler handler = new Handler(thread.getLooper());
    final EnvironmentPreparer preparer = new EnvironmentPreparer(context, admin, handler);
    // The thread ends with the preparation.
    final WorkingEnvironmentCallback finishing = new WorkingEnvironmentCallback() {
      @Override
      public void onSuccess() {
        // quitSafely still runs messages already due but drops delayed ones, such as pending
        // download polls, and then lets the thread end.
        thread.quitSafely();
        callback.onSuccess();
      }

      @Override
      public void onFailure(Error error) {
        thread.quitSafely();
        callback.onFailure(error);
      }

      @Override
      public void onFailure(Error error, Throwable exception) {
        thread.quitSafely();
        callback.onFailure(error, exception);
      }

      @Override
      public void onProgressChange(float progress) {
        callback.onProgressChange(progress);
      }
    };
    handler.post(new Runnable() {
      @Override
      public void run() {
        preparer.prepareEnvironment(finishing, options);
      }
    });
  }
}
