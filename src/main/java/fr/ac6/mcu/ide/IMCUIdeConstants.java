package fr.ac6.mcu.ide;

import java.io.File;

/**
 * Shared identifiers, directory names and user-facing error or confirmation texts; all fields are
 * implicitly public static final, so every implementor sees them unqualified.
 */
public interface IMCUIdeConstants {
	
	// Unique plugin identifier
    @SuppressWarnings("hiding")
	public static final String PLUGIN_ID = MCUIdePlugin.getUniqueIdentifier();
	
	// Plugin identificator prefix
	@SuppressWarnings("hiding")
	public static final String PREFIX = PLUGIN_ID + "."; 

	// Tools directory contains all third parties needed in order to be cross-platform (compiler ...)
	static final String TOOLS_DIRECTORY = "tools"; //$NON-NLS-1$
	
	// Resources directory contains all files needed for this plug-in to work
	static final String RESOURCES_DIRECTORY = "resources"; //$NON-NLS-1$
	
	// Firmwares directory contains all precompiled firmwares
	public static final String FIRMWARES_DIRECTORY = "firmwares"; //$NON-NLS-1$

	/**
	 * Roaming directory relative path, joined with the platform separator so it yields one nested
	 * folder on every OS.
	 */
	public static final String ROAMING_DIRECTORY = "Ac6" + File.separatorChar + "SW4STM32"; //$NON-NLS-1$ //$NON-NLS-2$
	
	// Number of threads to download firmwares 
	public static final int FIRMWARES_DOWNLOADER_THREADCOUNT = 1;
	
	// tools sub-directories
	static final String WINDOWS_TOOLS_DIR = "windows"; //$NON-NLS-1$
	/**
	 * Tools are looked up in a per-OS sub-directory of the tools directory; the three names must
	 * match the folder names on disk.
	 */
	static final String LINUX_TOOLS_DIR = "linux"; //$NON-NLS-1$
	static final String MAC_TOOLS_DIR = "mac"; //$NON-NLS-1$
	
	// Compiler folder
	static final String COMPILER_WIN_x86_DIR = WINDOWS_TOOLS_DIR + File.separatorChar + "compiler" + File.separatorChar + "bin"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
	// Flasher folder
	static final String FLASHER_WIN_x86_DIR = WINDOWS_TOOLS_DIR + File.separatorChar + "flasher"; //$NON-NLS-1$
	// Flasher files
	static final String FLASHER_WIN_x86_BIN = FLASHER_WIN_x86_DIR + File.separatorChar + "ac6_stm32flash.exe"; //$NON-NLS-1$
	/**
	 * Derived from the flasher folder, so on Windows it resolves to windows\flasher\algo.
	 */
	static final String FLASHER_ALGO_WIN_x86_DIR = FLASHER_WIN_x86_DIR + File.separatorChar + "algo"; //$NON-NLS-1$

	/**
	 * File name holding the list of locally available firmwares.
	 */
	static final String LOCAL_FIRMWARE_LIST_FILE = "local_firmwares"; //$NON-NLS-1$
	
	// OpenOCD folder
	static final String OPENOCD_DIR = "openocd"; //$NON-NLS-1$

	// Scripts for each supported platform
	static final String SCRIPTS_DIR = "scripts"; //$NON-NLS-1$

	// Scripts for OpenOCD each supported platform
	static final String OPENOCD_SCRIPTS_DIR = OPENOCD_DIR + File.separatorChar + SCRIPTS_DIR; //$NON-NLS-1$
		
	/**
	 * Default OpenOCD board scripts directory, as opposed to the ST board directory below.
	 */
	static final String OPENOCD_SCRIPTS_BOARD_DEFAULT_DIR = "board"; //$NON-NLS-1$

	static final String OPENOCD_SCRIPTS_BOARD_ST_DIR = "st_board"; //$NON-NLS-1$

	/**
	 * Each title constant below pairs with one or more MSG texts shown as the detail of the same
	 * error.
	 */
	public static final String INTERNAL_ERROR_LOADING_BOARD = "Loading board definition error"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_LOADING_ADDITIONAL_BOARD = "Loading additional board definition error";
	public final static String INTERNAL_ERROR_LOADING_BOARD_MSG = "Board definition not found"; //$NON-NLS-1$

	/**
	 * The numbered CMSIS messages distinguish not found, parse failure, bad format and invalid
	 * content.
	 */
	public static final String INTERNAL_ERROR_LOADING_CMSIS = "Loadind board cmsis error"; //$NON-NLS-1$
	public final static String INTERNAL_ERROR_LOADING_CMSIS_MSG = "Cannot load board cmsis definition"; //$NON-NLS-1$
	public final static String INTERNAL_ERROR_LOADING_CMSIS_MSG0 = "Board cmsis definition not found"; //$NON-NLS-1$
	public final static String INTERNAL_ERROR_LOADING_CMSIS_MSG1 = "Cannot parse board cmsis definition"; //$NON-NLS-1$
	public final static String INTERNAL_ERROR_LOADING_CMSIS_MSG2 = "Cmsis definition format is not correct"; //$NON-NLS-1$
	public final static String INTERNAL_ERROR_LOADING_CMSIS_MSG3 = "Cmsis definition is invalid"; //$NON-NLS-1$

	public static final String INTERNAL_ERROR_TOOLCHAIN_VALUE  = "Auto-set toolchain value error"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_TOOLCHAIN_VALUE_MSG  = "Cannot set the toolchain default options"; //$NON-NLS-1$

	public static final String INTERNAL_ERROR_MAIN_TEMPLATE = "Creating main error"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_MAIN_TEMPLATE_MSG0 = "Add Main failure: cannot read main template source"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_MAIN_TEMPLATE_MSG1 = "Add Main failure: cannot copy main template"; //$NON-NLS-1$

	public static final String INTERNAL_ERROR_SCRIPT_TEMPLATE = "Creating script error"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_SCRIPT_TEMPLATE_MSG0 = "Create script failure: cannot read script template source"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_SCRIPT_TEMPLATE_MSG1 = "Create script failure: cannot copy script template"; //$NON-NLS-1$

	public static final String INTERNAL_ERROR_MINIMAL_TEMPLATE = "Creating minimal project error"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG0 = "Create minimal project failure: cannot read template source"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG1 = "Create minimal project failure: cannot copy template"; //$NON-NLS-1$

	public static final String INTERNAL_ERROR_DOWNLOAD_FIRMWARE = "Cannot download board firmware"; //$NON-NLS-1$
	/**
	 * MSG0 covers a malformed firmware address, MSG1 a network or proxy failure.
	 */
	public final static String INTERNAL_ERROR_DOWNLOAD_FIRMWARE_MSG0 = "Downloading firmware failure: firmware url invalid"; //$NON-NLS-1$
	public final static String INTERNAL_ERROR_DOWNLOAD_FIRMWARE_MSG1 = "Downloading firmware failure: proxy configuration or firmware link down"; //$NON-NLS-1$

	public static final String INTERNAL_ERROR_EXTRACT_FIRMWARE = "Cannot extract board firmware"; //$NON-NLS-1$
	public final static String INTERNAL_ERROR_EXTRACT_FIRMWARE_MSG0 = "Extracting firmware failure: firmware archive corrupted"; //$NON-NLS-1$

	public static final String INTERNAL_ERROR_PARENT_MCU_BOARD = "Not existing MCU"; //$NON-NLS-1$
	/**
	 * Ends with a separator so the board identifier can be appended directly.
	 */
	public static final String INTERNAL_ERROR_PARENT_MCU_BOARD_MSG = "The following board has an unknown MCU : "; //$NON-NLS-1$
	
	/**
	 * Confirmation texts asked before an imported board, mcu or serie replaces one with the same
	 * id.
	 */
	public static final String INTERNAL_CONFIRM_DUPLICATED_BOARD  = "This board already exists"; //$NON-NLS-1$
	public static final String INTERNAL_CONFIRM_DUPLICATED_BOARD_MSG  = "Do you want to overwrite the board :"; //$NON-NLS-1$

	public static final String INTERNAL_CONFIRM_DUPLICATED_MCU  = "This mcu already exists"; //$NON-NLS-1$
	public static final String INTERNAL_CONFIRM_DUPLICATED_MCU_MSG  = "Do you want to overwrite the mcu :"; //$NON-NLS-1$

	public static final String INTERNAL_CONFIRM_DUPLICATED_FAMILY  = "This serie already exists"; //$NON-NLS-1$
	public static final String INTERNAL_CONFIRM_DUPLICATED_FAMILY_MSG  = "Do you want to overwrite the serie :"; //$NON-NLS-1$

}
