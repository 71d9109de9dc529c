/*
 * Shows a modal dialog that renders each selected workspace file with the XEP formatter and also
 * acts as the formatter's logger, writing structure events and messages into a colored console.
 * The dialog opens on one thread while beginRendering runs on another. A latch released in
 * createContents makes beginRendering wait until the widgets exist, and every widget update goes
 * to the display thread through syncExec. beginRendering sums the input file sizes to set the
 * progress range, then writes each output beside its input, advances the bar by that input's size
 * and refreshes the parent folder. The logger callbacks share the newline flag and the indent
 * buffer to lay out nested states.
 */
package org.dorrator.xepbridge.ui.dialogs;

import com.renderx.xep.FOTarget;
import com.renderx.xep.Formatter;
import com.renderx.xep.FormatterImpl;
import com.renderx.xep.lib.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.xml.transform.stream.StreamSource;

import org.dorrator.xepbridge.IConstants;
import org.dorrator.xepbridge.XepbridgePlugin;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.console.ConsoleColorProvider;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class RenderProgress extends TitleAreaDialog implements Logger {
	private Image image = null;
	private ITextViewer console;
	private Document document;
	private ProgressBar progressBar;
	private Label progressCaption;
	private Label consoleTitle;
	private ConsoleColorProvider colorProvider = new ConsoleColorProvider();
	/**
	 * Released once by createContents so that beginRendering never reaches widgets before they are
	 * built.
	 */
	private CountDownLatch createSignal = new CountDownLatch(1);

	public RenderProgress(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.TITLE | SWT.BORDER | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	protected Point getInitialSize() {
		// Sizes the shell from a 460 by 500 hint, with changed set true so cached layout data is
		// recomputed.
		return getShell().computeSize(460, 500, true);
	}

	protected Control createContents(Composite parent) {
		// The superclass builds the dialog area and the button bar first, so the console and the
		// OK and Cancel buttons all exist before the latch is released.
		Control result = super.createContents(parent);
		// Releases beginRendering once the dialog controls exist
		createSignal.countDown();
		return result;
	}

	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		setTitleImage(getImage());
		setTitle("Rendering");
		setMessage("Rendering documents.");

		// create the top level composite for the dialog area
		Composite pageContainer = new Composite(compositeParent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());

		// Create the document for the text console
		document = new Document();

		// build the container for other page controls
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		pageContainer.setLayout(layout);

		// create the progress caption and bar
		progressCaption = new Label(pageContainer, SWT.NONE);
		progressCaption.setText("Progress:");
		progressCaption.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		progressBar = new ProgressBar(pageContainer, SWT.HORIZONTAL | SWT.SMOOTH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		// Keeps the bar a thin 10-pixel strip.
		gd.heightHint = 10;
		progressBar.setLayoutData(gd);

		// Left blank here; setConsoleTitle fills it when rendering starts.
		consoleTitle = new Label(pageContainer, SWT.NONE);
		consoleTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		console = new TextViewer(pageContainer, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		// Uses the same font the debug console preference selects.
		console.getTextWidget().setFont(JFaceResources.getFont(IDebugUIConstants.PREF_CONSOLE_FONT));
		console.getTextWidget().setLayoutData(new GridData(GridData.FILL_BOTH));
		// Output reaches the widget only through this document, which append edits.
		console.setDocument(document);

		// Added to compositeParent after pageContainer, so it sits between the dialog area and the
		// button bar.
		Label separator = new Label(compositeParent, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return compositeParent;
	}

	public Image getImage() {
		// Created once and cached; close disposes this same instance.
		if (image == null) {
			ImageDescriptor id =
					XepbridgePlugin.getDefault().getImageDescriptor("full/wizban/RenderProgress.gif");
			image = id.createImage();
		}
		return image;
	}

	public void setConsoleTitle() {
		// Stamps the title with the local time at which rendering starts.
		SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
		consoleTitle.setText("XSL-FO Rendering [Powered by RenderX XEP] (" + df.format(new Date()) + ")");
	}

	/**
	 * Blocks until createContents has run, so it must be called from a thread other than the one
	 * opening the dialog, or it waits forever. Widget work runs on the dialog's display thread. If
	 * the configuration preference is blank it logs an error and returns with the buttons left as set
	 * here.
	 */
	public void beginRendering(String extension, IStructuredSelection resources) {
		try {
			createSignal.await();
		} catch (InterruptedException e) {
			// An interruption is logged to the console and execution continues.
			exception(null, e);
		}
		// One monitor drives both phases: a 3-unit initializing task, then a rendering task
		// measured in bytes.
		final ProgressMonitor monitor = new ProgressMonitor();
		final Display display = getShell().getDisplay();
		IResource resource;
		// Disables OK and enables Cancel while rendering runs; getButton yields null when no such
		// button exists, hence the checks.
		display.syncExec(() -> {
			monitor.beginTask("Initializing", 3);
			setConsoleTitle();
			Button okButton = getButton(IDialogConstants.OK_ID);
			if (okButton != null)
				okButton.setEnabled(false);
			Button cancelButton = getButton(IDialogConstants.CANCEL_ID);
			if (cancelButton != null)
				cancelButton.setEnabled(true);
		});
		Formatter formatter = null;
		try {
			String config = XepbridgePlugin.getDefault().getPluginPreferences().getString(IConstants.PREF_CONFIG);
			if ("".equals(config.trim())) {
				error("Configuration file location not specified. Please visit the RenderX XEP preference page.");
				return;
			}
			Properties props = new Properties();
			// XEP reads its configuration file location from the CONFIG property.
			props.put("CONFIG", config);
			formatter = new FormatterImpl(props);
		} catch (Exception e) {
			exception(null, e);
		}
		// Total input size in bytes drives the progress bar
		long totalByteSize = 0;
		// Only IFile entries whose raw location exists on disk add to the total; the render loop
		// below also skips anything that is not an IFile.
		for (Iterator it = resources.iterator(); it.hasNext();) {
			resource = (IResource) it.next();
			if (resource instanceof IFile) {
				IFile inputFile = (IFile) resource;
				File file = inputFile.getRawLocation().toFile();
				if (file.exists())
					totalByteSize += file.length();
			}
		}
		// The progress range is an int, so the byte total is clamped; for example, 3,000,000,000
		// bytes become Integer.MAX_VALUE, 2147483647.
		final int totalWork = totalByteSize > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) totalByteSize;
		display.syncExec(() -> monitor.beginTask("Rendering", totalWork));
		for (Iterator it = resources.iterator(); it.hasNext();) {
			resource = (IResource) it.next();
			if (resource instanceof IFile) {
				IFile inputFile = (IFile) resource;
				IPath inputPath = inputFile.getRawLocation();
				// Replaces the input's extension, so report.fo with extension pdf becomes
				// report.pdf in the same folder, overwriting any existing file there.
				IPath outputPath = inputPath.removeFileExtension().addFileExtension(extension);
				OutputStream out = null;
				InputStream in = null;
				File file = outputPath.toFile();
				try {
					out = new FileOutputStream(file);
					in = inputFile.getContents();
					// With task name Rendering, the caption reads "Progress: Rendering...
					// report.pdf".
					display.syncExec(() -> monitor.subTask(outputPath.lastSegment()));
					// Passes the dialog itself as the Logger, so the formatter's messages and
					// structure events land in the console.
					formatter.render(new StreamSource(in), new FOTarget(out, extension), this);
					// Advances by the input file's size, matching how totalWork was summed;
					// skipped when render throws.
					display.syncExec(() -> monitor.worked((int) inputFile.getRawLocation().toFile().length()));
				} catch (Exception e) {
					exception(null, e);
				} finally {
					try {
						if (out != null)
							out.close();
						if (in != null)
							in.close();
					} catch (IOException e1) {
						exception(null, e1);
					}
					try {
						// Refreshes one level under the input's parent, even after a failure, so
						// the workspace sees the new output file.
						inputFile.getParent().refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
					} catch (CoreException e1) {
						exception(null, e1);
					}
				}
			}
		}
		// Fills the bar, enables and focuses OK and disables Cancel.
		display.syncExec(() -> {
			monitor.done();
			Button okButton = getButton(IDialogConstants.OK_ID);
			if (okButton != null) {
				okButton.setEnabled(true);
				okButton.setFocus();
			}
			Button cancelButton = getButton(IDialogConstants.CANCEL_ID);
			if (cancelButton != null)
				cancelButton.setEnabled(false);
		});
	}

	public boolean close() {
		// Disposes the cached title image; getImage creates it first if it does not yet exist.
		getImage().dispose();
		return super.close();
	}

	private static final String nl = System.getProperty("line.separator");

	/**
	 * Captures the full stack trace as text, decoded with the platform charset.
	 */
	private String toString(Throwable t) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bos);
		t.printStackTrace(ps);
		ps.close();
		return new String(bos.toByteArray());
	}

	private void append(String text, Color color) {
		if (text == null)
			return;
		// The formatter logs from the rendering thread; the console belongs to the display thread.
		getShell().getDisplay().syncExec(() -> {
			try {
				StyleRange styleRange = new StyleRange();
				// Start is read before the replace, so the style covers exactly the appended text
				// at the old end of the document.
				styleRange.start = document.getLength();
				styleRange.length = text.length();
				styleRange.foreground = color;
				document.replace(document.getLength(), 0, text);
				console.getTextWidget().setStyleRange(styleRange);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Standard output and error colors come from the debug console color provider.
	 */
	private final Color sout = colorProvider.getColor(IDebugUIConstants.ID_STANDARD_OUTPUT_STREAM);
	private final Color serr = colorProvider.getColor(IDebugUIConstants.ID_STANDARD_ERROR_STREAM);
	/**
	 * Tracks whether the last output ended a complete line. Log lines set it true and structural
	 * output sets it false, which decides whether a separator comes before the next structural
	 * write; log lines always start on a new line.
	 */
	private boolean newline = true;
	/**
	 * Holds two spaces per open state: openState adds two and closeState removes two.
	 */
	private StringBuffer indent = new StringBuffer("  ");

	/**
	 * Starts "(document " on a fresh line unless a log line already ended the previous output, and
	 * resets the indent to one level.
	 */
	public void openDocument() {
		if (!newline)
			append(nl, sout);
		append("(document ", sout);
		indent = new StringBuffer("  ");
		newline = false;
	}

	public void closeDocument() {
		append(")", sout);
		// Clears the indent; openDocument restores it for the next document.
		indent.setLength(0);
		newline = false;
	}

	/**
	 * A page number 3 prints as [3], a region name as |name|, and any other event as [name value].
	 * A line break comes first only after a log line, because log lines do not end with a
	 * separator.
	 */
	public void event(String name, String value) {
		if (newline)
			append(nl, sout);
		if ("page-number".equals(name))
			append("[" + value + "]", sout);
		else if ("region-name".equals(name))
			append("|" + value + "|", sout);
		else
			append("[" + name + " " + value + "]", sout);
		newline = false;
	}

	/**
	 * With a four-space indent, openState("page") writes "    (page " and widens the indent to six
	 * spaces.
	 */
	public void openState(String name) {
		if (!newline)
			append(nl, sout);
		append(indent + "(" + name + " ", sout);
		indent.append("  ");
		newline = false;
	}

	public void closeState(String name) {
		// Shrinks the indent before writing, so a close that follows a log line lines up under its
		// opening state.
		indent.setLength(indent.length() - 2);
		if (newline)
			append(indent.toString(), sout);
		append(")", sout);
		newline = false;
	}

	/**
	 * Writes the message line and then the stack trace, both as errors.
	 */
	public void exception(String text, Exception e) {
		error(text);
		error(toString(e));
	}

	/**
	 * Each log line begins with a line separator and the current indent, and it leaves newline
	 * true.
	 */
	public synchronized void info(String text) {
		append(nl, sout);
		append(indent + text, sout);
		newline = true;
	}

	public synchronized void warning(String text) {
		append(nl, sout);
		append(indent + "[warning] " + text, sout);
		newline = true;
	}

	public synchronized void error(String text) {
		append(nl, sout);
		// Only the message text takes the error color; the separator before it uses the output
		// color.
		append(indent + "[error] " + text, serr);
		newline = true;
	}

	/**
	 * Sets the progress widgets directly, so every call must run on the display thread, as
	 * beginRendering ensures through syncExec.
	 */
	public class ProgressMonitor implements IProgressMonitor {
		private String name;
		private boolean canceled;

		public void beginTask(String name, int totalWork) {
			progressBar.setMinimum(0);
			progressBar.setSelection(0);
			// The selection is reset before the new maximum is set, so each task starts from an
			// empty bar.
			progressBar.setMaximum(totalWork);
			progressCaption.setText("Progress: " + name);
			this.name = name;
		}
	
		public void done() {
			progressBar.setSelection(progressBar.getMaximum());
			progressCaption.setText("Progress: Done");
		}
	
		public void internalWorked(double work) {
			// Fractional work throws; callers use worked instead.
			throw new UnsupportedOperationException("internalWorked not supported");
		}
	
		public boolean isCanceled() {
			return canceled;
		}
	
		public void setCanceled(boolean value) {
			this.canceled = value;
			if (value) {
				// Keeps the task name in the caption and appends the cancellation notice.
				progressCaption.setText("Progress: " + name + "... Requesting cancelation");
			}
		}
	
		public void setTaskName(String name) {
			// Only later subTask and setCanceled captions use the new name; the current caption is
			// not redrawn.
			this.name = name;
		}
	
		public void subTask(String name) {
			progressCaption.setText("Progress: " + this.name + "... " + name);
		}
	
		public void worked(int work) {
			// Adds to the current position; SWT brings any value beyond the maximum back into
			// range.
			progressBar.setSelection(progressBar.getSelection() + work);
		}
	}
}
