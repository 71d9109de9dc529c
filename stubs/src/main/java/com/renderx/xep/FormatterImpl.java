/* Stand-in for RenderX XEP's formatter: Apache FOP, configured by the FOP configuration file whose
 * path is the property CONFIG, formats the XSL-FO and reports to the logger. */
package com.renderx.xep;

import com.renderx.xep.lib.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.events.Event;
import org.apache.fop.events.EventFormatter;
import org.apache.fop.events.EventListener;
import org.apache.fop.events.model.EventSeverity;
import org.xml.sax.SAXException;

public class FormatterImpl implements Formatter {
	private final FopFactory factory;

	public FormatterImpl(Properties props) throws IOException, SAXException {
		factory = new FopConfParser(new File(props.getProperty("CONFIG"))).getFopFactoryBuilder().build();
	}

	public void render(Source source, FOTarget target, final Logger logger) throws SAXException, TransformerException {
		String mime = "pdf".equals(target.format) ? MimeConstants.MIME_PDF
				: "ps".equals(target.format) ? MimeConstants.MIME_POSTSCRIPT : null;
		// This stub accepts only the format names pdf and ps and throws IllegalArgumentException
		// for any other, whereas XEP itself also offers further outputs such as AFP and SVG.
		if (mime == null)
			throw new IllegalArgumentException("Unsupported output format: " + target.format);
		FOUserAgent agent = factory.newFOUserAgent();
		agent.getEventBroadcaster().addEventListener(new EventListener() {
			public void processEvent(Event event) {
				String text = EventFormatter.format(event);
				if (event.getSeverity() == EventSeverity.INFO)
					logger.info(text);
				else if (event.getSeverity() == EventSeverity.WARN)
					logger.warning(text);
				else
					logger.error(text);
			}
		});
		Fop fop = factory.newFop(mime, agent, target.out);
		logger.openDocument();
		try {
			TransformerFactory.newInstance().newTransformer().transform(source, new SAXResult(fop.getDefaultHandler()));
			for (int page = 1; page <= fop.getResults().getPageCount(); page++)
				logger.event("page-number", String.valueOf(page));
		} finally {
			logger.closeDocument();
		}
	}
}
