/*
 * Lets a firmware zip search report to an installer monitor: the start and end of the search are
 * passed on together with the nature of the firmware part being looked for, and cancellation is
 * read from that same monitor.
 */
package fr.ac6.mcu.ide.utils.firmware.installer;

import fr.ac6.mcu.ide.utils.firmware.finder.IFirmwareFinderMonitorAdapter;

public class FirmwareInstallerZipFinderMonitor implements IFirmwareFinderMonitorAdapter {

	private FirmwareInstallerMonitor monitor;
	private IFirmwareInstallerMonitorAdapter.FirmwarePartNature partNature;

	@SuppressWarnings("unused")
	private FirmwareInstallerZipFinderMonitor() {
	}

	/**
	 * The monitor must not be null, since each method below calls it without a check.
	 */
	public FirmwareInstallerZipFinderMonitor(FirmwareInstallerMonitor monitor, IFirmwareInstallerMonitorAdapter.FirmwarePartNature partNature) {
		this.monitor = monitor;
		this.partNature = partNature;
	}

	public FirmwareInstallerMonitor getParent() {
		return monitor;
	}

	@Override
	public void startTask() {
		monitor.startFirmwareLocalZipFinderTask(partNature);
	}

	@Override
	public void endTask() {
		monitor.endFirmwareLocalZipFinderTask(partNature);
	}

	@Override
	public boolean isCanceled() {
		return monitor.isCanceled();
	}
}
