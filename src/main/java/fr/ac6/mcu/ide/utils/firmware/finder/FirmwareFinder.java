package fr.ac6.mcu.ide.utils.firmware.finder;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.ui.properties.MCUFirmwareInstallPreferencePage;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class used to find a firmware lib in the local search paths
 */

public abstract class FirmwareFinder {
	protected ITargetObject target = null;
	protected Firmware.Type libType = null;
	protected List<String> searchPathList = new ArrayList<String>();

	protected boolean isUpToDate;
	protected Path localDirectory;
	protected FirmwareFinderMonitor internalMonitor;
	private IFirmwareFinderMonitorAdapter applicationMonitor;
	

	protected void init() {
		isUpToDate = false;
		localDirectory = null;
	}

	/**
	 * Searched lib in the current search paths.
	 * 
	 * @param libType
	 *            is the typed lib to be find in the search paths
	 */
	public FirmwareFinder(Firmware.Type libType) {
		this.libType = libType;
		internalMonitor = new FirmwareFinderMonitor(this);
		init();
	}

	/**
	 * Main search for firmware library. It will return a Path if it does resolve it else null.
	 * 
	 * @return the path of the package or null.
	 */
	protected abstract Path find(Firmware firmware);

	private void doFind() {
		if (target == null || libType == null) {
			setAsOutDated();
		} else {
			Firmware firmware = FirmwareUtilities.getFirmware(this.target, this.libType);
			// With no firmware of this type on the target, the finder stays outdated and
			// localDirectory stays null, so every refresh repeats the lookup.
			if(firmware==null)
				return;
			internalMonitor.startTask();
			localDirectory = find(firmware);
			internalMonitor.endTask();
			isUpToDate = true;
		}
	}

	/**
	 * Check if the finder is up to date
	 * 
	 * @param doStatusRefresh
	 *            request to perform a finder refresh if this last is outdated
	 * @return true if the finder is up to date or false if the finder is not up to date
	 */
	public boolean isUpToDate(boolean doStatusRefresh) {
		// Searches only when a refresh is asked for and the cached result is stale.
		if (doStatusRefresh && !isUpToDate) {
			doFind();
		}
		return isUpToDate;
	}

	/**
	 * Check if the finder is up to date
	 * 
	 * @return true if the finder is up to date or false if the finder is not up to date
	 */
	public boolean isUpToDate() {
		return isUpToDate(false);
	}

	/**
	 * An equal target keeps the cached result. A null, first or different target forces a new
	 * search.
	 */
	public void setTarget(ITargetObject target) {
		if (target == null) {
			setAsOutDated();
		} else if (this.target == null) {
			setAsOutDated();
		} else if (!target.equals(this.target)) {
			setAsOutDated();
		}
		this.target = target;
	}

	/**
	 * Call setTarget first, because the extra repository added below depends on the current
	 * target.
	 */
	public void setSearchPath(String[] pathList) {
		// A null list leaves the search paths empty, without the extra repositories added below.
		if (pathList == null) {
			setAsOutDated();
			searchPathList.clear();
			return;
		}
		// Only existing directories are kept. If the count is unchanged, the list is replaced only
		// when a new entry is missing from the old one. So a reorder such as [a, b] to [b, a]
		// keeps the old order and the cached result.
		List<String> searchPathList = new ArrayList<String>();
		for (String pathStr : pathList) {
			if (pathStr != null && !pathStr.isEmpty()) {
				File pathFile = new File(pathStr);
				if (pathFile.isDirectory()) {
					searchPathList.add(pathStr);
				}
			}
		}
		if (this.searchPathList.size() == searchPathList.size()) {
			List<String> diffList = new ArrayList<String>();
			diffList.addAll(searchPathList);
			diffList.removeAll(this.searchPathList);
			if (diffList.size() != 0) {
				this.searchPathList.clear();
				this.searchPathList.addAll(searchPathList);
				setAsOutDated();
			}
		} else {
			this.searchPathList.clear();
			this.searchPathList.addAll(searchPathList);
			setAsOutDated();
		}
		if (MCUIdePlugin.hasAdditional() && target instanceof Board && !((Board) target).isTested()) {
			String firmwareRepositoryBackDoor = MCUIdePlugin.getAdditionalFile() + File.separator + "firmwares";
			if (!this.searchPathList.contains(firmwareRepositoryBackDoor)) {
				// Put first so it is searched before the user paths.
				this.searchPathList.add(0, firmwareRepositoryBackDoor);
				setAsOutDated();
			}
		}
		if (MCUFirmwareInstallPreferencePage.updateCubeLinkRepositoryPaths()) {
			setAsOutDated();
			String installRepositoryDirs = MCUIdePlugin.getDefault().getPreferenceStore()
					.getString("SystemWorkbench.userFirmwareRepositoryLocations");
			if (installRepositoryDirs != null) {
				// The preference holds several directories joined by the platform path separator.
				// They are appended after the others, skipping duplicates, and are not checked to
				// be directories.
				String[] downloadRepositoryDirsArray = installRepositoryDirs.split(File.pathSeparator);
				List<String> firmwareRepositoryList = new ArrayList<String>();
				firmwareRepositoryList.addAll(Arrays.asList(downloadRepositoryDirsArray));
				// Add all download directories:
				for (String firmwareRepository : firmwareRepositoryList) {
					if (!this.searchPathList.contains(firmwareRepository)) {
						this.searchPathList.add(firmwareRepository);
					}
				}
				return;
			}
		}
	}

	public Path getLocalDirectory(IFirmwareFinderMonitorAdapter monitor) {
		// Kept for getParentMonitor while the search runs.
		this.applicationMonitor=monitor;
		if (isUpToDate(true)) {
			return localDirectory;
		}
		return null;
	}

	public void setAsOutDated() {
		init();
	}

	public Firmware.Type getLibType() {
		return libType;
	}

	public boolean isLocalDirectoryAvailable(IFirmwareFinderMonitorAdapter monitor) {
		this.applicationMonitor=monitor;
		if (isUpToDate(true)) {
			return localDirectory != null;
		}
		return false;
	}
	
	protected IFirmwareFinderMonitorAdapter getParentMonitor() {
		return this.applicationMonitor;
	}
}
