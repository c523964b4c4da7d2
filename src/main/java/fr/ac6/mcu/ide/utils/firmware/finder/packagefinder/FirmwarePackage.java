package fr.ac6.mcu.ide.utils.firmware.finder.packagefinder;

import java.nio.file.Path;

/**
 * A firmware package found in a repository
 */
public class FirmwarePackage {

	private Path parentDirectory;
	private FirmwarePackageDescription description;

	/**
	 * Pairs a package folder with the description read from its description file. Both are kept as
	 * given.
	 */
	public FirmwarePackage(Path parentDirectory, FirmwarePackageDescription description) {
		this.parentDirectory = parentDirectory;
		this.description = description;
	}

	/**
	 * @return the package folder, the one holding the description file
	 */
	public Path getParentDirectory() {
		return parentDirectory;
	}

	public FirmwarePackageDescription getDescription() {
		return description;
	}
}
