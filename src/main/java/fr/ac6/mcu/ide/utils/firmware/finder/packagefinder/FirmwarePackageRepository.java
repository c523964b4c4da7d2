package fr.ac6.mcu.ide.utils.firmware.finder.packagefinder;

import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.utils.firmware.finder.IFirmwareFinderMonitorAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The firmware packages of a repository folder: its sub-folders holding a package description.
 */
public class FirmwarePackageRepository {

	private List<FirmwarePackage> packageList = new ArrayList<FirmwarePackage>();

	/**
	 * Lists the packages of the repository that hold the firmware of the family. A missing
	 * repository holds none.
	 */
	public FirmwarePackageRepository(Path repositoryPath, Family family, Firmware firmware, IFirmwareFinderMonitorAdapter monitor) throws IOException {
		// A missing path or a plain file gives an empty list rather than an error.
		if (!Files.isDirectory(repositoryPath)) {
			return;
		}
		try (DirectoryStream<Path> directories = Files.newDirectoryStream(repositoryPath)) {
			for (Path directory : directories) {
				// Cancelling stops the scan but keeps the packages already found.
				if (monitor != null && monitor.isCanceled()) {
					break;
				}
				Path descriptionFile = directory.resolve(FirmwarePackageDescription.DESCRIPTION_FILE_NAME);
				// Entries without a description file, plain files included, are skipped. An
				// unreadable description throws out of the constructor.
				if (Files.isRegularFile(descriptionFile)) {
					try (InputStream input = Files.newInputStream(descriptionFile)) {
						FirmwarePackageDescription description = new FirmwarePackageDescription(input);
						if (description.matches(family, firmware)) {
							packageList.add(new FirmwarePackage(directory, description));
						}
					}
				}
			}
		}
	}

	/**
	 * @return the package holding the firmware of the family, or null
	 */
	public FirmwarePackage getPackage(Family family, Firmware firmware) {
		// Returns the first match in the file system's listing order, since several folders may
		// match.
		for (FirmwarePackage firmwarePackage : packageList) {
			if (firmwarePackage.getDescription().matches(family, firmware)) {
				return firmwarePackage;
			}
		}
		return null;
	}
}
