/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;

/** A custom page of the new project wizard, contributed by org.eclipse.cdt.managedbuilder.ui.newWizardPages. */
public abstract class MBSCustomPage implements IWizardPage {
	protected IWizard wizard;
	protected String pageID;
	private IWizardPage previousPage;

	public String getPageID() {
		return pageID;
	}

	@Override
	public IWizard getWizard() {
		return wizard;
	}

	@Override
	public void setWizard(IWizard newWizard) {
		wizard = newWizard;
	}

	@Override
	public IWizardPage getPreviousPage() {
		return previousPage;
	}

	@Override
	public void setPreviousPage(IWizardPage page) {
		previousPage = page;
	}

	/** The next page shown for the chosen project type. */
	@Override
	public IWizardPage getNextPage() {
		return MBSCustomPageManager.getNextPage(pageID);
	}

	@Override
	public boolean canFlipToNextPage() {
		return getNextPage() != null && isPageComplete();
	}

	@Override
	public boolean isPageComplete() {
		return isCustomPageComplete();
	}

	protected abstract boolean isCustomPageComplete();
}
