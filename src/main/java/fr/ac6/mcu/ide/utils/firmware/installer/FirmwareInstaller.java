package fr.ac6.mcu.ide.utils.firmware.installer;

import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.Firmware.Type;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.utils.file.FileUtils;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinder;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinderFactory;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZip;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZipRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * install validates the inputs, creates a temporary directory inside the repository and runs
 * doInstall. On success it moves the result into the repository. The temporary directory is always
 * deleted afterwards.
 */
public abstract class FirmwareInstaller {
	protected static final int DOWNLOADTASK_THREAD_COUNT = 1;
	
	private static final String TEMPORARY_INSTALL_DIRECTORY_PREFIX = ".tmp_STM32FirmwareInstall_";


	// data to be set
	protected ITargetObject target = null;	
	protected Type libType = null;
	// where the firmware installer may look for already available local firmware packages
	protected List<String> searchPathList = new ArrayList<>();
	
	/**
	 * The path of the Firmware Repository to be used.
	 * Any installation attempt outside of this repository is forbidden (eg ~/STM32Cube/Repository).
	 */ 
	private Path firmwareRepositoryPath = null;
	
	/**
	 * The temporary install directory, created inside the Firmware Repository
	 * (eg ~/STM32Cube/Repository/.tmp_STM32FirmwareInstall_xxx).
	 */
	protected Path firmwareRepositoryTempInstallPath = null;
	
    /**
     * Well known Installer return codes.
     * 
     */
    public enum ReturnCode {
    	SUCCESS,
    	
    	ERROR__FIRMWARE_INPUT_BAD_REPOSITORY_PATH,
    	ERROR__FIRWARE_INPUT_BAD_DESCRIPTION,
    	ERROR__FILESYSTEM_ACCESS_ISSUE,
    	ERROR__UNZIP_ISSUE,
    	ERROR__UNZIP_INCORRECT_FILE,
    	ERROR__DOWNLOAD_ISSUE,
    	DOWNLOAD_INPUT_BAD_URL,
    	DOWNLOAD_REMOTE_HOST_ACCESS_ISSUE,
    	ERROR__ENDUSER_LICENSE_VALIDATION_LACK,
    	ERROR__ENDUSER_INTERRUPTED,
    	
    	ERROR__INTERNAL_ISSUE
    }
	
	/**
	 * Each installer gets its own monitor, which forwards events to whatever applicationMonitor
	 * install later sets.
	 */
	public FirmwareInstaller(Type libType) {		
		this.libType = libType;
		
		// for now, only one common monitor implemented, used and to be used by all Instances.
		this.internalMonitor = new FirmwareInstallerMonitor(this);

	}

	/**
	 * Utility API to install a Firmware.
	 * 
	 * <p/> 
	 * 
	 * <b>Beware that this API is notably Synchronous: it may take time before returning, depending on network delays or local storage performances.</b>
	 * 
	 */	
	public FirmwareInstaller.ReturnCode install(IFirmwareInstallerMonitorAdapter monitor) {
		ReturnCode status;
		Firmware firmware;
		
		// The repository must be set, exist and be a directory, otherwise nothing is created.
		if (firmwareRepositoryPath == null) {
			return ReturnCode.ERROR__FIRMWARE_INPUT_BAD_REPOSITORY_PATH;
		} else if (!(firmwareRepositoryPath.toFile().exists())){
			return ReturnCode.ERROR__FIRMWARE_INPUT_BAD_REPOSITORY_PATH;
		} else if (!(firmwareRepositoryPath.toFile().isDirectory())){
			return ReturnCode.ERROR__FIRMWARE_INPUT_BAD_REPOSITORY_PATH;
		}
		
		// The firmware is resolved from the target and libType, so both must be set first.
		if ((target == null) || (libType == null)) {
			return ReturnCode.ERROR__FIRWARE_INPUT_BAD_DESCRIPTION;
		} else {
			// check firmware to be processed exists 			
			firmware = FirmwareUtilities.getFirmware(target, libType);
			if (firmware == null) {
				return ReturnCode.ERROR__FIRWARE_INPUT_BAD_DESCRIPTION;
			}
		}
		
		// for end-user information, we monitor nb of big files to be downloaded, to unzip and other major steps...
		applicationMonitor = monitor;
		
		// create temp directory to store downloaded and extracted firmware.
		try {
			// The prefix gets a unique suffix, so each run works in its own directory.
			firmwareRepositoryTempInstallPath = Files.createTempDirectory(firmwareRepositoryPath, TEMPORARY_INSTALL_DIRECTORY_PREFIX);
		} catch (IOException e) {
			e.printStackTrace();
			return ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE;
		}
		// No temporary directory means there is nowhere to download or extract to.
		if (firmwareRepositoryTempInstallPath == null) {
			return ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE;
		}

		
		// Do what's to be done
		status = doInstall(firmware);

		
		// Clean up temp directory
		internalMonitor.startPostInstallCleanUpTask();
		try {
			if (status.equals(ReturnCode.SUCCESS)) {
				// Move temporary firmware install path to valid local repository'
				FirmwareFinder finder = FirmwareFinderFactory.createFirmwareFinder(libType);
				finder.setTarget(target);
				// The temporary path is listed first, so the freshly extracted directory is found
				// before any copy already in the search paths.
				List<String> extendedSearchPathList = new ArrayList<>();
				extendedSearchPathList.add(firmwareRepositoryTempInstallPath.toFile().getAbsolutePath());
				extendedSearchPathList.addAll(searchPathList);
				finder.setSearchPath(extendedSearchPathList.toArray(new String[0]));
				Path firmwareLocalTempDirectory = finder.getLocalDirectory(null);
				if (firmwareLocalTempDirectory != null) {
					Path firmwareLocalFinalDirectory = firmwareRepositoryPath.resolve(firmwareLocalTempDirectory.toFile().getName());
					
					// If the target final path already exist, search for a free one
					if ((firmwareRepositoryPath.resolve(firmwareLocalTempDirectory.toFile().getName())).toFile().exists()) {
						firmwareLocalFinalDirectory = Files.createTempDirectory(firmwareRepositoryPath, firmwareLocalTempDirectory.toFile().getName()+"__");
						FileUtils.delete(firmwareLocalFinalDirectory);
					}
					// for now, similar to move raw command line
					FileUtils.move(firmwareLocalTempDirectory.toFile(), firmwareLocalFinalDirectory.toFile());
					
					// The zips are kept in the repository only when a firmware directory was found
					// and moved. A null name is skipped.
					moveFirmwareZipFile(firmware.getUrl());
					moveFirmwareZipFile(firmware.getPatch());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A failed move turns an earlier SUCCESS into ERROR__FILESYSTEM_ACCESS_ISSUE.
			status = ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE;
		} finally {
			// in any case, any remaining temporary file should be deleted.
			try {
				// This runs on every outcome once the temporary directory exists. A failed delete
				// is only logged and leaves status unchanged.
				FileUtils.delete(firmwareRepositoryTempInstallPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		internalMonitor.endPostInstallCleanUpTask();

		return status;
	}
	
	
	/**
	 * Failures here are logged and ignored, so they never change the install status.
	 */
	private void moveFirmwareZipFile(String fileName) {
		FirmwareZip firmwareZip = null;
		
		if (fileName != null) {
			try {
				firmwareZip = new FirmwareZipRepository(firmwareRepositoryTempInstallPath, fileName, null).getZip(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (firmwareZip != null) {
			try {
				FileUtils.move(firmwareZip.getPath().toFile(), new File(firmwareRepositoryPath.toFile(), firmwareZip.getPath().toFile().getName()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	// mandatory implementation API
	protected abstract ReturnCode doInstall(Firmware firmware);
		
	protected FirmwareInstallerMonitor internalMonitor;
	
	// Monitor running firmware installer
	protected IFirmwareInstallerMonitorAdapter applicationMonitor;
	
	protected IFirmwareInstallerMonitorAdapter getParentMonitor() {
		return applicationMonitor;
	}

	public void setTarget(ITargetObject target) {
		this.target = target;
	}

	public void setSearchPath(String[] pathList) {
		// Arrays.asList gives a fixed-size list backed by the caller's array.
		this.searchPathList = Arrays.asList(pathList);
	}
	
	public void setFirmwareRepositoryPath(Path firmwareRepositoryPath) {
		this.firmwareRepositoryPath = firmwareRepositoryPath;
	}	
}
