/*
 * Builds a fixed list of five rows, one per device fact, and shows them in a vertical RecyclerView
 * through DeviceInfoRecycleViewAdapter. The values are read from Build, DeviceInfo and
 * CustomDeviceInfo once, when the screen is created, and are not refreshed while it stays open.
 * The launching intent's extras are handed to the adapter, so a caller such as KioskActivity can
 * pass flags through to it.
 */
package org.wso2.iot.agent.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.wso2.iot.agent.R;
import org.wso2.iot.agent.adapters.DeviceInfoRecycleViewAdapter;
import org.wso2.iot.agent.api.CustomDeviceInfo;
import org.wso2.iot.agent.api.DeviceInfo;
import org.wso2.iot.agent.beans.DeviceInfoHolder;

/**
 * Lists the device's model, Android version, IMEI and firmware; the last row opens
 * DeviceDataLocal.
 */
public class DisplayDeviceInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_device_info);
        String imei = new DeviceInfo(this).getIMEI();
        List<DeviceInfoHolder> rows = new ArrayList<>();
        rows.add(new DeviceInfoHolder(R.drawable.ic_device_info, getString(R.string.device_info_model), Build.MODEL));
        rows.add(new DeviceInfoHolder(R.drawable.ic_device_info, getString(R.string.device_info_android_version),
                Build.VERSION.RELEASE));
        // A null IMEI from getIMEI is shown as the not-available string rather than left blank.
        rows.add(new DeviceInfoHolder(R.drawable.ic_device_info, getString(R.string.device_info_imei),
                imei != null ? imei : getString(R.string.txt_not_available)));
        rows.add(new DeviceInfoHolder(R.drawable.ic_device_info, getString(R.string.device_info_firmware),
                CustomDeviceInfo.getFirmwareVersion(this)));
        // The adapter opens DeviceDataLocal from the last row.
        rows.add(new DeviceInfoHolder(R.drawable.ic_device_info, getString(R.string.device_info_network),
                getString(R.string.device_info_network_description)));
        DeviceInfoRecycleViewAdapter adapter = new DeviceInfoRecycleViewAdapter(this, rows);
        // getExtras returns null when the activity was started without extras, as
        // AlreadyRegisteredActivity starts it.
        adapter.setExtraBundle(getIntent().getExtras());
        RecyclerView recyclerView = findViewById(R.id.recyclerViewDeviceInfo);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
}
