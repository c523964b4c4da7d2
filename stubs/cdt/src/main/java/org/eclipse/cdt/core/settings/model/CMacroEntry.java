/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

/** A preprocessor macro: name and value. */
public final class CMacroEntry extends ACSettingEntry implements ICLanguageSettingEntry {
	public CMacroEntry(String name, String value, int flags) {
		super(name, value, flags);
	}

	@Override
	public int getKind() {
		return MACRO;
	}
}
