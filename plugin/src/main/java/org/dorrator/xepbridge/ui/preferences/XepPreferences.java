/*
 * Shows a preference page with one file-picker field that saves the configuration file path under
 * IConstants.PREF_CONFIG in the plugin's preference store.
 */
package org.dorrator.xepbridge.ui.preferences;

import org.dorrator.xepbridge.IConstants;
import org.dorrator.xepbridge.XepbridgePlugin;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class XepPreferences extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public XepPreferences() {
		// GRID lays out the label, path text and browse button in columns.
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(XepbridgePlugin.getDefault().getPreferenceStore());
	}

	protected void createFieldEditors() {
		// Preference for location of config file
		FileFieldEditor configFile = new FileFieldEditor(IConstants.PREF_CONFIG, "&Configuration File:", true,
				getFieldEditorParent());
		// A blank path makes the page invalid and shows an error.
		configFile.setEmptyStringAllowed(false); // don't allow empty string
		addField(configFile);
	}

	/**
	 * Nothing to set up here, because the constructor already sets the preference store.
	 */
	public void init(IWorkbench workbench) {
	}
}
