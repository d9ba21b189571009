package com.google.android.apps.work.dpcsupport;

/**
 * Options of the working environment preparation; a version of 0 asks for no particular version.
 */
public class WorkingEnvironmentOptions {
  /**
   * Compared by max with the fixed minimum, so values below it have no effect.
   */
  public long preferredPlayStoreVersion = 0;
  public boolean checkPlayServices = true;
  public long preferredPlayServicesVersion = 0;
  public boolean enableWorkAccountAuthenticator = true;
}
