/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/** Creates, reads and stores project descriptions. */
public interface ICProjectDescriptionManager {
	ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) throws CoreException;

	void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException;
}
