/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * The pages of the running new project wizard (the wizard's own "stock" pages, then the custom
 * pages of the newWizardPages extensions), the properties the pages share, and which pages the
 * chosen project type shows.
 */
public final class MBSCustomPageManager {
	/** Page and key under which the wizard stores the chosen project type id. */
	public static final String PAGE_ID = "org.eclipse.cdt.managedbuilder.ui.wizard.platformPage"; //$NON-NLS-1$
	public static final String PROJECT_TYPE = "projectType"; //$NON-NLS-1$
	private static final String NEW_WIZARD_PAGES = "org.eclipse.cdt.managedbuilder.ui.newWizardPages"; //$NON-NLS-1$

	private static final List<MBSCustomPageData> pages = new ArrayList<>();
	private static final Map<String, Map<String, Object>> properties = new HashMap<>();

	/** Forgets the pages and properties of a previous wizard. */
	public static synchronized void init() {
		pages.clear();
		properties.clear();
	}

	public static synchronized void addStockPage(IWizardPage page, String pageID) {
		pages.add(new MBSCustomPageData(pageID, page, null, true, new String[0], new String[0]));
	}

	/** Creates the contributed pages and operations (a page's constructor may set properties). */
	public static synchronized void loadExtensions() {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(NEW_WIZARD_PAGES)) {
			try {
				IWizardPage page = (IWizardPage) element.createExecutableExtension("pageClass"); //$NON-NLS-1$
				IRunnableWithProgress operation = element.getAttribute("operationClass") == null ? null //$NON-NLS-1$
						: (IRunnableWithProgress) element.createExecutableExtension("operationClass"); //$NON-NLS-1$
				pages.add(new MBSCustomPageData(element.getAttribute("ID"), page, operation, false, //$NON-NLS-1$
						attributes(element.getChildren("projectType"), "projectTypeID"), //$NON-NLS-1$ //$NON-NLS-2$
						attributes(element.getChildren("toolchain"), "toolchainID"))); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (CoreException e) {
				ILog.of(MBSCustomPageManager.class).log(e.getStatus());
			}
		}
	}

	private static String[] attributes(IConfigurationElement[] elements, String name) {
		return Arrays.stream(elements).map(e -> e.getAttribute(name)).toArray(String[]::new);
	}

	public static synchronized IWizardPage[] getPages() {
		return pages.stream().map(MBSCustomPageData::getWizardPage).toArray(IWizardPage[]::new);
	}

	public static synchronized MBSCustomPageData getPageData(String pageID) {
		for (MBSCustomPageData data : pages) {
			if (data.getID().equals(pageID))
				return data;
		}
		return null;
	}

	/** A stock page is always shown, a custom one if it names the chosen project type or names none. */
	public static synchronized boolean isPageVisible(String pageID) {
		MBSCustomPageData data = getPageData(pageID);
		if (data == null)
			return false;
		List<String> types = Arrays.asList(data.getProjectTypes());
		// Only the project type filters pages here. CDT's manager also hides a page whose
		// toolchain or nature filters do not match the chosen ones.
		return data.isStock() || types.isEmpty() || types.contains(getPageProperty(PAGE_ID, PROJECT_TYPE));
	}

	/** The first shown page after the given one, or null. */
	public static synchronized IWizardPage getNextPage(String pageID) {
		boolean found = false;
		for (MBSCustomPageData data : pages) {
			if (found && isPageVisible(data.getID()))
				return data.getWizardPage();
			found |= data.getID().equals(pageID);
		}
		return null;
	}

	/** The operations of the shown pages, in page order. */
	public static synchronized IRunnableWithProgress[] getOperations() {
		return pages.stream().filter(data -> data.getOperation() != null && isPageVisible(data.getID()))
				.map(MBSCustomPageData::getOperation).toArray(IRunnableWithProgress[]::new);
	}

	public static synchronized void addPageProperty(String pageID, String key, String data) {
		properties.computeIfAbsent(pageID, id -> new HashMap<>()).put(key, data);
	}

	public static synchronized Object getPageProperty(String pageID, String key) {
		Map<String, Object> pageProperties = properties.get(pageID);
		return pageProperties == null ? null : pageProperties.get(key);
	}
}
