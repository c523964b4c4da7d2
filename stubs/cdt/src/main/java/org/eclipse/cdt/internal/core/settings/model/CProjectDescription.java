/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IProject;

/** A project's configurations; the store keeps one copy, readers get their own copies. */
public class CProjectDescription implements ICProjectDescription {
	private final IProject project;
	private final List<CConfigurationDescription> configurations = new ArrayList<>();

	public CProjectDescription(IProject project) {
		this.project = project;
	}

	public CProjectDescription copy() {
		CProjectDescription copy = new CProjectDescription(project);
		for (CConfigurationDescription cfg : configurations) {
			copy.configurations.add(new CConfigurationDescription(copy, cfg));
		}
		return copy;
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public ICConfigurationDescription[] getConfigurations() {
		return configurations.toArray(new ICConfigurationDescription[0]);
	}

	@Override
	public ICConfigurationDescription getConfigurationByName(String name) {
		for (CConfigurationDescription cfg : configurations) {
			if (cfg.getName().equals(name))
				return cfg;
		}
		return null;
	}

	/**
	 * The build system id is ignored and no read-only check is made, whereas CDT uses the id to
	 * find the data provider and throws WriteAccessException on a read-only description.
	 */
	@Override
	public ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data) {
		CConfigurationDescription cfg = new CConfigurationDescription(this, data);
		configurations.add(cfg);
		return cfg;
	}
}
