// Stand-in for the PIN library (com.branerix.android.commonui), which can't be had here.
package com.branerix.android.commonui.pin.settings;

/**
 * What the PIN settings screen reports to the app.
 */
public interface CUIIPINSettingsClient {
    /** The user changed a setting: oldConfiguration was shown before, newConfiguration is shown now. */
    void onPINConfigurationUpdated(CUIPINSettingsConfiguration oldConfiguration,
                                   CUIPINSettingsConfiguration newConfiguration);
}
