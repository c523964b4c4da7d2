package fr.ac6.mcu.ide.utils.cubelink;

/**
 * Where the Cube tools keep their own settings: one plain properties file per tool, named after the
 * tool, in a settings directory of the user's home.
 */
public class CubeConstants {

	/** Cube tools whose firmware repository can be shared */
	public enum CubeTool {
		MX, MX_TESTSERVERMODE, UPDATER, UPDATER_TESTSERVERMODE;

		/** Settings file name of the tool, for example "mx_testservermode.properties" */
		public String getSettingsFileName() {
			// The file name is the enum constant in lower case, so renaming a constant changes
			// which settings file is read.
			return name().toLowerCase() + SETTINGS_FILE_EXTENSION;
		}
	}

	/** Settings directory of the Cube tools, relative to the user's home */
	public static final String SETTINGS_DIRECTORY = ".cube"; //$NON-NLS-1$

	/**
	 * Appended to the lower-cased constant name, e.g. MX gives "mx.properties".
	 */
	public static final String SETTINGS_FILE_EXTENSION = ".properties"; //$NON-NLS-1$

	/** Settings key holding the firmware repository directory of a tool */
	public static final String FIRMWARE_REPOSITORY_KEY = "firmwareRepository"; //$NON-NLS-1$
}
