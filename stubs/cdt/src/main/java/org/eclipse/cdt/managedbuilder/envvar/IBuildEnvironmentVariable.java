/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.envvar;

/** A build environment variable and how it combines with the inherited value. */
public interface IBuildEnvironmentVariable {
	int ENVVAR_REPLACE = 1;
	int ENVVAR_REMOVE = 2;
	int ENVVAR_PREPEND = 3;
	int ENVVAR_APPEND = 4;

	String getName();

	String getValue();

	int getOperation();

	String getDelimiter();
}
