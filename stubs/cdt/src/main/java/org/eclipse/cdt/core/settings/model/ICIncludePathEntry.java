/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

/** An include path entry. */
public interface ICIncludePathEntry extends ICLanguageSettingEntry {
}
