/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.make.internal.core.scannerconfig;

import org.eclipse.core.resources.IProject;

/** Discovered include paths and symbols of a project: the stand-in discovers none. */
public class DiscoveredPathInfo {
	private final IProject project;

	public DiscoveredPathInfo(IProject project) {
		this.project = project;
	}
}
