package fr.ac6.mcu.ide.utils.firmware.finder.zipfinder;

import java.nio.file.Path;

/**
 * A firmware zip found in a repository
 */
public class FirmwareZip {

	private Path path;
	private FirmwareZipDescription zipDescription;

	public FirmwareZip(Path path) {
		this.path = path;
	}

	public Path getPath() {
		return path;
	}

	/**
	 * @return what the zip holds, read from it on the first call
	 */
	public FirmwareZipDescription getZipDescription() {
		// The zip is read at most once. Even a failed read leaves a description, with null fields.
		if (zipDescription == null) {
			zipDescription = new FirmwareZipDescription(path);
		}
		return zipDescription;
	}
}
