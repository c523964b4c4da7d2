/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.build.internal.core.scannerconfig;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.build.core.scannerconfig.CfgInfoContext;
import org.eclipse.core.resources.IProject;

/**
 * Remembers, per context, the discovery runs asked for (the run commands they would use), until
 * the context's discovered information is removed.
 */
public class CfgDiscoveredPathManager {
	private static final CfgDiscoveredPathManager INSTANCE = new CfgDiscoveredPathManager();
	private final Map<CfgInfoContext, Map<String, String>> discovered = new HashMap<>();

	public static CfgDiscoveredPathManager getInstance() {
		return INSTANCE;
	}

	public synchronized void removeDiscoveredInfo(IProject project, CfgInfoContext context) {
		discovered.remove(context);
	}

	public synchronized void updateDiscoveredInfo(CfgInfoContext context, Map<String, String> runCommands) {
		discovered.put(context, runCommands);
	}
}
