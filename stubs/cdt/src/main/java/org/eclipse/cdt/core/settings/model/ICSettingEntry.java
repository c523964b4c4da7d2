/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

/** A setting entry: a kind, a name, a value and flags. */
public interface ICSettingEntry {
	int INCLUDE_PATH = 1;
	int INCLUDE_FILE = 1 << 1;
	int MACRO = 1 << 2;
	int MACRO_FILE = 1 << 3;
	int LIBRARY_PATH = 1 << 4;
	int LIBRARY_FILE = 1 << 5;
	int SOURCE_PATH = 1 << 6;
	int OUTPUT_PATH = 1 << 7;

	int BUILTIN = 1;
	int READONLY = 1 << 1;
	int LOCAL = 1 << 2;
	int VALUE_WORKSPACE_PATH = 1 << 3;
	int RESOLVED = 1 << 4;

	int getKind();

	String getName();

	String getValue();

	int getFlags();
}
