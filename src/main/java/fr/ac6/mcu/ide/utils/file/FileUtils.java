package fr.ac6.mcu.ide.utils.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Utilities methods related to Files.
 *
 */
public class FileUtils {

	/**
	 * Get MD5 byte hash of the file content
	 * 
	 * @return {@link byte[]} that contains the MD5 byte hash of the file content
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static byte[] getMD5ByteHashCode(Path filePath) throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		
		byte[] digest = null;
		
		// The whole file is read into memory, so very large files need matching heap.
		md.update(Files.readAllBytes(filePath));
		// digest() already resets the MessageDigest; the later reset() only matters if the
		// instance were reused.
		digest = md.digest();
		md.reset();
		
		return digest;
	}
	
	/**
	 * Calculates the checksum (MD5 hash code) of provided file
	 *
	 * @return a {@link String} containing the MD5 hash code of the file
	 *
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static String getMD5CheckSum(Path filePath) throws NoSuchAlgorithmException, IOException {
		byte[] md5ByteHashCode = getMD5ByteHashCode(filePath);
		
		String md5CheckSum = "";
		String hexaStr = "";
		
		for (int i = 0; i < md5ByteHashCode.length; i++) {
			// Negative bytes give eight hex digits such as "ffffff9a"; keeping the last two gives
			// the right byte, and one-digit values are padded, so the result is always 32
			// characters.
			hexaStr = Integer.toHexString(md5ByteHashCode[i]);
					
			if (hexaStr.length() == 1) {
				md5CheckSum += "0" + hexaStr;
			} else {
				md5CheckSum += hexaStr.substring(hexaStr.length() - 2);
			}
		}
		
		return md5CheckSum;
	}
	
	/**
	 * Two null arrays, or arrays of different lengths, compare as not equal; two empty arrays
	 * compare as equal.
	 */
	public static boolean areMD5ByteHashCodeEquals(byte[] md5ByteHashCode1, byte[] md5ByteHashCode2) {
		boolean isEquals = false;
		
		if ( (md5ByteHashCode1 != null) && (md5ByteHashCode2 != null) && (md5ByteHashCode1.length == md5ByteHashCode2.length)) {
			isEquals = true;
			for(int i = 0; i < md5ByteHashCode1.length; i++) {
				isEquals = (md5ByteHashCode1[i] == md5ByteHashCode2[i]);
				
				if ( !isEquals ) {
					break;
				}
			}
		}
		
		return isEquals;
	}
	
	/**
	 * Delete the folder and all its hierarchy
	 * 
	 * @param path
	 * @throws IOException
	 */
	public static void delete(Path path) throws IOException {
		// Files are deleted as visited and each directory after its content, so it is empty when
		// removed.
		Files.walkFileTree(path, new FileVisitor<Path>() {
			
			@Override
			public FileVisitResult visitFileFailed(Path path, IOException exc)
					throws IOException {
				// Unreadable entries are skipped, but their parent directory then fails to delete
				// and throws.
				return FileVisitResult.CONTINUE;
			}
			
			@Override
			public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
					throws IOException {
				
				Files.delete(path);
				
				return FileVisitResult.CONTINUE;
			}
			
			@Override
			public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs)
					throws IOException {
				return FileVisitResult.CONTINUE;
			}
			
			@Override
			public FileVisitResult postVisitDirectory(Path path, IOException exc)
					throws IOException {
				
				Files.delete(path);
				
				return FileVisitResult.CONTINUE;
			}
			
		});
		
	}
	
	
	/**
	 * Copy the sourcePath into destination path (i.e. attach the sourcePath into destinationPath)
	 * 
	 * @param sourcePath
	 * @param destinationPath
	 * @throws IOException 
	 */
	public static void copy(Path sourcePath, Path destinationPath) throws IOException {
		// The source keeps its own name under the destination, so copying "a" into "b" yields
		// "b/a".
		Path _destinationPath = destinationPath.resolve(sourcePath.getFileName());
		
		Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// Directories are created before their files are copied into them.
				Files.createDirectories(_destinationPath.resolve(sourcePath.relativize(dir)));
				
				return FileVisitResult.CONTINUE;
			}
			
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
									throws IOException {
					Files.copy(file,
							_destinationPath.resolve(sourcePath.relativize(file)),
							StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
					
					return FileVisitResult.CONTINUE;
			}
		});
	}
	
	
	/**
	 * Recursively retrieves the number of files & folders below a Path (the Path itself excluded)
	 * 
	 * @param path
	 * @throws IOException
	 */
	public static long getChildrenCount(Path path) throws IOException {
		// Starts at -1 because the root directory itself is counted in postVisitDirectory; a plain
		// file root gives 0.
		AtomicLong childrenCount = new AtomicLong(-1);
		
		Files.walkFileTree(path, new FileVisitor<Path>() {
			
			@Override
			public FileVisitResult visitFileFailed(Path path, IOException exc)
					throws IOException {
				
				// Unreadable entries are not counted.
				return FileVisitResult.CONTINUE;
			}
			
			@Override
			public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
					throws IOException {
				childrenCount.incrementAndGet();
				return FileVisitResult.CONTINUE;
			}
			
			@Override
			public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs)
					throws IOException {
				return FileVisitResult.CONTINUE;
			}
			
			@Override
			public FileVisitResult postVisitDirectory(Path path, IOException exc)
					throws IOException {
				childrenCount.incrementAndGet();
				return FileVisitResult.CONTINUE;
			}
		});
		
		return childrenCount.get();
	}
	
	/**
	 * Provides the File from its name if present, else return null or create if required 
	 * 
	 * @param directoryName
	 * @param fileName
	 * @param doCreateIfNotExist
	 */
	public static File getFile(String directoryName, String fileName, boolean doCreateIfNotExist) {
		boolean status = true;
		File file = null;
		File dir = null;

		dir = new File(directoryName);

		if (!dir.exists()) {
			if (doCreateIfNotExist) {
				if (!dir.mkdirs()) {
					status = false;
				}				
			} else {
				status = false;
			}
		} else {
			if (!dir.isDirectory()) {
				status = false;
			}
		}

		// Returns null when the directory is missing and not created, or the path exists but is
		// not a directory.
		if (status == false) {
			return null;
		}

		file = new File(dir, fileName);

		if (!file.exists()) {
			if (doCreateIfNotExist) {
				try {
					// Returns null if another process created the file between the existence check
					// and this call.
					if (!file.createNewFile()) {
						status = false;
					}				
				} catch (IOException e) {
					status = false;

					e.printStackTrace();
				}   
			} else {
				status = false;
			}
		} else {
			// An existing directory with that name gives null, not a File.
			if (!file.isFile()) {
				status = false;
			}
		}

		if (status == false) {
			return null;
		} else {
			return file;
		}
	}

	/**
	 * Get file extension (including the dot), or an empty string if the name has none
	 * 
	 * @param file
	 */
	public static String getFileExtension(File file) {
		// A leading dot counts, so ".project" has extension ".project".
		int dotIndex = file.getName().lastIndexOf(".");
		if (dotIndex < 0) {
			return "";
		}
		return file.getName().substring(dotIndex);
	}
	
	/**
	 * Moves a file
	 *  
	 * @param oldFile
	 * @param newFile
	 * @throws IOException
	 */
	public static boolean move(File oldFile, File newFile) throws IOException {
		// A missing or null source gives false rather than an exception; errors during the move
		// itself are thrown.
		if ( (oldFile == null) || (newFile == null) || (!oldFile.exists()) ){
			return false;
		} else {
			Files.move(oldFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			
			return true;
		}
	}
}
