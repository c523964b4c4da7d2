/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.make.core.scannerconfig;

import java.util.Objects;

import org.eclipse.core.resources.IProject;

/** Identifies a project's scanner discovery settings (per configuration). */
public final class InfoContext {
	private final IProject project;
	private final String instanceId;

	public InfoContext(IProject project, String instanceId) {
		this.project = project;
		this.instanceId = instanceId;
	}

	public IProject getProject() {
		return project;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof InfoContext && Objects.equals(((InfoContext) o).project, project)
				&& Objects.equals(((InfoContext) o).instanceId, instanceId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(project, instanceId);
	}
}
