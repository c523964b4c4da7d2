/*
 * Checks that LicenseDialog.open() returns true only for the accept button. Before each open(), a
 * driver is queued on the UI thread; it finds the dialog's shell by title and then presses
 * decline, closes the shell, or presses accept.
 */
package fr.ac6.mcu.ide.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.ide.ui.UiMessages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The licence dialog answers true only when the user presses accept.
 */
public class UiLicenseDialogTest {

	/** Once the licence dialog shows, presses its button of this label, or closes it when null */
	private static void answer(Display display, String label) {
		// Queued before open(), this runs on a later dispatch of the UI thread. It acts on the
		// first shell with the licence dialog's title and does nothing if no such shell is open
		// then.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (UiMessages.LicenseDialog_DialogTitle_Label.equals(shell.getText())) {
					if (label == null) {
						shell.close();
					} else {
						button(shell, label).notifyListeners(SWT.Selection, new Event());
					}
					return;
				}
			}
		});
	}

	/**
	 * Depth-first search of the widget tree for a button with exactly this text; null means no
	 * match. A nested composite that holds the match is searched twice, once to test and once to
	 * return.
	 */
	private static Button button(Composite composite, String label) {
		for (Control control : composite.getChildren()) {
			if (control instanceof Button && label.equals(((Button) control).getText())) {
				return (Button) control;
			} else if (control instanceof Composite && button((Composite) control, label) != null) {
				return button((Composite) control, label);
			}
		}
		return null;
	}

	@Test
	void onlyAcceptOpensTheWay() {
		Display display = Display.getDefault();
		answer(display, UiMessages.LicenseDialog_Decline_PushButton_Label);
		assertFalse(new LicenseDialog(display.getActiveShell()).open());
		answer(display, null);
		assertFalse(new LicenseDialog(display.getActiveShell()).open());
		answer(display, UiMessages.LicenseDialog_Accept_PushButton_Label);
		assertTrue(new LicenseDialog(display.getActiveShell()).open());
	}
}
