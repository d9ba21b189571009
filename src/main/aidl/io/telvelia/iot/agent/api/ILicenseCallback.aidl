package io.telvelia.iot.agent.api;

/** Asks the caller to show the server's licence; the answer comes back through acceptLicense. */
interface ILicenseCallback {
    void onLicensePrompt(String licenseText);
}
