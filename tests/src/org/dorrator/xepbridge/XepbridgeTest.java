/*
 * Tests drive the plugin through its real UI inside a running workbench: the activator's title
 * image, the preference page that checks and stores the FOP configuration path, and RenderAction
 * turning selected XSL-FO files into pdf or ps files beside them. The helper render builds an
 * action whose id ends in the extension and runs it. It then reads the open RenderProgress
 * dialog's console, adding each button's label and enabled state, and closes the dialog. Input
 * files live in a workspace project named fo, created on first use. The configuration path is
 * shared plugin preference state, so each render test sets it before rendering.
 */
package org.dorrator.xepbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.dorrator.xepbridge.ui.actions.RenderAction;
import org.dorrator.xepbridge.ui.dialogs.RenderProgress;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

class XepbridgeTest {
	/**
	 * The second block starts a new page, so each document has two pages; %<s reuses the previous
	 * argument, so String.format(FO, "Alpha") puts Alpha in both blocks.
	 */
	private static final String FO = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
			+ "<fo:simple-page-master master-name='p'><fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
			+ "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'><fo:block>%s</fo:block>"
			+ "<fo:block break-before='page'>%<s</fo:block></fo:flow></fo:page-sequence></fo:root>";

	@Test
	void pluginStartsWithItsTitleImage() {
		// When getEntry finds no file it returns null, and createFromURL then returns the shared
		// missing-image descriptor, so this checks that the gif is bundled.
		assertNotSame(ImageDescriptor.getMissingImageDescriptor(),
				XepbridgePlugin.getDefault().getImageDescriptor("full/wizban/RenderProgress.gif"));
	}

	@Test
	void preferencePageRefusesEmptyAndStoresChosenFile() throws Exception {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, "org.dorrator.xepbridge.preferences", null, null);
		// Opening without blocking returns at once, so the test can reach the page's controls
		// while the dialog is showing.
		dialog.setBlockOnOpen(false);
		dialog.open();
		PreferencePage page = (PreferencePage) dialog.getSelectedPage();
		// The first Text in the page's control tree is taken as the configuration path field.
		Text field = find(page.getControl(), Text.class).get(0);
		type(field, "");
		assertFalse(page.isValid());
		assertNotNull(page.getErrorMessage());
		String config = config();
		type(field, config);
		assertTrue(page.isValid());
		assertTrue(page.performOk());
		dialog.close();
		assertEquals(config, XepbridgePlugin.getDefault().getPluginPreferences().getString(IConstants.PREF_CONFIG));
	}

	@Test
	void rendersEachSelectedFileBesideIt() throws Exception {
		setConfig(config());
		String console = render("pdf", fo("a.fo", String.format(FO, "Alpha")), fo("b.fo", String.format(FO, "Beta")));
		for (String name : new String[] { "a.pdf", "b.pdf" })
			assertTrue(new String(project().getFile(name).readAllBytes()).startsWith("%PDF"), name);
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of "[2]" occurrences; two two-page documents should give exactly two.
		assertEquals(2, console.split("\\[2\\]", -1).length - 1, console);
		// These lines come from the button states that render appends: OK enabled and Cancel
		// disabled once rendering is finished.
		assertTrue(console.contains("\nOK true") && console.contains("\nCancel false"), console);
		// beginRendering's contract: called from a thread other than the display's
		IFile c = fo("c.fo", String.format(FO, "Gamma"));
		RenderProgress dialog = new RenderProgress(null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// beginRendering runs on a pool thread while this loop keeps the display thread
		// dispatching, so any work the dialog hands to the display thread can go on.
		CompletableFuture<Void> rendering = CompletableFuture.runAsync(() -> dialog.beginRendering("pdf", new StructuredSelection(c)));
		while (!rendering.isDone())
			Display.getCurrent().readAndDispatch();
		dialog.close();
		// get rethrows any failure from the worker thread, so it fails the test.
		rendering.get();
		assertTrue(new String(project().getFile("c.pdf").readAllBytes()).startsWith("%PDF"));
	}

	@Test
	void logsBlankConfigurationAndBrokenFiles() throws Exception {
		IFile good = fo("good.fo", String.format(FO, "Good"));
		// A blank path should be reported on the console, leave OK disabled and produce no
		// good.ps.
		setConfig(" ");
		String console = render("ps", good);
		assertTrue(console.contains("Configuration file location not specified") && console.contains("\nOK false"), console);
		assertFalse(project().getFile("good.ps").exists());
		setConfig(config());
		console = render("ps", fo("broken.fo", "<fo:root"), good);
		assertTrue(console.contains("[error]"), console);
		// The regex matches only when one line holds "[error]" twice, so this rejects repeated
		// error markers on a line.
		assertFalse(console.matches("(?s).*\\[error][^\n]*\\[error].*"), console);
		// good.ps is still written, so the broken file placed first does not stop the files after
		// it.
		assertTrue(new String(project().getFile("good.ps").readAllBytes()).startsWith("%!PS"));
	}

	private static String render(String extension, IFile... files) {
		RenderAction action = new RenderAction();
		action.selectionChanged(null, new StructuredSelection(files));
		action.run(new Action() {
			{
				setId("org.dorrator.xepbridge." + extension);
			}
		});
		// A JFace Window sets itself as its shell's data, which identifies the RenderProgress
		// shell.
		for (Shell shell : Display.getCurrent().getShells()) {
			if (shell.getData() instanceof RenderProgress) {
				String console = find(shell, StyledText.class).get(0).getText();
				for (Button button : find(shell, Button.class))
					console += "\n" + button.getText() + " " + button.isEnabled();
				((RenderProgress) shell.getData()).close();
				return console;
			}
		}
		throw new AssertionError("no RenderProgress dialog");
	}

	private static void type(Text field, String text) {
		field.setText(text);
		// Firing FocusOut after setText lets focus-loss listeners react as if the user had left
		// the field.
		field.notifyListeners(SWT.FocusOut, new Event());
	}

	/**
	 * Depth-first in child order, including the control itself.
	 */
	private static <T> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				found.addAll(find(child, type));
		return found;
	}

	private static String config() throws Exception {
		File config = File.createTempFile("fop", ".xconf");
		// A minimal FOP configuration; its path is what the preference stores.
		Files.writeString(config.toPath(), "<fop version='1.0'/>");
		return config.getPath();
	}

	private static void setConfig(String config) {
		XepbridgePlugin.getDefault().getPluginPreferences().setValue(IConstants.PREF_CONFIG, config);
	}

	private static IProject project() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("fo");
		if (!project.exists())
			project.create(null);
		project.open(null);
		return project;
	}

	private static IFile fo(String name, String content) throws Exception {
		IFile file = project().getFile(name);
		file.create(content.getBytes(), true, false, null);
		return file;
	}
}
