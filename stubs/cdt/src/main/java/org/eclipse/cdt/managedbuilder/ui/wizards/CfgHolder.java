/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

/** A configuration chosen in the new project wizard (one of the build definitions'). */
public final class CfgHolder {
	private final IConfiguration configuration;

	public CfgHolder(IConfiguration configuration) {
		this.configuration = configuration;
	}

	public IConfiguration getConfiguration() {
		return configuration;
	}
}
