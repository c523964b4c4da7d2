/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.CoreException;

/** The builder of a configuration. */
public interface IBuilder {
	void setManagedBuildOn(boolean on) throws CoreException;

	boolean isManagedBuildOn();
}
