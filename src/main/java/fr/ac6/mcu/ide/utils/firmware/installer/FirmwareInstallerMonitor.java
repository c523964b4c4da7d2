/*
 * Serves as the single internal monitor that each FirmwareInstaller builds in its constructor. The
 * download and unzip task adapters report into it. It forwards each callback to the application
 * monitor that install stores, read through getParentMonitor on every call rather than cached.
 * Because of this, a monitor passed to install applies to all later callbacks. When no application
 * monitor is set, each notification is dropped.
 */
package fr.ac6.mcu.ide.utils.firmware.installer;

public class FirmwareInstallerMonitor implements IFirmwareInstallerMonitorAdapter {

	/**
	 * The back-reference is used only to fetch the current application monitor.
	 */
	private FirmwareInstaller installer;
	
	@SuppressWarnings("unused")
	private FirmwareInstallerMonitor() {
		
	}

	public FirmwareInstallerMonitor(FirmwareInstaller installer) {
		this.installer = installer;
	}
	
	public FirmwareInstaller getFirmwareInstaller() {
		return installer;
	}	
	

	@Override
	public void startFirmwareLocalZipFinderTask(FirmwarePartNature partNature) {
		// Before install has stored a monitor, or if install was given null, the call does
		// nothing.
		if (installer.getParentMonitor() != null) {
			installer.getParentMonitor().startFirmwareLocalZipFinderTask(partNature);
		}
	}

	@Override
	public void endFirmwareLocalZipFinderTask(FirmwarePartNature partNature) {
		if (installer.getParentMonitor() != null) {
			installer.getParentMonitor().endFirmwareLocalZipFinderTask(partNature);
		}
	}
		
	@Override
	public void startFirmwareDownloadTask(FirmwarePartNature partNature, long sourceFileSize) {
		if (installer.getParentMonitor() != null) {
			installer.getParentMonitor().startFirmwareDownloadTask(partNature, sourceFileSize);
		}
	}

	@Override
	public void workedFirmwareDownloadTask(FirmwarePartNature partNature, long byteCount, long totalByteCount) {
		if (installer.getParentMonitor() != null) {
			installer.getParentMonitor().workedFirmwareDownloadTask(partNature, byteCount, totalByteCount);
		}
	}

	@Override
	public void endFirmwareDownloadTask(FirmwarePartNature partNature) {
		if (installer.getParentMonitor() != null) {
			installer.getParentMonitor().endFirmwareDownloadTask(partNature);
		}
	}

	@Override
	public void startFirmwareUnZipTask(FirmwarePartNature partNature, long totalFileCount) {
		if (installer.getParentMonitor() != null) {
			installer.getParentMonitor().startFirmwareUnZipTask(partNature, totalFileCount);
		}
	}

	@Override
	public void workedFirmwareUnZipTask(FirmwarePartNature partNature, long extractedFileCount, long totalFileCount) {
		if (installer.getParentMonitor() != null) {
			installer.getParentMonitor().workedFirmwareUnZipTask(partNature, extractedFileCount, totalFileCount);
		}
	}

	@Override
	public void endFirmwareUnZipTask(FirmwarePartNature partNature) {
		if (installer.getParentMonitor() != null) {
			installer.getParentMonitor().endFirmwareUnZipTask(partNature);
		}
	}

	@Override
	public void startPostInstallCleanUpTask() {
		if (installer.getParentMonitor() != null) {
			installer.getParentMonitor().startPostInstallCleanUpTask();
		}
	}
	
	@Override
	public void endPostInstallCleanUpTask() {
		if (installer.getParentMonitor() != null) {
			installer.getParentMonitor().endPostInstallCleanUpTask();
		}
	}
	@Override
	public boolean isCanceled() {
		if (installer.getParentMonitor() != null) {
			return installer.getParentMonitor().isCanceled();
		}
		// With no application monitor, cancellation can never be requested, so downloads and
		// extraction run to the end.
		return false;
	}
}
