package io.telvelia.iot.agent.api;

import io.telvelia.iot.agent.api.IResultCallback;
import io.telvelia.iot.agent.api.ILicenseCallback;

/** Enrollment of this device with the device-management server. */
interface IEnrollmentService {
    void enrollmentStatus(IResultCallback callback);
    void enrollWithToken(String server, String ownership, String token, ILicenseCallback licenseCallback,
            IResultCallback callback);
    void enrollWithCredentials(String server, String ownership, String tenant, String username,
            String password, ILicenseCallback licenseCallback, IResultCallback callback);
    void unenroll(IResultCallback callback);
    void acceptLicense(boolean accepted);
    void setPinCode(int pin);
}
