/*
 * Collects a PIN after enrollment, stores it under the PIN preference key and replaces itself with
 * AlreadyRegisteredActivity.
 */
package org.wso2.iot.agent.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import org.wso2.iot.agent.R;
import org.wso2.iot.agent.utils.Preference;

/**
 * Asks for the device PIN after enrollment, stores it and shows the enrolled screen.
 */
public class PinCodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_code);
        final EditText editTextPin = findViewById(R.id.editTextPin);
        findViewById(R.id.buttonPin).setOnClickListener(v -> {
            // Surrounding whitespace is trimmed, so a PIN of only spaces counts as empty and is
            // rejected with an inline error instead of being saved.
            String pin = editTextPin.getText().toString().trim();
            if (pin.isEmpty()) {
                editTextPin.setError(getString(R.string.validation_pin_empty));
                return;
            }
            Preference.putString(this, "PIN", pin);
            startActivity(new Intent(this, AlreadyRegisteredActivity.class));
            // Finishing keeps back navigation from returning to the PIN prompt.
            finish();
        });
    }
}
