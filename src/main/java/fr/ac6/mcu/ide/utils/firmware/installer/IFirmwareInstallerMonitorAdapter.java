/*
 * Lists the callbacks an application gets while a firmware installs. For each part there are
 * start, worked and end calls around the local zip search, the download and the extraction. One
 * start and end pair brackets the post-install clean-up, and there is one cancellation poll.
 */
package fr.ac6.mcu.ide.utils.firmware.installer;

public interface IFirmwareInstallerMonitorAdapter {
	/**
	 * In FirmwareGenericInstaller, BASE is the firmware's url file and PATCH is its optional patch
	 * file.
	 */
	public enum FirmwarePartNature{BASE, PATCH};
	
	public void startFirmwareLocalZipFinderTask(FirmwarePartNature partNature);
	public void endFirmwareLocalZipFinderTask(FirmwarePartNature partNature);
	
	public void startFirmwareDownloadTask(FirmwarePartNature partNature, long sourceFileSize);
	public void workedFirmwareDownloadTask(FirmwarePartNature partNature, long byteCount, long totalByteCount);
	public void endFirmwareDownloadTask(FirmwarePartNature partNature);
	
	public void startFirmwareUnZipTask(FirmwarePartNature partNature, long totalFileCount);
	public void workedFirmwareUnZipTask(FirmwarePartNature partNature, long extractedFileCount, long totalFileCount);
	public void endFirmwareUnZipTask(FirmwarePartNature partNature);
	
	public void startPostInstallCleanUpTask();
	public void endPostInstallCleanUpTask();
	
	/**
	 * The task adapters poll this, and doInstall checks it once at the end to return
	 * ERROR__ENDUSER_INTERRUPTED.
	 */
	public boolean isCanceled();
}
