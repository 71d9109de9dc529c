/*
 * Holds the preference key for the XEP configuration file location.
 */
package org.dorrator.xepbridge;

public interface IConstants {
	String PREF_CONFIG = "pref_config";
}
