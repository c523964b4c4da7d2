package fr.ac6.mcu.ide.utils.ui.fieldeditors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.preference.PathEditor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Path list field editor that can refuse an empty list and duplicated paths: while such a rule is
 * broken the editor is invalid and its error message is shown on the page.
 */
public class CheckedPathEditor extends PathEditor {

	/**
	 * Both rules are off by default, so the editor stays valid until a setter turns one on.
	 */
	private boolean emptyListAllowed = true;
	private boolean duplicatedItemsListAllowed = true;
	private String errorMessage;
	private boolean isValid = true;
	/**
	 * Told of every selection change of the list, including the ones that follow an add or a
	 * remove.
	 */
	private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	public CheckedPathEditor(String name, String labelText, String dirChooserLabelText, Composite parent) {
		super(name, labelText, dirChooserLabelText, parent);
	}

	public void setEmptyListAllowed(boolean emptyListAllowed) {
		this.emptyListAllowed = emptyListAllowed;
	}

	public void setDuplicatedItemsListAllowed(boolean duplicatedItemsListAllowed) {
		this.duplicatedItemsListAllowed = duplicatedItemsListAllowed;
	}

	/**
	 * The same message is shown whichever rule fails.
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	public String[] getListItems() {
		return getList().getItems();
	}

	public String[] getSelection() {
		return getList().getSelection();
	}

	public int getListItemsSelectionCount() {
		return getList().getSelectionCount();
	}

	public int getListSelectionIndex() {
		return getList().getSelectionIndex();
	}

	public void add(String item) {
		getList().add(item);
	}

	public void removeAllListItems() {
		getList().removeAll();
	}

	@Override
	public Button getRemoveButton() {
		return super.getRemoveButton();
	}

	/**
	 * Checks the list again, after it was changed from outside the editor.
	 */
	public void refreshState() {
		// add and removeAllListItems change the list without checking it, so call this afterwards.
		refreshValidState();
	}

	@Override
	public boolean isValid() {
		return isValid;
	}

	@Override
	protected void refreshValidState() {
		String[] items = getListItems();
		boolean oldState = isValid;
		// Duplicates are found by exact string compare, so paths that differ only in case or a
		// trailing separator count as distinct.
		isValid = (emptyListAllowed || items.length > 0)
				&& (duplicatedItemsListAllowed || new HashSet<String>(Arrays.asList(items)).size() == items.length);
		if (isValid) {
			clearErrorMessage();
		} else {
			showErrorMessage(errorMessage);
		}
		// IS_VALID is fired only on a change, so the page is told once per transition, not on
		// every refresh.
		if (isValid != oldState) {
			fireStateChanged(IS_VALID, oldState, isValid);
		}
	}

	@Override
	protected void selectionChanged() {
		super.selectionChanged();
		// Also called while the superclass builds the controls, before the fields are set
		if (selectionListeners == null) {
			return;
		}
		// Validity is checked again before the listeners run, so they see the current state.
		refreshValidState();
		Event event = new Event();
		event.widget = getList();
		for (SelectionListener listener : selectionListeners) {
			listener.widgetSelected(new SelectionEvent(event));
		}
	}
}
