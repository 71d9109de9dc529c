/*
 * Plugin activator kept as a static singleton, set when the platform constructs it, that also
 * loads image descriptors for files in the bundle's icons folder.
 */
package org.dorrator.xepbridge;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class XepbridgePlugin extends AbstractUIPlugin {
	private static XepbridgePlugin plugin;

	public XepbridgePlugin() {
		plugin = this;
	}

	public static XepbridgePlugin getDefault() {
		return plugin;
	}

	/**
	 * The path is relative to the plug-in's icons folder.
	 */
	public ImageDescriptor getImageDescriptor(String path) {
		return ImageDescriptor.createFromURL(getBundle().getEntry("icons/" + path));
	}
}
