package org.dorrator.xepbridge.ui.actions;

import org.dorrator.xepbridge.ui.dialogs.RenderProgress;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class RenderAction implements IObjectActionDelegate {
	private IStructuredSelection selection;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	/**
	 * The action's id ends with the output extension, pdf or ps. The dialog opens without blocking,
	 * so its controls exist and rendering runs on the UI thread that owns them.
	 */
	public void run(IAction action) {
		// For the id org.dorrator.xepbridge.pdf this gives pdf.
		String extension = action.getId().substring(action.getId().lastIndexOf('.') + 1);
		RenderProgress dialog = new RenderProgress(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell());
		dialog.setBlockOnOpen(false);
		dialog.open();
		// open has already run createContents, so beginRendering does not wait on this thread.
		dialog.beginRendering(extension, selection);
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Other selection kinds keep the previous structured selection.
		if (selection instanceof IStructuredSelection)
			this.selection = (IStructuredSelection) selection;
	}
}
