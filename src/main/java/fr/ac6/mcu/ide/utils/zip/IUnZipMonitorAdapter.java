package fr.ac6.mcu.ide.utils.zip;

/**
 * Monitor interface for zip extractions
 */
public interface IUnZipMonitorAdapter {

	/**
	 * Called when an extraction starts, with the number of elements to extract
	 * 
	 * @param elementCount the number of elements to extract
	 */
	public void startTask(long elementCount);


	/**
	 * Called after each element extracts
	 * 
	 * @param extractedCount the number of extracted elements
	 * @param elementCount   the number of elements to extract
	 */
	public void worked(long extractedCount, long elementCount);


	/**
	 * Called at the end of an extraction
	 */
	public void endTask();


	/**
	 * @return the monitor canceled status
	 */
	public boolean isCanceled();

}
