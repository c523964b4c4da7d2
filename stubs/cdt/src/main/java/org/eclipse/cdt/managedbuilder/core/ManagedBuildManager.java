/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.settings.model.CConfigurationDescription;
import org.eclipse.cdt.managedbuilder.envvar.IBuildEnvironmentVariable;
import org.eclipse.cdt.managedbuilder.envvar.IConfigurationEnvironmentVariableSupplier;
import org.eclipse.cdt.managedbuilder.envvar.IEnvironmentVariableProvider;
import org.eclipse.cdt.managedbuilder.internal.core.BuildInfoStore;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ProjectType;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The managed build: tool-chains and project types read from the
 * org.eclipse.cdt.managedbuilder.core.buildDefinitions extensions, and the build information of
 * projects, made of the configurations of their C/C++ description.
 */
public class ManagedBuildManager {
	public static final String CFG_DATA_PROVIDER_ID = "org.eclipse.cdt.managedbuilder.core.configurationDataProvider"; //$NON-NLS-1$
	private static final String BUILD_DEFINITIONS = "org.eclipse.cdt.managedbuilder.core.buildDefinitions"; //$NON-NLS-1$
	private static final Random RANDOM = new Random();
	private static Map<String, ToolChain> extensionToolChains;
	private static Map<String, ProjectType> extensionProjectTypes;

	private static synchronized void loadExtensions() {
		if (extensionToolChains != null)
			return;
		extensionToolChains = new LinkedHashMap<>();
		extensionProjectTypes = new LinkedHashMap<>();
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(BUILD_DEFINITIONS);
		for (IConfigurationElement element : elements) {
			if (element.getName().equals("toolChain")) //$NON-NLS-1$
				extensionToolChains.put(element.getAttribute("id"), new ToolChain(element, null)); //$NON-NLS-1$
		}
		for (IConfigurationElement element : elements) {
			if (element.getName().equals("projectType")) //$NON-NLS-1$
				extensionProjectTypes.put(element.getAttribute("id"), new ProjectType(element, extensionToolChains)); //$NON-NLS-1$
		}
	}

	public static IToolChain getExtensionToolChain(String id) {
		loadExtensions();
		return extensionToolChains.get(id);
	}

	public static IProjectType getProjectType(String id) {
		loadExtensions();
		return extensionProjectTypes.get(id);
	}

	public static IProjectType[] getDefinedProjectTypes() {
		loadExtensions();
		return extensionProjectTypes.values().toArray(new IProjectType[0]);
	}

	/** The configurations of the project type whose tool-chain is, or derives from, the given one. */
	public static IConfiguration[] getExtensionConfigurations(IToolChain toolChain, IProjectType type) {
		List<IConfiguration> result = new ArrayList<>();
		for (IConfiguration cfg : type.getConfigurations()) {
			for (IToolChain tc = cfg.getToolChain(); tc != null; tc = tc.getSuperClass()) {
				if (tc == toolChain) {
					result.add(cfg);
					break;
				}
			}
		}
		return result.toArray(new IConfiguration[0]);
	}

	public static String calculateChildId(String superId, String suffix) {
		return superId + "." + (suffix != null ? suffix : Integer.toString(RANDOM.nextInt(Integer.MAX_VALUE))); //$NON-NLS-1$
	}

	/** The build information of the resource's project, or null if it has no managed build configuration. */
	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		IProject project = resource.getProject();
		ICProjectDescription des = project == null ? null : CoreModel.getDefault().getProjectDescription(project);
		if (des == null)
			return null;
		List<Configuration> configurations = new ArrayList<>();
		for (ICConfigurationDescription cfgDes : des.getConfigurations()) {
			Configuration cfg = Configuration.of(((CConfigurationDescription) cfgDes).getConfigurationData());
			if (cfg != null && cfg.getManagedProject() != null)
				configurations.add(cfg);
		}
		if (configurations.isEmpty())
			return null;
		return new IManagedBuildInfo() {
			@Override
			public IManagedProject getManagedProject() {
				return configurations.get(0).getManagedProject();
			}

			@Override
			public IConfiguration getDefaultConfiguration() {
				return configurations.get(0);
			}
		};
	}

	/** Stores the project's configurations and option values; tells whether it has build information. */
	public static boolean saveBuildInfo(IProject project, boolean force) {
		// The force argument is ignored, so this writes every time the project has build
		// information; in CDT, force asks for a save even when nothing has changed.
		if (getBuildInfo(project) == null)
			return false;
		BuildInfoStore.save(CoreModel.getDefault().getProjectDescription(project));
		return true;
	}

	/** Sets the option's value in the configuration's tool-chain; returns the option holding it there. */
	public static IOption setOption(IConfiguration config, IToolChain holder, IOption option, String value) {
		// The configuration argument is ignored here, unlike CDT, which applies the value through
		// that configuration.
		return ((ToolChain) holder).setOption(option, value);
	}

	/** The environment a build of a configuration sees. */
	public static IEnvironmentVariableProvider getEnvironmentVariableProvider() {
		return new IEnvironmentVariableProvider() {
			@Override
			public IBuildEnvironmentVariable getVariable(String name, Object level, boolean includeParentLevels,
					boolean resolveMacros) {
				// The resolveMacros argument is ignored, so build macros in values are left
				// unexpanded; CDT expands them when it is true.
				IConfiguration cfg = (IConfiguration) level;
				String value = includeParentLevels ? System.getenv(name) : null;
				IConfigurationEnvironmentVariableSupplier supplier = cfg.getToolChain().getEnvironmentVariableSupplier();
				IBuildEnvironmentVariable var = supplier == null ? null : supplier.getVariable(name, cfg, this);
				if (var != null) {
					String delimiter = var.getDelimiter() == null ? "" : var.getDelimiter(); //$NON-NLS-1$
					switch (var.getOperation()) {
					case IBuildEnvironmentVariable.ENVVAR_REMOVE:
						value = null;
						break;
					case IBuildEnvironmentVariable.ENVVAR_PREPEND:
						value = value == null ? var.getValue() : var.getValue() + delimiter + value;
						break;
					case IBuildEnvironmentVariable.ENVVAR_APPEND:
						value = value == null ? var.getValue() : value + delimiter + var.getValue();
						break;
					default:
						value = var.getValue();
					}
				}
				if (value == null)
					return null;
				String combined = value;
				return new IBuildEnvironmentVariable() {
					@Override
					public String getName() {
						return name;
					}

					@Override
					public String getValue() {
						return combined;
					}

					@Override
					public int getOperation() {
						return ENVVAR_REPLACE;
					}

					@Override
					public String getDelimiter() {
						return var == null ? null : var.getDelimiter();
					}
				};
			}
		};
	}
}
