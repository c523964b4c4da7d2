package fr.ac6.mcu.ide.process.internal.libraries;

import fr.ac6.mcu.firmware.core.FirmwareScript;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Lists the optional components a firmware script offers.
 */
public class STM32FirmwareScriptScanner {

	/**
	 * @return the names of the additional drivers of the script, none without a script
	 */
	public static Set<String> getSTLibraries(FirmwareScript script) {
		// A null script gives a new empty set on each call, so callers may fill it.
		return (script == null) ? new LinkedHashSet<String>() : script.getComponentNames(FirmwareScript.DRIVER);
	}

	/**
	 * @return the names of the third-party utilities of the script, none without a script
	 */
	public static Set<String> getThirdParties(FirmwareScript script) {
		return (script == null) ? new LinkedHashSet<String>() : script.getComponentNames(FirmwareScript.UTILITY);
	}
}
