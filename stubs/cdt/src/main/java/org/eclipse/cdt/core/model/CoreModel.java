/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.model;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescription;
import org.eclipse.cdt.managedbuilder.internal.core.BuildInfoStore;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Keeps the C/C++ description of each project in memory (dropped when the project is deleted),
 * stored in the project when set and rebuilt from there when first asked after a restart.
 * Readers get a copy; a copy becomes the project's description when it is set back.
 */
public class CoreModel {
	private static final CoreModel INSTANCE = new CoreModel();
	private final Map<IProject, CProjectDescription> descriptions = new HashMap<>();

	private final ICProjectDescriptionManager manager = new ICProjectDescriptionManager() {
		@Override
		public ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) {
			ICProjectDescription des = loadIfExists ? getProjectDescription(project) : null;
			return des != null ? des : new CProjectDescription(project);
		}

		@Override
		public void setProjectDescription(IProject project, ICProjectDescription des) {
			synchronized (descriptions) {
				descriptions.put(project, ((CProjectDescription) des).copy());
			}
			BuildInfoStore.save(des);
		}
	};

	private CoreModel() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(event -> {
			synchronized (descriptions) {
				descriptions.remove(event.getResource());
			}
		}, IResourceChangeEvent.PRE_DELETE);
	}

	public static CoreModel getDefault() {
		return INSTANCE;
	}

	public ICProjectDescriptionManager getProjectDescriptionManager() {
		return manager;
	}

	/** A copy of the project's description, or null for a project without one. */
	public ICProjectDescription getProjectDescription(IProject project) {
		synchronized (descriptions) {
			CProjectDescription des = descriptions.get(project);
			if (des == null && (des = BuildInfoStore.load(project)) != null)
				descriptions.put(project, des);
			return des == null ? null : des.copy();
		}
	}

	/**
	 * write is ignored: every caller gets a writable copy, unlike CDT, where false gives a
	 * read-only description.
	 */
	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		return getProjectDescription(project);
	}

	public void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException {
		manager.setProjectDescription(project, des);
	}

	public void setProjectDescription(IProject project, ICProjectDescription des, boolean force, IProgressMonitor monitor)
			throws CoreException {
		manager.setProjectDescription(project, des);
	}
}
