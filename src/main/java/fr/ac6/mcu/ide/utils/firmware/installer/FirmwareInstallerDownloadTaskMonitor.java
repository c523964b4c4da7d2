/*
 * Adapts the downloader's progress callbacks to the shared FirmwareInstallerMonitor. Each callback
 * is tagged with the part, base or patch, fixed at construction, so the application can tell the
 * two downloads apart. Cancellation is read from the same monitor, so the downloader stops when
 * the application cancels.
 */
package fr.ac6.mcu.ide.utils.firmware.installer;

import fr.ac6.mcu.ide.utils.downloader.IDownloadTaskMonitorAdapter;

public class FirmwareInstallerDownloadTaskMonitor implements IDownloadTaskMonitorAdapter {

	private FirmwareInstallerMonitor monitor;
	private IFirmwareInstallerMonitorAdapter.FirmwarePartNature partNature;
	
	
	/**
	 * The private constructor keeps an instance from being built with no monitor.
	 */
	@SuppressWarnings("unused")
	private FirmwareInstallerDownloadTaskMonitor() {
	}

	public FirmwareInstallerDownloadTaskMonitor(FirmwareInstallerMonitor monitor, IFirmwareInstallerMonitorAdapter.FirmwarePartNature partNature) {
		this.monitor = monitor;
		this.partNature = partNature;
	}
	
	
	public FirmwareInstallerMonitor getParent() {
		return monitor;
	}

	@Override
	public void startTask(long sourceFileSize) {
		monitor.startFirmwareDownloadTask(partNature, sourceFileSize);
	}

	@Override
	public void worked(long byteCount, long totalByteCount) {
		monitor.workedFirmwareDownloadTask(partNature, byteCount, totalByteCount);
	}

	@Override
	public void endTask(boolean isSuccessful) {
		// The success flag is not forwarded; the parent is told only which part ended.
		monitor.endFirmwareDownloadTask(partNature);
		
	}


	@Override
	public boolean isCanceled() {
		return monitor.isCanceled();
	}
}
