/*
 * Shows a modal window where the user picks a board target and reports whether the choice was
 * accepted. The open method builds the shell: an info header, the board selection composite, then
 * OK and Cancel buttons. It then runs its own event loop until the shell is disposed. The
 * composite's callbacks and both buttons share the isValid flag: the composite sets it, the OK
 * button's enabled state follows it, and open returns it. getBoard reads the selection back from
 * the composite, which exists only once open has run.
 */
package fr.ac6.mcu.ide.ui.dialogs.board;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.engine.OpenOCDScriptGenerator;
import fr.ac6.mcu.ide.ui.UiMessages;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog used to select a board target
 *
 */
public class SelectBoardDialog extends Dialog {
	/**
	 * Shown in the shell's title bar through getTitle.
	 */
	private static final String PAGE_TITLE = UiMessages.BoardTargetSelection_DialogTitle_Label;

	private SelectBoardCompositeAbstract composite;
	private Button btnOk;
	private Button btnCancel;

	/**
	 * Starts false, so OK stays disabled until the composite reports a valid selection through
	 * setValid.
	 */
	private boolean isValid = false;

	private String[] listDbgDEV;// List of debug device supported

	/**
	 * Handed to the selection composite when open creates it.
	 */
	private Board templateBoard;

	/**
	 * Constructor
	 *
	 * @param parent
	 */
	public SelectBoardDialog(Shell parent, Board templateBoard) {
		super(parent);
		this.templateBoard = templateBoard;
		/*
		 * Get a list of supported debug device to provide a user choices
		 */
		this.listDbgDEV = OpenOCDScriptGenerator.getMapSupportedDebugDev().keySet().toArray(new String[0]);
	}

	private String getTitle() {
		return PAGE_TITLE;
	}

	/**
	 * Display the dialog
	 *
	 * @return true if a valid board was selected
	 */
	public boolean open() {
		Shell parent = getParent();
		Display display = parent.getDisplay();
		// APPLICATION_MODAL blocks input to the application's other windows while this one is
		// open; RESIZE is paired with the 520 by 520 minimum size set next.
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);

		shell.setMinimumSize(520, 520);
		shell.setText(getTitle());
		// The dialog's icons are disposed with its shell.
		LocalResourceManager images = new LocalResourceManager(JFaceResources.getResources(), shell);
		shell.setImage(images.createImage(MCUIdePlugin.getImageDescriptor("icons/openstm32_icon_16.png"))); //$NON-NLS-1$

		GridLayout mainlayout = new GridLayout();
		mainlayout.marginHeight = 10;
		mainlayout.marginWidth = 10;
		shell.setLayout(mainlayout);

		Composite infoComposite = new Composite(shell, SWT.NONE);
		GridLayout infoLayout = new GridLayout();
		infoLayout.numColumns = 2;
		infoComposite.setLayout(infoLayout);
		infoComposite.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));

		Label lIcon = new Label(infoComposite, SWT.NONE);
		lIcon.setImage(images.createImage(MCUIdePlugin.getImageDescriptor("icons/info_icon.png")));

		Text tInfo = new Text(infoComposite, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.TRANSPARENT);
		tInfo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tInfo.setText(UiMessages.BoardTargetSelection_Dialog_Comment_Text);
		tInfo.setBackground(infoComposite.getBackground());
		tInfo.setEditable(false);

		Label l = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The composite is created before the buttons, so any callback it fires while being built
		// must skip the still-null btnOk.
		composite = new SelectBoardCompositeAbstract(shell, SWT.NONE, templateBoard) {

			@Override
			public void doOnFamilyUpdate() {
				// The three update callbacks only re-apply the current flag to OK; only setValid
				// changes the flag.
				if (btnOk != null) {
					btnOk.setEnabled(SelectBoardDialog.this.isValid());
				}
			}

			@Override
			public void doOnMcuUpdate() {
				if (btnOk != null) {
					btnOk.setEnabled(SelectBoardDialog.this.isValid());
				}
			}

			@Override
			public void doOnBoardUpdate() {
				if (btnOk != null) {
					btnOk.setEnabled(SelectBoardDialog.this.isValid());
				}
			}

			@Override
			public void setValid(boolean isValid) {
				// Stores the flag so both the OK handler and open's return value see it.
				SelectBoardDialog.this.isValid = isValid;
				if (btnOk != null) {
					btnOk.setEnabled(isValid);
				}
			}
		};
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label l2 = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		l2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		Composite btnComposite = new Composite(shell, SWT.NONE);
		GridLayout btnLayout = new GridLayout();
		btnLayout.numColumns = 2;
		btnLayout.makeColumnsEqualWidth = true;
		btnComposite.setLayout(btnLayout);
		btnComposite.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, false));

		btnOk = new Button(btnComposite, SWT.PUSH);
		btnOk.setText(JFaceResources.getString("ok")); //$NON-NLS-1$
		// The composite may already have called setValid during its construction, so the button
		// starts from the current flag.
		btnOk.setEnabled(isValid);
		btnOk.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A click while the flag is false leaves the dialog open.
				if (isValid()) {
					shell.dispose();
				}
			}
		});

		btnCancel = new Button(btnComposite, SWT.PUSH);
		btnCancel.setText(JFaceResources.getString("cancel")); //$NON-NLS-1$
		btnCancel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clears the flag so open returns false even after a valid selection.
				isValid = false;
				shell.dispose();
			}
		});

		composite.setFocus();

		shell.pack();
		shell.open();

		// Blocks until the shell is disposed, by OK, Cancel or the title bar close. Closing
		// through the title bar keeps the flag as it was, so after a valid selection open still
		// returns true.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return isValid;
	}

	/**
	 * @return the board preference
	 */
	public Board getBoard() {
		// composite is assigned only in open, so this must be called after open.
		return composite.getBoard();
	}

	/**
	 * @return true if board preference is valid
	 */
	private boolean isValid() {
		return isValid;
	}

}
