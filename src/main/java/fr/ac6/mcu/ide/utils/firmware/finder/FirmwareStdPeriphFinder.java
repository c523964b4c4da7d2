/*
 * Finds the root directory of a standard peripheral library in two passes over the inherited
 * search paths. A zip repository lookup keyed by the firmware URL first confirms a matching
 * archive, then each search path is walked for a directory named after that archive's root
 * directory. The base class wraps find in the monitor task, and the walk polls that monitor to
 * stop on cancel.
 */
package fr.ac6.mcu.ide.utils.firmware.finder;

import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZip;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZipRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;

public class FirmwareStdPeriphFinder extends FirmwareFinder {
	/**
	 * Integer.MAX_VALUE places no depth limit on the directory walk.
	 */
	private static final int MAX_DEPTH = Integer.MAX_VALUE;
	private Path path;

	/**
	 * Searched Firmware library in the current search paths. The only supported type is STD_PERIPH_LIB.
	 * 
	 */
	public FirmwareStdPeriphFinder() {
		super(Firmware.Type.STD_PERIPH_LIB);
	}

	/**
	 * Search the root directory of the provided Std periph lib in the search path list.
	 */
	@Override
	protected Path find(Firmware firmware) {
		String firmwareFile = firmware.getUrl();
		FirmwareZip firmwareZip = null;
		if (firmwareFile == null) {
			return null;
		}
		for (String searchPath : searchPathList) {
			try {
				firmwareZip = new FirmwareZipRepository(new File(searchPath).toPath(), firmwareFile, internalMonitor).getZip(firmwareFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The first search path yielding a zip wins; a path that throws leaves firmwareZip
			// null and the next one is tried.
			if (firmwareZip != null)
				break;
		}
		if (firmwareZip != null) {
			this.path = null;
			// Search for directory location:
			for (String searchPath : searchPathList) {
				final String firmwareRootDirectoryName = firmwareZip.getZipDescription().getRootDirectoryName();
				try {
					// Without FOLLOW_LINKS, symbolic links to directories are not descended.
					Files.walkFileTree(new File(searchPath).toPath(), EnumSet.noneOf(FileVisitOption.class), MAX_DEPTH, new SimpleFileVisitor<Path>() {
						@Override
						public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
							if (internalMonitor != null && internalMonitor.isCanceled()) {
								return FileVisitResult.TERMINATE;
							}
							// Matching is by name only, so the first such directory met wins, even
							// the search path root itself.
							if (path.toFile().getName().equals(firmwareRootDirectoryName)) {
								FirmwareStdPeriphFinder.this.path = path;
								return FileVisitResult.TERMINATE;
							}
							return FileVisitResult.CONTINUE;
						}

						@Override
						public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
							// Unreadable entries are skipped so one bad subtree does not end the
							// search.
							return FileVisitResult.SKIP_SUBTREE;
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (this.path != null) {
					return this.path;
				}
			}
		} else {
			return null;
		}
		return null;
	}
}
