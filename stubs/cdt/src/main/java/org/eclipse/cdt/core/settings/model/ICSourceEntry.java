/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.runtime.IPath;

/** A source folder entry with its exclusion patterns; the value is the workspace full path. */
public interface ICSourceEntry extends ICSettingEntry {
	IPath getFullPath();

	IPath[] getExclusionPatterns();
}
