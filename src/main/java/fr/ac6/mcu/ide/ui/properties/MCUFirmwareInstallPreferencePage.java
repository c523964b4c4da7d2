package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.ide.utils.cubelink.CubeConstants;
import fr.ac6.mcu.ide.utils.cubelink.CubeLinker;
import fr.ac6.mcu.ide.utils.ui.fieldeditors.CheckedPathEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PreferenceLinkArea;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Preference page for the firmware repository list and for auto-sharing the repositories of the
 * Cube tools; it also acts as a property listener for its field editors.
 */
public class MCUFirmwareInstallPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage,
		IPropertyChangeListener {

	public static final String PAGE_ID = "fr.ac6.mcu.ide.ui.properties.firmwareDownloadPreferencePage";
	public static final String PREF_USER_FIRMWARE_DOWNLOAD_DIR = "SystemWorkbench.userFirmwareDownloadLocation";
	public static final String PREF_USER_FIRMWARE_REPOSITORY_DIRS = "SystemWorkbench.userFirmwareRepositoryLocations";
	public static final String PREF_USER_FIRMWARE_AUTOSHARING_ISENABLED = "SystemWorkbench.userFirmwareRepositoriesAutoSharing";

	private BooleanFieldEditor firmwareSharingHelperBooleanEditor;
	private CheckedPathEditor firmwareRepositoryListEditor;
	/**
	 * Identifier of the platform network connections page, used for the link shown at the bottom.
	 */
	private static String PAGE_ID_NATIVE_NETWORKCONNECTIONS_PREFERENCEPAGE = "org.eclipse.ui.net.NetPreferences";

	public MCUFirmwareInstallPreferencePage() {
		super(GRID);

		// Set the preference store
		setPreferenceStore(MCUIdePlugin.getDefault().getPreferenceStore());

		// Set the preference page description
		setDescription(UiMessages.PreferencePage_FirmwareInstall_PageDescription_Label);
	}

	public void init(IWorkbench workbench) {
		// We do *NOT* need anything special for workbench var
	}

	@Override
	protected void createFieldEditors() {

		// The page area spans two columns, so blank labels come in pairs to fill one full row.
		Composite pageArea = new Composite(getFieldEditorParent(), SWT.FILL);
		GridLayout layout = new GridLayout(2, false);
		pageArea.setLayout(layout);
		pageArea.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, true));

		// Add a blank label for spacing/readability purposes
		// This helps distinguish between controls on the preference page
		new Label(pageArea, SWT.NONE);
		new Label(pageArea, SWT.NONE);

		// Field editor - firmware repository location(s) auto-sharing
		firmwareSharingHelperBooleanEditor = new BooleanFieldEditor(PREF_USER_FIRMWARE_AUTOSHARING_ISENABLED,
				UiMessages.PreferencePage_FirmwareInstall_AutoLink_BooleanEditor_Label, SWT.CHECK,
				pageArea);
		addField(firmwareSharingHelperBooleanEditor);

		// Add a blank label for spacing/readability purposes
		// This helps distinguish between controls on the preference page
		new Label(pageArea, SWT.NONE);
		new Label(pageArea, SWT.NONE);

		// Field editor - firmware repositories locations
		firmwareRepositoryListEditor = new CheckedPathEditor(PREF_USER_FIRMWARE_REPOSITORY_DIRS,
				UiMessages.PreferencePage_FirmwareInstall_PathEditor_Label,
				UiMessages.PreferencePage_FirmwareInstall_PathEditor_DirChooser_Label, pageArea);
		addField(firmwareRepositoryListEditor);

		// Customize the various controls
		firmwareRepositoryListEditor.getListControl(pageArea).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridData firmwareRepositoryListEditorButtonBoxGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		// Button width is at least 61 dialog units, or wider if the buttons need more room.
		firmwareRepositoryListEditorButtonBoxGridData.widthHint = Math.max(convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH),
				firmwareRepositoryListEditor.getButtonBoxControl(pageArea).computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		firmwareRepositoryListEditor.getButtonBoxControl(pageArea).setLayoutData(firmwareRepositoryListEditorButtonBoxGridData);
		// An empty list or duplicate entries make the editor invalid and show the error message
		// set below.
		firmwareRepositoryListEditor.setEmptyListAllowed(false);
		firmwareRepositoryListEditor.setDuplicatedItemsListAllowed(false);
		firmwareRepositoryListEditor.setErrorMessage(UiMessages.PreferencePage_FirmwareInstall_PathEditor_ErrorMessage_Text);
		Composite firmwareRepositoryListEditorNotes = createNoteComposite(JFaceResources.getDialogFont(), pageArea,
				UiMessages.PreferencePage_Notes_Label, UiMessages.PreferencePage_FirmwareInstall_PathEditor_Note_Text);
		firmwareRepositoryListEditorNotes.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));

		// Now link the controls as needed
		updateCubeLinkRepositoryPaths();
		firmwareRepositoryListEditor.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setRemoveButtonEnabledState();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				setRemoveButtonEnabledState();
			}
		});

		// Add a blank label for spacing/readability purposes
		// This helps distinguish between controls on the preference page
		new Label(pageArea, SWT.NONE);
		new Label(pageArea, SWT.NONE);

		// Network connections preference page link
		PreferenceLinkArea networkConnectionsLinkArea = new PreferenceLinkArea(pageArea, SWT.NONE,
				PAGE_ID_NATIVE_NETWORKCONNECTIONS_PREFERENCEPAGE,
				UiMessages.PreferencePage_SystemWorkbench_NetworkConnections_Link_Label,
				(IWorkbenchPreferenceContainer) this.getContainer(), null);
		networkConnectionsLinkArea.getControl().setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));

		Dialog.applyDialogFont(pageArea);
	}

	/**
	 * Defaults: auto-sharing on and a repository list of the download directory plus any Cube
	 * repositories found; the stored string always ends with a path separator.
	 */
	public static void initDefaults(IPreferenceStore prefs) {
		// Declare variables
		String defaultFirmwareRepository = null;

		// Set default values
		prefs.setDefault(PREF_USER_FIRMWARE_AUTOSHARING_ISENABLED, true);

		// Handle the repositories description separately - get the firmware download directory first
		if (!prefs.getDefaultString(PREF_USER_FIRMWARE_DOWNLOAD_DIR).equals("")) {
			// A download directory default that is already set wins over the plugin default
			// location.
			defaultFirmwareRepository = prefs.getDefaultString(PREF_USER_FIRMWARE_DOWNLOAD_DIR);
		} else {
			// Get the default firmware directory location
			defaultFirmwareRepository = MCUIdePlugin.getDefaultFirmwareDirectoryLocation();
		}

		// Set the default repository location(s)
		prefs.setDefault(
				PREF_USER_FIRMWARE_REPOSITORY_DIRS,
				join(File.pathSeparator,
						addCubeLinkRepositoryPaths(new String[] { defaultFirmwareRepository })) + File.pathSeparator);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getSource().equals(firmwareSharingHelperBooleanEditor)) {
			// Turning auto-sharing on appends the Cube repositories to what is listed; turning it
			// off leaves the list as is.
			if ((Boolean) event.getNewValue()) {
				String[] repositoryList = addCubeLinkRepositoryPaths(firmwareRepositoryListEditor.getListItems());
				firmwareRepositoryListEditor.removeAllListItems();
				for (String repository : repositoryList) {
					firmwareRepositoryListEditor.add(repository);
				}
				firmwareRepositoryListEditor.refreshState();
			}
			setRemoveButtonEnabledState();
		}

		if (event.getSource().equals(firmwareRepositoryListEditor)) {
			// Only handle the validity property of the field editor
			if (event.getProperty().equals(FieldEditor.IS_VALID)) {
				// Mirrors the path editor validity onto the whole page, so an invalid list blocks
				// OK and Apply.
				if ((Boolean) event.getNewValue() == false) {
					setValid(false);
				} else {
					setValid(true);
				}
			}
		}
	}

	/**
	 * While auto-sharing is on, the Cube repositories cannot be removed from the list; only the
	 * first selected item is checked.
	 */
	private void setRemoveButtonEnabledState() {

		// Only disable the remove button if the auto-sharing is
		// enabled, a path is selected and its one of the internal
		// firmware repository path
		if (firmwareSharingHelperBooleanEditor.getBooleanValue()
				&& (firmwareRepositoryListEditor.getListItemsSelectionCount() > 0)) {

			// Get the first selected repository path
			String selectedPath = firmwareRepositoryListEditor.getSelection()[0];

			// Passing an empty array yields just the Cube repository paths that currently exist.
			if (Arrays.asList(addCubeLinkRepositoryPaths(new String[] {})).contains(selectedPath)) {
				// Disable it !
				firmwareRepositoryListEditor.getRemoveButton().setEnabled(false);
				return;
			}
		}
		firmwareRepositoryListEditor.getRemoveButton().setEnabled(firmwareRepositoryListEditor.getListSelectionIndex() >= 0);
	}

	/**
	 * Returns the given paths in order with each known Cube repository appended unless already
	 * present by absolute path; a null input counts as empty. For example ["/a"] with one Cube
	 * repository "/b" gives ["/a", "/b"].
	 */
	private static String[] addCubeLinkRepositoryPaths(String[] sourceInstallRepositoryArray) {

		// Create a readable and mutable version of the provided array
		List<String> installRepositoryList = new ArrayList<String>();

		if (sourceInstallRepositoryArray != null) {
			installRepositoryList.addAll(Arrays.asList(sourceInstallRepositoryArray));
		}

		// Handle CubeMX firmware repository
		File cubeMxFirmwareRepositoryDir = new CubeLinker(CubeConstants.CubeTool.MX).getFirmwareRepository();
		if ((cubeMxFirmwareRepositoryDir != null)
				&& !installRepositoryList.contains(cubeMxFirmwareRepositoryDir.getAbsolutePath())) {
			// Add the repository
			installRepositoryList.add(cubeMxFirmwareRepositoryDir.getAbsolutePath());
		}

		// Handle CubeMX test mode firmware repository
		File cubeMxTestModeFirmwareRepositoryDir = new CubeLinker(CubeConstants.CubeTool.MX_TESTSERVERMODE).getFirmwareRepository();
		if ((cubeMxTestModeFirmwareRepositoryDir != null)
				&& !installRepositoryList.contains(cubeMxTestModeFirmwareRepositoryDir.getAbsolutePath())) {
			// Add the repository
			installRepositoryList.add(cubeMxTestModeFirmwareRepositoryDir.getAbsolutePath());
		}

		// Handle CubeUpdater firmware repository
		File cubeUpdaterFirmwareRepositoryDir = new CubeLinker(CubeConstants.CubeTool.UPDATER).getFirmwareRepository();
		if ((cubeUpdaterFirmwareRepositoryDir != null)
				&& !installRepositoryList.contains(cubeUpdaterFirmwareRepositoryDir.getAbsolutePath())) {
			// Add the repository
			installRepositoryList.add(cubeUpdaterFirmwareRepositoryDir.getAbsolutePath());
		}

		// Handle CubeUpdater test mode firmware repository
		File cubeUpdaterTestModeFirmwareRepositoryDir = new CubeLinker(CubeConstants.CubeTool.UPDATER_TESTSERVERMODE).getFirmwareRepository();
		if ((cubeUpdaterTestModeFirmwareRepositoryDir != null)
				&& !installRepositoryList.contains(cubeUpdaterTestModeFirmwareRepositoryDir.getAbsolutePath())) {
			// Add the repository
			installRepositoryList.add(cubeUpdaterTestModeFirmwareRepositoryDir.getAbsolutePath());
		}

		// Return the repository list as a string array
		return installRepositoryList.toArray(new String[0]);
	}

	/**
	 * Returns true only when the stored list grew; it writes the preference only in that case.
	 */
	public static boolean updateCubeLinkRepositoryPaths() {

		IPreferenceStore prefs = MCUIdePlugin.getDefault().getPreferenceStore();

		// Because this method may be called before the preference page is initialized with default values.
		initDefaults(prefs);

		// Are CubeMX firmware repository paths supposed to be linked local firmware repository?
		if (!MCUIdePlugin.getDefault().getPreferenceStore().getBoolean(PREF_USER_FIRMWARE_AUTOSHARING_ISENABLED)) {
			return false;
		}

		// Get the path list to array
		String currentInstallRepositoryDirs = MCUIdePlugin.getDefault().getPreferenceStore()
				.getString(PREF_USER_FIRMWARE_REPOSITORY_DIRS);
		// The trailing separator leaves no empty last element, because split drops trailing empty
		// strings; for example "/a:/b:" splits to ["/a", "/b"].
		String[] currentInstallRepositoryArray = currentInstallRepositoryDirs.split(File.pathSeparator);

		// Add firmware repository paths to array
		String[] upToDateInstallRepositoryArray = addCubeLinkRepositoryPaths(currentInstallRepositoryArray);

		// Check if the current install path list needed to be updated
		if (currentInstallRepositoryArray.length != upToDateInstallRepositoryArray.length) {
			// Update the local preference store
			prefs.setValue(PREF_USER_FIRMWARE_REPOSITORY_DIRS, join(File.pathSeparator, upToDateInstallRepositoryArray)
					+ File.pathSeparator);
			return true;
		}
		return false;
	}

	/**
	 * Separator goes only between items, so an empty array gives "" and one item gives that item
	 * unchanged.
	 */
	private static String join(String separator, String[] strArray) {
		StringBuilder sbStr = new StringBuilder();
		for (int i = 0, count = strArray.length; i < count; i++) {
			if (i > 0) {
				sbStr.append(separator);
			}
			sbStr.append((strArray[i]));
		}
		return sbStr.toString();
	}
}
