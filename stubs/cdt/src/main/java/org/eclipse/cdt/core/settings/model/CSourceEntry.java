/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import java.util.Arrays;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/** A source folder (workspace full path) with exclusion patterns relative to it. */
public final class CSourceEntry extends ACSettingEntry implements ICSourceEntry {
	private final IPath[] exclusionPatterns;

	public CSourceEntry(IFolder folder, IPath[] exclusionPatterns, int flags) {
		this(folder.getFullPath().toString(), exclusionPatterns, flags | VALUE_WORKSPACE_PATH | RESOLVED);
	}

	public CSourceEntry(String value, IPath[] exclusionPatterns, int flags) {
		super(value, value, flags);
		this.exclusionPatterns = exclusionPatterns == null ? new IPath[0] : exclusionPatterns.clone();
	}

	@Override
	public int getKind() {
		return SOURCE_PATH;
	}

	@Override
	public IPath getFullPath() {
		return new Path(getValue());
	}

	@Override
	public IPath[] getExclusionPatterns() {
		return exclusionPatterns.clone();
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && Arrays.equals(((CSourceEntry) o).exclusionPatterns, exclusionPatterns);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Arrays.hashCode(exclusionPatterns);
	}
}
