/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.make.core.scannerconfig;

/** Collects discovered include paths and symbols. */
public interface IScannerInfoCollector {
}
