/*
 * Formats byte counts and per-second rates as short strings scaled by powers of 1024.
 */
package fr.ac6.mcu.ide.utils.downloader;

import java.text.DecimalFormat;

public class DownloadUtils {
	
	public static String getReadableSize(long size) {
		if(size <= 0) return "0";
		final String[] units = new String[] { "b", "Kb", "Mb", "Gb", "Tb" };
		// Whole 1024-power of size, e.g. 1536 gives 1, so the output is "1.5 Kb".
		int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
	public static String getReadableSpeed(long speed) {
		return getReadableSize(speed)+"/s";
	}
}
