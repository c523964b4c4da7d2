/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

/** The settings of a folder of a configuration. */
public interface ICFolderDescription {
	ICLanguageSetting[] getLanguageSettings();
}
