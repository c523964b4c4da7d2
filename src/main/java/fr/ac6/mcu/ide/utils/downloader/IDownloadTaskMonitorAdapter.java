package fr.ac6.mcu.ide.utils.downloader;

/**
 * Interface to be implemented by the objects wanting to monitor downloading process
 *
 */
public interface IDownloadTaskMonitorAdapter {

	/**
	 * To be called when starting the download process. Provide the total size
	 * @param totalSize
	 */
	public void startTask(long totalSize);
	
	/**
	 * Called to report the progression of the download process
	 * @param byteCount
	 * @param totalSize
	 */
	public void worked(long byteCount, long totalSize);
	
	/**
	 * Called to report the end of the download process
	 * @param isSuccessful {@code true} if the download completed without error
	 */
	public void endTask(boolean isSuccessful);
	
	/**
	 * Called when checking if the solution download process has been aborted by end-user
	 */
	public boolean isCanceled();

}
