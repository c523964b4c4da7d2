/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import java.util.List;

/** The entries of one language of a folder, by kind. */
public interface ICLanguageSetting {
	String getName();

	/** A modifiable copy of the entries of the kind. */
	List<ICLanguageSettingEntry> getSettingEntriesList(int kind);

	void setSettingEntries(int kind, List<ICLanguageSettingEntry> entriesList);
}
