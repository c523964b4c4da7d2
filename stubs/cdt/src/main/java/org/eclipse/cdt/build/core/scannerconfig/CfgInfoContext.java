/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.build.core.scannerconfig;

import java.util.Objects;

import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;

/** The scanner discovery context of a configuration. */
public final class CfgInfoContext {
	private final IConfiguration configuration;

	public CfgInfoContext(IConfiguration configuration) {
		this.configuration = configuration;
	}

	public IConfiguration getConfiguration() {
		return configuration;
	}

	public InfoContext toInfoContext() {
		return new InfoContext(((Configuration) configuration).getManagedProject().getOwner(), configuration.getId());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CfgInfoContext && ((CfgInfoContext) o).configuration == configuration;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(configuration);
	}
}
