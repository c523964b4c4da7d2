/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

/** A build configuration and its tool-chain. */
public interface IConfiguration {
	String getId();

	String getName();

	IToolChain getToolChain();
}
