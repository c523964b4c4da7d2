/*
 * Called by the preferences runtime to set the plugin's default values, which it fills through the
 * firmware install page.
 */
package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.MCUIdePlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

/**
 * Sets the default values of the plugin preferences.
 */
public class MCUPreferenceInitializer extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		MCUFirmwareInstallPreferencePage.initDefaults(MCUIdePlugin.getDefault().getPreferenceStore());
	}
}
