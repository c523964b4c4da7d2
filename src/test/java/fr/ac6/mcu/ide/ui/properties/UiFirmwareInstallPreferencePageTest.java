/*
 * Opens the workbench preference dialog on the firmware install page without blocking, then drives
 * its repository list editor and Cube sharing checkbox on the UI thread and checks the page's
 * validity. Setup writes an mx.properties that names a Cube repository under a temporary home.
 * Cleanup closes the dialog, restores the home and recomputes the plugin's defaults from it.
 */
package fr.ac6.mcu.ide.ui.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.ide.utils.ui.fieldeditors.CheckedPathEditor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.dialogs.WorkbenchPreferenceDialog;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The firmware install page in the workbench preferences: its list rules and the Cube repository
 * auto-sharing.
 */
public class UiFirmwareInstallPreferencePageTest {

	@TempDir
	Path home;
	private String savedHome;
	private String cubeRepository;
	private PreferenceDialog dialog;

	@BeforeEach
	void cubeToolSettings() throws Exception {
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		cubeRepository = Files.createDirectories(home.resolve("cube-repository")).toString();
		Files.createDirectories(home.resolve(".cube"));
		Files.writeString(home.resolve(".cube/mx.properties"), "firmwareRepository=" + cubeRepository + "\n");
	}

	@AfterEach
	void restore() {
		dialog.close();
		System.setProperty("user.home", savedHome);
		IPreferenceStore prefs = MCUIdePlugin.getDefault().getPreferenceStore();
		prefs.setToDefault(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_REPOSITORY_DIRS);
		// Defaults are recomputed after the real home is back, so they no longer list the
		// temporary Cube repository.
		MCUFirmwareInstallPreferencePage.initDefaults(prefs);
	}

	private static Object field(Object page, String name) throws Exception {
		// The editors are private fields of the page, read by reflection.
		Field field = MCUFirmwareInstallPreferencePage.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(page);
	}

	private static void click(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/** The page area holding the editors */
	private static Composite area(CheckedPathEditor editor) {
		// The remove button sits in the editor's button box inside the page area; getListControl
		// and getDescriptionControl are handed this area as the parent the controls were made in.
		return editor.getRemoveButton().getParent().getParent();
	}

	private static void select(CheckedPathEditor editor, String item) {
		// Setting the selection from code sends no event, so the click lets the editor update its
		// buttons.
		editor.getListControl(area(editor)).setSelection(new String[] { item });
		click(editor.getListControl(area(editor)));
	}

	@Test
	void listRulesAndCubeSharing() throws Exception {
		assertNotNull(PlatformUI.getWorkbench().getPreferenceManager().find(MCUPreferenceCategoryPage.PAGE_ID));
		// as PreferencesUtil.createPreferenceDialogOn does; a test naming org.eclipse.ui.dialogs would hide that package's ui.ide classes from the plug-in
		dialog = WorkbenchPreferenceDialog.createDialogOn(null, MCUFirmwareInstallPreferencePage.PAGE_ID);
		// Non-blocking, so open() returns and the test drives the page on this thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		MCUFirmwareInstallPreferencePage page = (MCUFirmwareInstallPreferencePage) dialog.getSelectedPage();
		CheckedPathEditor editor = (CheckedPathEditor) field(page, "firmwareRepositoryListEditor");
		Button sharing = (Button) ((BooleanFieldEditor) field(page, "firmwareSharingHelperBooleanEditor"))
				.getDescriptionControl(area(editor));

		// The Cube repository joined the download folder, and cannot be removed while shared
		assertEquals(Arrays.asList(MCUIdePlugin.getDefaultFirmwareDirectoryLocation(), cubeRepository),
				Arrays.asList(editor.getListItems()));
		select(editor, cubeRepository);
		assertFalse(editor.getRemoveButton().isEnabled());

		// Sharing off: it can; an emptied list makes the page invalid with its message
		sharing.setSelection(false);
		// The checkbox's listeners run only through this event; setSelection alone changes nothing
		// on the page.
		click(sharing);
		select(editor, cubeRepository);
		assertTrue(editor.getRemoveButton().isEnabled());
		// The first item is selected and removed each time, until the list is empty.
		while (editor.getListItems().length > 0) {
			select(editor, editor.getListItems()[0]);
			click(editor.getRemoveButton());
		}
		assertFalse(page.isValid());
		assertEquals(UiMessages.PreferencePage_FirmwareInstall_PathEditor_ErrorMessage_Text, page.getErrorMessage());

		// Duplicates are refused the same way, until one is removed
		editor.add("/a" + File.separator);
		editor.add("/a" + File.separator);
		// refreshState() runs the page's check over the list after the direct adds.
		editor.refreshState();
		assertFalse(page.isValid());
		// Removing one of the two equal entries leaves a single "/a/" entry and a valid page with
		// no message.
		select(editor, "/a" + File.separator);
		click(editor.getRemoveButton());
		assertTrue(page.isValid());
		assertNull(page.getErrorMessage());

		// Sharing on again appends the Cube repository
		sharing.setSelection(true);
		click(sharing);
		// Re-enabling sharing appends the Cube repository after the entry already there.
		assertEquals(Arrays.asList("/a" + File.separator, cubeRepository), Arrays.asList(editor.getListItems()));
	}
}
