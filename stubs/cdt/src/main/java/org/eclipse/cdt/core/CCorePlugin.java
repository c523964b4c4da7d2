/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/** Creates C projects and gives access to their descriptions. */
public class CCorePlugin {
	public static final String PLUGIN_ID = "org.eclipse.cdt.core"; //$NON-NLS-1$
	private static final CCorePlugin INSTANCE = new CCorePlugin();

	public static CCorePlugin getDefault() {
		return INSTANCE;
	}

	/** Creates and opens the project (if needed) and gives it the C nature. */
	public IProject createCDTProject(IProjectDescription description, IProject projectHandle, IProgressMonitor monitor)
			throws OperationCanceledException, CoreException {
		if (!projectHandle.exists())
			projectHandle.create(description, monitor);
		if (!projectHandle.isOpen())
			projectHandle.open(monitor);
		CProjectNature.addCNature(projectHandle, monitor);
		return projectHandle;
	}

	public ICProjectDescription getProjectDescription(IProject project) {
		return CoreModel.getDefault().getProjectDescription(project);
	}

	public void setProjectDescription(IProject project, ICProjectDescription des, boolean force, IProgressMonitor monitor)
			throws CoreException {
		CoreModel.getDefault().setProjectDescription(project, des, force, monitor);
	}
}
