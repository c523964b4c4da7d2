package fr.ac6.mcu.ide.utils.zip;

import fr.ac6.mcu.ide.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Zip extraction manager.
 */
public class UnZipManager {

	/** A path to a zip file. */
	private Path zipFilePath;

	/** Number of asked files to extract */
	private long zipFileCount;



	/**
	 * Manager main constructor
	 * 
	 * @param zipFilePath a path to a zip file.
	 */
	public UnZipManager(Path zipFilePath) throws ZipException, IOException {

		// The path is normalized once here; every later open of the archive reuses this normalized
		// form.
		this.zipFilePath = zipFilePath.normalize();

		if (!isZipFileValid())
			throw new ZipException("Invalid zip file: " + this.zipFilePath);
		// The count is taken once, so later changes to the file on disk are not reflected in
		// getZippedFileCount().
		zipFileCount = computeFileCount();
	}



	/**
	 * Check internal zipfile path parameter.
	 *
	 * @return true if zipFilePath parameter is a valid zip file.
	 */
	private boolean isZipFileValid() {
		boolean status = true;
		ZipFile zipFile = null;

		if (zipFilePath == null)
			return false;

		// A missing file yields true here, so callers that then open it get an IOException from
		// ZipFile.
		if (!Files.exists(zipFilePath, new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
			return status;

		try {
			zipFile = new ZipFile(zipFilePath.toFile());
			// An archive with no entries counts as invalid, the same as an unreadable one.
			status = zipFile.entries().hasMoreElements();
		} catch (ZipException ze) {
			status = false;
		} catch (IOException ioe) {
			status = false;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return status;
	}



	/**
	 * Compute internal didactical field ZippedFileCount. Must be called once at
	 * constructor time.
	 * 
	 * @return the Number of elements inside the zip
	 */
	private int computeFileCount() {
		int fileCount = 0;

		ZipFile zipFile = null;

		try {
			// When validation fails, zipFile stays null and the count is 0 rather than an
			// exception.
			if (isZipFileValid())
				zipFile = new ZipFile(zipFilePath.toFile());

			fileCount = (zipFile != null) ? zipFile.size() : 0;
		} catch (IOException e) {
			// do nothing : fileCount is initialized to 0
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return fileCount;
	}



	/**
	 * Get the number of extractable elements.
	 *
	 * @return the file count
	 */
	public long getZippedFileCount() {
		return zipFileCount;
	}



	/**
	 * Extract zip file to 'destinationPath'.
	 *
	 * @param destinationPath a destination path
	 * @return true, if successful
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public boolean extract(Path destinationPath, boolean doOverwrite) throws IOException {

		return extract(destinationPath, doOverwrite, null);
	}



	/**
	 * Extract zip file to 'destinationPath'.
	 *
	 * @param destinationPath a destination path
	 * @param monitor         an instance of IUnZipMonitorAdapter allow to cancel zip
	 *                        operation and show some progress. May be null.
	 * @return true, if successful
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public boolean extract(Path destinationPath, boolean doOverwrite, IUnZipMonitorAdapter monitor) throws IOException {

		// Counts directories as well as files, matching the total from ZipFile.size().
		long extractedFileCount = 0;

		if (monitor != null && monitor.isCanceled())
			return false;

		// Does destinationPath lead to an existing directory ?
		Path _destinationPath = null;
		// An existing destination is normalized, but a newly created one is used as returned by
		// createDirectories.
		if (!Files.exists(destinationPath, new LinkOption[] { LinkOption.NOFOLLOW_LINKS })) {
			try {
				_destinationPath = Files.createDirectories(destinationPath);
			} catch (IOException e) {
				return false;
			}
		} else
			_destinationPath = destinationPath.normalize();

		ZipFile zipFile = null;
		Set<Path> extractedPathSet = new HashSet<>();

		try {
			if (isZipFileValid())
				zipFile = new ZipFile(zipFilePath.toFile());
			else
				return false;

			@SuppressWarnings("unchecked")
			Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile.entries();

			// Do not overwrite if this zip directory is already extracted
			ZipEntry rootEntry = entries.nextElement();
			// Only the first entry is checked: when it already exists on disk and overwriting is
			// off, nothing is extracted and the monitor is never started.
			if (Files.exists(_destinationPath.resolve(rootEntry.getName()), new LinkOption[] { LinkOption.NOFOLLOW_LINKS })
					&& !doOverwrite)
				return false;

			if (monitor != null)
				monitor.startTask(zipFileCount);

			// The enumeration is requested again because the first element was consumed by the
			// root check above.
			entries = (Enumeration<ZipEntry>) zipFile.entries();
			// Cancellation is checked before each entry; files already written stay on disk when
			// the loop stops this way.
			while (entries.hasMoreElements() && (monitor == null || !monitor.isCanceled())) {

				ZipEntry zipEntry = entries.nextElement();
				Path path = _destinationPath.resolve(zipEntry.getName());
				// Both sides are made absolute and normalized, so an entry like "../x" that
				// resolves above the destination is rejected before anything is written.
				if (!path.toAbsolutePath().normalize().startsWith(_destinationPath.toAbsolutePath().normalize()))
					throw new ZipException("Entry is outside of the target directory: " + zipEntry.getName());

				if (zipEntry.isDirectory()) {
					Files.createDirectories(path);
					// Recorded paths are deleted if a later entry raises an IOException.
					extractedPathSet.add(path);
				} else {
					// File entries go through ZipUtils, which checks the path again with canonical
					// paths and records the returned file.
					extractedPathSet.add(ZipUtils.unzipFile(zipFile, zipEntry, _destinationPath));
				}

				extractedFileCount++;
				if (monitor != null)
					monitor.worked(extractedFileCount, zipFileCount);
					
			} // END While ZipEntries

		} catch (IOException e) {
			/*
			 * An error occurs during extraction : delete all extracted elements
			 */
			for(Path path : extractedPathSet )
				FileUtils.delete(path);
			// and notify the exception
			throw e;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// endTask runs even after an exception or an early return, so also when startTask was
			// skipped on the invalid-archive or root-entry return.
			if (monitor != null)
				monitor.endTask();
		}

		// Was the extraction canceled ?
		if (monitor != null && monitor.isCanceled())
			return false;

		return true;
	}



	/**
	 * Gets a ZipEntry for a file described by a given Path. If given path maps to
	 * nothing, item is not found and null is returned.
	 *
	 * @param path a path inside the zip
	 * @return the entry or null if not found.
	 */
	public ZipEntry getEntry(Path path) throws IOException {

		// Matching compares Path objects, so "a/b" and "a/./b" both find the entry named "a/b".
		Path _path = path.normalize();

		ZipFile zipFile = null;

		try {
			if (isZipFileValid())
				zipFile = new ZipFile(zipFilePath.toFile());
			else
				return null;

			@SuppressWarnings("unchecked")
			Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile.entries();
			while (entries.hasMoreElements()) {

				ZipEntry entry = entries.nextElement();

				// Entry names are turned into paths with the platform separator, so the comparison
				// follows the local file system rules.
				if (new File(entry.getName()).toPath().equals(_path))
					return entry;
			}
		} catch (IOException e) {
			return null;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}



	/**
	 * Read a given ZipEntry and return its content
	 *
	 * @param zipEntry the entry to read
	 * @return the entry content, or null if it cannot be read
	 */
	public byte[] read(ZipEntry zipEntry) {
		ZipFile zipFile = null;

		try {

			if (isZipFileValid())
				zipFile = new ZipFile(zipFilePath.toFile());

			// Returns null for directory entries as well as on read errors.
			return ZipUtils.unzipFile(zipFile, zipEntry);

		} catch (IOException e) {
			return null;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}



	/**
	 * Get zip root directory
	 *
	 * @return the root directory
	 */
	public ZipEntry getRootDirectory() {
		ZipFile zipFile = null;

		try {
			if (isZipFileValid())
				zipFile = new ZipFile(zipFilePath.toFile());
			else
				return null;
			
			@SuppressWarnings("unchecked")
			Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile.entries();

			if (!entries.hasMoreElements())
				return null;

			ZipEntry zipEntry = entries.nextElement();
			// Only a directory as the first entry counts as root; a first file entry gives null.
			if (zipEntry.isDirectory())
				return zipEntry;

		} catch (IOException e) {
			return null;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}

	
	/**
	 * Private constructor : not used
	 */
	private UnZipManager() {
	}
}
