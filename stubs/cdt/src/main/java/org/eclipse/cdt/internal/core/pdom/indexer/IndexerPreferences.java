/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.internal.core.pdom.indexer;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IProject;

/** Indexer preferences per project: accepted and remembered only (the stand-in has no indexer). */
public class IndexerPreferences {
	/**
	 * Kept in memory only; CDT stores these as Eclipse preferences.
	 */
	private static final Map<IProject, Integer> scopes = new HashMap<>();
	private static final Map<IProject, Properties> properties = new HashMap<>();

	public static synchronized void setScope(IProject project, int scope) {
		scopes.put(project, scope);
	}

	public static synchronized Properties getProperties(IProject project) {
		Properties props = new Properties();
		if (properties.containsKey(project))
			props.putAll(properties.get(project));
		return props;
	}

	public static synchronized void setProperties(IProject project, int scope, Properties props) {
		scopes.put(project, scope);
		Properties copy = new Properties();
		copy.putAll(props);
		properties.put(project, copy);
	}
}
