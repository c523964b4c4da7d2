/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.make.internal.core.scannerconfig2;

import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollector;

/** A scanner discovery profile of a context, with its collector. */
public class SCProfileInstance {
	private final IScannerInfoCollector collector;

	SCProfileInstance(IScannerInfoCollector collector) {
		this.collector = collector;
	}

	public IScannerInfoCollector getScannerInfoCollector() {
		return collector;
	}
}
