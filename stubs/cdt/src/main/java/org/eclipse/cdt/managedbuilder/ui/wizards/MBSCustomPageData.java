/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;

/** A page of the new project wizard: its id, page, operation and the project types and tool-chains it is for. */
public final class MBSCustomPageData {
	private final String id;
	private final IWizardPage page;
	private final IRunnableWithProgress operation;
	private final boolean stock;
	private final String[] projectTypes;
	private final ToolchainData[] toolchains;

	/** A tool-chain a page is for. */
	public static final class ToolchainData {
		private final String id;

		ToolchainData(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	MBSCustomPageData(String id, IWizardPage page, IRunnableWithProgress operation, boolean stock, String[] projectTypes,
			String[] toolchainIds) {
		this.id = id;
		this.page = page;
		this.operation = operation;
		this.stock = stock;
		this.projectTypes = projectTypes;
		this.toolchains = new ToolchainData[toolchainIds.length];
		for (int i = 0; i < toolchainIds.length; i++)
			toolchains[i] = new ToolchainData(toolchainIds[i]);
	}

	public String getID() {
		return id;
	}

	public IWizardPage getWizardPage() {
		return page;
	}

	public IRunnableWithProgress getOperation() {
		return operation;
	}

	public boolean isStock() {
		return stock;
	}

	/** The project type ids the page is shown for; none: shown for every type. */
	public String[] getProjectTypes() {
		return projectTypes.clone();
	}

	public ToolchainData[] getToolchains() {
		return toolchains.clone();
	}
}
