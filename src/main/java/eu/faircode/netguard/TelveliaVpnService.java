package eu.faircode.netguard;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A VPN that only the apps named in the start intent's "packages" extra use and that forwards
 * nothing, so those apps lose the network. An empty list closes it.
 */
public class TelveliaVpnService extends VpnService {

    private static final String TAG = TelveliaVpnService.class.getSimpleName();
    private ParcelFileDescriptor vpn;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ArrayList<String> packages = intent == null ? null : intent.getStringArrayListExtra("packages");
        // Each start replaces the previous interface, so the newest list always applies.
        close();
        int allowed = 0;
        // A /32 and a /128 address with default routes take all IPv4 and IPv6 traffic of the
        // allowed apps; nothing reads the descriptor, so it is dropped.
        Builder builder = new Builder().setSession(TAG)
                .addAddress("10.1.10.1", 32).addRoute("0.0.0.0", 0)
                .addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 128).addRoute("::", 0);
        // Counts only installed packages; missing ones are logged and skipped.
        for (int i = 0; packages != null && i < packages.size(); i++) {
            try {
                builder.addAllowedApplication(packages.get(i));
                allowed++;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Not installed: " + packages.get(i));
            }
        }
        // With no allowed app the VPN would take every app's traffic, so it is not opened.
        if (allowed > 0) {
            // Null when the user has not agreed to the VPN (CommonUtils.checkFirewallRequirement).
            vpn = builder.establish();
        }
        // Also null when no app was allowed, since close cleared it.
        if (vpn == null) {
            stopSelf();
        }
        // A restart after the process is killed brings a null intent, which ends with no VPN and
        // the service stopped.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    private void close() {
        if (vpn != null) {
            try {
                vpn.close();
            } catch (IOException e) {
                Log.w(TAG, "Closing the VPN failed", e);
            }
            // Cleared, so a second close does nothing.
            vpn = null;
        }
    }
}
