package com.google.android.apps.work.dpcsupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.wso2.iot.agent.services.AgentDeviceAdminReceiver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DpcSupportTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ComponentName admin = AgentDeviceAdminReceiver.getComponentName(app);
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<Object> events = new ArrayList<>();
  private final WorkingEnvironmentCallback callback = new WorkingEnvironmentCallback() {
    @Override public void onSuccess() { events.add("success"); }
    @Override public void onFailure(Error error) { events.add(error); }
    @Override public void onProgressChange(float progress) { events.add(progress); }
  };

  /** Stand-in for the Play Services work account API. */
  static class WorkAccount extends WorkAccountApiHelper {
    WorkAccount() { super(RuntimeEnvironment.getApplication()); }
    @Override boolean setWorkAuthenticatorEnabled(boolean enabled) { return true; }
  }

  /** Stand-in for the GSF gservices provider. */
  public static class Gservices extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      MatrixCursor cursor = new MatrixCursor(new String[] {"key", "value"});
      cursor.addRow(new Object[] {"android_id", "255"});
      return cursor;
    }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  static void installPlay(String packageName, long version) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.setLongVersionCode(version);
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }

  @Before
  public void setUp() {
    installPlay("com.android.vending", 90_000_000);
    installPlay("com.google.android.gms", 240_000_000);
  }

  private void setDeviceOwner() {
    shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
  }

  private void prepare() {
    new EnvironmentPreparer(app, admin, handler, new WorkAccount(),
        new DisableEnrollerAccountSyncHelper(app), new DisableSystemInstallers(app, admin))
        .prepareEnvironment(callback, new WorkingEnvironmentOptions());
  }

  @Test
  public void preparesAsDeviceOwner() {
    setDeviceOwner();
    AccountManager accounts = AccountManager.get(app);
    shadowOf(accounts).addAccount(
        new Account("enroller", EnrollerAccountRemover.ENROLLER_ACCOUNT_TYPE));
    prepare();
    assertEquals(Arrays.asList(0.4f, 0.7f, 0.8f, 1f, "success"), events);
    assertEquals(0, accounts.getAccountsByType(EnrollerAccountRemover.ENROLLER_ACCOUNT_TYPE).length);
  }

  @Test
  public void failsWithoutPlayStore() {
    shadowOf(app.getPackageManager()).removePackage("com.android.vending");
    prepare();
    assertEquals(Arrays.asList(Error.PLAY_STORE_NOT_FOUND), events);
  }

  @Test
  public void failsWithoutRequiredPermission() {
    PackageInfo self = shadowOf(app.getPackageManager())
        .getInternalMutablePackageInfo(app.getPackageName());
    List<String> permissions = new ArrayList<>(Arrays.asList(self.requestedPermissions));
    permissions.remove("android.permission.WRITE_SYNC_SETTINGS");
    self.requestedPermissions = permissions.toArray(new String[0]);
    setDeviceOwner();
    prepare();
    assertEquals(Arrays.asList(Error.FAILED_PRECONDITION), events);
  }

  @Test
  public void outdatedStoreWithoutOwnershipFails() {
    installPlay("com.android.vending", 1);
    prepare();
    assertEquals(Arrays.asList(Error.PLAY_STORE_OUTDATED), events);
  }

  @Test
  public void updateRetriesThenSucceedsWhenReplaced() {
    shadowOf(app).checkActivities(true);
    new PackageUpdateScheduler(app, handler).updatePackage(callback, "com.google.android.gms");
    ResolveInfo store = new ResolveInfo();
    store.activityInfo = new ActivityInfo();
    store.activityInfo.packageName = "com.android.vending";
    store.activityInfo.name = "Details";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
        Uri.parse("market://details?id=com.google.android.gms")).setPackage("com.android.vending"),
        store);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals(Arrays.asList(0.5f), events);
    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED,
        Uri.parse("package:com.google.android.gms")));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList(0.5f, "success"), events);
  }

  @Test
  public void updateTimesOut() {
    new PackageUpdateScheduler(app, handler).updatePackage(callback, "com.google.android.gms");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(20));
    assertEquals(Arrays.asList(0.5f, Error.PLAY_SERVICES_UPDATE_TIMEOUT), events);
  }

  @Test
  public void checkinCompletesWhenAndroidIdAppears() throws Exception {
    new CheckinHelper(app, handler).ensureCheckinComplete(callback);
    Robolectric.setupContentProvider(Gservices.class, "com.google.android.gsf.gservices");
    for (int i = 0; i < 50 && events.isEmpty(); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(Arrays.asList("success"), events);
  }

  @Test
  public void managedConfigurationsReachRestrictions() throws Exception {
    setDeviceOwner();
    ComponentName proxy = new ComponentName(app, ManagedConfigurationsProxy.class);
    PackageManager pm = app.getPackageManager();
    ManagedConfigurationsSupport support = new ManagedConfigurationsSupport(app, admin);
    support.enableManagedConfigurations();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        pm.getComponentEnabledSetting(proxy));

    Message message = Message.obtain(null,
        ManagedConfigurationsProxy.MSG_SET_APPLICATION_RESTRICTIONS);
    Bundle restrictions = new Bundle();
    restrictions.putString("url", "http://127.0.0.1");
    message.getData().putString(ManagedConfigurationsProxy.EXTRA_PACKAGE_NAME, "com.example");
    message.getData().putBundle(ManagedConfigurationsProxy.EXTRA_RESTRICTIONS, restrictions);
    new Messenger(Robolectric.setupService(ManagedConfigurationsProxy.class).onBind(null))
        .send(message);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("http://127.0.0.1", app.getSystemService(DevicePolicyManager.class)
        .getApplicationRestrictions(admin, "com.example").getString("url"));

    support.disableManagedConfigurations();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        pm.getComponentEnabledSetting(proxy));
  }

  @Test(expected = IllegalStateException.class)
  public void enableNeedsDeclaredProxy() {
    shadowOf(app.getPackageManager())
        .removeService(new ComponentName(app, ManagedConfigurationsProxy.class));
    new ManagedConfigurationsSupport(app, admin).enableManagedConfigurations();
  }
}
