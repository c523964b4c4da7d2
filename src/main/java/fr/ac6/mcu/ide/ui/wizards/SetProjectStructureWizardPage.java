package fr.ac6.mcu.ide.ui.wizards;

/**
 * Project structure page of the executable project wizard.
 */
public class SetProjectStructureWizardPage extends SetProjectStructureWizardPageAbstract {

	/**
	 * PAGE_ID is the key the wizard looks the page up by.
	 */
	public static final String
	PAGE_ID = "fr.ac6.mcu.ide.build.SetProjectStructureWizardPage",
	PAGE_NAME = "SetProjectStructureWizardPage";

	public SetProjectStructureWizardPage() {
		super(PAGE_ID, PAGE_NAME);
	}
}
