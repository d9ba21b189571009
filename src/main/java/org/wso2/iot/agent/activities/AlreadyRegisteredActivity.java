package org.wso2.iot.agent.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.wso2.iot.agent.R;

/**
 * Tells the user the device is enrolled and leads to the chat and the device information.
 */
public class AlreadyRegisteredActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_already_registered);
        // Both buttons start new activities on top of this one, so back returns here.
        findViewById(R.id.buttonChat).setOnClickListener(
                v -> startActivity(new Intent(this, ChatActivity.class)));
        findViewById(R.id.buttonDeviceInfo).setOnClickListener(
                v -> startActivity(new Intent(this, DisplayDeviceInfoActivity.class)));
    }
}
