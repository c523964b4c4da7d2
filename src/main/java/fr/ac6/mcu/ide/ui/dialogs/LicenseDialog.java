/*
 * Shows the license in a modal window and runs its own event loop until the window is disposed,
 * then returns the user's choice. Each button stores the choice in isAccepted and then disposes
 * the shell, which ends the loop in open. Because the field starts false, closing the window any
 * other way returns false.
 */
package fr.ac6.mcu.ide.ui.dialogs;

import fr.ac6.mcu.ide.ui.UiMessages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog showing the firmware license agreement, to be accepted before any firmware install
 *
 */
public class LicenseDialog {

	private Shell parent;

	/**
	 * Only the Accept listener sets this to true.
	 */
	private boolean isAccepted = false;

	/**
	 * Constructor
	 *
	 * @param parent the parent shell, may be null
	 */
	public LicenseDialog(Shell parent) {
		this.parent = parent;
	}

	/**
	 * Display the dialog
	 *
	 * @return true only if the user accepted the license
	 */
	public boolean open() {
		// Without a parent, the default display is used and the shell has no owner window.
		Display display = (parent != null) ? parent.getDisplay() : Display.getDefault();
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// open.
		final Shell shell = (parent != null) ? new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL)
				: new Shell(display, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(UiMessages.LicenseDialog_DialogTitle_Label);

		GridLayout mainlayout = new GridLayout();
		mainlayout.marginHeight = 10;
		mainlayout.marginWidth = 10;
		shell.setLayout(mainlayout);

		Text tLicense = new Text(shell, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData licenseData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// These hints set the text area's starting size of 500 by 250 before pack; FILL with grab
		// lets it follow a resize.
		licenseData.widthHint = 500;
		licenseData.heightHint = 250;
		tLicense.setLayoutData(licenseData);
		tLicense.setText(UiMessages.LicenseDialog_License_Text);

		Composite btnComposite = new Composite(shell, SWT.NONE);
		GridLayout btnLayout = new GridLayout();
		btnLayout.numColumns = 2;
		btnLayout.makeColumnsEqualWidth = true;
		btnComposite.setLayout(btnLayout);
		btnComposite.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, false));

		Button btnAccept = new Button(btnComposite, SWT.PUSH);
		btnAccept.setText(UiMessages.LicenseDialog_Accept_PushButton_Label);
		btnAccept.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		btnAccept.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				isAccepted = true;
				// Disposing the shell is what ends the wait loop in open.
				shell.dispose();
			}
		});

		Button btnDecline = new Button(btnComposite, SWT.PUSH);
		btnDecline.setText(UiMessages.LicenseDialog_Decline_PushButton_Label);
		btnDecline.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		btnDecline.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				isAccepted = false;
				shell.dispose();
			}
		});

		// Decline is the default: Enter alone never accepts
		shell.setDefaultButton(btnDecline);
		btnDecline.setFocus();

		shell.pack();
		shell.open();

		// Closing through the window trim counts as declined
		while (!shell.isDisposed()) {
			// When no event is pending, sleep waits for the next one instead of spinning; this
			// loop must run on the display's thread.
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return isAccepted;
	}
}
