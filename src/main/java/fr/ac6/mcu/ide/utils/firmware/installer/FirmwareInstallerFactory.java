package fr.ac6.mcu.ide.utils.firmware.installer;

import fr.ac6.mcu.ide.core.Firmware;

/**
 * Gives the installer matching a firmware type
 */
public class FirmwareInstallerFactory {

	/**
	 * @return a new installer for the type, or null when no type is given
	 */
	public FirmwareInstaller getFirmwareInstaller(Firmware.Type libType) {
		// Any non-null type gets a new generic installer. Only null is refused.
		if (libType == null) {
			return null;
		}
		// every type installs the same way: base zip, optional patch zip
		return new FirmwareGenericInstaller(libType);
	}
}
