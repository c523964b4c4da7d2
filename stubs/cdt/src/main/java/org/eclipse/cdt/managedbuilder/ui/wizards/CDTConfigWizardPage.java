/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.util.ArrayList;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Wizard page choosing the project type (from the build definitions) and which of its
 * configurations the project gets. Its choice decides which custom pages follow.
 */
public class CDTConfigWizardPage extends WizardPage {
	public static final String PAGE_ID = "org.eclipse.cdt.managedbuilder.ui.wizard.CConfigWizardPage"; //$NON-NLS-1$
	private final IProjectType[] projectTypes = ManagedBuildManager.getDefinedProjectTypes();
	private List typeList;
	private Table cfgTable;

	public CDTConfigWizardPage() {
		super(PAGE_ID);
		setTitle("Project type and configurations"); //$NON-NLS-1$
		setDescription("Select the project type and the configurations to create"); //$NON-NLS-1$
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, true));
		new Label(composite, SWT.NONE).setText("Project type:"); //$NON-NLS-1$
		new Label(composite, SWT.NONE).setText("Configurations:"); //$NON-NLS-1$
		// The project type is picked from this list here, while CDT's own C Project wizard picks
		// the project type and tool-chain on its first page and leaves this page only the
		// configurations.
		typeList = new List(composite, SWT.SINGLE | SWT.BORDER);
		typeList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (IProjectType type : projectTypes)
			typeList.add(type.getName());
		cfgTable = new Table(composite, SWT.CHECK | SWT.BORDER);
		cfgTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		typeList.addListener(SWT.Selection, e -> selectType(typeList.getSelectionIndex()));
		cfgTable.addListener(SWT.Selection, e -> setPageComplete(getCfgItems(false).length > 0));
		setControl(composite);
		selectType(projectTypes.length > 0 ? 0 : -1);
	}

	private void selectType(int index) {
		typeList.setSelection(index);
		cfgTable.removeAll();
		IProjectType type = index < 0 ? null : projectTypes[index];
		MBSCustomPageManager.addPageProperty(MBSCustomPageManager.PAGE_ID, MBSCustomPageManager.PROJECT_TYPE,
				type == null ? null : type.getId());
		if (type != null) {
			for (IConfiguration cfg : type.getConfigurations()) {
				TableItem item = new TableItem(cfgTable, SWT.NONE);
				item.setText(cfg.getName());
				item.setData(cfg);
				item.setChecked(true);
			}
		}
		setPageComplete(getCfgItems(false).length > 0);
	}

	/** The configurations of the chosen project type: all of them (defaults), or the checked ones. */
	public CfgHolder[] getCfgItems(boolean defaults) {
		ArrayList<CfgHolder> holders = new ArrayList<>();
		if (cfgTable != null) {
			for (TableItem item : cfgTable.getItems()) {
				if (defaults || item.getChecked())
					holders.add(new CfgHolder((IConfiguration) item.getData()));
			}
		}
		return holders.toArray(new CfgHolder[0]);
	}

	@Override
	public IWizardPage getNextPage() {
		return MBSCustomPageManager.getNextPage(PAGE_ID);
	}
}
