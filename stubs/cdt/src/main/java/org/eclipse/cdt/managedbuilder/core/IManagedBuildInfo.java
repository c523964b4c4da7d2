/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

/** The managed build information of a project. */
public interface IManagedBuildInfo {
	IConfiguration getDefaultConfiguration();

	IManagedProject getManagedProject();
}
