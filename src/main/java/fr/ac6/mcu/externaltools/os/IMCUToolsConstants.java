package fr.ac6.mcu.externaltools.os;

/**
 * File names of the external tools found in the flasher location.
 */
public interface IMCUToolsConstants {

	// ST-Link flasher tool (program, erase)
	public static final String FLASHER_BIN = "stlink_flasher"; //$NON-NLS-1$

	// ST-Link reset tool
	public static final String RESET_BIN = "stlink_reset"; //$NON-NLS-1$
}
