package fr.ac6.mcu.ide.ui.project.registry.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Records the running instance (version, launcher, install and workspace locations) in a plain
 * properties file of the user's roaming location, where outside tools look for it to start the
 * IDE on a project or to reach its project importer.
 */
public class MCURegistry {

	public static final String REGISTRY_FILE = "registry.properties"; //$NON-NLS-1$

	/**
	 * Writes the record when it is missing or differs from this instance, or always when force is
	 * set; inBackground runs it in a system job.
	 */
	public static void installRegistry(final boolean force, boolean inBackground) {
		if (!inBackground) {
			install(force);
			return;
		}
		// A system job does not show in the progress views.
		Job job = new Job("Installing registry...") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				install(force);
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	public static File getRegistryFile() {
		return new File(MCUIdePlugin.getRoamingLocation() + File.separator + REGISTRY_FILE);
	}

	private static void install(boolean force) {
		Properties record = new Properties();
		record.setProperty("version", MCUIdePlugin.getDefault().getBundle().getVersion().toString());
		// Properties refuses null values, so a missing launcher or install location is written as
		// an empty string.
		record.setProperty("launcher", System.getProperty("eclipse.launcher", ""));
		record.setProperty("installLocation", Platform.getInstallLocation() == null ? ""
				: new File(Platform.getInstallLocation().getURL().getFile()).getAbsolutePath());
		record.setProperty("workspace", ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString());

		File registryFile = getRegistryFile();
		try {
			// Without force, a record that differs in any key, the workspace included, is
			// rewritten.
			if (!force && registryFile.isFile()) {
				Properties installed = new Properties();
				try (InputStream in = new FileInputStream(registryFile)) {
					installed.load(in);
				}
				// Properties.equals compares only entries; the header comment and date written by
				// store are not part of them.
				if (installed.equals(record)) {
					return;
				}
			}
			registryFile.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(registryFile)) {
				// store escapes backslashes and colons of Windows paths; outside readers must
				// unescape them.
				record.store(out, "Running instance");
			}
			MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", "Registry written to " + registryFile);
		} catch (IOException e) {
			// Failures are logged, not thrown, so the caller is not told.
			MCUIdePlugin.log(e);
		}
	}
}
