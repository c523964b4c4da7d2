package fr.ac6.mcu.ide.utils.firmware.finder.packagefinder;

import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Description of a firmware package: the file DESCRIPTION_FILE_NAME at the root of the package
 * folder, in properties form, naming the series (short name of the family) and the version, e.g.
 * 
 * <pre>
 * series=F4
 * version=1.4.1
 * </pre>
 */
public class FirmwarePackageDescription {

	public static final String DESCRIPTION_FILE_NAME = "package.properties";

	private static final String SERIES = "series";
	private static final String VERSION = "version";

	private String series;
	private String version;

	/**
	 * Reads the stream but leaves closing it to the caller. A missing key leaves its field null.
	 */
	public FirmwarePackageDescription(InputStream input) throws IOException {
		Properties properties = new Properties();
		properties.load(input);
		series = properties.getProperty(SERIES);
		version = properties.getProperty(VERSION);
	}

	public String getSeries() {
		return series;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * True when the package holds the firmware of this family: same series, and the latest version
	 * of the firmware (its patch version when it has a patch).
	 */
	public boolean matches(Family family, Firmware firmware) {
		// Exact string compare: "F4" must equal the family short name, and "1.4" never matches
		// "1.4.0". A null family or field never matches.
		return family != null && series != null && series.equals(family.getShortName())
				&& version != null && version.equals(firmware.getLatestVersion());
	}

	/**
	 * Name of the package folder in a repository, e.g. FW_F4_V1.4.1
	 */
	public String getFirmwareRootDirectoryName() {
		// A null field shows as "null", e.g. FW_null_V1.4.1.
		return "FW_" + series + "_V" + version;
	}
}
