/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * An option of the build definitions (valueType string, boolean or enumerated), or a project's
 * option deriving from one and holding the value set for the project.
 */
public class Option implements IOption {
	private final String id;
	private final String name;
	private final Option superClass;
	private final String valueType;
	private Object value;

	Option(IConfigurationElement element) {
		id = element.getAttribute("id"); //$NON-NLS-1$
		name = element.getAttribute("name"); //$NON-NLS-1$
		superClass = null;
		valueType = element.getAttribute("valueType") == null ? "string" : element.getAttribute("valueType"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String defaultValue = element.getAttribute("defaultValue"); //$NON-NLS-1$
		for (IConfigurationElement enumValue : element.getChildren("enumeratedOptionValue")) { //$NON-NLS-1$
			if (defaultValue == null && Boolean.parseBoolean(enumValue.getAttribute("isDefault"))) //$NON-NLS-1$
				defaultValue = enumValue.getAttribute("id"); //$NON-NLS-1$
		}
		value = "boolean".equals(valueType) ? Boolean.valueOf(defaultValue) : (defaultValue == null ? "" : defaultValue); //$NON-NLS-1$ //$NON-NLS-2$
	}

	Option(String id, Option superClass) {
		this.id = id;
		this.name = superClass.name;
		this.superClass = superClass;
		this.valueType = superClass.valueType;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IOption getSuperClass() {
		return superClass;
	}

	@Override
	public Object getValue() {
		return value != null ? value : superClass.getValue();
	}

	void setValue(String value) {
		this.value = "boolean".equals(valueType) ? Boolean.valueOf(value) : value; //$NON-NLS-1$
	}

	@Override
	public String getStringValue() throws BuildException {
		if ("boolean".equals(valueType)) //$NON-NLS-1$
			throw new BuildException("Option " + id + " is not a string option"); //$NON-NLS-1$ //$NON-NLS-2$
		return (String) getValue();
	}

	boolean isOrExtends(String optionId) {
		return id.equals(optionId) || (superClass != null && superClass.isOrExtends(optionId));
	}
}
