/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

/** An include path; name and value are the path. */
public final class CIncludePathEntry extends ACSettingEntry implements ICIncludePathEntry {
	public CIncludePathEntry(String value, int flags) {
		super(value, value, flags);
	}

	@Override
	public int getKind() {
		return INCLUDE_PATH;
	}
}
