package fr.ac6.mcu.ide;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.parser.TargetsParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * The targets database: series (families), MCUs and boards of the targets file shipped in the
 * plug-in resources, the untested boards of the additional directory (when there is one) and the
 * user's custom boards of the roaming board directory. Each of these directories holds targets
 * files (*.xml) in its BOARD_DEF_DIR folder.
 */
public class MCUIdeResources implements IMCUIdeConstants {

	// Board definitions folder, in the plug-in resources, the additional and the roaming directories
	public static final String BOARD_DEF_DIR = "board_def"; //$NON-NLS-1$
	// Project templates folder, in the plug-in resources
	public static final String TEMPLATES_DIR = "templates"; //$NON-NLS-1$
	// Targets file shipped in the plug-in resources board definitions folder
	public static final String TARGETS_FILE = "stm32targets.xml"; //$NON-NLS-1$

	/**
	 * Preference holding the firmware download servers, separated by spaces or semicolons
	 */
	public static final String PREF_FIRMWARE_SERVERS = "SystemWorkbench.firmwareServers"; //$NON-NLS-1$
	// Servers used while the preference is not set
	public static final String DEFAULT_FIRMWARE_SERVERS = "https://firmware.example.com/"; //$NON-NLS-1$

	/**
	 * Built lazily by getInstance and dropped by reload, both synchronized on the class.
	 */
	private static MCUIdeResources instance;

	private ArrayList<Family> listFamilies = new ArrayList<Family>();
	private ArrayList<Mcu> listMcus = new ArrayList<Mcu>();
	private ArrayList<Board> listBoards = new ArrayList<Board>();

	/**
	 * Loading runs under the class lock, so a second caller waits for the first load instead of
	 * starting its own.
	 */
	public static synchronized MCUIdeResources getInstance() {
		if (instance == null) {
			instance = new MCUIdeResources();
			instance.load();
		}
		return instance;
	}

	/**
	 * Drops the loaded database; the next getInstance() reads the targets files again
	 */
	public static synchronized void reload() {
		// Callers still holding the old instance keep its lists.
		instance = null;
	}

	private void load() {
		try {
			// Order matters. Shipped targets load first, then additional, then roaming, so a later
			// duplicate id can overwrite an earlier part. A failure locating the resources is
			// reported, and the other directories still load.
			loadDirectory(new File(MCUIdePlugin.getResourceLocation(), BOARD_DEF_DIR), INTERNAL_ERROR_LOADING_BOARD, true, false);
		} catch (Exception e) {
			reportError(INTERNAL_ERROR_LOADING_BOARD, INTERNAL_ERROR_LOADING_BOARD_MSG, e);
		}
		if (MCUIdePlugin.hasAdditional()) {
			// Additional boards are marked untested and not custom.
			loadDirectory(new File(MCUIdePlugin.getAdditionalFile(), BOARD_DEF_DIR), INTERNAL_ERROR_LOADING_ADDITIONAL_BOARD, false, false);
		}
		// Roaming boards are marked tested and custom.
		loadDirectory(new File(MCUIdePlugin.getRoamingLocation(), BOARD_DEF_DIR), INTERNAL_ERROR_LOADING_BOARD, true, true);

		// A board needs a known MCU
		for (Board board : new ArrayList<Board>(listBoards)) {
			if (getMcuFromId(board.getMcuId()) == null) {
				listBoards.remove(board);
				reportError(INTERNAL_ERROR_PARENT_MCU_BOARD, INTERNAL_ERROR_PARENT_MCU_BOARD_MSG + board.getId(), null);
			}
		}
	}

	/**
	 * Adds the content of every targets file of the directory; a part whose id is already known
	 * overwrites the known one once the user agrees
	 */
	private void loadDirectory(File directory, String errorTitle, boolean tested, boolean custom) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		// Files are sorted by path name, so a later file in that order overwrites an earlier one
		// with the same id.
		Arrays.sort(files);
		for (File file : files) {
			if (!file.getName().endsWith(".xml")) { //$NON-NLS-1$
				continue;
			}
			TargetsParser parser = new TargetsParser(file.getAbsolutePath());
			try {
				parser.parse();
			} catch (Exception e) {
				// A file that fails to parse is reported and skipped; the other files still load.
				reportError(errorTitle, INTERNAL_ERROR_LOADING_BOARD_MSG + " : " + file.getName(), e); //$NON-NLS-1$
				continue;
			}
			for (Family family : parser.getListFamilies()) {
				Family known = getFamilyFromId(family.getId());
				if (known == null) {
					listFamilies.add(family);
				} else if (confirm(INTERNAL_CONFIRM_DUPLICATED_FAMILY, INTERNAL_CONFIRM_DUPLICATED_FAMILY_MSG + " " + family.getId())) { //$NON-NLS-1$
					// The known object is updated in place, so references already held keep
					// pointing to it.
					known.overwrites(family);
				}
			}
			for (Mcu mcu : parser.getListMcus()) {
				Mcu known = getMcuFromId(mcu.getId());
				if (known == null) {
					listMcus.add(mcu);
				} else if (confirm(INTERNAL_CONFIRM_DUPLICATED_MCU, INTERNAL_CONFIRM_DUPLICATED_MCU_MSG + " " + mcu.getId())) { //$NON-NLS-1$
					known.overwrites(mcu);
				}
			}
			for (Board board : parser.getListBoards()) {
				// These flags come from the directory, not from the file's content.
				board.setTested(tested);
				board.setCustom(custom);
				Board known = getBoardFromId(board.getId());
				if (known == null) {
					listBoards.add(board);
				} else if (confirm(INTERNAL_CONFIRM_DUPLICATED_BOARD, INTERNAL_CONFIRM_DUPLICATED_BOARD_MSG + " " + board.getId())) { //$NON-NLS-1$
					known.overwrites(board);
				}
			}
		}
	}

	/**
	 * Logs the error, and shows it when called from the workbench UI thread
	 */
	private static void reportError(String title, String message, Exception e) {
		// Display.getCurrent() is non-null only on a UI thread. Elsewhere the error is only
		// logged.
		if (PlatformUI.isWorkbenchRunning() && Display.getCurrent() != null) {
			MCUIdePlugin.errorDialog(Display.getCurrent().getActiveShell(), title, message, e);
		} else if (e != null) {
			MCUIdePlugin.log(e);
		} else {
			MCUIdePlugin.logErrorMessage(title + " : " + message); //$NON-NLS-1$
		}
	}

	/**
	 * Asks the user from the workbench UI thread; elsewhere the answer is yes
	 */
	private static boolean confirm(String title, String message) {
		if (PlatformUI.isWorkbenchRunning() && Display.getCurrent() != null) {
			return MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), title, message);
		}
		// Without a UI thread, a duplicate always overwrites the known part.
		return true;
	}

	// ============================================================
	// Supported lists
	// ============================================================
	public ArrayList<Family> getListSupportedFamilies() {
		// The database's own list, so changes made by callers alter it.
		return listFamilies;
	}

	/**
	 * Families holding at least one MCU, directly or through their child families
	 */
	public ArrayList<Family> getListSupportedShowFamilies() {
		ArrayList<Family> list = new ArrayList<Family>();
		for (Family family : listFamilies) {
			if (!family.getChildren().isEmpty()) {
				list.add(family);
			}
		}
		return list;
	}

	public ArrayList<Mcu> getListSupportedMcus() {
		return listMcus;
	}

	public ArrayList<Board> getListSupportedBoards() {
		return listBoards;
	}

	/**
	 * Families, MCUs and boards
	 */
	public ArrayList<ITargetPart> getListSupportedTargetParts() {
		ArrayList<ITargetPart> list = new ArrayList<ITargetPart>();
		list.addAll(listFamilies);
		list.addAll(listMcus);
		list.addAll(listBoards);
		return list;
	}

	// ============================================================
	// Look-ups (null when not found)
	// ============================================================
	private static <T extends ITargetPart> T findById(List<T> list, String id) {
		for (T target : list) {
			// Every part needs an id. A null id argument matches nothing.
			if (target.getId().equals(id)) {
				return target;
			}
		}
		return null;
	}

	private static <T extends ITargetPart> T findByName(List<T> list, String name) {
		for (T target : list) {
			// Parts without a name are skipped, and the first match in list order wins.
			if (target.getName() != null && target.getName().equals(name)) {
				return target;
			}
		}
		return null;
	}

	public Family getFamilyFromId(String id) {
		return findById(listFamilies, id);
	}

	public Mcu getMcuFromId(String id) {
		return findById(listMcus, id);
	}

	public Board getBoardFromId(String id) {
		return findById(listBoards, id);
	}

	public Family getFamily(String name) {
		return findByName(listFamilies, name);
	}

	public Mcu getMcu(String name) {
		return findByName(listMcus, name);
	}

	public Board getBoard(String name) {
		return findByName(listBoards, name);
	}

	/**
	 * The board, else the MCU, else the family with this name
	 */
	public ITargetPart getTarget(String name) {
		// Boards are tried first, so a board sharing its name with an MCU hides the MCU.
		ITargetPart target = getBoard(name);
		if (target == null) {
			target = getMcu(name);
		}
		if (target == null) {
			target = getFamily(name);
		}
		return target;
	}

	// ============================================================
	// Others
	// ============================================================
	/**
	 * Firmware download servers, from the preference
	 */
	public ArrayList<String> getListServers() {
		String servers = MCUIdePlugin.getDefault().getPreferenceStore().getString(PREF_FIRMWARE_SERVERS);
		// A blank preference falls back to the default servers.
		if (servers.trim().isEmpty()) {
			servers = DEFAULT_FIRMWARE_SERVERS;
		}
		// Trimming first keeps leading blanks from giving an empty first entry: " a; b  c " gives
		// [a, b, c].
		return new ArrayList<String>(Arrays.asList(servers.trim().split("[;\\s]+"))); //$NON-NLS-1$
	}

	/**
	 * OpenOCD script of the project's custom board: "&lt;board id&gt;.cfg" in the roaming board
	 * directory OpenOCD board scripts folder
	 */
	public File getOpenOCDScriptFile(IProject project) {
		// The board is found by the name held in the default configuration's board option, while
		// the script file is named by the board id.
		Board board = getBoard(ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getToolChain()
				.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getValue().toString()); //$NON-NLS-1$
		if (board == null) {
			return null;
		}
		return new File(MCUIdePlugin.getRoamingLocation() + File.separatorChar + BOARD_DEF_DIR + File.separatorChar
				+ OPENOCD_SCRIPTS_DIR + File.separatorChar + OPENOCD_SCRIPTS_BOARD_DEFAULT_DIR, board.getId() + ".cfg"); //$NON-NLS-1$
	}

	/**
	 * Name usable in file names and for comparisons: lower case, every character other than a
	 * letter or digit replaced by '_' (e.g. "NUCLEO-F401RE" gives "nucleo_f401re")
	 */
	public static String formattedStr(String str) {
		// Non-ASCII letters are replaced too, and each character gives one '_', so "A--B" gives
		// "a__b".
		return str.toLowerCase().replaceAll("[^a-z0-9]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * File name without its last extension ("a.b.xml" gives "a.b")
	 */
	public static String stripExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// A name with no dot is returned unchanged.
		return (dot == -1) ? fileName : fileName.substring(0, dot);
	}
}
