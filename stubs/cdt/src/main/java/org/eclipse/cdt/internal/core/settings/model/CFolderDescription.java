/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;

/** A folder with one language setting per language the tool-chain compiles (C and assembly). */
public class CFolderDescription implements ICFolderDescription {
	/**
	 * The two languages are fixed here, while a CDT folder description takes its language settings
	 * from the tools of its tool-chain.
	 */
	private static final String[] LANGUAGES = { "GNU C", "Assembly" }; //$NON-NLS-1$ //$NON-NLS-2$
	private final LanguageSetting[] languageSettings = new LanguageSetting[LANGUAGES.length];

	CFolderDescription(CFolderDescription from) {
		for (int i = 0; i < LANGUAGES.length; i++) {
			languageSettings[i] = new LanguageSetting(LANGUAGES[i]);
			if (from != null) {
				for (Map.Entry<Integer, List<ICLanguageSettingEntry>> e : from.languageSettings[i].entries.entrySet())
					languageSettings[i].entries.put(e.getKey(), new ArrayList<>(e.getValue()));
			}
		}
	}

	@Override
	public ICLanguageSetting[] getLanguageSettings() {
		return languageSettings.clone();
	}

	private static class LanguageSetting implements ICLanguageSetting {
		private final String name;
		private final Map<Integer, List<ICLanguageSettingEntry>> entries = new HashMap<>();

		LanguageSetting(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public List<ICLanguageSettingEntry> getSettingEntriesList(int kind) {
			return new ArrayList<>(entries.getOrDefault(kind, List.of()));
		}

		@Override
		public void setSettingEntries(int kind, List<ICLanguageSettingEntry> entriesList) {
			List<ICLanguageSettingEntry> list = new ArrayList<>();
			for (ICLanguageSettingEntry entry : entriesList) {
				if (entry.getKind() == kind)
					list.add(entry);
			}
			entries.put(kind, list);
		}
	}
}
