package fr.ac6.mcu.ide.utils.zip;

import fr.ac6.mcu.ide.utils.file.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Set of low level zip/unzip methods.
 */
public class ZipUtils {
	
	/** Default zip files extension */
	private static final String DEFAULT_ZIPFILE_EXTENSION = ".zip";
	
	 /** Size of the read buffer, when uncompressing **/
	private final static int BUFFER_SIZE = 512;


	
	/**
	 * Is this file a real zip file ? or has just a tricky .zip file extension ?
	 *
	 * Slow mode : read first bytes to check if this is a zip, algorithm is based
	 * upon {@link ZipFile} class constructor and may trigger ZipException
	 * exceptions. Fast mode : zip file are recognized by .zip extension.
	 * 
	 * @param path     a path to a file.
	 * @param FastMode true to only check the file extension
	 * @return true if it is a zip
	 */
	public static boolean isZipFile(Path path, boolean FastMode) {
		// Missing paths and directories are never reported as zips, in either mode.
		if (!path.toFile().exists())
			return false;

		if (!path.toFile().isFile())
			return false;

		boolean isZipFile = false;

		if (FastMode) {
			/*
			 * Very basic algorithm : check extension of this file
			 */
			if (FileUtils.getFileExtension(path.toFile()).equals(DEFAULT_ZIPFILE_EXTENSION))
				isZipFile = true;
		} else {
			/*
			 * Open the file as a zip and check that it has entries
			 */
			ZipFile zipFile = null;

			try {
				// Any open failure leaves zipFile null and the result false.
				zipFile = new ZipFile(path.toFile());
			} catch (ZipException e) {
				isZipFile = false;
			} catch (IOException e) {
				isZipFile = false;
			}

			if (zipFile != null) {
				// An empty but well-formed archive is reported as not a zip.
				if (zipFile.entries().hasMoreElements())
					isZipFile = true;

				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return isZipFile;
	}



	/**
	 * Extract Zip File to destination
	 *
	 * @param zipFile         a zip file
	 * @param zipEntry        the entry to extract
	 * @param destinationPath a destination path
	 * @return the created file
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static Path unzipFile(ZipFile zipFile, ZipEntry zipEntry, Path destinationPath) throws FileNotFoundException, IOException {
		if (zipFile == null || zipEntry == null || destinationPath == null)
			return null;

		byte[] buffer = new byte[BUFFER_SIZE];
		int len;

		// Write the contents of the zipped file to a file
		File f = new File(destinationPath.toFile(), zipEntry.getName());
		// Canonical paths resolve "..", so an entry escaping destinationPath is rejected before
		// the output file is created.
		if (!f.getCanonicalFile().toPath().startsWith(destinationPath.toFile().getCanonicalFile().toPath()))
			throw new ZipException("Entry is outside of the target directory: " + zipEntry.getName());
		// The parent directory must already exist; this method does not create it.
		try (BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
				BufferedOutputStream bufout = new BufferedOutputStream(new FileOutputStream(f))) {
			while ((len = bufferedInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
				bufout.write(buffer, 0, len);
			}
		}

		return f.toPath();
	}


	
	 /**
	  * Extract Zip File to byte array
	  *  
	  * @param zipFile  a zip file.
	  * @param zipEntry the entry to extract
	* @return byte array containing decompressed data
	  */
	public static byte[] unzipFile(ZipFile zipFile, ZipEntry zipEntry) throws IOException {
		if (zipFile == null || zipEntry == null || zipEntry.isDirectory())
			return null;

		// Starts empty so that an empty entry returns a zero-length array rather than null.
		byte[] zipFileContent = new byte[0];

		byte[] buffer = new byte[BUFFER_SIZE];
		int len;

		try (BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry))) {
			while ((len = bufferedInputStream.read(buffer, 0, BUFFER_SIZE)) != -1)
				zipFileContent = concat(zipFileContent, Arrays.copyOfRange(buffer, 0, len));
		}

		return zipFileContent;
	}



	/**
	 * Concat zipFileContent side byte-arrays
	 * 
	 * @param first a first byte-array
	 * @param second a second byte-array to concat
	 * @return the concatenation
	 */
	private static byte[] concat(byte[] first, byte[] second) {
		if (first == null || second == null)
			return null;

		// copyOf pads with zeros up to the combined length, and arraycopy then fills the tail with
		// second.
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		
		return result;
	}
}
