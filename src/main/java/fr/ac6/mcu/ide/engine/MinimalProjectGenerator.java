package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.IMCUIdeConstants;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Memory;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.process.internal.AddMainTemplate;
import fr.ac6.mcu.ide.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.templateengine.process.ProcessHelper;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Generates the files a project needs besides its firmware: linker script, startup code and
 * main.c, and for a custom board its definition and OpenOCD script. Existing files are kept.
 */
public class MinimalProjectGenerator {

	private static final String LINKER_SCRIPT = "LinkerScript.ld"; //$NON-NLS-1$
	private static final String STARTUP_DIR = "startup"; //$NON-NLS-1$
	private static final String MAIN_FILE = "src/main.c"; //$NON-NLS-1$
	// Templates folder of the minimal project, in the plug-in templates
	private static final String MINIMAL_TEMPLATES_DIR = "minimal"; //$NON-NLS-1$
	private static final String LINKER_TEMPLATE = "linker_template"; //$NON-NLS-1$
	private static final String STARTUP_TEMPLATE = "startup_template"; //$NON-NLS-1$

	/**
	 * Empty project: linker script, startup code and main.c
	 */
	public static void generateMinimal(IProject project) {
		// Startup code and main.c come first, then the linker script; each file already in the
		// project is kept as it is.
		generateIncompleteFirmwareMinimal(project);
		generateLinker(project, getBoard(project), getMcu(project));
	}

	/**
	 * Custom board project with firmware: its firmware has nothing for the board, so the minimal
	 * files are all generated, the linker script from the board's own memories when it has some
	 */
	public static void generateCustomMinimal(IProject project) {
		// The board memories are used by generateLinker only when the board lists some, otherwise
		// those of the MCU.
		generateMinimal(project);
	}

	/**
	 * Firmware without files for the board: startup code when the startup folder holds none, and
	 * main.c
	 */
	public static void generateIncompleteFirmwareMinimal(IProject project) {
		// startup is set to null as a flag meaning "startup code already present", so no file is
		// generated.
		IFolder startup = project.getFolder(STARTUP_DIR);
		try {
			if (startup.exists()) {
				for (IResource member : startup.members()) {
					// The check ignores case, so both .s and .S count as startup code.
					if (member.getName().toLowerCase().endsWith(".s")) { //$NON-NLS-1$
						startup = null;
						break;
					}
				}
			}
		} catch (CoreException e) {
			// A failed listing leaves the flag unset, so startup code is still generated
			// (createFile skips it if the same name exists).
			e.printStackTrace();
		}
		Mcu mcu = getMcu(project);
		// Without an MCU no startup code is written, but main.c still is.
		if (startup != null && mcu != null) {
			Map<String, String> values = new HashMap<String, String>();
			values.put("MCU", mcu.getName()); //$NON-NLS-1$
			// The template's MCU macro gets the raw MCU name, while the file name uses the
			// formatted one.
			createFile(project, STARTUP_DIR + "/startup_" + MCUIdeResources.formattedStr(mcu.getName()) + ".s", STARTUP_TEMPLATE, values); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!project.getFile(MAIN_FILE).exists()) {
			AddMainTemplate.addMain(project);
		}
	}

	/**
	 * Linker script from the memories of the board, or of the MCU when the board has none: code and
	 * constants in the first ROM, data, heap and stack in the first RAM
	 */
	public static void generateLinker(IProject project, Board board, Mcu mcu) {
		// An empty board list falls back to the MCU memories, as a missing board does.
		ArrayList<Memory> memories = (board != null && !board.getListMemories().isEmpty()) ? board.getListMemories() : mcu.getListMemories();
		StringBuilder regions = new StringBuilder();
		String rom = null, ram = null;
		for (Memory memory : memories) {
			String name = MCUIdeResources.formattedStr(memory.getName()).toUpperCase();
			// Any type other than ROM (in any case) is taken as RAM, with "xrw" attributes.
			boolean isRom = "ROM".equalsIgnoreCase(memory.getType()); //$NON-NLS-1$
			// A ROM whose formatted name is FLASH, at 0x08000000 with size 512K, gives "  FLASH
			// (rx) : ORIGIN = 0x08000000, LENGTH = 512K"; %-8s pads but never cuts.
			regions.append(String.format("  %-8s (%s) : ORIGIN = %s, LENGTH = %s%n", name, isRom ? "rx" : "xrw", memory.getAddress(), memory.getSize())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Only the first ROM and the first RAM, in list order, get the sections; later ones
			// are only declared. With none of a kind the value stays null.
			if (isRom && rom == null) {
				rom = name;
			}
			if (!isRom && ram == null) {
				ram = name;
			}
		}
		Map<String, String> values = new HashMap<String, String>();
		// A board gives "BoardName (McuName)"; without one, only the MCU name.
		values.put("TARGET", (board != null) ? board.getName() + " (" + mcu.getName() + ")" : mcu.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		values.put("MEMORIES", regions.toString()); //$NON-NLS-1$
		values.put("ROM", rom); //$NON-NLS-1$
		values.put("RAM", ram); //$NON-NLS-1$
		createFile(project, LINKER_SCRIPT, LINKER_TEMPLATE, values);
	}

	/**
	 * Custom board: its definition file and OpenOCD script go into the project
	 */
	public static void generateCustomBoardDefinition(IProject project) {
		Board board = getBoard(project);
		try {
			// Both files land at the project root, outside the workspace API, so a refresh of
			// depth one is enough to make them visible.
			FileUtils.copyFileIntoProject(board.getDefFile(), project);
			FileUtils.copyFileIntoProject(MCUIdeResources.getInstance().getOpenOCDScriptFile(project), project);
			project.refreshLocal(IResource.DEPTH_ONE, null);
		} catch (IOException | CoreException e) {
			e.printStackTrace();
		}
	}

	private static Board getBoard(IProject project) {
		return MCUIdeResources.getInstance().getBoard(getOption(project, "fr.ac6.managedbuild.option.gnu.cross.board")); //$NON-NLS-1$
	}

	private static Mcu getMcu(IProject project) {
		return MCUIdeResources.getInstance().getMcu(getOption(project, "fr.ac6.managedbuild.option.gnu.cross.mcu")); //$NON-NLS-1$
	}

	private static String getOption(IProject project, String optionId) {
		// The value comes from the default configuration's toolchain option, found by its
		// superclass id.
		return ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getToolChain().getOptionBySuperClassId(optionId).getValue().toString();
	}

	/**
	 * Writes the expanded template into the project, unless the file exists
	 */
	private static void createFile(IProject project, String path, String template, Map<String, String> values) {
		IFile file = project.getFile(path);
		// Existing files are never overwritten, so user edits survive a new generation.
		if (file.exists()) {
			return;
		}
		try {
			File templateFile = new File(MCUIdePlugin.getResourceLocation() + File.separatorChar + MCUIdeResources.TEMPLATES_DIR + File.separatorChar + MINIMAL_TEMPLATES_DIR, template);
			String contents = ProcessHelper.readFromFile(templateFile.toURI().toURL());
			// Every macro named in the template is replaced by its entry in values.
			contents = ProcessHelper.getValueAfterExpandingMacros(contents, ProcessHelper.getReplaceKeys(contents), values);
			// A missing parent such as the startup folder is created first, or create fails.
			if (!file.getParent().exists()) {
				ProcessHelper.mkdirs(project, project.getFolder(file.getParent().getProjectRelativePath()));
			}
			// Bytes use the platform default charset.
			file.create(new ByteArrayInputStream(contents.getBytes()), true, null);
		} catch (IOException | URISyntaxException e) {
			// Failures are logged and not thrown, so the caller goes on with the file missing;
			// template errors name the template, write errors the path.
			MCUIdePlugin.log(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG0 + " : " + template, e)); //$NON-NLS-1$
		} catch (CoreException e) {
			MCUIdePlugin.log(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG1 + " : " + path, e)); //$NON-NLS-1$
		}
	}
}
