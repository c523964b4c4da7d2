/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

/** A project type of the build definitions (executable, static library...) and its configurations. */
public interface IProjectType {
	String getId();

	String getName();

	IConfiguration[] getConfigurations();
}
