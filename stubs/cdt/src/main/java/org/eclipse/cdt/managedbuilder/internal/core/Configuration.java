/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A configuration of the build definitions, or a project's configuration copied from one: its
 * tool-chain derives from the copied configuration's tool-chain and inherits its options.
 */
public class Configuration implements IConfiguration {
	private final String id;
	private String name;
	private final ToolChain toolChain;
	private final ManagedProject managedProject;
	private final Configuration parent;
	private final CConfigurationData data = new BuildConfigurationData();
	private ICConfigurationDescription description;
	private IBuilder builder;
	private String artifactName;

	Configuration(IConfigurationElement element, Map<String, ToolChain> toolChains) {
		id = element.getAttribute("id"); //$NON-NLS-1$
		name = element.getAttribute("name"); //$NON-NLS-1$
		IConfigurationElement tc = element.getChildren("toolChain")[0]; //$NON-NLS-1$
		toolChain = new ToolChain(tc, toolChains.get(tc.getAttribute("superClass"))); //$NON-NLS-1$
		toolChains.put(toolChain.getId(), toolChain);
		managedProject = null;
		parent = null;
	}

	/**
	 * This stub ignores cloneChildren and temporary, which CDT's Configuration acts on.
	 */
	public Configuration(ManagedProject managedProject, Configuration cloneConfig, String id, boolean cloneChildren,
			boolean temporary) {
		this.id = id;
		this.name = cloneConfig.name;
		this.toolChain = new ToolChain(ManagedBuildManager.calculateChildId(cloneConfig.toolChain.getId(), null),
				cloneConfig.toolChain);
		this.managedProject = managedProject;
		this.parent = cloneConfig;
		managedProject.addConfiguration(this);
	}

	/** The configuration the data stands for. */
	public static Configuration of(CConfigurationData data) {
		return data instanceof BuildConfigurationData ? ((BuildConfigurationData) data).getConfiguration() : null;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public IToolChain getToolChain() {
		return toolChain;
	}

	/** The extension configuration this one was copied from (null for an extension one). */
	Configuration getParent() {
		return parent;
	}

	public ManagedProject getManagedProject() {
		return managedProject;
	}

	public CConfigurationData getConfigurationData() {
		return data;
	}

	public void setConfigurationDescription(ICConfigurationDescription description) {
		this.description = description;
	}

	/** The stand-in keeps no settings exported to referencing projects: nothing to export. */
	public void exportArtifactInfo() {
	}

	public IBuilder getEditableBuilder() {
		if (builder == null) {
			builder = new IBuilder() {
				private boolean managedBuildOn;

				@Override
				public void setManagedBuildOn(boolean on) {
					managedBuildOn = on;
				}

				@Override
				public boolean isManagedBuildOn() {
					return managedBuildOn;
				}
			};
		}
		return builder;
	}

	public void setArtifactName(String name) {
		artifactName = name;
	}

	private class BuildConfigurationData extends CConfigurationData {
		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		Configuration getConfiguration() {
			return Configuration.this;
		}
	}
}
