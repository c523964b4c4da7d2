/*
 * Runs the CDT new C project wizard in a non-blocking dialog, picks a board and the HAL firmware
 * from a repository made in a temporary folder, and checks the values the custom pages store
 * through MBSCustomPageManager before finishing. Pages are reached with next() and widgets by type
 * and position in find() order. Selection events are sent by hand because setting a widget's state
 * from code sends none. Cleanup closes the dialog, resets the repository preference and deletes
 * every workspace project with its content.
 */
package fr.ac6.mcu.ide.ui.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.ui.wizards.CProjectWizard;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The new C project wizard with the board and firmware pages: what the pages store, then Finish.
 */
public class UiNewProjectWizardTest {

	/**
	 * Preference key of the firmware repository locations, pointed at the temporary repository for
	 * the test.
	 */
	private static final String REPOSITORIES = "SystemWorkbench.userFirmwareRepositoryLocations";

	@TempDir
	Path repository;
	private WizardDialog dialog;

	@AfterEach
	void close() throws Exception {
		ErrorDialog.AUTOMATED_MODE = false;
		dialog.close();
		MCUIdePlugin.getDefault().getPreferenceStore().setToDefault(REPOSITORIES);
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			project.delete(true, true, null);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Control> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(control)) {
			found.add((T) control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	private static Button button(IWizardPage page, String text) {
		// Returns the first button with exactly this text; if there is none, get() throws
		// NoSuchElementException.
		return find(page.getControl(), Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	private static void select(Control control) {
		control.notifyListeners(SWT.Selection, new Event());
	}

	private static String property(String page, String key) {
		// Page properties are stored per page id and read back here as strings.
		return (String) MBSCustomPageManager.getPageProperty(page, key);
	}

	private IWizardPage next() {
		// Steps from whatever page is showing, one page at a time.
		IWizardPage page = dialog.getCurrentPage().getNextPage();
		dialog.showPage(page);
		return page;
	}

	@Test
	void boardAndFirmwarePagesStoreWhatTheOperationReads() throws Exception {
		Path hal = Files.createDirectories(repository.resolve("FW_F4_V1.13.0"));
		// A repository entry named for the F4 series, with its package.properties and two files
		// the project later receives: the HAL source as is, and ffconf_template.h as ffconf.h.
		Files.writeString(hal.resolve("package.properties"), "series=F4\nversion=1.13.0\n");
		for (String file : new String[] { "Drivers/STM32F4xx_HAL_Driver/Src/stm32f4xx_hal.c", "Middlewares/Third_Party/FatFs/src/ffconf_template.h" }) {
			Files.createDirectories(hal.resolve(file).getParent());
			Files.writeString(hal.resolve(file), "");
		}
		MCUIdePlugin.getDefault().getPreferenceStore().setValue(REPOSITORIES, repository.toString());
		// a failure shows no dialog that would wait for a user
		ErrorDialog.AUTOMATED_MODE = true;

		CProjectWizard wizard = new CProjectWizard();
		dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// Gives the pages room; the utilities check further down wants three rows visible.
		dialog.getShell().setSize(800, 900);
		find(dialog.getCurrentPage().getControl(), Text.class).get(0).setText("uiproject");
		// The first next() passes the page after the name page; the board page is the one after
		// it.
		next();

		// Board page
		IWizardPage boardPage = next();
		Combo seriesCombo = find(boardPage.getControl(), Combo.class).get(0);
		Combo boardCombo = find(boardPage.getControl(), Combo.class).get(1);
		// The series starts at the first entry, and picking the board moves it to that board's
		// series.
		assertEquals(0, seriesCombo.getSelectionIndex());
		boardCombo.select(Arrays.asList(boardCombo.getItems()).indexOf("STM32F4DISCOVERY"));
		select(boardCombo);
		// the series follows the board, even from the first series
		assertEquals("STM32F4", seriesCombo.getText());
		assertEquals("STM32F4DISCOVERY", property(SetConfigWizardPage.PAGE_ID, "targetBoard"));
		assertEquals("STM32F407VGTx", property(SetConfigWizardPage.PAGE_ID, "targetMcu"));
		assertEquals("uiproject", property(SetConfigWizardPage.PAGE_ID, "crossProjectName"));

		// Firmware page: no firmware by default, then HAL found in the repository
		IWizardPage structurePage = next();
		assertTrue(structurePage instanceof SetProjectStructureWizardPage);
		assertEquals("true", property(SetProjectStructureWizardPage.PAGE_ID, "empty"));
		Button halRadio = button(structurePage, UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_HalFirmwareType_RadioButton_Label);
		// Radio buttons set from code do not unselect their siblings, so the old choice is cleared
		// by hand before the HAL one is fired.
		button(structurePage, UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_NoFirmware_RadioButton_Label).setSelection(false);
		halRadio.setSelection(true);
		select(halRadio);
		// With HAL chosen, the page stores empty false, library type hal, drivers as a static
		// library, and the repository folder found for the F4 series.
		assertEquals(Arrays.asList("false", "hal", "static_lib", hal.toFile().getAbsolutePath()), Arrays.asList(
				property(SetProjectStructureWizardPage.PAGE_ID, "empty"), property(SetProjectStructureWizardPage.PAGE_ID, "lib_type"),
				property(SetProjectStructureWizardPage.PAGE_ID, "driver"), property(SetProjectStructureWizardPage.PAGE_ID, "firmwareLoc")));

		Button inProject = button(structurePage, UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_DriverAsSource_RadioButton_Label);
		button(structurePage, UiMessages.NewProjectWizard_ProjectFirmwareConfiguration_DriverAsStatic_RadioButton_Label).setSelection(false);
		inProject.setSelection(true);
		select(inProject);
		// In find() order, table 0 lists drivers and table 1 lists utilities.
		Table drivers = find(structurePage.getControl(), Table.class).get(0);
		Table utilities = find(structurePage.getControl(), Table.class).get(1);
		assertEquals("Components", drivers.getItem(0).getText());
		List<String> names = new ArrayList<String>();
		for (TableItem item : utilities.getItems()) {
			names.add(item.getText());
		}
		assertEquals(Arrays.asList("FatFs", "FreeRTOS", "STM32_USB_Device_Library"), names);
		// the dialog lays its pages out again once the operations it ran are over
		while (Display.getCurrent().readAndDispatch()) {
		}
		assertTrue(utilities.getSize().y >= utilities.getItemHeight() * 3, "the utilities are visible");
		// Checking FatFs stores the list as names each followed by a colon, here "FatFs:".
		utilities.getItem(0).setChecked(true);
		select(utilities);
		assertEquals("in_project", property(SetProjectStructureWizardPage.PAGE_ID, "driver"));
		assertEquals("FatFs:", property(SetProjectStructureWizardPage.PAGE_ID, "list_utilities"));

		assertTrue(wizard.canFinish());
		// Finishing copies the HAL source, makes ffconf.h from the template and adds a linker
		// script.
		assertTrue(wizard.performFinish());
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("uiproject");
		assertTrue(project.getFile("Drivers/STM32F4xx_HAL_Driver/Src/stm32f4xx_hal.c").exists());
		assertTrue(project.getFile("Middlewares/Third_Party/FatFs/src/ffconf.h").exists());
		assertTrue(project.getFile("LinkerScript.ld").exists());
	}
}
