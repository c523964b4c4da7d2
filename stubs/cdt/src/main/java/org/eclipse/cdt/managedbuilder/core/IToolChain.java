/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.managedbuilder.envvar.IConfigurationEnvironmentVariableSupplier;

/** A tool-chain: options, inherited from its super-class, and an environment supplier. */
public interface IToolChain {
	String getId();

	String getName();

	IToolChain getSuperClass();

	/** The option whose id, or the id of one of its super-classes, is the given one; null if none. */
	IOption getOptionBySuperClassId(String optionId);

	IConfigurationEnvironmentVariableSupplier getEnvironmentVariableSupplier();
}
