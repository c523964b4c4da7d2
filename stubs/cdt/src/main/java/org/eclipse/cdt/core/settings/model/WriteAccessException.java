/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

/** Thrown when a read-only description is modified. */
public class WriteAccessException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
