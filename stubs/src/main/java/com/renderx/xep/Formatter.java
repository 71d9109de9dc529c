/* Stand-in for RenderX XEP's formatter interface. */
package com.renderx.xep;

import com.renderx.xep.lib.Logger;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public interface Formatter {
	void render(Source source, FOTarget target, Logger logger) throws SAXException, TransformerException;
}
