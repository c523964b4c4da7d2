/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.core.runtime.IConfigurationElement;

/** A project type of the build definitions with its configurations. */
public class ProjectType implements IProjectType {
	private final String id;
	private final String name;
	private final List<Configuration> configurations = new ArrayList<>();

	/** Reads the type; the configurations' tool-chains are added to the given extension tool-chains. */
	public ProjectType(IConfigurationElement element, Map<String, ToolChain> toolChains) {
		id = element.getAttribute("id"); //$NON-NLS-1$
		name = element.getAttribute("name"); //$NON-NLS-1$
		for (IConfigurationElement cfg : element.getChildren("configuration")) //$NON-NLS-1$
			configurations.add(new Configuration(cfg, toolChains));
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IConfiguration[] getConfigurations() {
		return configurations.toArray(new IConfiguration[0]);
	}
}
