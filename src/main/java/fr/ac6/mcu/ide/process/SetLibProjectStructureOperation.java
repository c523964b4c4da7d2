/*
 * Finishes project creation for the library-project variant of the wizard. run reads the choices
 * stored by the configuration and library-structure wizard pages, copies the board settings into
 * the tool-chain through SetProjectStructureOperation.setToolChainOptions, and copies the
 * definition file and OpenOCD script of a custom board into the project. Unless the project is
 * marked empty, a FirmwarePopulateEngine fills it and may create a second project, kept in
 * libProj. configureLibrarySymbols then writes the library macro and the firmware's define values
 * into each project, using getListFirmwareSymbols, and both projects are refreshed.
 */
package fr.ac6.mcu.ide.process;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.CDefine;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;
import fr.ac6.mcu.ide.process.internal.TargetLibrariesManager;
import fr.ac6.mcu.ide.utils.FileUtils;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Operation that launch the generation of the first part of the project.
 */
public class SetLibProjectStructureOperation implements IRunnableWithProgress {

	public static final String PATH_SEPARATOR = "/"; //$NON-NLS-1$

	/** Macro for STM32 Peripheral Driver Library */
	private static final String MACRO_STDPERIPH = "USE_STDPERIPH_DRIVER"; //$NON-NLS-1$
	/** Macro for STM32 Hardware Abstraction Layer */
	private static final String MACRO_HAL = "USE_HAL_DRIVER"; //$NON-NLS-1$

	/** Project handle */
	private IProject project;
	/** Lib Project handle */
	private IProject libProj;
	/** Board associated with the project */
	private Board board;

	/**
	 * Constructor.
	 */
	public SetLibProjectStructureOperation() {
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
		// emptyPrj, firmImport and driverLoc are dereferenced below without a null check, so these
		// page properties must be present when run is called.
		String emptyPrj = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage", "empty"); //$NON-NLS-1$ //$NON-NLS-2$
		String firmImport = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage", "firmware_import"); //$NON-NLS-1$ //$NON-NLS-2$
		String driverLoc = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage", "driver"); //$NON-NLS-1$ //$NON-NLS-2$
		// The converted type is compared in configureLibrarySymbols against STD_PERIPH_LIB and
		// HAL_LIB to pick the library macro, and it is passed to the engine and to firmware
		// import.
		Firmware.Type libType = Firmware.Type.fromString((String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage", "lib_type")); //$NON-NLS-1$ //$NON-NLS-2$
		String listDrivers = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage", "list_drivers"); //$NON-NLS-1$ //$NON-NLS-2$
		String listUtilities = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage", "list_utilities"); //$NON-NLS-1$ //$NON-NLS-2$
		String firmwareLoc = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage", "firmwareLoc"); //$NON-NLS-1$ //$NON-NLS-2$

		// board is null when no board has that name; it is checked before the custom-board copy
		// but passed on as is to firmware import and symbol configuration.
		board = MCUIdeResources.getInstance().getBoard(boardName);

		// getProject only returns a handle, so a project the wizard has not created yet makes the
		// whole operation do nothing.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (!project.exists()) {
			return;
		}

		// setToolChainOptions reads the managed project from this build info, so the operation
		// stops when the project has none.
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null) {
			return;
		}
		// Copies the board, MCU, prefix and path choices into the tool-chain options of every
		// configuration before any files are added.
		SetProjectStructureOperation.setToolChainOptions(project);
		
		// If custom board, add the def file and openocd script file to the project
		try {
			// A copy failure below is only printed, so generation continues without the board
			// files.
			if ((board != null) && (board.isCustom())) {
				FileUtils.copyFileIntoProject(board.getDefFile(), project);
				FileUtils.copyFileIntoProject(MCUIdeResources.getInstance().getOpenOCDScriptFile(project), project);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Drivers and utilities arrive as colon-separated names and are merged into one list for
		// the engine: "a:b" gives [a, b], while a value with no colon adds nothing.
		ArrayList<String> listAdditionals = new ArrayList<String>();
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

		// Only the exact string "false" populates the project; any other value leaves it with just
		// the tool-chain settings and copied board files.
		if (emptyPrj.equals("false")) { //$NON-NLS-1$
			FirmwarePopulateEngine engine = new FirmwarePopulateEngine(project, libType, listAdditionals, prefix);
			// static_lib and in_project select different engine entry points, and an empty
			// firmware location is passed as null just like a missing one; a value matching
			// neither skips population but still runs the symbol steps below.
			if (driverLoc.equals("static_lib")) //$NON-NLS-1$
				engine.launchLib(monitor, (firmwareLoc == null) ? null : ((firmwareLoc.isEmpty()) ? null : firmwareLoc));
			if (driverLoc.equals("in_project")) //$NON-NLS-1$
				engine.launchWithinLibProject(monitor, (firmwareLoc == null) ? null : ((firmwareLoc.isEmpty()) ? null : firmwareLoc));
				

			// libProj may be null; when it is set, each following step is applied to it as well as
			// to the project.
			libProj = engine.getLibProject();


			// Expose fingerprint defines to indexer
			configureLibrarySymbols(project, board, libType);
			if(libProj != null)
				configureLibrarySymbols(libProj, board, libType);
			// Extra symbols are added only after configureLibrarySymbols has saved the library and
			// firmware macros of both projects.
			engine.setExtraSymbols(project);
			if(libProj != null)
				engine.setExtraSymbols(libProj);

			// Refreshing to full depth makes resources created during population visible in the
			// workspace; a failure is printed and ignored.
			try {
				project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				if(libProj != null)
					libProj.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Configure symbols that permits to the indexer to choose which part of the library has to be parsed.
	 */
	private void configureLibrarySymbols(IProject project, ITargetPart target, Firmware.Type libType) throws InvocationTargetException {
		// The description fetched here is edited for every configuration and language setting and
		// written back once at the end.
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project);
		for (ICConfigurationDescription confDes : des.getConfigurations()) {
			ICFolderDescription folderDescription = confDes.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];
				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICSettingEntry.MACRO);
				// At most one library macro is chosen: USE_STDPERIPH_DRIVER for STD_PERIPH_LIB,
				// USE_HAL_DRIVER for HAL_LIB, none for any other type.
				String libMacro = ""; //$NON-NLS-1$
				if (libType.equals(Firmware.Type.STD_PERIPH_LIB))
					libMacro = MACRO_STDPERIPH;
				if (libType.equals(Firmware.Type.HAL_LIB))
					libMacro = MACRO_HAL;
				if (!libMacro.isEmpty())
					listMacro.add(new CMacroEntry(libMacro, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY)); //$NON-NLS-1$
				// Firmware defines whose name already appears among the macros are dropped, one
				// occurrence per existing entry; e.g. defines [A, B] with A already set add only
				// B.
				ArrayList<String> listSymbols = new ArrayList<String>();
				listSymbols.addAll(getListFirmwareSymbols(target, libType));

				for (ICLanguageSettingEntry entry : listMacro) {
					listSymbols.remove(entry.getName());
				}
				for (String firmMacro : listSymbols) {
					listMacro.add(new CMacroEntry(firmMacro, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY)); //$NON-NLS-1$
				}
				// The merged list replaces the macro entries of this language setting; nothing is
				// stored until the description is saved below.
				lang.setSettingEntries(ICSettingEntry.MACRO, listMacro);
				// Clear the macro file entries
				lang.setSettingEntries(ICSettingEntry.MACRO_FILE, new ArrayList<ICLanguageSettingEntry>());
			}
		}
		// A save failure is wrapped in InvocationTargetException, which run passes on to its
		// caller.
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
		// Collects the define value of each CDefine of the firmware matching the target and
		// library type; when no firmware matches, the list is empty.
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
}
