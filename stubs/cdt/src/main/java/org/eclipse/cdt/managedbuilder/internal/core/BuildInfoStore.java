/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.settings.model.CConfigurationDescription;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.ILog;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Keeps in the project's preferences (its .settings folder) what rebuilds its C/C++ description
 * after a restart: the project type and, for each configuration, its id, name, the extension
 * configuration it copies and the option values set in its tool-chain. Source entries, language
 * settings and references are not kept.
 */
public class BuildInfoStore {
	private static final String NODE = "org.eclipse.cdt.standin"; //$NON-NLS-1$

	public static void save(ICProjectDescription des) {
		Preferences node = new ProjectScope(des.getProject()).getNode(NODE);
		try {
			for (String child : node.childrenNames())
				node.node(child).removeNode();
			node.clear();
			List<String> ids = new ArrayList<>();
			for (ICConfigurationDescription cfgDes : des.getConfigurations()) {
				Configuration cfg = Configuration.of(((CConfigurationDescription) cfgDes).getConfigurationData());
				if (cfg == null || cfg.getParent() == null)
					continue;
				for (IProjectType type : ManagedBuildManager.getDefinedProjectTypes()) {
					if (Arrays.asList(type.getConfigurations()).contains(cfg.getParent()))
						node.put("projectType", type.getId()); //$NON-NLS-1$
				}
				Preferences cfgNode = node.node(cfg.getId());
				cfgNode.put("name", cfg.getName()); //$NON-NLS-1$
				cfgNode.put("extension", cfg.getParent().getId()); //$NON-NLS-1$
				((ToolChain) cfg.getToolChain()).getSetValues().forEach(cfgNode.node("options")::put); //$NON-NLS-1$
				ids.add(cfg.getId());
			}
			node.put("configurations", String.join(" ", ids)); //$NON-NLS-1$ //$NON-NLS-2$
			node.flush();
		} catch (BackingStoreException e) {
			ILog.of(BuildInfoStore.class).error("Cannot store the C/C++ settings of " + des.getProject().getName(), e); //$NON-NLS-1$
		}
	}

	/** Rebuilds the stored description the way the C Project wizard builds it, or null if none is stored. */
	public static CProjectDescription load(IProject project) {
		if (!project.isAccessible())
			return null;
		Preferences node = new ProjectScope(project).getNode(NODE);
		String ids = node.get("configurations", null); //$NON-NLS-1$
		if (ids == null)
			return null;
		CProjectDescription des = new CProjectDescription(project);
		ManagedProject mProj = new ManagedProject(des);
		IProjectType type = ManagedBuildManager.getProjectType(node.get("projectType", "")); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			for (String id : ids.split(" ")) { //$NON-NLS-1$
				Preferences cfgNode = node.node(id);
				for (IConfiguration extension : type == null ? new IConfiguration[0] : type.getConfigurations()) {
					if (!extension.getId().equals(cfgNode.get("extension", null))) //$NON-NLS-1$
						continue;
					Configuration config = new Configuration(mProj, (Configuration) extension, id, false, true);
					config.setName(cfgNode.get("name", extension.getName())); //$NON-NLS-1$
					config.setConfigurationDescription(
							des.createConfiguration(ManagedBuildManager.CFG_DATA_PROVIDER_ID, config.getConfigurationData()));
					config.setArtifactName(project.getName());
					ToolChain toolChain = (ToolChain) config.getToolChain();
					Preferences options = cfgNode.node("options"); //$NON-NLS-1$
					for (String optionId : options.keys()) {
						IOption option = toolChain.getOptionBySuperClassId(optionId);
						if (option != null)
							toolChain.setOption(option, options.get(optionId, null));
					}
				}
			}
		} catch (BackingStoreException e) {
			ILog.of(BuildInfoStore.class).error("Cannot read the C/C++ settings of " + project.getName(), e); //$NON-NLS-1$
			return null;
		}
		return des;
	}
}
