package fr.ac6.mcu.ide.utils.firmware.finder;

/**
 * Interface to be implemented by the objects wanting to monitor a firmware search
 */
public interface IFirmwareFinderMonitorAdapter {

	/**
	 * Called when a search starts
	 */
	public void startTask();

	/**
	 * Called when a search ends
	 */
	public void endTask();

	/**
	 * @return true when the end-user asked to stop the search
	 */
	public boolean isCanceled();
}
