/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * The "C Project" new project wizard: project name and location, project type and
 * configurations, then the custom pages the chosen type shows. Finish creates the C project with
 * its managed build configurations and runs the custom pages' operations in page order.
 */
public class CProjectWizard extends Wizard implements INewWizard {
	private WizardNewProjectCreationPage mainPage;
	private CDTConfigWizardPage cfgPage;

	public CProjectWizard() {
		setWindowTitle("New C Project"); //$NON-NLS-1$
		setNeedsProgressMonitor(true);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public void addPages() {
		MBSCustomPageManager.init();
		// This first page is the Eclipse UI's plain page, which asks only for the project name and
		// location, while CDT's own C Project wizard shows its project type tree and tool-chain
		// list on the first page.
		mainPage = new WizardNewProjectCreationPage("basicNewProjectPage"); //$NON-NLS-1$
		mainPage.setTitle("C Project"); //$NON-NLS-1$
		mainPage.setDescription("Create a C project"); //$NON-NLS-1$
		addPage(mainPage);
		cfgPage = new CDTConfigWizardPage();
		MBSCustomPageManager.addStockPage(cfgPage, CDTConfigWizardPage.PAGE_ID);
		addPage(cfgPage);
		MBSCustomPageManager.loadExtensions();
		for (IWizardPage page : MBSCustomPageManager.getPages()) {
			if (page != cfgPage)
				addPage(page);
		}
	}

	/** Controls are made when a page is first shown. */
	@Override
	public void createPageControls(Composite pageContainer) {
		mainPage.createControl(pageContainer);
	}

	@Override
	public boolean canFinish() {
		if (!mainPage.isPageComplete() || !cfgPage.isPageComplete())
			return false;
		for (IWizardPage page : MBSCustomPageManager.getPages()) {
			if (page instanceof MBSCustomPage && MBSCustomPageManager.isPageVisible(((MBSCustomPage) page).getPageID())
					&& !page.isPageComplete())
				return false;
		}
		return true;
	}

	@Override
	public boolean performFinish() {
		IProject project = mainPage.getProjectHandle();
		URI location = mainPage.useDefaults() ? null : mainPage.getLocationURI();
		CfgHolder[] cfgs = cfgPage.getCfgItems(false);
		IRunnableWithProgress[] operations = MBSCustomPageManager.getOperations();
		try {
			// Not forked: the custom operations may open dialogs.
			getContainer().run(false, true, monitor -> {
				try {
					IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
					description.setLocationURI(location);
					CCorePlugin.getDefault().createCDTProject(description, project, monitor);
					ICProjectDescriptionManager mngr = CoreModel.getDefault().getProjectDescriptionManager();
					ICProjectDescription des = mngr.createProjectDescription(project, false);
					ManagedProject mProj = new ManagedProject(des);
					for (CfgHolder cfg : cfgs) {
						Configuration extension = (Configuration) cfg.getConfiguration();
						Configuration config = new Configuration(mProj, extension,
								ManagedBuildManager.calculateChildId(extension.getId(), null), false, true);
						config.setConfigurationDescription(
								des.createConfiguration(ManagedBuildManager.CFG_DATA_PROVIDER_ID, config.getConfigurationData()));
						config.setArtifactName(project.getName());
					}
					mngr.setProjectDescription(project, des);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				}
				for (IRunnableWithProgress operation : operations)
					operation.run(monitor);
			});
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			Status status = new Status(Status.ERROR, getClass(), "Project creation failed: " + cause, cause); //$NON-NLS-1$
			ILog.of(getClass()).log(status);
			ErrorDialog.openError(getShell(), getWindowTitle(), null, status);
			return false;
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}
}
