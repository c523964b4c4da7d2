package fr.ac6.mcu.ide.utils.firmware.finder.zipfinder;

import fr.ac6.mcu.ide.utils.firmware.finder.IFirmwareFinderMonitorAdapter;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The firmware zips kept at the root of a repository folder.
 */
public class FirmwareZipRepository {

	private List<FirmwareZip> zipList = new ArrayList<FirmwareZip>();

	/**
	 * Lists the zips of the repository named as the last segment of the zip file name (a firmware
	 * url or patch). A missing repository holds none.
	 */
	public FirmwareZipRepository(Path repositoryPath, String zipFileName, IFirmwareFinderMonitorAdapter monitor) throws IOException {
		// startTask and endTask always come in pairs: endTask runs in finally even when listing
		// throws.
		if (monitor != null) {
			monitor.startTask();
		}
		try {
			if (Files.isDirectory(repositoryPath)) {
				try (DirectoryStream<Path> files = Files.newDirectoryStream(repositoryPath)) {
					for (Path file : files) {
						if (monitor != null && monitor.isCanceled()) {
							break;
						}
						// Only the part after the last '/' is compared, e.g. "a/b/fw.zip" gives
						// "fw.zip". A name without '/' is kept whole.
						if (Files.isRegularFile(file) && file.getFileName().toString().equals(getFileName(zipFileName))) {
							zipList.add(new FirmwareZip(file));
						}
					}
				}
			}
		} finally {
			if (monitor != null) {
				monitor.endTask();
			}
		}
	}

	/**
	 * @return the zip of this name, or null
	 */
	public FirmwareZip getZip(String zipFileName) {
		for (FirmwareZip firmwareZip : zipList) {
			// Matches by file name alone, the same rule as the scan.
			if (firmwareZip.getPath().getFileName().toString().equals(getFileName(zipFileName))) {
				return firmwareZip;
			}
		}
		return null;
	}

	private static String getFileName(String zipFileName) {
		return zipFileName.substring(zipFileName.lastIndexOf('/') + 1);
	}
}
