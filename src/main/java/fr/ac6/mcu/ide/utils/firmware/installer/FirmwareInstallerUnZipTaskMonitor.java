/*
 * Adapts the zip extractor's progress callbacks to the shared FirmwareInstallerMonitor, tagging
 * each with the base or patch part given at construction. Counts are in files rather than bytes,
 * and are passed on unchanged. Cancellation is polled from the same monitor.
 */
package fr.ac6.mcu.ide.utils.firmware.installer;

import fr.ac6.mcu.ide.utils.zip.IUnZipMonitorAdapter;

public class FirmwareInstallerUnZipTaskMonitor implements IUnZipMonitorAdapter {

	private FirmwareInstallerMonitor monitor;
	private IFirmwareInstallerMonitorAdapter.FirmwarePartNature partNature;
	
	
	/**
	 * The private constructor keeps an instance from being built with no monitor or part.
	 */
	@SuppressWarnings("unused")
	private FirmwareInstallerUnZipTaskMonitor() {
	}

	public FirmwareInstallerUnZipTaskMonitor(FirmwareInstallerMonitor monitor, IFirmwareInstallerMonitorAdapter.FirmwarePartNature partNature) {
		this.monitor = monitor;
		this.partNature = partNature;
	}
	
	
	public FirmwareInstallerMonitor getParent() {
		return monitor;
	}


	@Override
	public void startTask(long zipFileCount) {
		monitor.startFirmwareUnZipTask(partNature, zipFileCount);
		
	}

	@Override
	public void worked(long extractedFileCount, long totalFileCount) {
		monitor.workedFirmwareUnZipTask(partNature, extractedFileCount, totalFileCount);
		
	}

	@Override
	public void endTask() {
		monitor.endFirmwareUnZipTask(partNature);
		
	}


	@Override
	public boolean isCanceled() {
		return monitor.isCanceled();
	}


}
