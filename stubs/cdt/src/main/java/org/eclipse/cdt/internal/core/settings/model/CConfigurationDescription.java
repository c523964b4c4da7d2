/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;

/**
 * A configuration: its build data, source entries (the project root at first), root folder
 * language settings and references to other projects' configurations.
 */
public class CConfigurationDescription implements ICConfigurationDescription {
	private final CConfigurationData data;
	private ICSourceEntry[] sourceEntries;
	private final CFolderDescription rootFolder;
	private Map<String, String> referenceInfo;

	CConfigurationDescription(CProjectDescription project, CConfigurationData data) {
		this.data = data;
		this.sourceEntries = new ICSourceEntry[] { new CSourceEntry(project.getProject().getFullPath().toString(), null,
				ICSettingEntry.VALUE_WORKSPACE_PATH | ICSettingEntry.RESOLVED) };
		this.rootFolder = new CFolderDescription(null);
		this.referenceInfo = new HashMap<>();
	}

	CConfigurationDescription(CProjectDescription project, CConfigurationDescription from) {
		this.data = from.data;
		this.sourceEntries = from.sourceEntries.clone();
		this.rootFolder = new CFolderDescription(from.rootFolder);
		this.referenceInfo = new HashMap<>(from.referenceInfo);
	}

	/** The build system's data (for the managed build: its configuration). */
	public CConfigurationData getConfigurationData() {
		return data;
	}

	@Override
	public String getId() {
		return data.getId();
	}

	@Override
	public String getName() {
		return data.getName();
	}

	@Override
	public ICSourceEntry[] getSourceEntries() {
		return sourceEntries.clone();
	}

	/**
	 * No read-only check, unlike CDT: WriteAccessException is never thrown.
	 */
	@Override
	public void setSourceEntries(ICSourceEntry[] entries) {
		sourceEntries = entries.clone();
	}

	@Override
	public ICFolderDescription getRootFolderDescription() {
		return rootFolder;
	}

	@Override
	public Map<String, String> getReferenceInfo() {
		return new HashMap<>(referenceInfo);
	}

	/**
	 * Also never throws WriteAccessException, unlike CDT on a read-only description.
	 */
	@Override
	public void setReferenceInfo(Map<String, String> refs) {
		referenceInfo = new HashMap<>(refs);
	}
}
