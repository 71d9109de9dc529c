/* Stand-in for RenderX XEP's output target: the stream to write and its format, pdf or ps. */
package com.renderx.xep;

import java.io.OutputStream;

public class FOTarget {
	final OutputStream out;
	final String format;

	public FOTarget(OutputStream out, String format) {
		this.out = out;
		this.format = format;
	}
}
