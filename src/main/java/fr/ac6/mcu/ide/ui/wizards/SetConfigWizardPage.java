/*
 * A CDT managed-build wizard page that lets the user pick a board and MCU. It publishes the
 * choices as string properties under PAGE_ID through MBSCustomPageManager, so other parts of the
 * wizard can read them by key. The constructor seeds default compiler settings and an empty board.
 * The selection composite's callbacks refresh the family, MCU and board properties, and tell a
 * following project structure page about a board change. Page completeness is whatever the
 * composite last reported through setValid; each completeness check also copies the current
 * project name into the properties.
 */
package fr.ac6.mcu.ide.ui.wizards;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.ui.dialogs.board.SelectBoardCompositeAbstract;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPage;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * Extension of the MBSCustom page content
 */
public class SetConfigWizardPage extends MBSCustomPage {

	public static final String
	// IDs
	PAGE_ID = "fr.ac6.mcu.ide.build.SetConfigWizardPage",
	PAGE_NAME = "SetConfigWizardPage",
	PAGE_TITLE = "MCU Configuration",
	PAGE_DESCRIPTION = "Select the board and configurations";

	/**
	 * Property keys. Every value is stored under PAGE_ID with
	 * MBSCustomPageManager.addPageProperty.
	 */
	public static final String
	// Keys
	CROSS_PROJECT_NAME= "crossProjectName",
	CROSS_COMMAND_PREFIX = "crossCommandPrefix",
	CROSS_COMMAND_PATH= "crossCommandPath",
	TARGET_FAMILY = "targetFamily",
	TARGET_MCU= "targetMcu",
	TARGET_BOARD= "targetBoard",
	FIRMWARE_LOC= "firmwareLoc";

	private SelectBoardCompositeAbstract composite;
	/**
	 * This stays false until the selection composite reports a valid choice, so the page starts
	 * incomplete.
	 */
	private boolean isValid = false;

	/**
	 * Constructor : Initialisation of the default page properties
	 */
	public SetConfigWizardPage() {
		pageID = PAGE_ID;
		// The path is stored as the literal variable reference shown; nothing here expands it.
		MBSCustomPageManager.addPageProperty(PAGE_ID, CROSS_COMMAND_PATH, "${openstm32_compiler_path}");
		MBSCustomPageManager.addPageProperty(PAGE_ID, CROSS_COMMAND_PREFIX, "arm-none-eabi-");
		// TARGET_BOARD is set to an empty string until a board is selected. TARGET_FAMILY and
		// TARGET_MCU are not seeded.
		MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_BOARD, "");
	}

	@Override
	public boolean isPageComplete() {
		// Copying the name on every check keeps CROSS_PROJECT_NAME matched to whatever the user
		// last typed on the project creation page.
		updateProjectNameProperty();
		return isValid;
	}

	@Override
	protected boolean isCustomPageComplete() {
		// The CDT completeness check is sent to the same logic, so both paths agree.
		return isPageComplete();
	}

	@Override
	public String getName() {
		return PAGE_NAME;
	}

	@Override
	public void createControl(Composite parent) {
		// Layout
		parent.getShell().setMinimumSize(580, 540);

		// Board selection, keeping the page properties in sync with the selection
		composite = new SelectBoardCompositeAbstract(parent, SWT.NONE, null) {

			@Override
			public void doOnFamilyUpdate() {
				updateFamilyProperty();
			}

			@Override
			public void doOnMcuUpdate() {
				updateMcuProperty();
			}

			@Override
			public void doOnBoardUpdate() {
				updateBoardProperty();
			}

			@Override
			public void setValid(boolean isValid) {
				// The call is qualified with the outer class name; an unqualified setValid here
				// would call this override again.
				SetConfigWizardPage.this.setValid(isValid);
				// Refreshing the buttons makes the wizard ask isPageComplete again, so Next and
				// Finish follow the new validity.
				getWizard().getContainer().updateButtons();
			}


		};
	}

	private void setValid(boolean complete) {
		isValid = complete;
	}


	@Override
	public Control getControl() {
		// This returns the selection composite itself; it is null until createControl has run.
		return composite;
	}

	@Override
	public String getDescription() {
		return PAGE_DESCRIPTION;
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public Image getImage() {
		// The page shows the wizard's default image instead of one of its own.
		return wizard.getDefaultPageImage();
	}

	@Override
	public String getMessage() {
		return null;
	}

	@Override
	public String getTitle() {
		return PAGE_TITLE;
	}

	@Override
	public void performHelp() {}

	/**
	 * The title and description come only from the constants, so these setters ignore what they
	 * are given.
	 */
	@Override
	public void setDescription(String description) {}

	@Override
	public void setImageDescriptor(ImageDescriptor image) {}

	@Override
	public void setTitle(String title) {}

	@Override
	public void setVisible(boolean visible) {
		// Visibility is forwarded to the composite, so createControl must already have run.
		composite.setVisible(visible);
	}

	@Override
	public void dispose() {}

	private void updateFamilyProperty() {
		// This guard covers callbacks that arrive before the field is assigned, for example any
		// fired while the composite is still being constructed.
		if (composite != null) {
			if (composite.getSelectedMcu() != null) {
				// The family is the name of the selected MCU's parent. With no MCU selected, it
				// becomes an empty string.
				MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_FAMILY, composite.getSelectedMcu().getParent().getName());
			} else {
				MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_FAMILY, "");
			}
		}
	}

	private void updateMcuProperty() {
		if (composite != null) {
			if (composite.getSelectedMcu() != null) {
				MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_MCU, composite.getSelectedMcu().getName());
			} else {
				MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_MCU, "");
			}
		}
	}

	private void updateBoardProperty() {
		if (composite != null) {
			Board board = composite.getBoard();
			if (board != null) {
				MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_BOARD, composite.getBoard().getName());
			} else {
				MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_BOARD, "");
			}

			// Let an existing project structure page refresh for the new board
			IWizardPage nextPage = getNextPage();
			// A following page is refreshed only when it is one of the two structure page types
			// and reports that it exists. Pages that have not been built yet are left alone.
			if (nextPage != null) {
				if ((nextPage instanceof SetProjectStructureWizardPage) && ((SetProjectStructureWizardPage)nextPage).exists()) {
					((SetProjectStructureWizardPage)nextPage).updateBoard();
				}
				if ((nextPage instanceof SetLibProjectStructureWizardPage) && ((SetLibProjectStructureWizardPage)nextPage).exists()) {
					((SetLibProjectStructureWizardPage)nextPage).updateBoard();
				}
			}
		}
	}

	private void updateProjectNameProperty() {
		// Only the first project creation page found is used; the loop stops there.
		for (IWizardPage wizardPage : getWizard().getPages()) {
			if (wizardPage instanceof WizardNewProjectCreationPage) {
				MBSCustomPageManager.addPageProperty(PAGE_ID, CROSS_PROJECT_NAME, ((WizardNewProjectCreationPage)wizardPage).getProjectName());
				break;
			}
		}
	}

	public Board getBoard() {
		// This returns the board currently selected in the composite, or null when none is chosen.
		return composite.getBoard();
	}

	/**
	 * These keys are not used anywhere in this class.
	 */
	public static final String
		SHARED_DEFAULTS_PREFIX_KEY = "prefix",
			SHARED_DEFAULTS_PATH_KEY = "path";

}
