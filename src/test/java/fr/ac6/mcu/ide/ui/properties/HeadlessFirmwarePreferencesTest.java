/*
 * Checks how MCUFirmwareInstallPreferencePage builds the firmware repository list. Defaults put
 * the download folder first, followed by each Cube tool's repository, read from properties files
 * under the user home. updateCubeLinkRepositoryPaths() appends those repositories only while
 * auto-sharing is on. user.home points at a temporary folder for each test, so only the files
 * cubeTool() writes are found.
 */
package fr.ac6.mcu.ide.ui.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Firmware repository preferences: defaults and the auto-sharing of the Cube tools repositories.
 */
public class HeadlessFirmwarePreferencesTest {

	/**
	 * Each list entry ends with this separator, e.g. "/a" + SEP for a one-entry list.
	 */
	private static final String SEP = File.pathSeparator;

	@TempDir
	Path home;
	private String savedHome;

	@BeforeEach
	void setHome() {
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void restore() {
		// The update test changes the plugin's own store, so both keys go back to their defaults
		// before the home is restored.
		IPreferenceStore prefs = MCUIdePlugin.getDefault().getPreferenceStore();
		prefs.setToDefault(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_AUTOSHARING_ISENABLED);
		prefs.setToDefault(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_REPOSITORY_DIRS);
		System.setProperty("user.home", savedHome);
	}

	/** Writes the settings of a Cube tool, as the tool would, and returns its repository. */
	private String cubeTool(String tool) throws IOException {
		File repository = home.resolve(tool + "-repository").toFile();
		Files.createDirectories(home.resolve(".cube"));
		Files.writeString(home.resolve(".cube").resolve(tool + ".properties"),
				"firmwareRepository=" + repository.getAbsolutePath().replace("\\", "\\\\") + "\n");
		return repository.getAbsolutePath();
	}

	@Test
	void defaultsListDownloadFolderFirstThenCubeRepositories() throws IOException {
		PreferenceStore prefs = new PreferenceStore();
		MCUFirmwareInstallPreferencePage.initDefaults(prefs);
		assertTrue(prefs.getDefaultBoolean(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_AUTOSHARING_ISENABLED));
		// With no Cube settings under the empty home, only the default firmware folder is listed.
		assertEquals(MCUIdePlugin.getDefaultFirmwareDirectoryLocation() + SEP,
				prefs.getDefaultString(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_REPOSITORY_DIRS));

		String updater = cubeTool("updater");
		String mx = cubeTool("mx");
		prefs = new PreferenceStore();
		prefs.setDefault(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_DOWNLOAD_DIR, "/downloads");
		MCUFirmwareInstallPreferencePage.initDefaults(prefs);
		// The mx repository comes before updater's even though it was written after it.
		assertEquals("/downloads" + SEP + mx + SEP + updater + SEP,
				prefs.getDefaultString(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_REPOSITORY_DIRS));
	}

	@Test
	void updateAppendsCubeRepositoriesOnlyWhenAutoSharing() throws IOException {
		IPreferenceStore prefs = MCUIdePlugin.getDefault().getPreferenceStore();
		prefs.setValue(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_REPOSITORY_DIRS, "/a" + SEP);
		String mx = cubeTool("mx");

		prefs.setValue(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_AUTOSHARING_ISENABLED, false);
		assertFalse(MCUFirmwareInstallPreferencePage.updateCubeLinkRepositoryPaths());
		assertEquals("/a" + SEP, prefs.getString(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_REPOSITORY_DIRS));

		prefs.setValue(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_AUTOSHARING_ISENABLED, true);
		// With sharing on, the mx repository is appended after the existing entry with its own
		// trailing separator, and true reports the change.
		assertTrue(MCUFirmwareInstallPreferencePage.updateCubeLinkRepositoryPaths());
		assertEquals("/a" + SEP + mx + SEP, prefs.getString(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_REPOSITORY_DIRS));
		// Already listed: nothing more to add
		assertFalse(MCUFirmwareInstallPreferencePage.updateCubeLinkRepositoryPaths());
	}
}
