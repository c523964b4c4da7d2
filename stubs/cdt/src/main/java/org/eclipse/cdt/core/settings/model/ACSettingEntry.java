/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import java.util.Objects;

/** Immutable setting entry, equal to another of the same kind, name, value and flags. */
public abstract class ACSettingEntry implements ICSettingEntry {
	private final String name;
	private final String value;
	private final int flags;

	ACSettingEntry(String name, String value, int flags) {
		this.name = name;
		this.value = value;
		this.flags = flags;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ACSettingEntry && o.getClass() == getClass() && ((ACSettingEntry) o).getKind() == getKind()
				&& Objects.equals(((ACSettingEntry) o).name, name) && Objects.equals(((ACSettingEntry) o).value, value)
				&& ((ACSettingEntry) o).flags == flags;
	}

	@Override
	public int hashCode() {
		return Objects.hash(getKind(), name, value, flags);
	}
}
