/*
 * Brings the device to a state where a managed Google Play account can be provisioned, and reports
 * the outcome through a WorkingEnvironmentCallback. prepareEnvironment stores the callback and
 * options in fields, runs synchronous precondition checks, then starts a chain that goes Play
 * Store, Play Services, enroller accounts, work account authenticator. Each step either calls the
 * next step directly or is called back from a downloader, installer, checkin helper or update
 * scheduler listener, which then continues the chain. Progress is reported as a fraction from 0 to
 * 1 using the PROGRESS constants, so each stage owns a slice of that range.
 */
package com.google.android.apps.work.dpcsupport;

import android.Manifest;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.core.os.BuildCompat;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.InputStream;
import java.util.Collections;

/**
 * Class to prepare the environment for provisioning of a managed Google Play account.
 *
 * The following order is followed:
 *
 * <ol>
 * <li>Ensure Play Store is up-to-date.</li>
 * <li>Ensure Play Services is up-to-date.</li>
 * <li>Remove account enroller account.</li>
 * <li>Enable work account authenticator.</li>
 * </ol>
 */
class EnvironmentPreparer {

  /**
   * Milestones rise in the order the steps run, from 0.05 to 1. Download progress and Play
   * Services update progress are scaled into the gaps between neighbouring milestones.
   */
  static final float PROGRESS_PLAY_STORE_CHECK_UPDATE = 0.05f;
  static final float PROGRESS_PLAY_STORE_DOWNLOADED = 0.25f;
  static final float PROGRESS_PLAY_STORE_UPDATE_FINISHED = 0.4f;
  static final float PROGRESS_PLAY_SERVICES_CHECK_UPDATE = 0.45f;
  static final float PROGRESS_PLAY_SERVICES_UPDATE_FINISHED = 0.7f;
  static final float PROGRESS_WORK_ACCOUNT_REMOVED = 0.8f;
  static final float PROGRESS_ACCOUNT_AUTHENTICATOR_ENABLED = 1f;

  /**
   * Checked by useArcPlusPlusDeviceManagement. When the device has this feature,
   * prepareEnvironment skips the check that setup has finished.
   */
  static final String FEATURE_ARC_DEVICE_MANAGEMENT = "org.chromium.arc.device_management";

  /**
   * ensureHasPermissions must confirm all of these before any step runs. If any is missing,
   * preparation stops with FAILED_PRECONDITION.
   */
  private static final String[] REQUIRED_PERMISSIONS = new String[] {
      "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
      "android.permission.GET_ACCOUNTS",
      "android.permission.MANAGE_ACCOUNTS",
      "android.permission.WRITE_SYNC_SETTINGS",
      "com.google.android.providers.gsf.permission.READ_GSERVICES"
  };

  private final Context context;
  private final ComponentName admin;
  private final Handler backgroundHandler;
  private final DevicePolicyManager devicePolicyManager;
  private final DevicePolicyManagerHelper devicePolicyManagerHelper;
  private final WorkAccountApiHelper workAccountApiHelper;
  private final DisableEnrollerAccountSyncHelper disableEnrollerAccountSyncHelper;
  private final DisableSystemInstallers disableSystemInstallers;

  /**
   * prepareEnvironment sets these on each call, and every later step and asynchronous listener
   * reads them. Private steps therefore depend on prepareEnvironment having run first.
   */
  private WorkingEnvironmentCallback workingEnvironmentCallback;
  private WorkingEnvironmentOptions option;
  private PackageVersionUtils packageVersionUtils;

  /**
   * Creates the default helper instances. The second constructor accepts caller-supplied helpers
   * instead.
   */
  EnvironmentPreparer(Context context, ComponentName admin, Handler backgroundHandler) {
    this(context, admin, backgroundHandler,  new WorkAccountApiHelper(context),
        new DisableEnrollerAccountSyncHelper(context),
        new DisableSystemInstallers(context, admin));
  }

  /**
   * DevicePolicyManager, DevicePolicyManagerHelper and PackageVersionUtils are always built from
   * the context here. The work account, enroller sync and system installer helpers come from the
   * caller.
   */
  EnvironmentPreparer(Context context,
                      ComponentName admin,
                      Handler backgroundHandler,
                      WorkAccountApiHelper workAccountApiHelper,
                      DisableEnrollerAccountSyncHelper disableEnrollerAccountSyncHelper,
                      DisableSystemInstallers disableSystemInstallerHelper) {
    this.context = context;
    this.admin = admin;
    this.backgroundHandler = backgroundHandler;
    devicePolicyManager = (DevicePolicyManager) context.getSystemService(
        Context.DEVICE_POLICY_SERVICE);
    devicePolicyManagerHelper = new DevicePolicyManagerHelper(context);
    packageVersionUtils = new PackageVersionUtils(context);
    this.workAccountApiHelper = workAccountApiHelper;
    this.disableEnrollerAccountSyncHelper = disableEnrollerAccountSyncHelper;
    this.disableSystemInstallers = disableSystemInstallerHelper;
  }

  /**
   * Prepare environment.
   *
   * @param callback listener for prepare completion or failure
   * @param option options to alter the environment preparation behaviour
   */
  void prepareEnvironment(
          final WorkingEnvironmentCallback callback, WorkingEnvironmentOptions option) {
    this.workingEnvironmentCallback = callback;
    this.option = option;

    // Each check reports its own Error and returns at the first failure, so no device changes
    // happen until all of them pass.
    if (!packageVersionUtils.isPlayStoreInstalled()) {
      fail(Error.PLAY_STORE_NOT_FOUND);
      return;
    }

    if (!packageVersionUtils.isPlayServicesInstalled()) {
      fail(Error.PLAY_SERVICES_NOT_FOUND);
      return;
    }

    // Before Android Q, and outside ARC++ device management, DEVICE_PROVISIONED must equal 1.
    // Otherwise setup is still treated as running.
    if (!BuildCompat.isAtLeastQ()
        && !useArcPlusPlusDeviceManagement()
        && !isDeviceProvisioned()) {
      Log.e("dpcsupport", "SetupWizard is still running. "
          + "Please wait for onProfileProvisioningComplete before calling");
      fail(Error.FAILED_PRECONDITION);
      return;
    }

    PreconditionsHelper preconditionsHelper =
        new PreconditionsHelper(context, admin, devicePolicyManagerHelper);
    if (!preconditionsHelper.ensureHasPermissions(REQUIRED_PERMISSIONS)) {
      Log.e("dpcsupport", "Must have expected permissions in manifest for provisioning.");
      fail(Error.FAILED_PRECONDITION);
      return;
    }

    // GOOGLE_PLAY_SERVICES_VERSION_CODE is a constant of the linked Play Services client library.
    // This checks the library this app was built against, not the Play Services installed on the
    // device.
    if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE < 11200000) {
      Log.e("dpcsupport", "Must have gmscore sdk version at least 11200000");
      fail(Error.FAILED_PRECONDITION);
      return;
    }

    // Enable and prevent uninstall for Chrome.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && devicePolicyManagerHelper.isProfileOwner()) {
      try {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                "com.android.chrome", PackageManager.MATCH_UNINSTALLED_PACKAGES);
        // MATCH_UNINSTALLED_PACKAGES lets this find Chrome even when it is not installed for this
        // user. In that case FLAG_INSTALLED is clear and the system app gets enabled. Uninstall is
        // blocked whether or not Chrome was just enabled.
        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
          Log.i("dpcsupport", "Enabling Chrome");
          devicePolicyManager.enableSystemApp(admin, "com.android.chrome");
        }
        Log.i("dpcsupport", "Prevent uninstall of Chrome");
        devicePolicyManager.setUninstallBlocked(
                admin, "com.android.chrome", true /* uninstallBlocked */);
      } catch (NameNotFoundException e) {
        // A missing Chrome package is only logged, and preparation continues.
        Log.w("dpcsupport", "Chrome not found.", e);
      }
    }

    disableEnrollerAccountSyncHelper.disableSyncIfNecessary();

    if (devicePolicyManagerHelper.isProfileOwner() || devicePolicyManagerHelper.isDeviceOwner()) {
      disableSystemInstallers.cleanUpBlacklistedInstallers(Collections.emptyList());
    }

    // The callback may fire before this returns, if every step completes synchronously. It may
    // instead fire later from a download, install, checkin or update listener.
    checkPlayStoreVersion();
  }

  // Helper method to stop the process and fire success callback.
  private void success() {
    workingEnvironmentCallback.onSuccess();
  }

  // Helper method to stop the process and fire failure callback.
  private void fail(final Error status) {
    workingEnvironmentCallback.onFailure(status);
  }

  // Helper method to stop the process with an exception and fire failure callback.
  private void fail(final Error status, final Throwable exception) {
    workingEnvironmentCallback.onFailure(status, exception);
  }

  // Helper method to fire progress update.
  private void updateProgress(float progress) {
    workingEnvironmentCallback.onProgressChange(progress);
  }

  // Request update of Store if required.
  private void checkPlayStoreVersion() {
    Log.i("dpcsupport", "Ensuring Play Store has required version.");
    // Only a device owner on API 23 or later fetches and installs a newer Store to reach
    // option.preferredPlayStoreVersion. Everyone else proceeds only if the installed Store is
    // already compatible, and otherwise fails with PLAY_STORE_OUTDATED.
    boolean isManaged =
        devicePolicyManagerHelper.isDeviceOwner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    if (isManaged) {
      if (packageVersionUtils.isPlayStoreUpToDate(option.preferredPlayStoreVersion)) {
        updateProgress(PROGRESS_PLAY_STORE_UPDATE_FINISHED);
        checkPlayServicesVersion();
      } else {
        updateProgress(PROGRESS_PLAY_STORE_CHECK_UPDATE);
        downloadPlayStore();
      }
    } else if (packageVersionUtils.isPlayStoreVersionCompatible()) {
      updateProgress(PROGRESS_PLAY_STORE_UPDATE_FINISHED);
      checkPlayServicesVersion();
    } else {
      Log.e("dpcsupport", "Play Store needs to be updated, but cannot update.");
      fail(Error.PLAY_STORE_OUTDATED);
    }
  }

  // Initiate download of Play Store if required.
  private void downloadPlayStore() {
    Log.i("dpcsupport", "Downloading Play Store.");
    PlayStoreDownloader playStoreDownloader =
        new PlayStoreDownloader(context, backgroundHandler);
    playStoreDownloader.downloadPlayStore(new PlayStoreDownloader.DownloadCompleteListener() {
      @Override
      public void onComplete(InputStream inputStream) {
        Log.i("dpcsupport", "Play Store download complete.");
        updateProgress(PROGRESS_PLAY_STORE_DOWNLOADED);
        installPlayStore(inputStream);
      }

      @Override
      public void onFailure(Error status) {
        Log.i("dpcsupport", "Play Store download failed.");
        // A failed download is not fatal when the installed Store is already compatible. The chain
        // then moves on to Play Services at progress 0.4.
        if (packageVersionUtils.isPlayStoreVersionCompatible()) {
          updateProgress(PROGRESS_PLAY_STORE_UPDATE_FINISHED);
          checkPlayServicesVersion();
        } else {
          fail(status);
        }
      }

      @Override
      public void onProgressChange(float progress) {
        // Maps the download's 0 to 1 progress onto the 0.05 to 0.25 range. For example, a progress
        // of 0.5 gives 0.05 + 0.5 × 0.2 = 0.15.
        updateProgress(PROGRESS_PLAY_STORE_CHECK_UPDATE
            + progress * (PROGRESS_PLAY_STORE_DOWNLOADED - PROGRESS_PLAY_STORE_CHECK_UPDATE));
      }
    });
  }

  // Initiate installation of Play Store if required.
  private void installPlayStore(InputStream stream) {
    Log.i("dpcsupport", "Installing Play Store.");
    PlayStoreInstaller playStoreInstaller = new PlayStoreInstaller(context, admin, backgroundHandler);
    // A successful install jumps progress to 0.4 and continues with Play Services. A failed
    // install uses the same compatibility fallback as a failed download.
    playStoreInstaller.installPlayStore(stream, new WorkingEnvironmentCallback() {
      @Override
      public void onSuccess() {
        Log.i("dpcsupport", "Play Store installation complete.");
        updateProgress(PROGRESS_PLAY_STORE_UPDATE_FINISHED);
        checkPlayServicesVersion();
      }

      @Override
      public void onFailure(Error status) {
        Log.i("dpcsupport", "Play Store install failed.");
        if (packageVersionUtils.isPlayStoreVersionCompatible()) {
          updateProgress(PROGRESS_PLAY_STORE_UPDATE_FINISHED);
          checkPlayServicesVersion();
        } else {
          fail(status);
        }
      }
    });
  }

  // Request update of Play Services if required.
  private void checkPlayServicesVersion() {
    // With checkPlayServices off, the version check and update are skipped entirely, and progress
    // jumps straight to 0.7.
    if (!option.checkPlayServices) {
      updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
      removeEnrollerAccounts();
      return;
    }

    Log.i("dpcsupport", "Ensuring Play Services has required version.");
    // Either a device owner or a profile owner may update Play Services, whereas the Store update
    // requires a device owner. Others fall back to the compatibility check.
    if (devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
      if (packageVersionUtils.isPlayServicesUpToDate(option.preferredPlayServicesVersion)) {
        updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
        removeEnrollerAccounts();
      } else {
        updateProgress(PROGRESS_PLAY_SERVICES_CHECK_UPDATE);
        updatePlayServices();
      }
    } else if (packageVersionUtils.isPlayServicesVersionCompatible()) {
      updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
      removeEnrollerAccounts();
    } else {
      Log.e("dpcsupport", "Play Services needs to be updated, but cannot update.");
      fail(Error.PLAY_SERVICES_OUTDATED);
    }
  }

  // Helper method to update Play Services if required.
  private void updatePlayServices() {
    // Built first but handed to PackageUpdateScheduler only after checkin succeeds. Its failure
    // path continues when the installed version is compatible.
    final WorkingEnvironmentCallback updateCompleteCallback = new WorkingEnvironmentCallback() {
      @Override
      public void onSuccess() {
        updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
        removeEnrollerAccounts();
      }

      @Override
      public void onFailure(Error status) {
        if (packageVersionUtils.isPlayServicesVersionCompatible()) {
          updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
          removeEnrollerAccounts();
        } else {
          fail(status);
        }
      }

      @Override
      public void onProgressChange(float progress) {
        // Maps update progress onto 0.45 to 0.7. For example, a progress of 0.5 gives 0.45 + 0.5 ×
        // 0.25 = 0.575.
        updateProgress(PROGRESS_PLAY_SERVICES_CHECK_UPDATE
            + progress * (PROGRESS_PLAY_SERVICES_UPDATE_FINISHED
            - PROGRESS_PLAY_SERVICES_CHECK_UPDATE));
      }
    };

    CheckinHelper checkinHelper = new CheckinHelper(context, backgroundHandler);
    // The Play Services update is scheduled only after checkin succeeds. Both checkin failure
    // overloads continue if the installed version is compatible, and the two-argument one passes
    // the exception on to the caller.
    checkinHelper.ensureCheckinComplete(new WorkingEnvironmentCallback() {
      @Override
      public void onSuccess() {
        // Runs before the update is scheduled, so the Play process is stopped first when this app
        // is profile owner.
        killPlayIfNecessary();
        Log.i("dpcsupport", "Updating Play Services.");
        PackageUpdateScheduler packageUpdateScheduler =
            new PackageUpdateScheduler(context, backgroundHandler);
        packageUpdateScheduler.updatePackage(updateCompleteCallback,
            "com.google.android.gms");
      }

      @Override
      public void onFailure(Error status) {
        if (packageVersionUtils.isPlayServicesVersionCompatible()) {
          updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
          removeEnrollerAccounts();
        } else {
          fail(status);
        }
      }

      @Override
      public void onFailure(Error status, Throwable exception) {
        if (packageVersionUtils.isPlayServicesVersionCompatible()) {
          updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
          removeEnrollerAccounts();
        } else {
          fail(status, exception);
        }
      }
    });
  }

  /**
   * Acts only for a profile owner. With KILL_BACKGROUND_PROCESSES it uses ActivityManager. Without
   * it, the Play Store package is hidden and then immediately unhidden through
   * DevicePolicyManager, so it ends up visible again.
   */
  private void killPlayIfNecessary() {
    if (!devicePolicyManagerHelper.isProfileOwner()) {
      // Only need to kill play in managed profile.
      return;
    }
    if (context.checkCallingOrSelfPermission(Manifest.permission.KILL_BACKGROUND_PROCESSES)
        == PackageManager.PERMISSION_GRANTED) {
      Log.i("dpcsupport", "Trying to kill Play app using killBackgroundProcesses.");
      ActivityManager activityManager =
          (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      activityManager.killBackgroundProcesses("com.android.vending");
    } else {
      Log.i("dpcsupport", "Missing KILL_BACKGROUND_PROCESSES, use setApplicationHidden to kill Play");
      devicePolicyManager.setApplicationHidden(admin, "com.android.vending",
          true);
      devicePolicyManager.setApplicationHidden(admin, "com.android.vending",
          false);
    }
  }

  // Removes the enroller account, if the current package is the device owner.
  private void removeEnrollerAccounts() {
    // Apps that are not device owner skip the removal but still report 0.8 and continue to the
    // authenticator step.
    if (!devicePolicyManagerHelper.isDeviceOwner()) {
      updateProgress(PROGRESS_WORK_ACCOUNT_REMOVED);
      enableWorkAccountAuthenticator();
      return;
    }

    Log.i("dpcsupport", "Removing enroller accounts.");
    EnrollerAccountRemover enrollerAccountRemover = new EnrollerAccountRemover(context);
    // A false result fails with FAILED_TO_REMOVE_ENROLLER_ACCOUNT, and the authenticator step is
    // never reached.
    if (enrollerAccountRemover.removeEnrollerAccounts()) {
      updateProgress(PROGRESS_WORK_ACCOUNT_REMOVED);
      enableWorkAccountAuthenticator();
    } else {
      fail(Error.FAILED_TO_REMOVE_ENROLLER_ACCOUNT);
    }
  }

  // Ensures the work auth enabler is enabled.
  private void enableWorkAccountAuthenticator() {
    // When enableWorkAccountAuthenticator is off, success is reported without first sending the
    // final progress value of 1.
    if (!option.enableWorkAccountAuthenticator) {
      success();
      return;
    }

    Log.i("dpcsupport", "Enabling work account authenticator.");
    WorkAccountAuthenticatorEnabler enabler =
        new WorkAccountAuthenticatorEnabler(context, admin,
            devicePolicyManagerHelper, workAccountApiHelper);
    // A null return means the authenticator was enabled. Any non-null Error is passed unchanged to
    // fail.
    Error status = enabler.enableWorkAuthenticator();

    if (status == null) {
      updateProgress(PROGRESS_ACCOUNT_AUTHENTICATOR_ENABLED);
      success();
    } else {
      fail(status);
    }
  }

  // Returns true iff the device uses ARC++ device management.
  private boolean useArcPlusPlusDeviceManagement() {
    return context.getPackageManager().hasSystemFeature(FEATURE_ARC_DEVICE_MANAGEMENT);
  }

  // Returns true iff the device is provisioned.
  private boolean isDeviceProvisioned() {
    // An absent setting reads as the default 0, which counts as not provisioned.
    return Settings.Global.getInt(
        context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0 /* default value */) == 1;
  }
}
