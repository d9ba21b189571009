package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

import java.util.concurrent.TimeUnit;

/**
 * Helper class aiding in the update of a package.
 */
class PackageUpdateScheduler {

  /**
   * Overall limit of 20 hours from the first attempt; the timeout fires on the background handler
   * even after retries.
   */
  static final long PACKAGE_UPDATE_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(20, TimeUnit.HOURS);
  /**
   * Retries are only allowed within 2 minutes of the first attempt; after that a failure is final.
   */
  static final long PACKAGE_UPDATE_START_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
  static final long PACKAGE_UPDATE_RETRY_WAIT_MS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

  private final Context context;
  private final Handler backgroundHandler;
  /**
   * Guards against reporting twice: whichever of success, final failure or overall timeout comes
   * first wins and the rest are ignored.
   */
  private boolean updateComplete = false;
  private String packageName;
  private WorkingEnvironmentCallback callback;
  private long maxPackageUpdateStartTimeMs;

  PackageUpdateScheduler(Context context, Handler backgroundHandler) {
    this.context = context;
    this.backgroundHandler = backgroundHandler;
  }

  /**
   * Starts the package update process.
   */
  void updatePackage(WorkingEnvironmentCallback callback, String packageName) {
    this.callback = callback;
    this.packageName = packageName;
    activateTimeout();
    tryUpdatePackage();
  }

  // Helper method to schedule the package update.
  private void tryUpdatePackage() {
    // Define listener for update attempt.
    WorkingEnvironmentCallback updateCallback = new WorkingEnvironmentCallback() {
      @Override
      public void onSuccess() {
        success();
      }

      @Override
      public void onFailure(Error status) {
        retry(status);
      }

      @Override
      public void onProgressChange(float progress) {
        callback.onProgressChange(progress);
      }
    };

    // Attempt to schedule package update
    PackageUpdater packageUpdater = new PackageUpdater(context, backgroundHandler);
    packageUpdater.updatePackage(updateCallback, packageName);
  }

  // Helper method to activate timeout handler.
  private void activateTimeout() {
    // Uses uptimeMillis, matching Handler.postDelayed, so time in deep sleep does not count toward
    // either limit.
    maxPackageUpdateStartTimeMs = SystemClock.uptimeMillis()
        + PACKAGE_UPDATE_START_TIMEOUT_MS;
    // The timeout runnable is never removed, so it still runs after completion and relies on
    // updateComplete to do nothing.
    backgroundHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Fail, if success/failure wasn't invoked before this point.
        failure(Error.PLAY_SERVICES_UPDATE_TIMEOUT);
      }
    }, PACKAGE_UPDATE_TIMEOUT_MS);
  }

  // Update was a success.
  private void success() {
    if (updateComplete) {
      return;
    }
    Log.i("dpcsupport",
        new StringBuilder("Package successfully updated: ").append(packageName).toString());
    updateComplete = true;
    callback.onSuccess();
  }

  // Update failed and retry is requested.
  private void retry(Error status) {
    if (updateComplete) {
      return;
    }
    // Past the 2-minute start window the last attempt's status is reported instead of retrying.
    if (SystemClock.uptimeMillis() > maxPackageUpdateStartTimeMs) {
      failure(status);
      return;
    }
    Log.i("dpcsupport",
        new StringBuilder("Retrying Package update: ").append(packageName).toString());
    // Each retry waits 10 seconds, so roughly a dozen attempts fit in the start window.
    backgroundHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        tryUpdatePackage();
      }
    }, PACKAGE_UPDATE_RETRY_WAIT_MS);
  }

  // Update failed and no further actions are being taken.
  private void failure(Error status) {
    if (updateComplete) {
      return;
    }
    updateComplete = true;
    callback.onFailure(status);
  }
}
