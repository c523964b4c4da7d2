/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

/** An entry of a language setting (include path, macro, macro file...). */
public interface ICLanguageSettingEntry extends ICSettingEntry {
}
