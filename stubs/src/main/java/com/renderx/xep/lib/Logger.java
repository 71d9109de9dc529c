/* Stand-in for RenderX XEP's logger interface: the events the formatter reports while it works. */
package com.renderx.xep.lib;

public interface Logger {
	void openDocument();

	void closeDocument();

	void event(String name, String value);

	void openState(String name);

	void closeState(String name);

	void exception(String text, Exception e);

	void info(String text);

	void warning(String text);

	void error(String text);
}
