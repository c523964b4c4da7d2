/*
 * Installs one firmware from a base zip and an optional patch zip into the temporary install
 * directory that FirmwareInstaller.install creates before calling doInstall. For each part, the
 * code first searches the configured search paths for the zip. If the zip is not found, it
 * downloads the zip into the temporary directory and looks for it again there. The base zip is
 * extracted first, then the patch zip, both into that same directory. Progress and cancellation go
 * through the shared internalMonitor, wrapped in per-part adapters. The first non-SUCCESS code is
 * returned at once, and install's finally block removes the temporary directory.
 */
package fr.ac6.mcu.ide.utils.firmware.installer;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.Firmware.Type;
import fr.ac6.mcu.ide.utils.downloader.Downloader;
import fr.ac6.mcu.ide.utils.file.FileUtils;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinder;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinderFactory;
import fr.ac6.mcu.ide.utils.firmware.finder.packagefinder.FirmwarePackageDescription;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZip;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZipDescription;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZipRepository;
import fr.ac6.mcu.ide.utils.firmware.installer.IFirmwareInstallerMonitorAdapter.FirmwarePartNature;
import fr.ac6.mcu.ide.utils.zip.UnZipManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

public class FirmwareGenericInstaller extends FirmwareInstaller {
	
	public FirmwareGenericInstaller(Type libType) {
		super(libType);
	}
	

	@Override
	public ReturnCode doInstall(Firmware firmware) {
		ReturnCode status;		
		String firmwareBaseFile = firmware.getUrl();
		String firmwarePatchFile = firmware.getPatch();
		// getLocalZip returns null for a null name, so a firmware without a patch leaves
		// localPatchFirmwareZip null and no patch search is done.
		FirmwareZip localBaseFirmwareZip = getLocalZip(firmwareBaseFile, searchPathList, FirmwarePartNature.BASE);
		FirmwareZip localPatchFirmwareZip = getLocalZip(firmwarePatchFile, searchPathList, FirmwarePartNature.PATCH);
		
		if (localBaseFirmwareZip == null) {
			status = download(firmwareBaseFile, FirmwarePartNature.BASE);
			if (status.equals(ReturnCode.SUCCESS)) {				
				// The download went into the temporary directory, so the lookup is repeated only
				// there, using a one-element list built with an instance initializer.
				localBaseFirmwareZip = getLocalZip(firmwareBaseFile, new ArrayList<String>(){{ add(firmwareRepositoryTempInstallPath.toFile().getAbsolutePath());}}, FirmwarePartNature.BASE);
			} else {
				// An early return is safe for clean-up, because install deletes the temporary
				// directory whatever doInstall returns.
				return status;
			}			
		}
		
		// a patch firmware file might be set, but may not exist
		if ((firmwarePatchFile != null) && (localPatchFirmwareZip == null)) {
			// This runs only when a patch name is set and no local copy of that patch was found.
			status = download(firmwarePatchFile, FirmwarePartNature.PATCH);
			if (status.equals(ReturnCode.SUCCESS)) {				
				localPatchFirmwareZip = getLocalZip(firmwarePatchFile, new ArrayList<String>(){{ add(firmwareRepositoryTempInstallPath.toFile().getAbsolutePath());}}, FirmwarePartNature.PATCH);
			} else {
				return status;
			}
		}
		
		
		// The base is extracted before the patch into the same directory, and the patch is
		// extracted only if the base succeeded; unZip on a null patch returns SUCCESS.
		status = unZip(localBaseFirmwareZip, FirmwarePartNature.BASE);
		if (status.equals(ReturnCode.SUCCESS)) {
			status = unZip(localPatchFirmwareZip, FirmwarePartNature.PATCH);
			if (status.equals(ReturnCode.SUCCESS)) {
				// some firmware are provided as self-contained package under another name
				// rename any remaining installer downloaded temp dir with the expected name for this specific firmware.
				if (localPatchFirmwareZip != null) {
					Path firmwareUpdatedTempDirectory = null;
					
					FirmwareZipDescription zipDesc = localPatchFirmwareZip.getZipDescription();
					if (zipDesc != null) {
						FirmwarePackageDescription pkgDesc = zipDesc.getPackageDescription();
						if (pkgDesc != null) {
							// The expected directory name comes from the patch zip's package
							// description; without a description there is no rename.
							firmwareUpdatedTempDirectory = firmwareRepositoryTempInstallPath.resolve(pkgDesc.getFirmwareRootDirectoryName());
						}
					}
					
					if (firmwareUpdatedTempDirectory != null) {
						FirmwareFinder finder = FirmwareFinderFactory.createFirmwareFinder(libType);
						finder.setTarget(target);
						// The search is limited to the temporary directory, so getLocalDirectory
						// finds only what was just extracted.
						finder.setSearchPath(new String[] { firmwareRepositoryTempInstallPath.toFile().getAbsolutePath() });
						Path firmwareLocalTempDirectory = finder.getLocalDirectory(null);
						if (firmwareLocalTempDirectory != null) {
							try {
								// The extracted directory is renamed to the name the package
								// expects, so that the later lookup and move in install work on
								// that name.
								FileUtils.move(firmwareLocalTempDirectory.toFile(), firmwareUpdatedTempDirectory.toFile());
							} catch (IOException e) {
								e.printStackTrace();
								return ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE;
							}
						}
					}
				}
			} else {
				return status;
			}
		} else {
			return status;
		}
		
		// Cancellation is checked once after all steps, so a run that completed but was cancelled
		// still reports ERROR__ENDUSER_INTERRUPTED.
		if(internalMonitor.isCanceled()) {
			status = ReturnCode.ERROR__ENDUSER_INTERRUPTED;
		}else {
			status = ReturnCode.SUCCESS;
		}
		
		return status;
	}

	/**
	 * Looks for the zip file in each search path, stopping at the first match.
	 */
	private FirmwareZip getLocalZip(String zipFileName, List<String> searchPathList, FirmwarePartNature partNature) {
		FirmwareZip firmwareZip = null;
		if (zipFileName != null) {
			for(String searchPath:searchPathList) {
				try {
					// A new repository is scanned for each path; an IOException on one path is
					// printed and the next path is tried, and the loop stops at the first zip
					// found.
					firmwareZip = new FirmwareZipRepository(new File(searchPath).toPath(), zipFileName, new FirmwareInstallerZipFinderMonitor(internalMonitor, partNature)).getZip(zipFileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(firmwareZip != null) {
					break;
				}
			}
		}
		return firmwareZip;
	}	
	
	private ReturnCode unZip(FirmwareZip firmwareZip, FirmwarePartNature partNature) {
		ReturnCode status;
		UnZipManager unZipExec = null;
		
		// Nothing to extract when no zip is available
		if (firmwareZip == null) {
			status = ReturnCode.SUCCESS;
		} else {
			try {
				// ZipException is caught before IOException because it is a subclass, which lets
				// an unreadable archive be told apart from a file access failure.
				unZipExec = new UnZipManager(firmwareZip.getPath());
			} catch (ZipException e) {
				// may not be a valid Zip File!
				e.printStackTrace();
				return ReturnCode.ERROR__UNZIP_INCORRECT_FILE;
			} catch (IOException e) {
				e.printStackTrace();
				return ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE;
			}
			
			try {
				// The extractor reports failure with false, which maps to ERROR__UNZIP_ISSUE; an
				// IOException maps to ERROR__FILESYSTEM_ACCESS_ISSUE instead.
				if(unZipExec.extract(firmwareRepositoryTempInstallPath, true, new FirmwareInstallerUnZipTaskMonitor(internalMonitor, partNature))) {
					status = ReturnCode.SUCCESS;
				} else {
					status = ReturnCode.ERROR__UNZIP_ISSUE;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE;
			}		
		}
		return status;
	}
	
	/**
	 * Maps each Downloader code to the installer code of the same meaning; any other code becomes
	 * ERROR__INTERNAL_ISSUE.
	 */
	private ReturnCode download(String fileName, FirmwarePartNature partNature) { 			
		Downloader downloader;
		Downloader.ReturnCode downloadStatus;
		// try to download
		downloader = new Downloader(fileName, MCUIdeResources.getInstance().getListServers(), null, null);
		// The file is saved into the temporary install directory, which is the only place
		// doInstall searches after a download.
		downloadStatus = downloader.download(firmwareRepositoryTempInstallPath.toFile().getAbsolutePath(), new FirmwareInstallerDownloadTaskMonitor(internalMonitor, partNature));
		if (downloadStatus.equals(Downloader.ReturnCode.SUCCESS)) {
			return ReturnCode.SUCCESS;
		} else if (downloadStatus.equals(Downloader.ReturnCode.ERROR__DOWNLOAD_ISSUE)) {
			return ReturnCode.ERROR__DOWNLOAD_ISSUE;
		} else if (downloadStatus.equals(Downloader.ReturnCode.DOWNLOAD_INPUT_BAD_URL)) {
			return ReturnCode.DOWNLOAD_INPUT_BAD_URL;
		} else if (downloadStatus.equals(Downloader.ReturnCode.DOWNLOAD_REMOTE_HOST_ACCESS_ISSUE)) {
			return ReturnCode.DOWNLOAD_REMOTE_HOST_ACCESS_ISSUE;
		} else if (downloadStatus.equals(Downloader.ReturnCode.ERROR__ENDUSER_INTERRUPTED)) {
			return ReturnCode.ERROR__ENDUSER_INTERRUPTED;
		}else if (downloadStatus.equals(Downloader.ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE)) {
			return ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE;
		} else  {
			return ReturnCode.ERROR__INTERNAL_ISSUE;
		}
	}
}
