package fr.ac6.mcu.ide.ui.wizards;

/**
 * Project structure page of the static library project wizard.
 */
public class SetLibProjectStructureWizardPage extends SetProjectStructureWizardPageAbstract {

	/**
	 * PAGE_ID is the key the wizard looks the page up by.
	 */
	public static final String
	PAGE_ID = "fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage",
	PAGE_NAME = "SetLibProjectStructureWizardPage";

	public SetLibProjectStructureWizardPage() {
		super(PAGE_ID, PAGE_NAME);
	}
}
