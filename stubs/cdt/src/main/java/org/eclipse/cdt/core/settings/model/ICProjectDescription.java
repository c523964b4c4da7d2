/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/** The C/C++ settings of a project: its configurations. */
public interface ICProjectDescription {
	IProject getProject();

	ICConfigurationDescription[] getConfigurations();

	ICConfigurationDescription getConfigurationByName(String name);

	ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data)
			throws CoreException, WriteAccessException;
}
