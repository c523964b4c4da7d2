/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model.extension;

/** The build system's data behind a configuration description. */
public abstract class CConfigurationData {
	public abstract String getId();

	public abstract String getName();
}
