/*
 * Abstract callback with two required methods and do-nothing or forwarding defaults for the rest.
 */
package com.google.android.apps.work.dpcsupport;

/**
 * Listener for the outcome of a working environment step.
 */
public abstract class WorkingEnvironmentCallback {

  /**
   * Reasons a step fails.
   */
  public enum Error {
    PLAY_STORE_NOT_FOUND,
    PLAY_SERVICES_NOT_FOUND,
    FAILED_PRECONDITION,
    PLAY_STORE_OUTDATED,
    PLAY_SERVICES_OUTDATED,
    PLAY_STORE_DOWNLOAD_FAILED,
    PLAY_STORE_INSTALL_FAILED,
    CHECKIN_FAILED,
    PLAY_SERVICES_UPDATE_FAILED,
    PLAY_SERVICES_UPDATE_TIMEOUT,
    FAILED_TO_REMOVE_ENROLLER_ACCOUNT,
    FAILED_TO_ENABLE_WORK_AUTHENTICATOR
  }

  public abstract void onSuccess();

  public abstract void onFailure(Error error);

  /**
   * By default the exception is dropped and the error goes to onFailure(Error).
   */
  public void onFailure(Error error, Throwable exception) {
    onFailure(error);
  }

  /**
   * Progress, a fraction such as 0.5, is ignored unless overridden.
   */
  public void onProgressChange(float progress) {
  }
}
