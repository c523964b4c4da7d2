package fr.ac6.mcu.ide.utils.firmware.finder;

import fr.ac6.mcu.ide.core.Firmware;

/**
 * Gives the finder matching a firmware type
 */
public class FirmwareFinderFactory {

	/**
	 * @return a new finder for the type, or null for an unknown type
	 */
	public static FirmwareFinder createFirmwareFinder(Firmware.Type libType) {
		// A null type falls through to null, as does any type other than these two.
		if (Firmware.Type.HAL_LIB.equals(libType)) {
			return new FirmwareHalFinder();
		} else if (Firmware.Type.STD_PERIPH_LIB.equals(libType)) {
			return new FirmwareStdPeriphFinder();
		}
		return null;
	}
}
