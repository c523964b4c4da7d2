/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.make.internal.core.scannerconfig;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/** Remembers the discovered information saved for each context. */
public class DiscoveredScannerInfoStore {
	private static final DiscoveredScannerInfoStore INSTANCE = new DiscoveredScannerInfoStore();
	private final Map<InfoContext, DiscoveredPathInfo> state = new HashMap<>();

	public static DiscoveredScannerInfoStore getInstance() {
		return INSTANCE;
	}

	/**
	 * Held in memory only; CDT also saves it to disk.
	 */
	public synchronized void saveDiscoveredScannerInfoToState(IProject project, InfoContext context,
			DiscoveredPathInfo info) throws CoreException {
		state.put(context, info);
	}

	/** Forgets what was saved for the project's contexts. */
	public synchronized void removeDiscoveredScannerInfo(IProject project) {
		state.keySet().removeIf(context -> project.equals(context.getProject()));
	}
}
