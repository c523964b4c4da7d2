package fr.ac6.mcu.ide.utils.cubelink;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.utils.cubelink.CubeConstants.CubeTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Links a Cube tool to the plugin by reading the tool's own settings in the user's home.
 */
public class CubeLinker {

	private final CubeTool tool;

	public CubeLinker(CubeTool tool) {
		this.tool = tool;
	}

	/**
	 * Returns the firmware repository set in the tool's settings, or null when the tool (its
	 * settings file) or the setting is absent.
	 */
	public File getFirmwareRepository() {
		// Reads <home>/.cube/<tool file>, e.g. updater.properties for UPDATER.
		File settingsFile = new File(System.getProperty("user.home") + File.separatorChar
				+ CubeConstants.SETTINGS_DIRECTORY, tool.getSettingsFileName());
		if (!settingsFile.isFile()) {
			return null;
		}
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(settingsFile)) {
			settings.load(in);
		} catch (IOException e) {
			// An unreadable file is logged, then treated like an absent one.
			MCUIdePlugin.log(e);
			return null;
		}
		String repository = settings.getProperty(CubeConstants.FIRMWARE_REPOSITORY_KEY);
		// A blank value counts as unset, and spaces around the path are dropped.
		if (repository == null || repository.trim().isEmpty()) {
			return null;
		}
		return new File(repository.trim());
	}
}
