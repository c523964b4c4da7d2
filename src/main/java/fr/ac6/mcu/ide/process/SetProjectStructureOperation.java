/*
 * Finishes project creation for a single application project. run reads the configuration and
 * structure wizard page choices, copies board settings into the tool-chain with
 * setToolChainOptions, and creates the src, inc and startup folders as source paths. Unless the
 * project is marked empty, a FirmwarePopulateEngine fills it, possibly creating a library project
 * kept in libProj; configureLibrarySymbols then adds the library and firmware macros, startup and
 * linker files are generated, each source folder reported by the engine is registered with
 * createSourceFolder, exclusions are set and setIndexerMode narrows indexing. An empty project
 * only gets minimal generated content.
 */
package fr.ac6.mcu.ide.process;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.CDefine;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.engine.MinimalProjectGenerator;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;
import fr.ac6.mcu.ide.process.internal.TargetLibrariesManager;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.WriteAccessException;
import org.eclipse.cdt.internal.core.pdom.indexer.IndexerPreferences;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Operation that launch the generation of the first part of the project.
 */
public class SetProjectStructureOperation implements IRunnableWithProgress {

	public static final String PATH_SEPARATOR = "/"; //$NON-NLS-1$

	/** Macro for STM32 Peripheral Driver Library */
	private static final String MACRO_STDPERIPH = "USE_STDPERIPH_DRIVER"; //$NON-NLS-1$
	/** Macro for STM32 Hardware Abstraction Layer */
	private static final String MACRO_HAL = "USE_HAL_DRIVER"; //$NON-NLS-1$
	/** Folder name for source files */
	public static final String SOURCES_DIR = "src"; //$NON-NLS-1$
	/** Folder name for include files */
	public static final String INCLUDES_DIR = "inc"; //$NON-NLS-1$
	/** Folder name for startup files */
	public static final String STARTUP_DIR = "startup"; //$NON-NLS-1$

	/** Project handle */
	private IProject project;
	/** Lib Project handle */
	private IProject libProj;
	/** Board associated with the project */
	private Board board;

	/**
	 * Constructor.
	 */
	public SetProjectStructureOperation() {
	}

	/**
	 * Run the operation
	 * 
	 * @see IRunnableWithProgress#run(IProgressMonitor)
	 */
	@Override
	public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		// Retrieve info from pages
		String projectName = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "crossProjectName"); //$NON-NLS-1$ //$NON-NLS-2$
		String prefix = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "crossCommandPrefix"); //$NON-NLS-1$ //$NON-NLS-2$
		String boardName = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "targetBoard"); //$NON-NLS-1$ //$NON-NLS-2$
		// The structure choices come from SetProjectStructureWizardPage; emptyPrj, firmImport and
		// driverLoc are dereferenced below without a null check, so these properties must be
		// present.
		String emptyPrj = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "empty"); //$NON-NLS-1$ //$NON-NLS-2$
		String firmImport = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "firmware_import"); //$NON-NLS-1$ //$NON-NLS-2$
		String driverLoc = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "driver"); //$NON-NLS-1$ //$NON-NLS-2$
		Firmware.Type libType = Firmware.Type.fromString((String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "lib_type")); //$NON-NLS-1$ //$NON-NLS-2$
		String listDrivers = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "list_drivers"); //$NON-NLS-1$ //$NON-NLS-2$
		String listUtilities = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "list_utilities"); //$NON-NLS-1$ //$NON-NLS-2$
		String firmwareLoc = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "firmwareLoc"); //$NON-NLS-1$ //$NON-NLS-2$

		// board is null when no board has that name; only the custom-board branches check for
		// that.
		board = MCUIdeResources.getInstance().getBoard(boardName);

		// getProject only returns a handle, so a project the wizard has not created yet makes the
		// operation do nothing.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (!project.exists()) {
			return;
		}
		// Must run before the linker step below, which reads the board and MCU back from the
		// default configuration's tool-chain options.
		setToolChainOptions(project);

		// The default folders are created and registered as source paths whether or not the
		// project is later populated.
		createProjectDefaultStructure(monitor);
		if ((board != null) && (board.isCustom())) {
			MinimalProjectGenerator.generateCustomBoardDefinition(project);
		}

		ArrayList<String> listAdditionals = new ArrayList<String>();
		// Drivers and utilities arrive as colon-separated names merged into one list: "a:b" gives
		// [a, b], while a value with no colon adds nothing.
		if((listDrivers != null) && (listDrivers.contains(":"))) { //$NON-NLS-1$
			List<String> listAddDrivers = Arrays.asList(listDrivers.split(":")); //$NON-NLS-1$
			if(listAddDrivers != null)
				listAdditionals.addAll(listAddDrivers);
		}
		if((listUtilities != null) && (listUtilities.contains(":"))) { //$NON-NLS-1$
			List<String> listAddUtilities = Arrays.asList(listUtilities.split(":")); //$NON-NLS-1$
			if(listAddUtilities != null)
				listAdditionals.addAll(listAddUtilities);
		}

		// If needed, import firmware from specified location
		if (firmImport.equals("true")) //$NON-NLS-1$
			TargetLibrariesManager.createFirmwareProject(firmwareLoc, board, libType, monitor);

		// Only the exact string "false" populates the project; any other value takes the
		// minimal-generation branch at the end.
		if (emptyPrj.equals("false")) { //$NON-NLS-1$
			FirmwarePopulateEngine engine = new FirmwarePopulateEngine(project, libType, listAdditionals, prefix);
			// static_lib and in_project call different engine entry points, and an empty firmware
			// location becomes null just like a missing one.
			if (driverLoc.equals("static_lib")) //$NON-NLS-1$
				engine.launch(monitor, (firmwareLoc == null) ? null : ((firmwareLoc.isEmpty()) ? null : firmwareLoc));
			if (driverLoc.equals("in_project")) //$NON-NLS-1$
				engine.launchWithinProject(monitor, (firmwareLoc == null) ? null : ((firmwareLoc.isEmpty()) ? null : firmwareLoc));

			// libProj may be null; when it is set, symbols, exclusions and the indexer mode below
			// also concern it.
			libProj = engine.getLibProject();


			// Expose fingerprint defines to indexer

			configureLibrarySymbols(project, board, libType);
			if(libProj != null)
				configureLibrarySymbols(libProj, board, libType);
			engine.setExtraSymbols(project);
			if(libProj != null)
				engine.setExtraSymbols(libProj);

			// Generate linker and startup files scripts and add them to the project
			if ((board != null) && board.isCustom()) {
				// A custom board gets a generated minimal set; otherwise a non-native firmware
				// gets incomplete-firmware files, and a linker script is generated only while
				// LinkerScript.ld is missing.
				MinimalProjectGenerator.generateCustomMinimal(project);
			} else {
				if (!engine.isNativeFirmware())
					MinimalProjectGenerator.generateIncompleteFirmwareMinimal(project);
				IFile fileLD = project.getFile("LinkerScript.ld"); //$NON-NLS-1$
				if (!fileLD.exists()) {
					// This local board shadows the field and is looked up again from the board
					// option stored by setToolChainOptions; the MCU comes the same way from the
					// mcu option, both of the default configuration.
					Board board = MCUIdeResources.getInstance().getBoard(ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getValue().toString()); //$NON-NLS-1$
					Mcu mcu = MCUIdeResources.getInstance().getMcu(ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString()); //$NON-NLS-1$
					MinimalProjectGenerator.generateLinker(project, board, mcu);
				}
			}

			// Add all source folders
			for (IFolder ifolder : FirmwarePopulateEngine.getListSourceFolder(project)) {
				// A failure for one folder is printed and the loop goes on with the next, so the
				// other folders are still registered.
				try {
					createSourceFolder(monitor, project, ifolder);
				} catch (WriteAccessException e) {
					e.printStackTrace();
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}

			// Exclusions are computed against the library project when there is one, else against
			// the project itself; a CoreException here skips the indexer and refresh steps and is
			// only printed.
			try {
				if(libProj != null)
					engine.setExcluded(project, libProj);
				else
					engine.setExcluded(project, project);
				
				// Mode 1 is the only value passed, which also turns off indexing of headers no
				// source file refers to.
				if(libProj != null)
					setIndexerMode(libProj, 1);
				else
					setIndexerMode(project, 1);
				
				// Refreshing to full depth makes resources created during population visible in
				// the workspace.
				project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				if(libProj != null)
					libProj.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());

			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		 else {
			 // Firmware import may still have run above even though the project gets only minimal
			 // content.
			 MinimalProjectGenerator.generateMinimal(project);
	     }
	}

	/**
	 * Copy the board page settings (board, MCU, cross command prefix and path) into the tool-chain
	 * options of every configuration of the new project, where the generation reads them.
	 */
	public static void setToolChainOptions(IProject project) {
		// Assumes the project has managed-build info; the library operation checks this before
		// calling, while run here does not.
		for (IConfiguration config : ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations()) {
			IToolChain toolchain = config.getToolChain();
			// Each pair maps an option-id suffix to a SetConfigWizardPage property; e.g. {"mcu",
			// "targetMcu"} sets fr.ac6.managedbuild.option.gnu.cross.mcu to the page's targetMcu
			// value.
			for (String[] option : new String[][] { { "board", "targetBoard" }, { "mcu", "targetMcu" }, { "prefix", "crossCommandPrefix" }, { "path", "crossCommandPath" } }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
				ManagedBuildManager.setOption(config, toolchain, toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross." + option[0]), //$NON-NLS-1$
						(String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", option[1])); //$NON-NLS-1$
			}
		}
		// Saved once after all configurations have been updated.
		ManagedBuildManager.saveBuildInfo(project, true);
	}

	/**
	 * Create default folders of the project (source, includes and startup).
	 */
	private void createProjectDefaultStructure(final IProgressMonitor monitor) {
		// Only folders that do not exist yet are created and registered, so an existing folder
		// keeps its current source-path state; a CoreException stops the remaining folders and is
		// only printed.
		try {
			IFolder ifolder = project.getFolder(SOURCES_DIR);
			if (!ifolder.exists()) {
				ifolder.create(true, true, monitor);
				createSourceFolder(monitor, project, ifolder);
			}
			ifolder = project.getFolder(INCLUDES_DIR);
			if (!ifolder.exists()) {
				ifolder.create(true, true, monitor);
				createSourceFolder(monitor, project, ifolder);
			}
			ifolder = project.getFolder(STARTUP_DIR);
			if (!ifolder.exists()) {
				ifolder.create(true, true, monitor);
				createSourceFolder(monitor, project, ifolder);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Add a folder to the project source paths.
	 */
	private void createSourceFolder(final IProgressMonitor monitor, final IProject projectHandle, final IFolder folder) throws CoreException, WriteAccessException {
		// A null exclusion array and zero flags make the whole folder a source root.
		ICSourceEntry newEntry = new CSourceEntry(folder, null, 0);
		// One description is updated for all configurations and saved once at the end with force
		// set to false.
		ICProjectDescription description = CCorePlugin.getDefault().getProjectDescription(projectHandle);
		ICConfigurationDescription[] configs = description.getConfigurations();

		for (int i = 0; i < configs.length; i++) {
			ICConfigurationDescription config = configs[i];
			ICSourceEntry[] entries = config.getSourceEntries();
			// The set drops duplicate entries, so registering a folder twice leaves one entry;
			// entry order is not kept.
			Set<ICSourceEntry> set = new HashSet<ICSourceEntry>();

			// With workspace paths, "/P" has one segment and is removed, while "/P/src" has two
			// and stays.
			for (int j = 0; j < entries.length; j++) {
				// Keep only entries deeper than a single segment
				if ((new Path(entries[j].getValue())).segmentCount() != 1)
					set.add(entries[j]);
			}

			set.add(newEntry);
			// The new folder entry is added to every configuration alongside the kept entries.
			config.setSourceEntries(set.toArray(new ICSourceEntry[set.size()]));
		}
		CCorePlugin.getDefault().setProjectDescription(projectHandle, description, false, monitor);
	}

	/**
	 * Configure symbols that permits to the indexer to choose which part of the library has to be parsed.
	 */
	private void configureLibrarySymbols(IProject project, ITargetPart target, Firmware.Type libType) throws InvocationTargetException {
		// The fetched description is edited for every configuration and language setting and
		// written back once at the end.
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project);
		for (ICConfigurationDescription confDes : des.getConfigurations()) {
			ICFolderDescription folderDescription = confDes.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];
				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICSettingEntry.MACRO);
				// At most one library macro: USE_STDPERIPH_DRIVER for STD_PERIPH_LIB,
				// USE_HAL_DRIVER for HAL_LIB, none for any other type.
				String libMacro = ""; //$NON-NLS-1$
				if (libType.equals(Firmware.Type.STD_PERIPH_LIB))
					libMacro = MACRO_STDPERIPH;
				if (libType.equals(Firmware.Type.HAL_LIB))
					libMacro = MACRO_HAL;
				if (!libMacro.isEmpty())
					listMacro.add(new CMacroEntry(libMacro, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY)); //$NON-NLS-1$
				// Firmware defines already named among the macros are dropped, one occurrence per
				// existing entry; e.g. defines [A, B] with A set add only B.
				ArrayList<String> listSymbols = new ArrayList<String>();
				listSymbols.addAll(getListFirmwareSymbols(target, libType));

				for (ICLanguageSettingEntry entry : listMacro) {
					listSymbols.remove(entry.getName());
				}
				for (String firmMacro : listSymbols) {
					listMacro.add(new CMacroEntry(firmMacro, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY)); //$NON-NLS-1$
				}
				lang.setSettingEntries(ICSettingEntry.MACRO, listMacro);
				// Clear the macro file entries
				lang.setSettingEntries(ICSettingEntry.MACRO_FILE, new ArrayList<ICLanguageSettingEntry>());
			}
		}
		// A save failure is wrapped in InvocationTargetException and passed on by run.
		try {
			CoreModel.getDefault().setProjectDescription(project, des, true, null);
		} catch (CoreException e) {
			throw new InvocationTargetException(e);
		}
	}

	/**
	 * Create and return a list containing the fingerprint symbols of the driver
	 * @return the list with those symbols.
	 */
	private ArrayList<String> getListFirmwareSymbols(ITargetPart target, Firmware.Type type) {
		// Collects the define value of each CDefine of the firmware matching the target and type;
		// with no matching firmware the list is empty.
		ArrayList<String> listSymbols = new ArrayList<String>();
		Firmware fw = FirmwareUtilities.getFirmware(target, type);
		if(fw != null) {
			for (CDefine cdef : fw.getListCDefines()) {
				listSymbols.add(cdef.getDefineValue());
			}
			return listSymbols;
		}
		return listSymbols;
	}
	
	/**
	 * Set the Indexer preference scope of the project
	 */
	private void setIndexerMode(IProject project, int mode) {
		IndexerPreferences.setScope(project, mode);
		// Other modes only set the scope; for mode 1 the property is read, changed and stored back
		// under the same mode.
		if(mode == 1) {
		    //Disable headers indexing without c/c++ files reference
		    Properties props = IndexerPreferences.getProperties(project);
		    props.setProperty("indexUnusedHeadersWithDefaultLang", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		    IndexerPreferences.setProperties(project, mode, props);
		}
	}
}
