/*
 * Sets up a firmware library for a C project by reading the board and MCU chosen in the project's
 * default toolchain options, finding a matching firmware script, and letting that script copy
 * files either into a separate static-library project or into the project itself. The launch
 * methods fix the order of steps: createStaticLibProject must run first, because it sets
 * libProject and alreadyExists, which every later lib-project step reads. After files are copied,
 * CDT settings are rewritten: toolchain options, scanner discovery state, include paths found by
 * scanning the disk for header directories, and macros gathered from the target and its parents.
 * Static helpers find header and source directories and resolve firmware scripts up the target
 * hierarchy.
 */
package fr.ac6.mcu.ide.process.internal;

import fr.ac6.mcu.firmware.MCUFirmwarePlugin;
import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.CDefine;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.build.core.scannerconfig.CfgInfoContext;
import org.eclipse.cdt.build.core.scannerconfig.ICfgScannerConfigBuilderInfo2Set;
import org.eclipse.cdt.build.core.scannerconfig.ScannerConfigBuilder;
import org.eclipse.cdt.build.internal.core.scannerconfig.CfgDiscoveredPathManager;
import org.eclipse.cdt.build.internal.core.scannerconfig2.CfgScannerConfigProfileManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICIncludePathEntry;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;
import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollector;
import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollectorCleaner;
import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredPathInfo;
import org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredScannerInfoStore;
import org.eclipse.cdt.make.internal.core.scannerconfig2.SCProfileInstance;
import org.eclipse.cdt.make.internal.core.scannerconfig2.ScannerConfigProfileManager;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * MCU Firmware helper.
 * Simplify the populate process for every possible case 
 * (MCU, Board, lib or add lib...)
 *
 */
public class FirmwarePopulateEngine {

	/**
	 * Appended to libProjectName to form the workspace name of the library project, so a project
	 * named from board "BoardX" and a type string "T" becomes "boardx_t_lib".
	 */
	private static String LIBNAME_SUFFIX = "_lib";

	/**
	 * Separator to be used for all path
	 */
	public static final String PATH_SEPARATOR = "/";
	/**
	 * Separator used for the ids of firmware and firmware scripts
	 */
	public static final String SCRIPT_NAME_SEPARATOR = "_";


	// header files, used to find the include directories
	public static final String EXT_HEADER_FILE = ".h";
	
	// source files
	public static final String EXT_SOURCE_C_FILE = ".c";
	public static final String EXT_SOURCE_CPP_FILE = ".cpp";

	// constants
	private static final String MACRO_STDPERIPH = "USE_STDPERIPH_DRIVER";
	private static final String MACRO_HAL = "USE_HAL_DRIVER";

	private static final String FIRMWARE_SCRIPTS_DIRECTORY = "firmware_scripts";

	/**
	 * CDT variable expanded to the project's location, so include entries built with it stay
	 * relative to whichever project holds them.
	 */
	private static final String VAR_PROJECT_DIR = "${ProjDirPath}";

	/**
	 * Handle to the library project, set by createStaticLibProject even when creation fails, so
	 * later steps check exists() or the build info before using it.
	 */
	private IProject libProject;
	/**
	 * Project the wizard targets; its default configuration supplies the board and MCU, and it
	 * receives the library reference or the library files.
	 */
	private IProject parentProject;
	private Board board;
	private Mcu mcu;
	/**
	 * Toolchain prefix written into the lib project's prefix option and prepended to the
	 * specs-file discovery command.
	 */
	private String prefix;
	private String libProjectName;
	/**
	 * Firmware type used for the project name, the script lookup and the choice of driver macro.
	 */
	private Firmware.Type libType;
	/**
	 * Resolved once in the constructor; may be null when no script exists for the board or any
	 * parent, and every populate step dereferences it.
	 */
	private FirmwareScript firmwareScript;
	/**
	 * Component names passed to the script for additional library parts, project files, extra
	 * symbols and exclusions.
	 */
	private ArrayList<String> listComponents;
	/**
	 * Set to true when the library project was already in the workspace; once true it stays true
	 * for this instance, and the launch methods then skip the automatic population and base
	 * configuration.
	 */
	private boolean alreadyExists = false;

	/**
	 * Board and MCU are read from the string value of the board and MCU options of the parent's
	 * default configuration, and libProjectName is the lowercased board name joined to the type
	 * string with "_". The board option must name a known board, since its name is used right
	 * away.
	 */
	public FirmwarePopulateEngine(IProject parentProject, Firmware.Type libType, ArrayList<String> listComponents, String prefix) {

		this.parentProject = parentProject;
		board = MCUIdeResources.getInstance().getBoard(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getValue().toString());
		mcu = MCUIdeResources.getInstance().getMcu(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString());
		this.prefix = prefix;
		this.listComponents = listComponents;
		this.libType = libType;
		this.libProjectName = (board.getName() + "_" + libType.toString()).toLowerCase();

		firmwareScript = getFirmwareScript(board, this.libType);

	}
	
	/**
	 * Full flow with a separate library project: create or reuse it, fill and configure it only
	 * when new, always add the chosen components and refresh its include paths, then fill the
	 * parent project and link it to the library. CoreExceptions from configuration are printed and
	 * the flow goes on.
	 */
	public void launch(IProgressMonitor monitor, String firmwareLoc) {

		// lib Project
		createStaticLibProject(libProjectName, monitor);

		if (!alreadyExists) {
			populateAutoLib(monitor, firmwareLoc);
			try {
				addOptionsToLibProject(monitor);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}

		populateAddLib(monitor, firmwareLoc);
		try {
			addLibOptionsToLibProject(monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		populateProject(monitor, firmwareLoc);
		addOptionToParentProject(monitor);
	}

	/**
	 * Same as launch but leaves the parent's own files alone: only the library project is filled
	 * and the parent is linked to it.
	 */
	public void launchLib(IProgressMonitor monitor, String firmwareLoc) {

		// lib Project
		createStaticLibProject(libProjectName, monitor);

		if (!alreadyExists) {
			populateAutoLib(monitor, firmwareLoc);
			try {
				addOptionsToLibProject(monitor);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}

		populateAddLib(monitor, firmwareLoc);
		try {
			addLibOptionsToLibProject(monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		addOptionToParentProject(monitor);
	}
	
	/**
	 * Only the script's bare-project content is copied into the parent; no library project is
	 * created or configured.
	 */
	public void launchBareProject(IProgressMonitor monitor, String firmwareLoc) {
		populateBareProject(monitor, firmwareLoc);
	}
	
	/**
	 * Library files go straight into the parent project instead of a separate project, so only the
	 * parent's local include directories are added.
	 */
	public void launchWithinProject(IProgressMonitor monitor, String firmwareLoc) {

		populateLibIntoProject(monitor, firmwareLoc);
		populateProject(monitor, firmwareLoc);
		addOptionToFullProject(monitor);
	}
	
	/**
	 * Like launchWithinProject without the project-specific files from populateProject.
	 */
	public void launchWithinLibProject(IProgressMonitor monitor, String firmwareLoc) {
		populateLibIntoProject(monitor, firmwareLoc);
		addOptionToFullProject(monitor);
	}

	public IProject getLibProject() {
		return libProject;
	}

	/*
	 * Create Static Lib Project using CDT
	 */
	private void createStaticLibProject(String projectName, IProgressMonitor monitor) {

		// First, check if project already exists by project_Name
		libProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName+LIBNAME_SUFFIX);
		// An existing project is reused as is; only a missing one is created, through
		// TargetLibrariesManager.
		if (!libProject.exists()) {

			// Create project
			try {
				TargetLibrariesManager.createNewCDTProject(projectName+LIBNAME_SUFFIX, monitor);
			} catch (CoreException e1) {
				e1.printStackTrace();
			}
			
		}
		else {
			this.alreadyExists = true;
		}
	}

	/*
	 * Add Options to the created Project
	 */
	private void addOptionsToLibProject(IProgressMonitor monitor) throws CoreException {

		// Applies board, MCU, prefix and FPU settings to every configuration of the lib project,
		// resets and reruns scanner discovery, then adds include paths and macros. Returns quietly
		// when the project has no managed build info.
		monitor.subTask("Configure library option");

		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(libProject);
		if (buildInfo == null) {
			return;
		}
		// Retrieve list of configurations
		IConfiguration[] configs = buildInfo.getManagedProject().getConfigurations();
		// Set the toolchain options in all configurations
		for (IConfiguration config : configs) {
			// retrieve tool chain 
			IToolChain toolchain = config.getToolChain();

			// Each option is looked up by superclass id on the configuration's own toolchain, so
			// the same ids work in every configuration.
			IOption option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.prefix");
			ManagedBuildManager.setOption(config, toolchain, option, prefix);

			option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board");
			ManagedBuildManager.setOption(config, toolchain, option, board.getName());

			option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu");
			ManagedBuildManager.setOption(config, toolchain, option, mcu.getName());

			// FPU options are set only for MCUs with an FPU; the float ABI is then forced to hard,
			// otherwise both keep their existing values.
			if(mcu.hasFpu()){
				option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.fpu");
				ManagedBuildManager.setOption(config, toolchain, option, mcu.getFpuOptionValue());
				option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.floatabi");
				ManagedBuildManager.setOption(config, toolchain, option, "fr.ac6.managedbuild.option.gnu.cross.floatabi.hard");
			}

			//scanner info
			ICfgScannerConfigBuilderInfo2Set cbi = CfgScannerConfigProfileManager.getCfgScannerConfigBuildInfo(config);
			// One scanner-discovery info object per configuration context; each gets its specs
			// command fixed and its earlier discovered data wiped.
			Map<CfgInfoContext, IScannerConfigBuilderInfo2> map = cbi.getInfoMap();
			for (Iterator<CfgInfoContext> k = map.keySet().iterator(); k.hasNext();) {
				CfgInfoContext cfgInfoContext = k.next();
				IScannerConfigBuilderInfo2 bi = map.get(cfgInfoContext);

				String providerId = "specsFile";
				String runCommand = bi.getProviderRunCommand(providerId);
				// When the specs-file command lacks the prefix, it keeps only the part from its
				// last "-" onwards and puts the prefix in front; with command "x-gcc" and prefix
				// "p" the result is "p-gcc". A command without "-" just gets the prefix added.
				if (runCommand != null && !runCommand.contains(prefix)) {
					if (runCommand.contains("-")){
						runCommand = runCommand.substring(runCommand.lastIndexOf("-"));
					}
					bi.setProviderRunCommand(providerId,prefix+runCommand);
				}

				// A failed save is ignored silently here, unlike the other catch blocks that print
				// the stack trace.
				try {
					bi.save();
				} catch (CoreException e) {}

				// Storing an empty DiscoveredPathInfo, removing the cached info and letting the
				// collector delete all entries clears paths and symbols found earlier, so the
				// rerun below starts fresh.
				DiscoveredPathInfo pathInfo = new DiscoveredPathInfo(libProject);
				InfoContext infoContext = cfgInfoContext.toInfoContext();
				DiscoveredScannerInfoStore dsiStore = DiscoveredScannerInfoStore.getInstance();
				try {
					dsiStore.saveDiscoveredScannerInfoToState(libProject, infoContext, pathInfo);
				} catch (CoreException e) {
					e.printStackTrace();
				}
				CfgDiscoveredPathManager cdpManager = CfgDiscoveredPathManager.getInstance();
				cdpManager.removeDiscoveredInfo(libProject, cfgInfoContext);

				// Same object as bi, fetched again from the map; setting it to null afterwards
				// only clears the local variable.
				IScannerConfigBuilderInfo2 buildInfo2 = map.get(cfgInfoContext);
				if (buildInfo2 != null) {
					ScannerConfigProfileManager scpManager = ScannerConfigProfileManager.getInstance();
					String selectedProfileId = buildInfo2.getSelectedProfileId();

					SCProfileInstance profileInstance = scpManager.getSCProfileInstance(libProject, infoContext, selectedProfileId);
					IScannerInfoCollector collector = profileInstance.getScannerInfoCollector();
					if ((collector instanceof IScannerInfoCollectorCleaner)){
						((IScannerInfoCollectorCleaner)collector).deleteAll(libProject);
					}

					buildInfo2 = null;

				}	
			}	
		}

		// Build info is saved before discovery runs so ScannerConfigBuilder sees the new prefix
		// and options.
		ManagedBuildManager.saveBuildInfo(libProject, true);

		// Run the scanner discovery
		for (IConfiguration config : configs) {
			ScannerConfigBuilder.build(config,1, new NullProgressMonitor());
		}	

		/*
		 *  Add include paths and symbols
		 */
		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(libProject);
		// Include paths and macros are added per configuration and per language setting of the
		// root folder; nothing here checks for duplicates, which fits a freshly created project.
		for (ICConfigurationDescription conf : cdesc.getConfigurations()) {
			// Set symbols
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			// System symbols 
			ICLanguageSettingEntry[] projectDefines = getDefines(libProject).toArray(new ICLanguageSettingEntry[0]);
			//add all auto include paths 
			ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<ICIncludePathEntry>();
			for(String incl : getLibraryIncludes()){
				// Directories holding headers, relative to the lib project root, so "/inc" becomes
				// "${ProjDirPath}/inc".
				includeEntries.add(new CIncludePathEntry(VAR_PROJECT_DIR+incl, ICLanguageSettingEntry.LOCAL));
			}

			//settings for include paths and macros
			for (int i = 0; i < languageSettings.length; i++) {
				ICLanguageSetting lang = languageSettings[i];

				// add include path
	            List<ICLanguageSettingEntry> incPaths_MCU = lang.getSettingEntriesList(ICLanguageSettingEntry.INCLUDE_PATH);
	            for(ICIncludePathEntry entry : includeEntries){
	            	incPaths_MCU.add(entry);
	            }
	            lang.setSettingEntries(ICLanguageSettingEntry.INCLUDE_PATH, incPaths_MCU);

	            // Get actual list of defines 
				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICLanguageSettingEntry.MACRO);
				// Attach Defines from MCU
				for(ICLanguageSettingEntry e : projectDefines){
					listMacro.add(e);
				}
				// Attach the Library Macros
				String libMacro = "";
				// STD_PERIPH_LIB adds USE_STDPERIPH_DRIVER and HAL_LIB adds USE_HAL_DRIVER, both
				// as built-in read-only macros next to the target's defines.
				if(libType.equals(Firmware.Type.STD_PERIPH_LIB)){
					libMacro = MACRO_STDPERIPH;
				}
				if(libType.equals(Firmware.Type.HAL_LIB)){
					libMacro = MACRO_HAL;
				}
				listMacro.add(new CMacroEntry(libMacro, "", ICLanguageSettingEntry.BUILTIN | ICLanguageSettingEntry.READONLY));
				lang.setSettingEntries(ICLanguageSettingEntry.MACRO, listMacro);



				// clear the macro files
				lang.setSettingEntries(ICLanguageSettingEntry.MACRO_FILE, new ArrayList<ICLanguageSettingEntry>(0));
			}
		}
		// save setting
		CoreModel.getDefault().setProjectDescription(libProject, cdesc, true , null);
	}

	/*
	 * Get List of Symbols that MUST BE INCLUDED AS MACRO
	 */
	private ArrayList<ICLanguageSettingEntry> getDefines(IProject project) {

		// Each macro is named after a map value, that is a define's getDefineValue, with an empty
		// value; the map key is getcDefine. HashMap iteration order decides the order of the added
		// entries.
		ArrayList<ICLanguageSettingEntry> listDefines = new ArrayList<ICLanguageSettingEntry>();

		//get all define from the board or mcu and its parents
		Map<String, String> symbols = getSymbols(project);
		Iterator<Map.Entry<String, String>> iter = symbols.entrySet().iterator();
		Map.Entry<String, String> def;
		while (iter.hasNext()) {
			def = iter.next();
			listDefines.add(new CMacroEntry(def.getValue(), "", ICLanguageSettingEntry.BUILTIN | ICLanguageSettingEntry.READONLY));
		}
		return listDefines;
	}

	/**
	 * get the symbols of the project's board, or of its MCU when no board is set
	 * @param project
	 * @return
	 */
	private Map<String, String> getSymbols(IProject project) {

		// get the studied MCU define
		Map<String, String> symbolsMap = new HashMap<String, String>();
		// The board is preferred; the MCU is used only when the board option is missing or empty.
		// An empty name, or a BuildException from reading the option, gives an empty map.
		String targetName = "";
		IOption boardOption = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board");
		try {
			if (boardOption != null && !boardOption.getStringValue().isEmpty()){
				targetName = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getValue().toString();
			}
			else{
				targetName = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString();
			}
			if (!targetName.isEmpty()) {
				// getListSymbols lists parents before the target itself, so when two levels share
				// the same getcDefine key, the more specific target's value wins the put.
				for (CDefine cdef : getListSymbols(MCUIdeResources.getInstance().getTarget(targetName))){
					symbolsMap.put(cdef.getcDefine(), cdef.getDefineValue());
				}
				return symbolsMap;
			}
		} catch (BuildException e) {
			e.printStackTrace();
		}
		return symbolsMap;
	}

	/**
	 * get a given MCU/Board list of CDefines, including those of its parents
	 * @param target MCU or Board
	 * @return listSymbols
	 */
	private ArrayList<CDefine> getListSymbols(ITargetPart target){
		// Recursive walk to the root of the target hierarchy; for MCU "M" with parent "P", P's
		// defines come first, then M's.
		ArrayList<CDefine> listSymbols = new ArrayList<CDefine>();
		if (target.getParent() != null){
			listSymbols.addAll(getListSymbols(target.getParent()));
		}
		listSymbols.addAll(target.getListCDefines());
		return listSymbols;
	}

	/*
	 * Add All Include paths to the created Project
	 */
	private void addLibOptionsToLibProject(IProgressMonitor monitor) throws CoreException {

		// Refreshes include paths after components were added: directories are scanned again and
		// only paths whose value is not yet present are appended, so repeated runs don't stack
		// duplicates.
		monitor.subTask("Configure library option");

		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(libProject);
		if (buildInfo == null) {
			return;
		}

		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(libProject);
		for (ICConfigurationDescription conf : cdesc.getConfigurations()){

			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();

			//add all auto include paths 
			for(int i = 0; i < languageSettings.length; i++) {
				ICLanguageSetting lang = languageSettings[i];

				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICLanguageSettingEntry.INCLUDE_PATH);
				ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<ICIncludePathEntry>();
				// Rebuilt for each language setting, which means the disk scan runs once per
				// setting.
				for(String incl : getLibraryIncludes()){
					includeEntries.add(new CIncludePathEntry(VAR_PROJECT_DIR+incl, ICLanguageSettingEntry.LOCAL));
				}

				for(ICIncludePathEntry entry : includeEntries){
					boolean duplicated = false;
					for(ICLanguageSettingEntry path_entry : projectIncludePaths){
						if(path_entry.getValue().equals(entry.getValue())){
							duplicated = true;
							break;
						}
					}
					if(!duplicated){
						projectIncludePaths.add(entry);
					}
				}
				lang.setSettingEntries(ICLanguageSettingEntry.INCLUDE_PATH, projectIncludePaths);
			}
		}



		// save setting
		CoreModel.getDefault().setProjectDescription(libProject, cdesc, true , null);		
	}

	/*
	 * add the options to the parent project
	 */
	private void addOptionToParentProject(IProgressMonitor monitor){

		// Does nothing when the library project was never created.
		if (libProject.exists()) {

			// parent project links to lib	
			try {
				IProjectDescription desc = parentProject.getDescription();
				IProject[] refList = desc.getReferencedProjects();
				// The library is appended at the end of the parent's referenced projects without
				// checking whether it is already listed.
				IProject[] newRefList = insertIntoArray(refList, libProject);
				desc.setReferencedProjects(newRefList);
				parentProject.setDescription(desc, monitor);

				ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(parentProject);
				for (ICConfigurationDescription conf : cdesc.getConfigurations()){

					// libs to link
					// Set Reference info
					Map<String, String> map = conf.getReferenceInfo();
					ICProjectDescription libProjDesc = CoreModel.getDefault().getProjectDescription(libProject);
					// Links each parent configuration to the lib configuration with the same name,
					// keyed by the lib project's name; the lib project must have a configuration
					// of that name.
					map.put(libProject.getName(), libProjDesc.getConfigurationByName(conf.getName()).getId());

					// add lib include 
					ICFolderDescription folderDescription = conf.getRootFolderDescription();
					ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
					//add all auto include paths 
					ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<ICIncludePathEntry>();
					for(String incl : getLibraryIncludes()){
						// Lib include paths are workspace paths, so a lib directory "/inc" becomes
						// "/boardx_t_lib/inc" for project "boardx_t_lib".
						includeEntries.add(new CIncludePathEntry("/"+libProject.getName()+incl, ICLanguageSettingEntry.VALUE_WORKSPACE_PATH));
					}

					// Header directories inside the parent itself are added too, relative to its
					// own location.
					for(String incl : getLibraryWithinProjectIncludes()){
						includeEntries.add(new CIncludePathEntry(VAR_PROJECT_DIR+incl, ICLanguageSettingEntry.LOCAL));
					}


					for(int i = 0; i < languageSettings.length; i++) {
						ICLanguageSetting lang = languageSettings[i];

						List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICLanguageSettingEntry.INCLUDE_PATH);
						for(ICIncludePathEntry entry : includeEntries){
							boolean duplicated = false;
							for(ICLanguageSettingEntry path_entry : projectIncludePaths){
								if(path_entry.getValue().equals(entry.getValue())){
									duplicated = true;
									break;
								}
							}
							if(!duplicated){
								projectIncludePaths.add(entry);
							}
						}


						lang.setSettingEntries(ICLanguageSettingEntry.INCLUDE_PATH, projectIncludePaths);
					}


					// The changed map is written back; edits to the map alone are not assumed to
					// reach the configuration.
					conf.setReferenceInfo(map);
				}

				// save these settings
				CoreModel.getDefault().setProjectDescription(parentProject, cdesc, true , null);

			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds only the parent's own header directories, deduplicated by value, to every configuration
	 * and language setting; used when the library lives inside the parent.
	 */
	private void addOptionToFullProject(IProgressMonitor monitor){
		if (parentProject.exists()) {

			try {
				ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(parentProject);
				for (ICConfigurationDescription conf : cdesc.getConfigurations()){

					// add lib include 
					ICFolderDescription folderDescription = conf.getRootFolderDescription();
					ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
					//add all auto include paths 
					ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<ICIncludePathEntry>();

					for(String incl : getLibraryWithinProjectIncludes()){
						includeEntries.add(new CIncludePathEntry(VAR_PROJECT_DIR+incl, ICLanguageSettingEntry.LOCAL));
					}


					for(int i = 0; i < languageSettings.length; i++) {
						ICLanguageSetting lang = languageSettings[i];

						List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICLanguageSettingEntry.INCLUDE_PATH);
						for(ICIncludePathEntry entry : includeEntries){
							boolean duplicated = false;
							for(ICLanguageSettingEntry path_entry : projectIncludePaths){
								if(path_entry.getValue().equals(entry.getValue())){
									duplicated = true;
									break;
								}
							}
							if(!duplicated){
								projectIncludePaths.add(entry);
							}
						}


						lang.setSettingEntries(ICLanguageSettingEntry.INCLUDE_PATH, projectIncludePaths);
					}

				}

				// save these settings
				CoreModel.getDefault().setProjectDescription(parentProject, cdesc, true , null);

			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Populate the automatic includes, source and startup
	 */
	private void populateAutoLib(IProgressMonitor monitor, String firmwareLoc){

		// When additional content exists, its "builtin" subdirectory is passed to the script as an
		// extra search location; otherwise null. With a null firmwareLoc nothing is copied.
		if(MCUIdePlugin.hasAdditional()){
			String[] additionnalLoc = new String[1];
			additionnalLoc[0] = new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath();
			if(firmwareLoc != null){
				firmwareScript.populateAutoLibrary(firmwareLoc, additionnalLoc, libProject);
			}
		}
		else{
			if(firmwareLoc != null){
				firmwareScript.populateAutoLibrary(firmwareLoc, null, libProject);
			}
		}
	}

	/*
	 * Populate additional component from the library (if any)
	 */
	private void populateAddLib(IProgressMonitor monitor, String firmwareLoc){

		// Copies the selected components into the library project; runs even when the library
		// already existed, so new components can be added to it.
		if(MCUIdePlugin.hasAdditional()){
			String[] additionnalLoc = new String[1];
			additionnalLoc[0] = new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath();
			if(firmwareLoc != null){
				firmwareScript.populateAddLibrary(firmwareLoc, additionnalLoc, listComponents, libProject);
			}
		}
		else{
			if(firmwareLoc != null){
				firmwareScript.populateAddLibrary(firmwareLoc, null, listComponents, libProject);
			}
		}

	}

	/*
	 * Populate the library into the parent project
	 */
	private void populateLibIntoProject(IProgressMonitor monitor, String firmwareLoc){
		// Sends the library files, with the selected components, into the parent project instead
		// of a lib project.
		if(MCUIdePlugin.hasAdditional()){
			String[] additionnalLoc = new String[1];
			additionnalLoc[0] = new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath();
			if(firmwareLoc != null){
				firmwareScript.populateLibrary(firmwareLoc, additionnalLoc, listComponents, parentProject);
			}
		}
		else{
			if(firmwareLoc != null){
				firmwareScript.populateLibrary(firmwareLoc, null, listComponents, parentProject);
			}
		}
	}

	/*
	 * Populate the parent project
	 */
	private void populateProject(IProgressMonitor monitor, String firmwareLoc){
		// Copies the project-level files for the selected components into the parent project.
		if(MCUIdePlugin.hasAdditional()){
			String[] additionnalLoc = new String[1];
			additionnalLoc[0] = new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath();
			if(firmwareLoc != null){
				firmwareScript.populateProject(firmwareLoc, additionnalLoc, listComponents, parentProject);
			}
		}
		else{
			if(firmwareLoc != null){
				firmwareScript.populateProject(firmwareLoc, null, listComponents, parentProject);
			}
		}
	}

	/*
	 * Bare Project
	 */
	private void populateBareProject(IProgressMonitor monitor, String firmwareLoc){

		// Copies only bare-project content, with no component list.
		if(MCUIdePlugin.hasAdditional()){
			String[] additionnalLoc = new String[1];
			additionnalLoc[0] = new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath();
			if(firmwareLoc != null){
				firmwareScript.populateBareProject(firmwareLoc, additionnalLoc, parentProject);
			}
		}
		else{
			if(firmwareLoc != null){
				firmwareScript.populateBareProject(firmwareLoc, null, parentProject);
			}
		}
	}

	/*
	 * return the relative paths of the include directories of the library project
	 */
	private ArrayList<String> getLibraryIncludes(){
		// Scans the lib project folder on disk, so it sees only files the populate steps have
		// already written.
		return getListIncludeRelativePath(new File(libProject.getLocation().toString()));
	}

	/*
	 * return the relative paths of the include directories of the parent project
	 */
	private ArrayList<String> getLibraryWithinProjectIncludes(){
		return getListIncludeRelativePath(new File(parentProject.getLocation().toString()));
	}

	/**
	 * Update the list of extra symbols depending on the selected firmware scripts
	 * @param project
	 */
	public void setExtraSymbols(IProject project){

		// add symbols
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project);
		// Adds the script's automatic symbols plus those of the selected components to every
		// language setting, skipping names already defined, then clears macro files and saves.
		for (ICConfigurationDescription confDes : des.getConfigurations()){

			ICFolderDescription folderDescription = confDes.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();

			for(int i = 0; i < languageSettings.length; i++) {
				ICLanguageSetting lang = languageSettings[i];

				// add symbols
				// Get actual list of defines 
				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICLanguageSettingEntry.MACRO);

				ArrayList<String> listSymbols = new ArrayList<String>();
				listSymbols.addAll(firmwareScript.getListAutoSymbols());
				listSymbols.addAll(firmwareScript.getListCompSymbols(listComponents));

				// search for the already added symbols
				for(ICLanguageSettingEntry entry : listMacro){
					// List.remove drops one matching occurrence per existing macro, so a symbol
					// already defined is not added twice.
					listSymbols.remove(entry.getName());
				}
				// add the others
				for(String libMacro : listSymbols){
					listMacro.add(new CMacroEntry(libMacro, "", ICLanguageSettingEntry.BUILTIN | ICLanguageSettingEntry.READONLY));
				}

				lang.setSettingEntries(ICLanguageSettingEntry.MACRO, listMacro);

				// clear the macro files
				lang.setSettingEntries(ICLanguageSettingEntry.MACRO_FILE, new ArrayList<ICLanguageSettingEntry>(0));
			}

		}
		try {
			CoreModel.getDefault().setProjectDescription(project, des, true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return true if the library project exists
	 */
	public boolean exists(){
		// False before createStaticLibProject has run or when the project was not created.
		if(libProject != null && libProject.exists()){
			return true;
		}
		return false;
	}

	/*
	 * Library Management
	 */

	/**
	 * 
	 * @return the path of the static library template archive
	 */
	private static String getTemplate(){
		// Builds resourceLocation/templates-dir/static_lib/template_static_lib.zip with the
		// platform separator; null when the resource location cannot be resolved.
		try {
			return new StringBuilder().append(MCUIdePlugin.getResourceLocation()).append(File.separatorChar).append(MCUIdeResources.TEMPLATES_DIR).append(File.separatorChar).append("static_lib").append(File.separatorChar).append("template_static_lib.zip").toString();

		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * add a projects into an array an return the new array
	 * @param tab
	 * @param element
	 * @return
	 */
	private static IProject[] insertIntoArray(IProject[] tab, IProject element){
		// Copies the array into one slot longer and puts the element last; an empty array gives a
		// one-element array.
		int length = tab.length;
		IProject[] dest = new IProject[length + 1];
		System.arraycopy( tab, 0, dest, 0, length );
		dest[length] = element;
		return dest;
	}

	/**
	 * Get the list of directories containing header files, searched recursively
	 * @param libFile
	 * @return
	 */
	private static ArrayList<File> getListIncludeFile(File libFile) {
		// Collects libFile once if any direct child is a .h file, then recurses into every
		// subdirectory, so a tree root/inc/a.h, root/src/b.c yields only [root/inc]. The contains
		// check stops only repeated adds of the current directory.
		ArrayList<File> listIncludes = new ArrayList<File>();
		for (File f : libFile.listFiles()) {
			if (f.isFile() && f.getName().endsWith(EXT_HEADER_FILE) && !listIncludes.contains(libFile)) {
				listIncludes.add(libFile);
			}
			if (f.isDirectory()) {
				listIncludes.addAll(getListIncludeFile(f));
			}
		}
		return listIncludes;
	}

	/**
	 * very simple method to find directories containing .c and .cpp file
	 * @param libFile
	 * @return
	 */
	private static ArrayList<File> getListSourceFolder(File libFile) {
		// Only direct child directories of libFile are candidates; each is kept when a .c or .cpp
		// file sits anywhere below it.
		ArrayList<File> listSourceFolders = new ArrayList<File>();
		for (File f : libFile.listFiles()) {
			if (f.isDirectory()){
				if (isSourceFolder(f)){
					listSourceFolders.add(f);
				}
			}
		}
		return listSourceFolders;
	}
	
	private static boolean isSourceFolder(File folder){
		if(folder.isDirectory()){
			boolean containsSrc = false;
			for(File f : folder.listFiles()){
				// Searching stops at the first source file found.
				containsSrc |= containsSourceFile(f);
				if(containsSrc){break;}
			}
			return containsSrc;
		}
		else{
			return false;
		}
	}
	
	private static boolean containsSourceFile(File file){
		// Plain files match on extension alone; directories are searched recursively and anything
		// else counts as no source.
		if(file.isFile() && (file.getName().endsWith(EXT_SOURCE_C_FILE) || file.getName().endsWith(EXT_SOURCE_CPP_FILE))){
			return true;
		}
		else if(file.isDirectory()){
			boolean containsSrc = false;
			for(File f : file.listFiles()){
				containsSrc |= containsSourceFile(f);
				if(containsSrc){break;}
			}
			return containsSrc;
		}
		else{
			return false;
		}
	}
	
	private static ArrayList<String> getListIncludeRelativePath(File rootFile){
		ArrayList<String> listIncludesPath = new ArrayList<String>();
		for(File f : getListIncludeFile(rootFile)){
			// Removes the root's absolute path from each directory path and turns backslashes into
			// "/", so root "/ws/p" and "/ws/p/inc" give "/inc", and the root itself gives "".
			listIncludesPath.add(f.getAbsolutePath().replace(rootFile.getAbsolutePath(), "").replace("\\", "/"));
		}
		return listIncludesPath;
	}

	public static ArrayList<IFolder> getListSourceFolder(IProject proj){
		ArrayList<IFolder> listSrcFolder = new ArrayList<IFolder>();
		// Names of top-level source directories are mapped to folders of the same name in the
		// project.
		ArrayList<File> listFiles = getListSourceFolder(new File(proj.getLocation().toOSString()));
		for(File f : listFiles){
			listSrcFolder.add(proj.getFolder(f.getName()));
		}
		return listSrcFolder;
	}

	/**
	 * Return the first firmware script found for the target and firmware type,
	 * using the latest script version of the target's firmware;
	 * if none is found for the target, its parent is searched
	 * @param target
	 * @param libType
	 * @return
	 */
	public static FirmwareScript getFirmwareScript(ITargetPart target, Firmware.Type libType){

		// A null target ends the search up the parent chain with null.
		if(target == null || libType == null){
			return null;
		}

		// get firmware for target and libType
		Firmware firmware = FirmwareUtilities.getFirmware(target, libType);
		// Version stays null when the target has no firmware of this type, and the lookup then
		// runs with a null version.
		String version = null;
		FirmwareScript fs = null;
		if(firmware != null){
			version = firmware.getFirmwareScriptLatestVersion();
		}

		// untested boards: look in the additional firmware scripts directory first
		if(target instanceof Board && !((Board) target).isTested()){
			fs = MCUFirmwarePlugin.getFirmwareScriptFrom(
				new File(MCUIdePlugin.getAdditionalFile().getAbsolutePath(), "firmware_scripts"),
					MCUIdeResources.formattedStr(target.getName()) + "_" + libType.toString(), version);
		}
		// Falls back to the plugin's own scripts under the same id and version.
		if (fs == null) {
			fs = MCUFirmwarePlugin.getFirmwareScript(
					MCUIdeResources.formattedStr(target.getName()) + "_" + libType.toString(), 
					version);
		}
		// otherwise try the parent target
		if (fs != null) {
			return fs;
		}
		else{
			// Otherwise the parent target is tried with the same type, so a board without its own
			// script can use its MCU's or an ancestor's script.
			return getFirmwareScript(target.getParent(), libType);
		}


	}

	/**
	 * return the union firmware but priority is given to the topFirmware
	 * @param topFirmware
	 * @param botFirmware
	 * @return
	 */
	private static Firmware unionFirmware(Firmware topFirmware, Firmware botFirmware){
		// Same type: a copy of botFirmware takes top's name, URL and defines when those are
		// non-empty. Different type: botFirmware is returned unchanged. With no bottom,
		// topFirmware is returned, which may be null.
		Firmware firmware = null;

		// Prints both URLs to standard output, using "" for a missing side.
		System.out.println("TOP = "+(topFirmware == null?"":topFirmware.getUrl())+ " ---> BOTTOM = "+(botFirmware == null?"":botFirmware.getUrl()));
		// do the union
		if (botFirmware != null) {
			// same type: start from the bottom firmware and override Name, Url and List from the top one
			if (topFirmware != null && topFirmware.getType().equals(botFirmware.getType())) {
				firmware = new Firmware(botFirmware);
				if (topFirmware.getName() != null && !topFirmware.getName().isEmpty()) {
					firmware.setName(topFirmware.getName());
				}
				if (topFirmware.getUrl() != null && !topFirmware.getUrl().isEmpty()) {
					firmware.setUrl(topFirmware.getUrl());
				}
				if (topFirmware.getListCDefines() != null && topFirmware.getListCDefines().size() > 0) {
					firmware.setListCDefines(topFirmware.getListCDefines());
				}
				return firmware;
			}
			else {
				// bot firmware is stronger due to type
				return botFirmware;
			}
		}
		return topFirmware;
	}

	/**
	 * get the firmware defined directly in this target
	 * @param target
	 * @param type
	 * @return
	 */
	private static Firmware getElementFirmware(ITargetPart target, Firmware.Type type){
		// Looks only at the target's own list, not its parents, and returns the first firmware of
		// the type, or null.
		if(target != null){
			for(Firmware firmware : target.getListFirmwares()){
				if(firmware.getType().equals(type)){
					return firmware;
				}
			}
		}
		return null;
	}
	
	/**
	 * Runs the full lookup, parents included, so true can come from an ancestor's script.
	 */
	public static boolean firmwareScriptExists(ITargetPart target, Firmware.Type libType){
		if (getFirmwareScript(target, libType) != null){
			return true;
		}
		return false;
	}
	
	public void setExcluded(IProject proj, IProject libProj) throws CoreException {
		// The script's map must hold entries for both projects, since each list is iterated
		// without a null check.
		Map<IProject, ArrayList<IResource>> mapExclude = firmwareScript.getExcluded(proj, libProj, listComponents);
		for(IResource resource : mapExclude.get(proj)){
			excludeBuild(resource, proj);
		}
		for(IResource resource : mapExclude.get(libProj)){
			excludeBuild(resource, libProj);
		}
	}
	
	private void excludeBuild(IResource resource, IProject project) throws CoreException {

		// Get all the configurations of this project and iterate over each one
		ICProjectDescription projectDesc = CoreModel.getDefault().getProjectDescription(project, true);

		// Each configuration gets its source entries replaced with copies that exclude the
		// resource's full path, handled as a folder or a file depending on its type.
		for (ICConfigurationDescription config : projectDesc.getConfigurations()) {

			// exclude the resource from the source entries of this configuration
			ICSourceEntry[] newEntries =
					CDataUtil.setExcluded(resource.getFullPath(),
							resource instanceof IFolder,
							true,
							config.getSourceEntries());
			config.setSourceEntries(newEntries);
		}
		// The writable description fetched above is saved back to make the exclusions take effect.
		CoreModel.getDefault().setProjectDescription(project, projectDesc);
	}
	
	public boolean isNativeFirmware(){
		// True when the script file's base name contains the board's own id, formattedStr(board
		// name) + "_" + type, which is the id looked up first for this board; a script found
		// through a parent carries the parent's name and fails unless that name also contains this
		// id.
		if (MCUIdeResources.stripExtension(firmwareScript.getFile().getName()).contains(MCUIdeResources.formattedStr(board.getName())+"_"+libType.toString())){
			return true;
		}
		return false;
	}
	
}
