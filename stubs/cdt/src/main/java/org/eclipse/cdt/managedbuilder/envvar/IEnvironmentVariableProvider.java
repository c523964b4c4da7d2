/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.envvar;

/** The build environment: the process environment combined with the tool-chain's supplier. */
public interface IEnvironmentVariableProvider {
	/**
	 * The variable as the build of the level (an IConfiguration) sees it, or null if it is
	 * undefined; macros are not resolved by the stand-in.
	 */
	IBuildEnvironmentVariable getVariable(String variableName, Object level, boolean includeParentLevels,
			boolean resolveMacros);
}
