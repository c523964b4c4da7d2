package fr.ac6.mcu.ide;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle and gives the plug-in locations
 */
public class MCUIdePlugin extends AbstractUIPlugin implements IMCUIdeConstants {

	// Bundle symbolic name
	private static final String UNIQUE_IDENTIFIER = "fr.ac6.mcu.ide"; //$NON-NLS-1$

	/**
	 * System property giving the flasher folder instead of the one shipped in the plug-in tools
	 */
	public static final String FLASHER_LOCATION_PROPERTY = "fr.ac6.mcu.ide.flasherLocation"; //$NON-NLS-1$

	// Folder of the untested boards, firmwares and firmware scripts, inside the roaming location
	private static final String ADDITIONAL_DIRECTORY = "additional"; //$NON-NLS-1$

	// The shared instance
	private static MCUIdePlugin plugin;

	public MCUIdePlugin() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getBundleFolder goes through getDefault(), so plug-in locations can be found only
		// between start and stop.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// From here on, log() drops messages, since getDefault() is null.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 */
	public static MCUIdePlugin getDefault() {
		return plugin;
	}

	public static String getUniqueIdentifier() {
		return UNIQUE_IDENTIFIER;
	}

	/**
	 * User roaming location: the roaming directory under the user home, created when missing
	 */
	public static String getRoamingLocation() {
		File roaming = new File(System.getProperty("user.home"), ROAMING_DIRECTORY); //$NON-NLS-1$
		// The mkdirs result is ignored. An existing directory and a failed creation both give the
		// path.
		roaming.mkdirs();
		return roaming.getAbsolutePath();
	}

	/**
	 * Default firmware repository, in the roaming location
	 */
	public static String getDefaultFirmwareDirectoryLocation() {
		return getRoamingLocation() + File.separatorChar + FIRMWARES_DIRECTORY;
	}

	/**
	 * Plug-in resources directory as a local folder (extracted when the plug-in is a jar)
	 */
	public static String getResourceLocation() throws URISyntaxException, IOException {
		return getBundleFolder(RESOURCES_DIRECTORY);
	}

	/**
	 * Flasher folder: the FLASHER_LOCATION_PROPERTY system property when set, else the tools
	 * flasher folder of the running OS; null when the plug-in has none
	 */
	public static String getFlasherLocation() throws URISyntaxException, IOException {
		String location = System.getProperty(FLASHER_LOCATION_PROPERTY);
		// An empty property counts as unset.
		if (location != null && !location.isEmpty()) {
			return location;
		}
		return getBundleFolder(TOOLS_DIRECTORY + File.separatorChar + getToolsOsDirectory() + File.separatorChar + "flasher"); //$NON-NLS-1$
	}

	/**
	 * Make folder shipped for the running OS, or null when the system make is used
	 */
	public static String getMakeLocation() throws URISyntaxException, IOException, InterruptedException {
		String location = getBundleFolder(TOOLS_DIRECTORY + File.separatorChar + getToolsOsDirectory() + File.separatorChar + "make"); //$NON-NLS-1$
		// Windows has no execute bit to restore. waitFor lets chmod finish before the location is
		// returned; its exit code is not checked.
		if (location != null && !Platform.getOS().equals(Platform.OS_WIN32)) {
			// Extracted files lose their execute permission
			Runtime.getRuntime().exec(new String[] { "chmod", "-R", "+x", location }).waitFor(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return location;
	}

	private static String getToolsOsDirectory() {
		// Any OS other than Windows and macOS uses the Linux tools.
		if (Platform.getOS().equals(Platform.OS_WIN32)) {
			return WINDOWS_TOOLS_DIR;
		} else if (Platform.getOS().equals(Platform.OS_MACOSX)) {
			return MAC_TOOLS_DIR;
		}
		return LINUX_TOOLS_DIR;
	}

	/**
	 * Local path of a plug-in folder, or null when the plug-in does not contain it
	 */
	private static String getBundleFolder(String relativePath) throws URISyntaxException, IOException {
		// A null result means the bundle has no such path.
		URL url = FileLocator.find(getDefault().getBundle(), new Path(relativePath), null);
		if (url == null) {
			return null;
		}
		// toFileURL extracts the folder to a local cache when the bundle is a jar, so a plain file
		// path can be given.
		return new File(URIUtil.toURI(FileLocator.toFileURL(url))).getAbsolutePath();
	}

	/**
	 * Additional directory (untested boards and their firmwares), in the roaming location
	 */
	public static File getAdditionalFile() {
		return new File(getRoamingLocation(), ADDITIONAL_DIRECTORY);
	}

	public static boolean hasAdditional() {
		// A plain file with this name does not count.
		return getAdditionalFile().isDirectory();
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// Falls back to the missing-image descriptor, so callers never get null.
		return ResourceLocator.imageDescriptorFromBundle(UNIQUE_IDENTIFIER, path).orElse(ImageDescriptor.getMissingImageDescriptor());
	}

	/**
	 * Logs the error and shows it in an error dialog
	 */
	public static void errorDialog(Shell shell, String title, String message, Throwable t) {
		IStatus status = new Status(IStatus.ERROR, UNIQUE_IDENTIFIER, message, t);
		log(status);
		ErrorDialog.openError(shell, title, message, status);
	}

	/**
	 * Prints the message when the plug-in is debugging and the given debug option is true
	 */
	public static void debugLog(String option, String message) {
		// Both the plug-in debug flag and this option must be on. The option value is compared
		// ignoring case.
		if (getDefault() != null && getDefault().isDebugging() && "true".equalsIgnoreCase(Platform.getDebugOption(option))) { //$NON-NLS-1$
			System.out.println(message);
		}
	}

	public static void log(IStatus status) {
		// Messages logged while the plug-in is not started are dropped.
		if (getDefault() != null) {
			getDefault().getLog().log(status);
		}
	}

	public static void log(Throwable t) {
		log(new Status(IStatus.ERROR, UNIQUE_IDENTIFIER, t.getMessage(), t));
	}

	public static void logException(Throwable t) {
		log(t);
	}

	public static void logInfoMessage(String message) {
		log(new Status(IStatus.INFO, UNIQUE_IDENTIFIER, message));
	}

	public static void logErrorMessage(String message) {
		log(new Status(IStatus.ERROR, UNIQUE_IDENTIFIER, message));
	}
}
