/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.build.internal.core.scannerconfig2;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.cdt.build.core.scannerconfig.CfgInfoContext;
import org.eclipse.cdt.build.core.scannerconfig.ICfgScannerConfigBuilderInfo2Set;
import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;

/**
 * The scanner discovery settings of each configuration (one context per configuration), accepted
 * and remembered in memory: the stand-in runs no discovery.
 */
public class CfgScannerConfigProfileManager {
	private static final String DEFAULT_PROFILE = "org.eclipse.cdt.managedbuilder.core.GCCManagedMakePerProjectProfileC"; //$NON-NLS-1$
	private static final Map<IConfiguration, ICfgScannerConfigBuilderInfo2Set> infos = new WeakHashMap<>();

	/** Settings of a context: the specs file provider runs gcc until told otherwise. */
	public static class BuilderInfo implements IScannerConfigBuilderInfo2 {
		private final Map<String, String> runCommands = new HashMap<>(Map.of("specsFile", "gcc")); //$NON-NLS-1$ //$NON-NLS-2$
		private Map<String, String> savedRunCommands = new HashMap<>(runCommands);

		@Override
		public String getSelectedProfileId() {
			// Always this profile, even after another is chosen. CDT gives the profile selected
			// for the context.
			return DEFAULT_PROFILE;
		}

		@Override
		public synchronized String getProviderRunCommand(String providerId) {
			return runCommands.get(providerId);
		}

		@Override
		public synchronized void setProviderRunCommand(String providerId, String command) {
			runCommands.put(providerId, command);
		}

		@Override
		public synchronized void save() {
			savedRunCommands = new HashMap<>(runCommands);
		}

		/** The run commands as last saved. */
		public synchronized Map<String, String> getSavedRunCommands() {
			return new HashMap<>(savedRunCommands);
		}
	}

	public static synchronized ICfgScannerConfigBuilderInfo2Set getCfgScannerConfigBuildInfo(IConfiguration cfg) {
		return infos.computeIfAbsent(cfg, c -> {
			Map<CfgInfoContext, IScannerConfigBuilderInfo2> map = Map.of(new CfgInfoContext(c), new BuilderInfo());
			return () -> map;
		});
	}
}
