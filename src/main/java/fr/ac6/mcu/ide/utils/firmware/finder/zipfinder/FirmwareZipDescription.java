package fr.ac6.mcu.ide.utils.firmware.finder.zipfinder;

import fr.ac6.mcu.ide.utils.firmware.finder.packagefinder.FirmwarePackageDescription;
import fr.ac6.mcu.ide.utils.zip.UnZipManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;

/**
 * What a firmware zip holds: its root folder and, when that folder is a firmware package, the
 * package description. Both are null when the zip cannot be read.
 */
public class FirmwareZipDescription {

	private String rootDirectoryName;
	private FirmwarePackageDescription packageDescription;

	public FirmwareZipDescription(Path zipPath) {
		try {
			UnZipManager unZipManager = new UnZipManager(zipPath);
			ZipEntry rootEntry = unZipManager.getRootDirectory();
			if (rootEntry != null) {
				// Keeps only the first path segment, e.g. entry "FW_F4_V1.4.1/Drivers/" gives
				// "FW_F4_V1.4.1".
				rootDirectoryName = rootEntry.getName().split("/")[0];
				ZipEntry descriptionEntry = unZipManager.getEntry(Paths.get(rootDirectoryName, FirmwarePackageDescription.DESCRIPTION_FILE_NAME));
				// A root folder without a description file keeps its root name but a null package
				// description.
				byte[] description = (descriptionEntry != null) ? unZipManager.read(descriptionEntry) : null;
				if (description != null) {
					packageDescription = new FirmwarePackageDescription(new ByteArrayInputStream(description));
				}
			}
		} catch (IOException e) {
			// Read errors are printed, not thrown, leaving any fields already set.
			e.printStackTrace();
		}
	}

	public String getRootDirectoryName() {
		return rootDirectoryName;
	}

	public FirmwarePackageDescription getPackageDescription() {
		return packageDescription;
	}
}
