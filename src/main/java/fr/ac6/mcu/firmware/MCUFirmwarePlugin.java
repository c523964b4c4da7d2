package fr.ac6.mcu.firmware;

import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Gives the firmware scripts shipped with the plug-in or kept in another directory.
 */
public class MCUFirmwarePlugin {

	public static final String FIRMWARE_SCRIPTS_DIR = "firmware_scripts"; //$NON-NLS-1$
	public static final String FIRMWARE_SCRIPT_EXTENSION = ".script"; //$NON-NLS-1$

	/**
	 * @param name the script name: formatted target name + "_" + firmware type
	 * @param version the firmware version, or null
	 * @return the shipped script of this name, for this version if there is one, else for any version
	 */
	public static FirmwareScript getFirmwareScript(String name, String version) {
		try {
			return getFirmwareScriptFrom(new File(MCUIdePlugin.getResourceLocation() + File.separator + FIRMWARE_SCRIPTS_DIR), name, version);
		} catch (URISyntaxException | IOException e) {
			// Failing to locate the plug-in resources gives null, the same as no script.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same as getFirmwareScript, from the given directory; file names are compared ignoring case.
	 * @return the script, or null if the directory holds none for this name
	 */
	public static FirmwareScript getFirmwareScriptFrom(File directory, String name, String version) {
		// listFiles gives null for a missing or unreadable directory; the loop guard then leaves
		// script null.
		File[] files = directory.listFiles();
		File script = null;
		// A file for this version ends the search. A file matching only the name is kept, but the
		// loop goes on, so a later versioned file still wins. With a null version, only the
		// unversioned name can match.
		for (int i = 0; files != null && i < files.length; i++) {
			if (version != null && files[i].getName().equalsIgnoreCase(name + "_" + version + FIRMWARE_SCRIPT_EXTENSION)) { //$NON-NLS-1$
				script = files[i];
				break;
			}
			if (files[i].getName().equalsIgnoreCase(name + FIRMWARE_SCRIPT_EXTENSION)) {
				script = files[i];
			}
		}
		try {
			// An unreadable script is printed and gives null, the same as no script.
			return (script == null) ? null : new FirmwareScript(script);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
