/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IProject;

/** The managed build configurations of a project. */
public class ManagedProject implements IManagedProject {
	private final List<Configuration> configurations = new ArrayList<>();

	private final IProject owner;

	public ManagedProject(ICProjectDescription des) {
		owner = des.getProject();
	}

	public IProject getOwner() {
		return owner;
	}

	void addConfiguration(Configuration configuration) {
		configurations.add(configuration);
	}

	@Override
	public IConfiguration[] getConfigurations() {
		return configurations.toArray(new IConfiguration[0]);
	}
}
