/*
 * Takes the first selected element, adapts it to a project and passes it, with the active shell,
 * to the board selection engine.
 */
package fr.ac6.mcu.ide.ui.handlers;

import fr.ac6.mcu.ide.engine.ModifyBoardEngine;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Project context-menu command: lets the user choose the board of the selected project.
 */
public class SelectBoardHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// HandlerUtil throws an ExecutionException when there is no selection; an element that
		// does not adapt is passed on as null.
		IProject project = Adapters.adapt(((IStructuredSelection) HandlerUtil.getCurrentSelectionChecked(event)).getFirstElement(), IProject.class);
		ModifyBoardEngine.selectBoard(project, HandlerUtil.getActiveShell(event));
		return null;
	}
}
