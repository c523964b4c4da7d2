/*
 * A wizard page for the CDT managed-build new-project wizard that lets the user choose no
 * firmware, the Standard Peripheral library or the HAL library for the board picked on the
 * previous page. It checks whether that firmware is present locally, offers to install it, and
 * then offers extraction, driver placement and extra driver and utility libraries. Every choice is
 * published as a string page property in MBSCustomPageManager under this page's id. createControl
 * builds the widget areas and then calls initialize; a firmware radio change runs
 * updateFirmwareSelectionControl, then updateInstallFirmwareControl, which refreshes the
 * FirmwareFinder, the option areas and the library tables before rewriting the properties. The
 * fields board, firmwareFinder and isValid are shared by all these steps, and isValid both gates
 * Finish and feeds two of the properties.
 */
package fr.ac6.mcu.ide.ui.wizards;

import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;
import fr.ac6.mcu.ide.process.internal.libraries.STM32FirmwareScriptScanner;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.ide.ui.dialogs.LicenseDialog;
import fr.ac6.mcu.ide.utils.downloader.DownloadUtils;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinder;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinderFactory;
import fr.ac6.mcu.ide.utils.firmware.finder.IFirmwareFinderMonitorAdapter;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstaller;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstallerFactory;
import fr.ac6.mcu.ide.utils.firmware.installer.IFirmwareInstallerMonitorAdapter;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.ui.wizards.CDTConfigWizardPage;
import org.eclipse.cdt.managedbuilder.ui.wizards.CfgHolder;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPage;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageData;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * "Project Structure Wizard Page" class.
 * 
 * This new wizard page let the user set the project content 
 */
public class SetProjectStructureWizardPageAbstract extends MBSCustomPage {

	/**
	 * Page name
	 */
	private String pageName;
	
	/**
	 * Element in the WizardPageProperty
	 */
	public static final String EMPTY_PROJECT = "empty";
	/**
	 * Property key whose value is "in_project" or "static_lib", written from whichever driver
	 * radio button is selected.
	 */
	public static final String DRIVER_LOC = "driver";
	/**
	 * Property key for the checked ST driver names, each followed by a colon: checking items A and
	 * B gives "A:B:", and none gives "".
	 */
	public static final String LIST_DRIVERS = "list_drivers";
	public static final String LIST_UTILITIES = "list_utilities";
	/**
	 * Property key holding "true" or "false" from the extract-in-separate-folder check box.
	 */
	public static final String FIRMWARE_EXTRACT = "firmware_import";
	/**
	 * Property key holding the toString of the selected Firmware.Type; it is written only while a
	 * firmware is selected, so only setDefaultProperties puts it back to "".
	 */
	public static final String LIBRARY_TYPE = "lib_type";
	
	/**
	 * Root of the page; getControl returns it, and exists() treats null as "controls not built
	 * yet".
	 */
	private Composite composite;
	/** The page's icons, disposed with its composite: each refresh reuses them */
	private LocalResourceManager images;

	//Composite Contents
	
	//Firmware Selection area
	private Composite firmwareSelectionArea;
	/**
	 * Radio buttons with one parent, so SWT keeps exactly one selected; getSelectedFirmwareType
	 * maps the selection to a Firmware.Type or null.
	 */
	private Button noFirmRadio;
	private Button stdPeriphRadio;
	private Button halRadio;
	
	//Firmware Install area
	private Composite firmwareInstallArea;
	private Label lFirmwareIcon; //Download icon
	private Link lFirmwareMsg; //Download message
	/**
	 * Kept so updateInstallFirmwareControl can detach the previous listener before it attaches a
	 * new one; without this, one click would open the folder once per refresh.
	 */
	private SelectionAdapter lFirmwareMsgSelectionAdapter; //Handles Open local directory !
	private Button btnInstallFirmware;
	private Link lnkFirmwareRepositoryPreference;

	//Firmware Extract/Copy options area
	//These composites are used to disable/Enable all the options
	private Composite extractModeArea;
	/**
	 * Unchecked on every refresh; enabled only when the finder reports a local firmware directory.
	 */
	private Button extractFirmCheck;
	/**
	 * Holds the populate check box plus an indented composite with the two driver radios, so a
	 * single recursive setEnabled call covers all of them.
	 */
	private Composite extraLibImportModeArea;
	private Button populateFirmCheck;
	private Button driverInRadio;
	private Button driverOutRadio; 
	//These composites are used to disable/Enable all the items inside
	private Composite tabDriversArea;
	/**
	 * Warning row shown under the utilities table; it is enabled and disabled together with the
	 * tables.
	 */
	private Composite tabUtilitiesArea; 
	private Composite tabUtilitiesWarningMsgArea;
	
	//Libraries selection table 
	private Label lSTDrivers;
	/**
	 * Check-style tables: only checked rows are joined into the LIST_DRIVERS and LIST_UTILITIES
	 * properties.
	 */
	private Table tableSTDrivers;
	private Label lThirdParties; 
	private Table tableThirdParties;

	//ST Utilities disclaimer
	private Label lIcon;
	private Label lMsg;
	
	/**
	 * Board taken from the previous page; null until updateBoard finds one, and compared with
	 * equals to detect a change of board.
	 */
	private Board board;
	/**
	 * Filled by the firmware script scan in initLibrariesTable, which replaces both sets, and
	 * emptied on every reset so the tables never show rows from a previous firmware.
	 */
	private Set<String> listSTDrivers = new HashSet<String>();
	private Set<String> listThirdParties = new HashSet<String>();
	/**
	 * Null while no firmware is selected; updateFirmwareFinder builds a new one when the selected
	 * type differs from the finder's own lib type.
	 */
	private FirmwareFinder firmwareFinder;
	/**
	 * Read by isPageComplete to gate Finish, and also by updateEmptyProjectProperty and
	 * updateFirmwareLocalDirectoryProperty, so setValid must run before the properties are
	 * rewritten.
	 */
	protected boolean isValid = true;

	/*
	 * Default constructor forbidden.
	 */
	@SuppressWarnings("unused")
	private SetProjectStructureWizardPageAbstract() {
		//Never called.
	}

	/**
	 * Main Constructor
	 */
	public SetProjectStructureWizardPageAbstract(String pageId, String name) {
		// pageID is the field inherited from MBSCustomPage; it must be set before
		// setDefaultProperties, which registers every property under it.
		super();
		pageID = pageId;
		pageName = name;
		// Registers the defaults before any widget exists, so the properties are valid even if the
		// page is never shown.
		setDefaultProperties();
	}

	/*
	 * Inherited Methods from MBSCustomPage
	 */
	@Override
	protected boolean isCustomPageComplete() {
		// Both completeness checks read the same flag that setValid changes.
		return isPageComplete();
	}		

	/*
	 * Inherited Methods from MBSCustomPage
	 */

	@Override
	public boolean isPageComplete() {
		return isValid;
	}	

	/*
	 * Update the page Properties 
	 */
	private void updatePageproperties(){
		// Order matters only in that every step reads the current widgets, isValid and
		// firmwareFinder; callers set those first and then call this.
		updateEmptyProjectProperty();
		updateLibrariesTypeProperty();
		updateFirmwareLocalDirectoryProperty();
		updateExtractFirmProperty();
		updateDriverImportProperty();
		updateDriversProperty();
		updateUtilitiesProperty();
	}

	/**
	 * Set the page validity
	 * @param isPageValid
	 */
	private void setValid(boolean isPageValid) {
		// updateButtons makes the container ask isPageComplete again, so Finish follows isValid at
		// once; this needs the page to already belong to a wizard with a container.
		isValid  = isPageValid;
		getWizard().getContainer().updateButtons();		
	}

	/**
	 * Checks if the page is active in the current wizard.
	 * The page is active if at least one of the current configurations uses
	 * one of the toolchains declared for this page.
	 * 
	 * @return true if the page should be present in the wizard, false otherwise.
	 */
	private boolean isPageActive(){
		// Collects the toolchain id of every configuration on each CDTConfigWizardPage, then
		// returns true on the first toolchain declared for this page that appears in that set;
		// with toolchains {A, B} declared and configurations using {B}, it returns true.
		boolean result = false;
		Set<String> currentProjectToolchainIdSet = new HashSet<>();
		// first, we check that the caller is the Multiple configuration Wizard
		for (IWizardPage page : MBSCustomPageManager.getPages()){
			if(page instanceof CDTConfigWizardPage){
				// if yes, check the new toolchain Ids
				CfgHolder[] cfgHolders = ((CDTConfigWizardPage)page).getCfgItems(false);					
				for(CfgHolder cfgHolder : cfgHolders ){
					currentProjectToolchainIdSet.add(cfgHolder.getConfiguration().getToolChain().getId());
				}
			}
		}
		// When this page declares no toolchains the loop below does not run and the result stays
		// false.
		MBSCustomPageData pageData = MBSCustomPageManager.getPageData(getPageID());
		MBSCustomPageData.ToolchainData[] pageToolchainDatas = pageData.getToolchains();
		loop:
			for (MBSCustomPageData.ToolchainData toolchainData : pageToolchainDatas ){
				if (currentProjectToolchainIdSet.contains(toolchainData.getId())){
					result = true;
					break loop;
				}
			}
		return result;
	}

	/*
	 * Inherited Methods from IWizardPage
	 */
	@Override
	public String getName() {
		return pageName;
	}
	@Override
	public void createControl(Composite parent) {
		// Built top to bottom in display order; the separators only divide the sections visually.
		composite = new Composite(parent, SWT.NONE);
		// The resource manager is tied to the composite, so every image it creates is freed when
		// the page's controls are disposed; it must exist before the warning area and tooltips ask
		// it for icons.
		images = new LocalResourceManager(JFaceResources.getResources(), composite);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		firmwareSelectionArea = createFirmwareSelectionArea(composite);
		createSeparator(composite);
		firmwareInstallArea = createInstallFirmArea(composite);
		createSeparator(composite);
		extractModeArea = createExtractModeArea(composite);
		extraLibImportModeArea = createExtraLibImportModeArea(composite);
		createSeparator(composite);
		tabDriversArea = createTabDriversArea(composite);
		tabUtilitiesArea = createTabUtilitiesArea(composite);
		tabUtilitiesWarningMsgArea =  createTabUtilitiesWarningMsgArea(composite);
		// Runs last because it reads and resets widgets from every area built above; force resets
		// the radios to "no firmware".
		initialize(true);
	}

	private Label createSeparator(Composite parent){
		// The separator is added to the page's root composite and spans its full width.
		Label separator =  new Label(composite,SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		return separator;
	}

	/**
	 * Create a composite with option to choose the firmware type (none, std periph, hal)
	 * 
	 * @param parent
	 * @return the created composite
	 */
	private Composite createFirmwareSelectionArea(Composite parent){
		// Each radio listener follows the same pattern: refresh the page only for the newly
		// selected button, then rewrite the type and empty-project properties.
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		//No Firmware 
		noFirmRadio = new Button(composite, SWT.RADIO);
		noFirmRadio.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_NoFirmware_RadioButton_Label);
		noFirmRadio.addSelectionListener(new SelectionListener() {		
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button source = ((Button)e.getSource());
				// SWT sends a selection event both to the radio being cleared and to the one being
				// set, so this test limits the full refresh to one run per change.
				if ( source.getSelection() ){
					updateFirmwareSelectionControl();
				}
				updateLibrariesTypeProperty();//Do not call updatePageproperties() here !
				updateEmptyProjectProperty();//Do not call updatePageproperties() here !
			}	
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		//Standard Peripheral Library 
		stdPeriphRadio = new Button(composite, SWT.RADIO);
		stdPeriphRadio.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_StdPeriphFirmwareType_RadioButton_Label);
		stdPeriphRadio.addSelectionListener(new SelectionListener() {		
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button source = ((Button)e.getSource());
				if ( source.getSelection() ){
					updateFirmwareSelectionControl();
				}
				updateLibrariesTypeProperty();
				updateEmptyProjectProperty();
			}	
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		//Hardware Abstraction Layer Library
		halRadio = new Button(composite, SWT.RADIO);
		halRadio.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_HalFirmwareType_RadioButton_Label);
		halRadio.addSelectionListener(new SelectionListener() {		
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button source = ((Button)e.getSource());
				if ( source.getSelection() ){			
					updateFirmwareSelectionControl();
				}
				updateLibrariesTypeProperty();
				updateEmptyProjectProperty();
			}	
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		return composite;
	}

	private Composite createInstallFirmArea(Composite parent){

		Composite composite = new Composite(parent, SWT.NONE);
		// Two columns: icon and message on the first row, then the install button and the
		// preference link each spanning both columns.
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		//Icon
		lFirmwareIcon = new Label(composite, SWT.NONE);
		// Gives the icon label some width while it has no image.
		lFirmwareIcon.setText("     ");
		//Message
        lFirmwareMsg = new Link(composite, SWT.NONE);
		lFirmwareMsg.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		
		//Action : Install firmware
		btnInstallFirmware = new Button(composite,SWT.PUSH); 
		btnInstallFirmware.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		btnInstallFirmware.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_PushButton_Label);
		btnInstallFirmware.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Installation runs only if the license dialog returns true.
				LicenseDialog dialog = new LicenseDialog(Display.getDefault().getActiveShell());	    
				if(dialog.open()){
					installFirmware(getSelectedFirmwareType());
					// Marks the finder as stale so the refresh below searches again and can find
					// the newly installed firmware.
					firmwareFinder.setAsOutDated();
					updateInstallFirmwareControl();
				}
			}	
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {				
			}
		});

		// A preference page with this id must be registered, because its label text is read just
		// below.
		IPreferenceNode node = getPreferenceNode("fr.ac6.mcu.ide.ui.properties.firmwareDownloadPreferencePage");
		
		Composite lnkFirmwareRepositoryPreferenceComposite = new Composite(composite, SWT.NONE);
		lnkFirmwareRepositoryPreferenceComposite.setLayout(new GridLayout(1, false));
		lnkFirmwareRepositoryPreferenceComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		lnkFirmwareRepositoryPreference = new Link(lnkFirmwareRepositoryPreferenceComposite, SWT.NONE);
		// Puts the preference page's label into the placeholder of the link text.
		String linkText = MessageFormat.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_PreferencePage_Link_Label,node.getLabelText());
		lnkFirmwareRepositoryPreference.setText(linkText);
		lnkFirmwareRepositoryPreference.addSelectionListener(new SelectionAdapter() {
			  @Override
			  public void widgetSelected(SelectionEvent e) {
			    // Opens the workbench preferences on the firmware download page.
			    PreferenceDialog prefDialog = PreferencesUtil.createPreferenceDialogOn(
			        lnkFirmwareRepositoryPreference.getShell(), "fr.ac6.mcu.ide.ui.properties.firmwareDownloadPreferencePage",
			        null, null);
			    prefDialog.open();
			    
			    // Runs after the dialog closes, so any repository locations changed there are
			    // picked up by updateFirmwareFinder.
			    updateInstallFirmwareControl();
			  }
		});

	    return composite;
	}
	
	/**
	 * Walks the workbench preference tree in pre-order and returns the first node whose id equals
	 * pageId.
	 */
	private IPreferenceNode getPreferenceNode(String pageId)
	{
		@SuppressWarnings("rawtypes")
		Iterator nodes = PlatformUI.getWorkbench().getPreferenceManager().getElements(PreferenceManager.PRE_ORDER).iterator();
	
		while (nodes.hasNext())
		{
   
			IPreferenceNode node = (IPreferenceNode) nodes.next();
			if (node.getId().equals(pageId)) {
				return node;
			}       
		}
		// No node matched.
		return null;
	}	
	

	
	private Composite createExtractModeArea(Composite parent){

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		//If checked, the selected firmware is put in a separate folder of the project.
		extractFirmCheck = new Button(composite, SWT.CHECK);
		// Takes only its own width, leaving the rest of the row to the info icon next to it.
		extractFirmCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		extractFirmCheck.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_ExtractInSeparateFolder_CheckButton_Label);
		//Added tooltip 
		Label lTooltip = createInfoToolTip(composite, UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_ExtractInSeparateFolder_Tooltip_Text);
		lTooltip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The check box only changes the FIRMWARE_EXTRACT property; no other widget depends on it.
		extractFirmCheck.addSelectionListener(new SelectionListener() {		
			@Override
			public void widgetSelected(SelectionEvent e) {	
				updateExtractFirmProperty();
			}	
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		return composite;
	}

	private Composite createExtraLibImportModeArea(Composite parent){

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		//Populate firmware 
		populateFirmCheck = new Button(composite, SWT.CHECK);
		populateFirmCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		populateFirmCheck.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_AddLowLevelDrivers_CheckButton_Label);
		// Toggling populate changes EMPTY_PROJECT, enables or disables the driver options, and
		// rescans the library tables.
		populateFirmCheck.addSelectionListener(new SelectionListener() {		
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateEmptyProjectProperty();
				updatePopulateModeControl();
			}	
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// The driver radios share this composite, so SWT makes them exclusive of each other, apart
		// from the populate check box.
		Composite compositeOptions = new Composite(composite, SWT.NONE);
		GridLayout optionsLayout = new GridLayout(2, false); 
		// Wide margin that indents the driver options under the populate check box.
		optionsLayout.marginWidth = 30;
		compositeOptions.setLayout(optionsLayout);
		compositeOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		//Drivers as sources in the project
		driverInRadio = new Button(compositeOptions, SWT.RADIO);
		driverInRadio.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_DriverAsSource_RadioButton_Label);
		driverInRadio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		//Added tooltip 
		Label lTooltip = createInfoToolTip(compositeOptions, UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_DriverAsSource_Tooltip_Text);
		lTooltip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Both radio listeners read the current selection, so the event for the cleared button and
		// the one for the set button write the same value.
		driverInRadio.addSelectionListener(new SelectionListener() {		
			@Override
			public void widgetSelected(SelectionEvent e) {			
				updateDriverImportProperty();
			}	
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		//Drivers as static library
		driverOutRadio = new Button(compositeOptions, SWT.RADIO);
		driverOutRadio.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_DriverAsStatic_RadioButton_Label);
		driverOutRadio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		//Added tooltip 
		lTooltip= createInfoToolTip(compositeOptions, UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_DriverAsStatic_Tooltip_Text);
		lTooltip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		driverOutRadio.addSelectionListener(new SelectionListener() {		
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateDriverImportProperty();
			}	
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		return composite;

	}

	private Composite createTabDriversArea(Composite parent){
		
		//STM32 Firmware index description
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		lSTDrivers = new Label(composite,SWT.NONE);
		lSTDrivers.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_AdditionalDrivers_List_Label);
		lSTDrivers.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1));

		tableSTDrivers = new Table(composite, SWT.BORDER | SWT.CHECK | SWT.V_SCROLL | SWT.H_SCROLL);
		tableSTDrivers.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 2, 1));
		// Checking or unchecking a row also sends a selection event, and the whole property is
		// rebuilt from every row each time.
		tableSTDrivers.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateDriversProperty();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		return composite;
	}
	
	private Composite createTabUtilitiesArea(Composite parent){
		
		//3rd parties description
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		lThirdParties = new Label(composite, SWT.NONE);
		lThirdParties.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_AdditionalUtilities_List_Label);
		lThirdParties.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

		// Same check-table behaviour as the ST drivers table; it feeds LIST_UTILITIES instead.
		tableThirdParties = new Table(composite, SWT.BORDER | SWT.CHECK | SWT.V_SCROLL | SWT.H_SCROLL);
		tableThirdParties.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		tableThirdParties.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateUtilitiesProperty();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		return composite;
	}

	private Composite createTabUtilitiesWarningMsgArea(Composite parent){
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lIcon = new Label(composite,SWT.NONE);
		// The warning icon comes from the page's resource manager, so it is freed with the page.
		lIcon.setImage(images.createImage(MCUIdePlugin.getImageDescriptor("icons/warning_icon.png")));
		lMsg = new Label(composite,SWT.NONE);
		lMsg.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_AdditionalUtilities_Warning_Label);
		lMsg.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));

		return composite;
	}

	/**
	 * Builds an icon-only label that shows msg as its tooltip; the caller sets its layout data.
	 */
	private Label createInfoToolTip(Composite parent, String msg){
		Label lTooltip = new Label(parent,SWT.NONE);
		lTooltip.setImage(images.createImage(MCUIdePlugin.getImageDescriptor("icons/info_icon.png")));
		lTooltip.setToolTipText(msg);
		return lTooltip;
	}

	/**
	 * Resets the properties and options and drops the finder; with force false the radio choice
	 * survives, and updateFirmwareSelectionControl builds a new finder for it.
	 */
	private void initialize(boolean force){
		setDefaultProperties();		
		//The finder is rebuilt once a firmware type is selected
		firmwareFinder = null;

		// force is true when the controls are first built and on public board updates, so a new
		// board starts with "no firmware".
		if (force){
			noFirmRadio.setSelection(true);
			stdPeriphRadio.setSelection(false);
			halRadio.setSelection(false); 		
		}
		// Clears the options and tables before the refresh, which may refill them.
		setPageOptionsDefaults();
		updateFirmwareSelectionControl();
	}

	private void setDefaultProperties(){
		//The initial values of the variables should be the same as the default values of their properties !
		MBSCustomPageManager.addPageProperty(pageID, EMPTY_PROJECT, "true");
		MBSCustomPageManager.addPageProperty(pageID, FIRMWARE_EXTRACT, "false");
		MBSCustomPageManager.addPageProperty(pageID, LIBRARY_TYPE, "");
		MBSCustomPageManager.addPageProperty(pageID, DRIVER_LOC, "static_lib");
		MBSCustomPageManager.addPageProperty(pageID, LIST_DRIVERS, "");
		MBSCustomPageManager.addPageProperty(pageID, LIST_UTILITIES, "");
		// The firmware location key exists only as this literal;
		// updateFirmwareLocalDirectoryProperty writes the same key.
		MBSCustomPageManager.addPageProperty(pageID, "firmwareLoc", "");
	}
	
	private void setPageOptionsDefaults(){
		extractFirmCheck.setSelection(false);
		// Widget defaults: no extraction, populate checked and drivers as a static library.
		populateFirmCheck.setSelection(true);
		driverInRadio.setSelection(false);
		driverOutRadio.setSelection(true);
		// Clears both the data sets and the table rows so no earlier firmware's libraries stay
		// visible.
		listSTDrivers.clear();
		listThirdParties.clear();
		tableSTDrivers.removeAll();
		tableThirdParties.removeAll();
	}

	/**
	 * Public entry that resets the radios to "no firmware" whenever the board has changed.
	 */
	public void updateBoard(){
		updateBoard(true);
	}
	
	/*
	 * This method should be called every time the page is displayed 
	 * in order to check the current selected board.
	 */
	private void updateBoard(boolean force){
		//return the board from the previous wizard page (SetConfigWizardPage)
		Board board = ((SetConfigWizardPage)getPreviousPage()).getBoard();
		
		// The previous page must be a SetConfigWizardPage or the cast above throws; when it has no
		// board yet nothing changes.
		if (board == null){
			return;
		}
		Board oldBoard = this.board;
		this.board = board;
		
		// Each firmware radio is enabled only if the board offers that firmware type; disabling a
		// radio does not clear its selection.
		stdPeriphRadio.setEnabled(FirmwareUtilities.hasFirmware(this.board, Firmware.Type.STD_PERIPH_LIB));
		halRadio.setEnabled(FirmwareUtilities.hasFirmware(this.board, Firmware.Type.HAL_LIB));

		// On the first call oldBoard is null, so equals returns false and the page is initialized.
		if (!(this.board.equals(oldBoard))){
			initialize(force);
		}
	}
	
	/**
	 * Recurses through nested composites and enables or disables only their leaf controls, never
	 * the composites themselves.
	 */
	private static void setEnabled(Composite composite,boolean e){

		for(Control c: composite.getChildren()){
			// SWT's Table is itself a Composite, so the recursion goes into a table instead of
			// enabling it; setEnabledExtraLibOptions therefore sets both tables directly.
			if (c instanceof Composite){
				setEnabled((Composite)c, e);
			}
			else{
				c.setEnabled(e);
			}				
		}
	}
		
	/**
	 * Affects only the driver radios and the library areas, not the populate check box, so
	 * updatePopulateModeControl can follow that check box.
	 */
	private void setEnabledExtraLibOptions(boolean e){
		driverInRadio.setEnabled(e);
		driverOutRadio.setEnabled(e);
		
		// The areas are handled recursively for their labels and warning row, and the tables are
		// handled explicitly because of the Table-as-Composite case above.
		setEnabled(tabDriversArea, e);
		setEnabled(tabUtilitiesArea, e);
		setEnabled(tabUtilitiesWarningMsgArea, e);
		tableSTDrivers.setEnabled(e);
		tableThirdParties.setEnabled(e);
	}

	/**
	 * Enables or disables every option area below the radios and empties the library lists and
	 * tables.
	 */
	private void setAllWidgetsEnabled(boolean e){

		setEnabled(firmwareInstallArea, e);//Enable/Disable Install Area
		setEnabled(extractModeArea, e);//Enable/Disable tab Extract Options 
		setEnabled(extraLibImportModeArea, e); 
		setEnabledExtraLibOptions(e);//Used to Enable/Disable Drivers Option
		//Clear Lists 
		listSTDrivers.clear();
		// The tables are emptied here too, so disabled tables never show stale rows.
		listThirdParties.clear();
		tableSTDrivers.removeAll();
		tableThirdParties.removeAll();
	}

	/**
	 * The central refresh after any firmware choice: hides the install message, makes sure a board
	 * is known, resets the options, then takes either the no-firmware path or the firmware path.
	 */
	private void updateFirmwareSelectionControl(){
			
		//prepare control 
		lFirmwareMsg.setVisible(false);
		// Hidden until updateInstallFirmwareControl has set a message matching the current
		// firmware.
		lFirmwareIcon.setVisible(false);
		
		if (board == null){
			// Uses force false so a radio the user just picked is kept; if the board changed,
			// initialize(false) runs this method again, with board now set.
			updateBoard(false);
		}
		
		setPageOptionsDefaults();

		// No firmware: Finish is allowed at once, all options are disabled, and the properties are
		// rewritten with no finder.
		if (noFirmRadio.getSelection() == true){
			setValid(true); //Finish allowed
			setAllWidgetsEnabled(false);
			firmwareFinder = null;
			updatePageproperties();
		}
		else if(halRadio.getSelection() == true || stdPeriphRadio.getSelection() == true){
			setValid(false);
			setAllWidgetsEnabled(true);
			updateInstallFirmwareControl();
		
		}
	}

	/**
	 * Rebuilds the finder, searches for the firmware if the finder is stale, then shows either a
	 * link to the local folder or an install prompt. It also sets the page's validity, refreshes
	 * the extract and populate areas and rewrites all properties.
	 */
	private void updateInstallFirmwareControl(){
			
		updateFirmwareFinder();
		
		// A search runs only when the finder is not up to date, so repeated refreshes for the same
		// firmware do not search again.
		if (firmwareFinder != null && firmwareFinder.isUpToDate() != true){
			try {						
				IRunnableWithProgress finderRunnable = new IRunnableWithProgress() {			
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException,
					InterruptedException {
						// The adapter lets the finder drive the wizard's progress monitor and see
						// the cancel button.
						firmwareFinder.getLocalDirectory(new IFirmwareFinderMonitorAdapter() {
							@Override
							public boolean isCanceled() {
								return monitor.isCanceled();
							}

							@Override
							public void startTask() {
								monitor.beginTask(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_SearchMonitor_Text,IProgressMonitor.UNKNOWN);
							}

							@Override
							public void endTask() {
								monitor.done();
							}
						});
						if( monitor.isCanceled()){
							// The runnable runs off the UI thread, so the dialog is posted to the
							// display thread.
							getWizard().getContainer().getShell().getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									MessageDialog.openInformation(getWizard().getContainer().getShell(), UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_SearchMonitorStopInfoTitle_Label, UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_SearchMonitorStopInfoMessage_Text);
								}

							});
						}
					}
				};
				// Forked and cancelable; run returns only once the search has ended, so the code
				// below sees its result.
				getWizard().getContainer().run(true, true, finderRunnable);
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		Path localFirmwareDirectory = null;
		// The finder is queried with a null adapter; if it is still out of date after the search,
		// the firmware counts as absent.
		if (firmwareFinder != null && firmwareFinder.isUpToDate() == true){
			localFirmwareDirectory = firmwareFinder.getLocalDirectory(null);
		}
		if (localFirmwareDirectory != null){	
			// Detaches the listener from the previous refresh before a new one is attached below.
			if (lFirmwareMsgSelectionAdapter != null ){
				lFirmwareMsg.removeSelectionListener(lFirmwareMsgSelectionAdapter);
			}
			// the directory link is only offered where the desktop can open it
			if (isDesktopSupported()){
				lFirmwareMsg.setText(MessageFormat.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_DoneLink_Label,
					firmwareFinder.getLocalDirectory(null).toFile().getName()));
			}	
			else{
				lFirmwareMsg.setText(MessageFormat.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_DoneText_Label,
						firmwareFinder.getLocalDirectory(null).toFile().getName()));
			}
			// Resets the text colour, which the install prompt sets to dark red.
			lFirmwareMsg.setForeground(getControl().getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			lFirmwareMsgSelectionAdapter = new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						// The directory is read again at click time, since the user may have
						// removed it after the page showed the link.
						File firmwareDirectory = firmwareFinder.getLocalDirectory(null).toFile();
						if( firmwareDirectory.exists()
								&& firmwareDirectory.isDirectory() ){
							if (isDesktopSupported()){
								Desktop.getDesktop().open(firmwareDirectory);
							} 
						}
						else{	
							// Shown on the UI thread later, so the refresh below can run first.
							getWizard().getContainer().getShell().getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									MessageDialog.openWarning(getWizard().getContainer().getShell(), UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_InvalidDoneLinkWarningTitle_Label, UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_InvalidDoneLinkWarningMessage_Text);
								}

							});
							// A missing folder makes the finder stale, so the refresh searches
							// again and switches to the install prompt if nothing is found.
							firmwareFinder.setAsOutDated();
							updateInstallFirmwareControl();
						}				
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}	
			};
			lFirmwareMsg.addSelectionListener(lFirmwareMsgSelectionAdapter);

			// Firmware found: info icon, install button disabled, and Finish allowed.
			lFirmwareIcon.setImage(images.createImage(MCUIdePlugin.getImageDescriptor("icons/info_icon.png")));
			btnInstallFirmware.setEnabled(false);
			setValid(true); //Finish allowed
		}	
		else{	
			// Firmware missing: red prompt and warning icon, install enabled, and Finish blocked.
			lFirmwareMsg.setText(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_DoIt_Label);
			lFirmwareMsg.setForeground(getControl().getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
			lFirmwareIcon.setImage(images.createImage(MCUIdePlugin.getImageDescriptor("icons/warning_icon.png")));
			btnInstallFirmware.setEnabled(true);
			setValid(false); // Finish not allowed
		}	
		lFirmwareMsg.setVisible(true);
		lFirmwareIcon.setVisible(true);
		// These run after validity is known; the populate refresh also rescans the library tables,
		// and the properties come last so they reflect the final widget state.
		updateExtractFirmControl();
		updatePopulateFirmControl();
		updatePageproperties();
	}

	private boolean isDesktopSupported(){
		// Lower-cases the OS name and checks substrings: "Windows 10" and "Mac OS X" give true,
		// "Linux" gives false.
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.contains("win")) return true;
		if (osName.contains("mac")) return true;
		return false;
	}

	/**
	 * Keeps a single finder per firmware type, building a new one only when none exists or its lib
	 * type differs from the selection, and renews the target and search path on every call.
	 */
	private void updateFirmwareFinder() {
		//Set up FirmwareFinder
		if (getSelectedFirmwareType() == null){			
			// No firmware selected: there is no finder and nothing to configure.
			firmwareFinder = null;
			return;
		}
		else if (firmwareFinder == null){
			firmwareFinder = FirmwareFinderFactory.createFirmwareFinder(getSelectedFirmwareType());
		}
		else if (!(firmwareFinder.getLibType().equals(getSelectedFirmwareType())) ){ 
			firmwareFinder = FirmwareFinderFactory.createFirmwareFinder(getSelectedFirmwareType());
		}

		//Update target
		firmwareFinder.setTarget(board);
		// The repository preference is a list split on File.pathSeparator: on Linux
		// "/repo/a:/repo/b" gives two search directories.
		firmwareFinder.setSearchPath(MCUIdePlugin.getDefault().getPreferenceStore().getString("SystemWorkbench.userFirmwareRepositoryLocations").split(File.pathSeparator));
	}

	private void updateExtractFirmControl(){

		// Extraction is offered only when a local firmware directory exists.
		if (firmwareFinder.isLocalDirectoryAvailable(null)){
			setEnabled(extractModeArea,true);
		}
		else{
			setEnabled(extractModeArea,false);
		}
		// The check box is cleared on every refresh, whatever it was before.
		extractFirmCheck.setSelection(false);
	}

	/**
	 * Populating is possible only when the firmware is local and a firmware script exists for this
	 * board and type; otherwise the check box is disabled and cleared.
	 */
	private void updatePopulateFirmControl(){
		//Enable the library selection options
		//If the firmware is present and STM32 index supports it 
		if (firmwareFinder.isLocalDirectoryAvailable(null) && FirmwarePopulateEngine.firmwareScriptExists(board,getSelectedFirmwareType())){
			setEnabled(extraLibImportModeArea, true); //Enable import options (populate)
			populateFirmCheck.setSelection(true);
		}
		else{
			setEnabled(extraLibImportModeArea, false);
			populateFirmCheck.setSelection(false);
		}
		updatePopulateModeControl();
	}

	private void updatePopulateModeControl(){
		// The options follow the check box only while it is enabled, so a disabled but still
		// checked box also disables them.
		if(populateFirmCheck.isEnabled() && populateFirmCheck.getSelection()){
			setEnabledExtraLibOptions(true);
		}
		else{
			setEnabledExtraLibOptions(false);
		}
		// The tables are rescanned on every call, even when the options are disabled.
		initLibrariesTable();
	}
	
	/**
	 * Empties the lists and tables, then, if a firmware is chosen and present, scans its firmware
	 * script in a forked, cancelable runnable and fills one row per name.
	 */
	private void initLibrariesTable(){
		//Clean Tree 
		listSTDrivers.clear();
		listThirdParties.clear();
		tableSTDrivers.removeAll();
		tableThirdParties.removeAll();

		//Fill the Libraries tables
		final Firmware.Type libType = getSelectedFirmwareType();
		// libType is read here on the UI thread and captured as final, because the forked runnable
		// must not read widgets.
		if (libType != null && firmwareFinder.isLocalDirectoryAvailable(null)){
			try {		
				getWizard().getContainer().run(true, true, new IRunnableWithProgress() {			
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException,InterruptedException {
						// Food for the progress monitor
						monitor.beginTask(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_ScanMonitor_Text,IProgressMonitor.UNKNOWN);
						// Both sets are replaced with the scanner's results; if the scan throws,
						// the error is printed and the tables stay empty.
						FirmwareScript fmwScript = FirmwarePopulateEngine.getFirmwareScript(board,libType);
						listSTDrivers = STM32FirmwareScriptScanner.getSTLibraries(fmwScript);
						listThirdParties = STM32FirmwareScriptScanner.getThirdParties(fmwScript);
						monitor.done();
					}
				});
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			//Fill ST individual firmware table
			tableSTDrivers.removeAll();
			// Rows are added on the UI thread after run returns, when the scan has finished.
			for (String driverName : listSTDrivers){
				TableItem item = new TableItem(tableSTDrivers, SWT.NONE); 
				item.setText(driverName);
			}

			//Fill 3rd Party table
			tableThirdParties.removeAll();
			for (String tpName : listThirdParties){
				TableItem item = new TableItem(tableThirdParties, SWT.NONE); 
				item.setText(tpName);
			}				
		}
		// the tables take the height of their new items
		composite.layout(true, true);
	}

	private void installFirmware(Firmware.Type libType){

		// Makes sure the finder matches the current firmware type and board before installation.
		updateFirmwareFinder();
		//InstallerFactory Classes
		FirmwareInstallerFactory firmwareInstallerFactory = new FirmwareInstallerFactory();
		//FirmwareInstaller set up here !
		final FirmwareInstaller firmwareInstaller = firmwareInstallerFactory.getFirmwareInstaller(getSelectedFirmwareType());
		// The installer is built for the selected type rather than for libType, and it targets the
		// board from the previous page.
		firmwareInstaller.setTarget(board);

		// The first entry of the repository list is where firmware is installed: "/repo/a:/repo/b"
		// installs into "/repo/a", which is created if missing.
		File localFirmwareRepositoryFile = new File(MCUIdePlugin.getDefault().getPreferenceStore().getString("SystemWorkbench.userFirmwareRepositoryLocations").split(File.pathSeparator)[0]); //The first location is the local firmware repository
		if (!(localFirmwareRepositoryFile.exists())){
			localFirmwareRepositoryFile.mkdirs(); //Create directory
		}
		// All listed locations are given as search paths, so a copy in any of them can be found.
		firmwareInstaller.setSearchPath(MCUIdePlugin.getDefault().getPreferenceStore().getString("SystemWorkbench.userFirmwareRepositoryLocations").split(File.pathSeparator));
		if (localFirmwareRepositoryFile != null){
			firmwareInstaller.setFirmwareRepositoryPath(localFirmwareRepositoryFile.toPath());
		}
		
		try {
			IRunnableWithProgress installerRunnable = new IRunnableWithProgress() {						
				@Override
				public void run(IProgressMonitor monitor)throws InvocationTargetException,InterruptedException {
					// The adapter turns the installer's callbacks into progress-monitor tasks, one
					// per stage (finding a zip, download, unzip, cleanup) and per part.
					final FirmwareInstaller.ReturnCode status = firmwareInstaller.install(new IFirmwareInstallerMonitorAdapter() {	
						// Private data
						private long downloadedByteCount = 0;
						// The installer reports running totals while monitor.worked expects
						// increments, so the last reported values are kept for the difference.
						private long extractedFileCount;	

						// Private methods
						private String FirmwarePartNatureToString(FirmwarePartNature partNature){
							// Maps the part nature to its display text: BASE and PATCH have their
							// own, any other value gives an empty string.
							if (partNature.equals(FirmwarePartNature.BASE)){
								return  UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareNature_BaseType_Text;
							}
							else if (partNature.equals(FirmwarePartNature.PATCH)){
								return  UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareNature_PatchType_Text;
							}
							return "";
						}

						@Override
						public void startFirmwareLocalZipFinderTask(FirmwarePartNature partNature) {									
							monitor.beginTask(String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareZipFinder_StartMonitor_Text, FirmwarePartNatureToString(partNature)), IProgressMonitor.UNKNOWN);									
						}

						@Override
						public void endFirmwareLocalZipFinderTask(FirmwarePartNature partNature) {
							monitor.done();								
						}

						@Override
						public void startFirmwareDownloadTask(FirmwarePartNature partNature, long sourceFileSize) {									
							// The file size is cast to int to serve as the task's total work
							// units.
							monitor.beginTask(String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareDonwloadTask_StartMonitor_Text, FirmwarePartNatureToString(partNature)), (int) sourceFileSize);	
							// Reset for each part, because the base and the patch are downloaded
							// as separate tasks.
							downloadedByteCount = 0;
						}

						@Override
						public void workedFirmwareDownloadTask(FirmwarePartNature partNature, long byteCount, long totalByteCount) {
							monitor.setTaskName(String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareDonwloadTask_ProgressMonitor_Text,
									FirmwarePartNatureToString(partNature),
									DownloadUtils.getReadableSize(byteCount),
									DownloadUtils.getReadableSize(totalByteCount)));
							// Reports only the increase since the last callback: totals of 100 and
							// then 250 bytes report 100 and then 150.
							monitor.worked((int) (byteCount - downloadedByteCount));
							downloadedByteCount = byteCount;
						}

						@Override
						public void endFirmwareDownloadTask(FirmwarePartNature partNature) {
							monitor.done();								
						}

						@Override
						public void startFirmwareUnZipTask(FirmwarePartNature partNature, long totalFileCount) {
							monitor.beginTask(String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareUnZipTask_StartMonitor_Text, FirmwarePartNatureToString(partNature)), (int) totalFileCount);
							// Reset for each part, like the download counter.
							extractedFileCount = 0;
						}

						@Override
						public void workedFirmwareUnZipTask(FirmwarePartNature partNature, long extractedFileCount,long totalFileCount) {
							monitor.setTaskName(String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareUnzipTask_ProgressMonitor_Text,
									FirmwarePartNatureToString(partNature),
									extractedFileCount,
									totalFileCount));
							// this.extractedFileCount is the field and the plain name is the
							// parameter: counts of 10 and then 25 files report 10 and then 15.
							monitor.worked((int) (extractedFileCount - this.extractedFileCount));
							this.extractedFileCount = extractedFileCount;		
						}

						@Override
						public void endFirmwareUnZipTask(FirmwarePartNature partNature) {
							monitor.done();
						}

						@Override
						public boolean isCanceled() {
							return monitor.isCanceled();
						}

						@Override
						public void startPostInstallCleanUpTask() {
							monitor.beginTask(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareCleanUpTask_StartMonitor_Text, IProgressMonitor.UNKNOWN);										
						}

						@Override
						public void endPostInstallCleanUpTask() {
							monitor.done();
						}				
					});
					// A cancellation always produces the stop message, whatever status the
					// installer returned. Any other status shows an error dialog.
					if(!monitor.isCanceled()){
						// On success nothing is shown; the caller marks the finder stale and
						// refreshes the page, which shows the new folder.
						if( status.equals(FirmwareInstaller.ReturnCode.SUCCESS)){}
						else{
							// Errors are shown on the UI thread because this runnable runs in a
							// forked thread.
							getWizard().getContainer().getShell().getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									if (status.equals(FirmwareInstaller.ReturnCode.ERROR__FIRMWARE_INPUT_BAD_REPOSITORY_PATH)){
										MessageDialog.openError(getWizard().getContainer().getShell(), UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text,FirmwareInstaller.ReturnCode.ERROR__FIRMWARE_INPUT_BAD_REPOSITORY_PATH.toString()));
									}
									else if (status.equals(FirmwareInstaller.ReturnCode.ERROR__FIRWARE_INPUT_BAD_DESCRIPTION)){
										MessageDialog.openError(getWizard().getContainer().getShell(), UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text,FirmwareInstaller.ReturnCode.ERROR__FIRWARE_INPUT_BAD_DESCRIPTION.toString()));
									}
									else if (status.equals(FirmwareInstaller.ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE)){
										MessageDialog.openError(getWizard().getContainer().getShell(), UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text, FirmwareInstaller.ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE.toString()));
									}
									else if (status.equals(FirmwareInstaller.ReturnCode.ERROR__UNZIP_ISSUE)){
										MessageDialog.openError(getWizard().getContainer().getShell(), UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text,FirmwareInstaller.ReturnCode.ERROR__UNZIP_ISSUE.toString()));
									}
									else if (status.equals(FirmwareInstaller.ReturnCode.ERROR__UNZIP_INCORRECT_FILE)){
										MessageDialog.openError(getWizard().getContainer().getShell(), UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text,FirmwareInstaller.ReturnCode.ERROR__UNZIP_INCORRECT_FILE.toString()));
									}
									else if (status.equals(FirmwareInstaller.ReturnCode.ERROR__DOWNLOAD_ISSUE)){
										MessageDialog.openError(getWizard().getContainer().getShell(), UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text,FirmwareInstaller.ReturnCode.ERROR__DOWNLOAD_ISSUE.toString()));
									}
									else if (status.equals(FirmwareInstaller.ReturnCode.DOWNLOAD_INPUT_BAD_URL)){
										MessageDialog.openError(getWizard().getContainer().getShell(), UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text,FirmwareInstaller.ReturnCode.DOWNLOAD_INPUT_BAD_URL.toString()));
									}
									else if (status.equals(FirmwareInstaller.ReturnCode.DOWNLOAD_REMOTE_HOST_ACCESS_ISSUE)){
										// A remote host problem has its own message; each other
										// known code is named in the generic internal-error text.
										MessageDialog.openError(getWizard().getContainer().getShell(), UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text, UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorRemoteHostConnectionErrorMessage_Text);
									}
									else {
										// Any other non-success code is reported by its name.
										MessageDialog.openError(getWizard().getContainer().getShell(), UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text,String.format(UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text,status.toString()));
									}
								}
							});
						}
					}
					else {
						// Posted to the UI thread like the error dialogs.
						getWizard().getContainer().getShell().getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								MessageDialog.openInformation(getWizard().getContainer().getShell(), UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorStopInfoTitle_Label, UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorMonitorStopInfoMessage_Text);
							}
						});
					}
				}};					
			// Forked and cancelable; run returns after the installer has finished or stopped, and
			// only then does the caller refresh.
			getWizard().getContainer().run(true, true, installerRunnable);

		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get current selected Firmware Type 
	 * @return the selected firmware type, or null if no firmware is selected
	 */
	private Firmware.Type getSelectedFirmwareType() {
		Firmware.Type libType = null;
		// Reads widget state, so it must run on the UI thread.
		if (stdPeriphRadio.getSelection()) {
			libType = Firmware.Type.STD_PERIPH_LIB;			
		} else if (halRadio.getSelection()) {
			libType = Firmware.Type.HAL_LIB;
		}
		return libType;
	}

	@Override
	public Control getControl() {
		// Null until createControl has run.
		return composite;
	}
	@Override
	public String getDescription() {
		return UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_PageDescription_Label;
	}
	@Override
	public String getErrorMessage() {
		return null;
	}
	@Override
	public Image getImage() {
		// Uses the wizard's default image; setImageDescriptor below ignores its argument.
		return wizard.getDefaultPageImage();
	}
	@Override
	public String getMessage() {
		return null;
	}
	@Override
	public String getTitle() {
		return UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_PageTitle_Label;
	}
	/**
	 * Help, description, image and title setters are no-ops; title and description come from
	 * UiMessages.
	 */
	@Override
	public void performHelp() {
	}
	@Override
	public void setDescription(String description) {
	}
	@Override
	public void setImageDescriptor(ImageDescriptor image) {
	}
	@Override
	public void setTitle(String title) {}
	
	@Override
	public void setVisible(boolean visible) {
		// Only the page composite's visibility changes; showing the page does not refresh the
		// board, which happens only through updateBoard.
		composite.setVisible(visible);
	}
	
	/**
	 * Nothing to free here: the images belong to the resource manager tied to the composite.
	 */
	@Override
	public void dispose() {
	}

	/*
	 *                               
	 * Update property methods  
	 *                             
	 */
 
	private void updateEmptyProjectProperty(){
		// Set to the inverse of populate only while a firmware is chosen and the page is valid;
		// with HAL found and populate checked it is "false", otherwise "true".
		MBSCustomPageManager.addPageProperty(pageID, SetProjectStructureWizardPageAbstract.EMPTY_PROJECT, ((!noFirmRadio.getSelection()) && isValid == true ) ? Boolean.toString(!populateFirmCheck.getSelection()) : "true");
	}
	
	private void updateExtractFirmProperty(){
		// Mirrors the extract check box.
		MBSCustomPageManager.addPageProperty(pageID, SetProjectStructureWizardPageAbstract.FIRMWARE_EXTRACT, extractFirmCheck.getSelection() ? "true" : "false");
	}
	
	private void updateLibrariesTypeProperty(){
		// With no firmware selected the property is left as it was.
		if (getSelectedFirmwareType() != null){
			MBSCustomPageManager.addPageProperty(pageID, SetProjectStructureWizardPageAbstract.LIBRARY_TYPE, getSelectedFirmwareType() == null ? "" : getSelectedFirmwareType().toString());
		}
	}
	
	private void updateDriverImportProperty(){
 
		// When neither driver radio is selected no value is written.
		if (driverInRadio.getSelection()) {
			// value = in_project
			MBSCustomPageManager.addPageProperty(pageID, SetProjectStructureWizardPageAbstract.DRIVER_LOC, "in_project");
		} else if (driverOutRadio.getSelection()) {
			// value = static_lib
			MBSCustomPageManager.addPageProperty(pageID, SetProjectStructureWizardPageAbstract.DRIVER_LOC, "static_lib");
		}
	}
	
	private void updateDriversProperty(){
		
		String listDrivers = "";
		// Every checked row's text is followed by a colon, so the string ends with one unless it
		// is empty.
		for( TableItem item:  tableSTDrivers.getItems()){
			if (item.getChecked()){
				listDrivers += item.getText()+":";
			}
		}
		// Replaces the whole value each time, so unchecking a row removes its name.
		MBSCustomPageManager.addPageProperty(pageID, SetProjectStructureWizardPageAbstract.LIST_DRIVERS, listDrivers);
	}
	
	private void updateUtilitiesProperty(){
		
		String listUtilities = "";
		// Built the same way as the driver list, from the utilities table.
		for( TableItem item:  tableThirdParties.getItems()){
			if (item.getChecked()){
				listUtilities += item.getText()+":";
			}
		}
		MBSCustomPageManager.addPageProperty(pageID, SetProjectStructureWizardPageAbstract.LIST_UTILITIES, listUtilities);
	}
	
	private void updateFirmwareLocalDirectoryProperty(){
		
		// The path is published only while the page is valid and a finder exists; otherwise the
		// location property is "".
		Path firmwareDirectory = (isValid == true) ? ((firmwareFinder == null ) ? null :  firmwareFinder.getLocalDirectory(null)) : null;
		if( firmwareDirectory == null ){
			MBSCustomPageManager.addPageProperty(pageID, "firmwareLoc", "");
		}
		else{
			// Stored as an absolute path string.
			MBSCustomPageManager.addPageProperty(pageID, "firmwareLoc", firmwareDirectory.toFile().getAbsolutePath());
		}
	}

	public boolean exists() {
		// True once createControl has built the page composite.
		if(getControl() != null)
			return true;
		else
			return false;
	}
}
