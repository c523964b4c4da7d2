package fr.ac6.mcu.ide.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * File helpers for firmware names, templates and project files.
 */
public class FileUtils {

	/**
	 * Return the file name of an url or path: what follows its last '/' (or '\')
	 */
	public static String getFileName(String url) {
		// lastIndexOf gives -1 when neither separator is found, so the whole string is returned;
		// "a/b\\c.zip" gives "c.zip" and a trailing separator gives "".
		return url.substring(Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\')) + 1);
	}

	/**
	 * Copy the file into a new temporary file, deleted on exit
	 * 
	 * @return the temporary copy
	 */
	public static File createTmpFile(File file) throws IOException {
		// The suffix keeps the original name, so fw.zip becomes "mcu<digits>_fw.zip".
		File tmpFile = File.createTempFile("mcu", "_" + file.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		// Deletion happens only when the JVM exits normally.
		tmpFile.deleteOnExit();
		// createTempFile already made an empty file, so the copy must replace it.
		Files.copy(file.toPath(), tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return tmpFile;
	}

	/**
	 * Copy the file at the root of the project folder, replacing one with the same name
	 */
	public static void copyFileIntoProject(File file, IProject project) throws IOException {
		// The copy goes through the file system, not the workspace, so callers must refresh the
		// project.
		copyFileInto(file, project.getLocation().toFile());
	}

	/**
	 * Copy the file into the directory (created when missing), replacing one with the same name
	 */
	public static void copyFileInto(File file, File directory) throws IOException {
		// A failed mkdirs is only seen through the IOException of the copy.
		directory.mkdirs();
		Files.copy(file.toPath(), new File(directory, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copy the content of the source folder (files and sub-folders) into the destination folder,
	 * one monitor work unit per file; a cancel of the monitor stops the copy
	 */
	public static void copyContentFolderInto_Monitor(File source, File destination, final IProgressMonitor monitor) throws IOException {
		final Path sourcePath = source.toPath();
		final Path destinationPath = destination.toPath();
		Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// Each directory is made before its files are visited; the source root maps to the
				// destination itself, and existing directories are no error.
				Files.createDirectories(destinationPath.resolve(sourcePath.relativize(dir)));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// Cancel is checked once per file before its copy; files already copied stay, and
				// the unchecked exception passes through walkFileTree to the caller.
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				monitor.subTask(file.getFileName().toString());
				Files.copy(file, destinationPath.resolve(sourcePath.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
				monitor.worked(1);
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
