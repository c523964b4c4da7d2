/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.envvar.IConfigurationEnvironmentVariableSupplier;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;

/** A tool-chain of the build definitions, or a project configuration's one deriving from it. */
public class ToolChain implements IToolChain {
	private static final String ENV_SUPPLIER = "configurationEnvironmentSupplier"; //$NON-NLS-1$
	private final String id;
	private final String name;
	private final ToolChain superClass;
	private final IConfigurationElement element;
	private final List<Option> options = new ArrayList<>();
	private IConfigurationEnvironmentVariableSupplier envSupplier;

	public ToolChain(IConfigurationElement element, ToolChain superClass) {
		this.id = element.getAttribute("id"); //$NON-NLS-1$
		this.name = element.getAttribute("name") != null || superClass == null ? element.getAttribute("name") : superClass.name; //$NON-NLS-1$ //$NON-NLS-2$
		this.superClass = superClass;
		this.element = element;
		for (IConfigurationElement option : element.getChildren("option")) //$NON-NLS-1$
			options.add(new Option(option));
	}

	ToolChain(String id, ToolChain superClass) {
		this.id = id;
		this.name = superClass.name;
		this.superClass = superClass;
		this.element = null;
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
	public IToolChain getSuperClass() {
		return superClass;
	}

	@Override
	public synchronized IOption getOptionBySuperClassId(String optionId) {
		for (ToolChain tc = this; tc != null; tc = tc.superClass) {
			for (Option option : tc.options) {
				if (option.isOrExtends(optionId))
					return option;
			}
		}
		return null;
	}

	/** Sets the value in this tool-chain, deriving a child option from an inherited one. */
	public synchronized IOption setOption(IOption option, String value) {
		Option own = (Option) option;
		if (!options.contains(own)) {
			own = new Option(ManagedBuildManager.calculateChildId(option.getId(), null), (Option) option);
			options.add(own);
		}
		own.setValue(value);
		return own;
	}

	/** The values set in this tool-chain, by the id of the option each one derives from. */
	synchronized Map<String, String> getSetValues() {
		Map<String, String> values = new LinkedHashMap<>();
		for (Option option : options)
			values.put(option.getSuperClass().getId(), String.valueOf(option.getValue()));
		return values;
	}

	@Override
	public synchronized IConfigurationEnvironmentVariableSupplier getEnvironmentVariableSupplier() {
		if (envSupplier == null && element != null && element.getAttribute(ENV_SUPPLIER) != null) {
			try {
				envSupplier = (IConfigurationEnvironmentVariableSupplier) element.createExecutableExtension(ENV_SUPPLIER);
			} catch (CoreException e) {
				ILog.of(getClass()).log(e.getStatus());
			}
		}
		return envSupplier != null || superClass == null ? envSupplier : superClass.getEnvironmentVariableSupplier();
	}
}
