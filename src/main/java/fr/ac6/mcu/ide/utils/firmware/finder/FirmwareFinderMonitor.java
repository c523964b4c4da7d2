package fr.ac6.mcu.ide.utils.firmware.finder;

/**
 * Internal monitor of a finder: forwards to the monitor given by the application, when any.
 */
public class FirmwareFinderMonitor implements IFirmwareFinderMonitorAdapter {

	private FirmwareFinder finder;

	public FirmwareFinderMonitor(FirmwareFinder finder) {
		this.finder = finder;
	}

	public FirmwareFinder getFirmwareFinder() {
		return finder;
	}

	@Override
	public void startTask() {
		// Without a parent monitor every call does nothing, and isCanceled reports false, so the
		// search runs to its end.
		if (finder.getParentMonitor() != null) {
			finder.getParentMonitor().startTask();
		}
	}

	@Override
	public void endTask() {
		if (finder.getParentMonitor() != null) {
			finder.getParentMonitor().endTask();
		}
	}

	@Override
	public boolean isCanceled() {
		if (finder.getParentMonitor() != null) {
			return finder.getParentMonitor().isCanceled();
		}
		return false;
	}
}
