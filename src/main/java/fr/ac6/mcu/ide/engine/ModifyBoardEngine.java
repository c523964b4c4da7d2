package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.parser.TargetsParser;
import fr.ac6.mcu.ide.ui.dialogs.board.SelectBoardDialog;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.xml.sax.SAXException;

/**
 * Decides a project's board from its build option or a custom targets file, asks the user when the
 * board is incomplete, and writes the OpenOCD script into the project root.
 */
public class ModifyBoardEngine {

	private static final String CUSTOM_XML_FILENAME = "custom.xml";

	/**
	 * Check if a board has already been set in the first configuration.
	 * 
	 * @param project the selected project
	 * @return true if a board has been set, false else
	 */
	public static boolean hasExistingBoard(IProject project) {
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		for (IConfiguration config : info.getManagedProject().getConfigurations()) {
			// Returns on the first pass, so only the first configuration is checked; a project
			// with no configurations gives false.
			return hasExistingBoard(project, config);
		}
		return false;
	}

	/**
	 * Get the Mcu selected in the first configuration.
	 * 
	 * @param project the selected project
	 * @return mcu, or null if none is found
	 */
	public static Mcu getMcu(IProject project) {
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		for (IConfiguration config : info.getManagedProject().getConfigurations()) {
			// Returns on the first pass, so only the first configuration is read; with no
			// configurations the result is null.
			return getMcu(project, config);
		}
		return null;
	}

	/**
	 * Check if a board has already been set.
	 * 
	 * @param project the selected project
	 * @param config  the selected build configuration
	 * @return true if a board has been set, false else
	 */
	public static boolean hasExistingBoard(IProject project, IConfiguration config) {
		// Check configs
		if (config != null) {
			// Get tool chain
			IToolChain toolchain = config.getToolChain();

			// Get option
			IOption option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board");
			try {
				// Get board string selected
				String strValue = option.getStringValue();
				// Check if corresponding board from name is found
				Board board = MCUIdeResources.getInstance().getBoard(strValue);
				// A board name that the resources don't know counts as no board set, just like an
				// empty option.
				if (board == null)
					return false;
				return true;
			} catch (BuildException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Get selected Mcu
	 * 
	 * @param project the selected project
	 * @param config  the current configuration
	 * @return mcu
	 */
	public static Mcu getMcu(IProject project, IConfiguration config) {
		// Check configs
		if (config != null) {
			// Get tool chain
			IToolChain toolchain = config.getToolChain();

			// Get option
			IOption option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu");
			try {
				// Get MCU string selected
				String strValue = option.getStringValue();
				// Check if corresponding MCU from name is found
				Mcu mcu = MCUIdeResources.getInstance().getMcu(strValue);
				if (mcu == null)
					return null;
				return mcu;
			} catch (BuildException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Select a board to associate with the project
	 * 
	 * @param project the selected project
	 * @param shell   the shell parent
	 */
	public static void selectBoard(final IProject project, Shell shell) {
		Shell _shell = shell;
		if (_shell == null) {
			_shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		}

		boolean hasNew;
		IFile xmlFile = null;
		Board customBoard = null;
		try {
			// Look for an xml custom targets file
			for (IResource res : project.members()) {
				if (res instanceof IFile) {
					if (TargetsParser.isTargetFile(res.getLocation().toOSString())) {
						xmlFile = (IFile) res;
					}
				}
			}

		} catch (CoreException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A target file in the project takes precedence over the MCU option; a board is built from
		// the MCU only when there is no such file.
		if (xmlFile != null && xmlFile.exists()) {
			TargetsParser parser;
			try {
				parser = new TargetsParser(xmlFile.getLocation().toOSString());
				parser.parse();
				// Only the first board of the file is used; a file with no boards throws at this
				// point.
				customBoard = parser.getListBoards().get(0);
				customBoard.setCustom(true);
				// MCU ids from the file are lower-cased before being looked up in isBoardValid.
				customBoard.setMcuId(customBoard.getMcuId().toLowerCase());
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Check if an MCU has been set.
			Mcu mcu = getMcu(project);
			if (mcu != null) {
				// Create a new board
				customBoard = new Board("custom");
				customBoard.setCustom(true);
				customBoard.setMcuId(mcu.getId());
				// Debug device and interface stay empty, so isBoardValid rejects this board and
				// the dialog always opens to complete it.
				customBoard.setDbgDEV("");
				customBoard.setDbgIF("");
			}
		}

		// A null board (no target file and no MCU) also opens the dialog, with nothing filled in.
		if (!isBoardValid(customBoard)) {
			// Let the user choose or complete the board
			SelectBoardDialog dialog = new SelectBoardDialog(_shell, customBoard);
			hasNew = dialog.open();
			if (hasNew) {
				Board newBoard = dialog.getBoard();
				if (newBoard.isCustom()) {
					try {
						// Only a custom board is written to the project's targets file; a known
						// board just sets the option.
						TargetsParser.createBoard(newBoard, project.getLocation().toOSString());
						OpenOCDScriptGenerator.generate(newBoard, project.getLocation().toOSString());
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
						MCUIdePlugin.errorDialog(_shell, "Board error", "Cannot write the board file", e);
						return;
					} catch (TransformerException e) {
						e.printStackTrace();
						MCUIdePlugin.errorDialog(_shell, "Board error", "Cannot write the board file", e);
						return;
					}
				}

				// Update project configurations
				IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);

				for (IConfiguration config : info.getManagedProject().getConfigurations()) {

					// Get tool chain
					IToolChain toolchain = config.getToolChain();

					// Get option
					IOption optionBoard = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board");
					try {
						// The option is written only when it differs, so configurations already on
						// this board are left untouched.
						if (!optionBoard.getStringValue().equals(newBoard.getName())) {
							ManagedBuildManager.setOption(config, toolchain, optionBoard, newBoard.getName());
						}
					} catch (BuildException e) {
						e.printStackTrace();
					}
				}

				// The build info is saved only when the user confirmed a board.
				ManagedBuildManager.saveBuildInfo(project, true);
			}
		} else {
			// Generate script file in project root
			OpenOCDScriptGenerator.generate(customBoard, project.getLocation().toOSString());
		}

		try {
			// Refreshes the workspace so files written straight to disk, such as the targets file
			// and script, become visible.
			project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());

		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A board is valid when it has a name, debug device and debug interface, and any MCU id it
	 * carries matches a known MCU; an absent or empty MCU id is accepted.
	 */
	private static boolean isBoardValid(Board board) {
		if (board != null) {
			if (board.getMcuId() != null && !board.getMcuId().isEmpty()) {
				Mcu mcu = MCUIdeResources.getInstance().getMcuFromId(board.getMcuId());
				if (mcu == null) {
					return false;
				}
			}
			if (board.getName() == null || board.getName().isEmpty() || board.getDbgDEV() == null
					|| board.getDbgDEV().isEmpty() || board.getDbgIF() == null || board.getDbgIF().isEmpty()) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
