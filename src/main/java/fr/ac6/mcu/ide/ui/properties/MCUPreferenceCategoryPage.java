/*
 * A preference category page that has no settings of its own and only shows links to two other
 * preference pages. Each link is stretched to the page's width. Opening a link switches the
 * surrounding workbench preference dialog to the page with that id.
 */
package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.ui.UiMessages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PreferenceLinkArea;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

public class MCUPreferenceCategoryPage extends PreferencePage implements IWorkbenchPreferencePage {
	
	public static final String PAGE_ID = "fr.ac6.mcu.ide.ui.properties.MCUPreferenceCategoryPage";

	@Override
	public void init(IWorkbench workbench) {
		// The page stores nothing, so the Restore Defaults and Apply buttons are removed. The
		// workbench calls init before createContents, which is early enough for this call to take
		// effect.
		noDefaultAndApplyButton();
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite pageArea = new Composite(parent, SWT.NONE);
    	GridLayout layout = new GridLayout();
    	pageArea.setLayout(layout);

    	// The target page is found by its id string. The container is cast so that the link can
    	// switch pages inside the same preference dialog rather than opening a new one.
    	PreferenceLinkArea filesAssociationLinkArea = new PreferenceLinkArea(pageArea, SWT.NONE, "fr.ac6.mcu.ide.ui.properties.filesAssociationPreferencePage", UiMessages.PreferencePage_SystemWorkbench_FilesAssociation_Link_Label, (IWorkbenchPreferenceContainer)getContainer(), null);
		filesAssociationLinkArea.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		PreferenceLinkArea firmwareDownloadLinkArea = new PreferenceLinkArea(pageArea, SWT.NONE, "fr.ac6.mcu.ide.ui.properties.firmwareDownloadPreferencePage", UiMessages.PreferencePage_SystemWorkbench_FirmwareInstall_Link_Label, (IWorkbenchPreferenceContainer)getContainer(), null);
		firmwareDownloadLinkArea.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    	// This call comes after both link areas are built, so they also get the dialog font.
    	Dialog.applyDialogFont(pageArea);

    	return pageArea;
	}

}
