/*
 * A validating SAX parse drives this handler, which turns the root element into startModules and
 * endModules calls and each module element into one handleModule call made at its end tag. The
 * text buffer and the saved attributes are shared across startElement, characters and endElement
 * and hold a single module at a time, so module elements are not expected to nest. Validity errors
 * abort the parse, and the DTD named by the document is served by MyResolver.
 */
package so.kernel.core.modules.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads modules.xml with a validating parser and hands its elements to a {@link ModulesHandler}:
 * startModules for the root, handleModule with the text and attributes of each module, endModules.
 */
public class ModulesParser extends DefaultHandler {
    private final ModulesHandler handler;
    /**
     * Collects every character run, including whitespace between elements; only what arrives after
     * a module's start tag survives, because that start tag empties it.
     */
    private final StringBuilder text = new StringBuilder();
    private Attributes moduleAttrs;

    private ModulesParser(ModulesHandler handler) {
        this.handler = handler;
    }

    public static void parse(InputSource in, ModulesHandler handler)
            throws IOException, SAXException, ParserConfigurationException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Turns on DTD validation; violations reach error() below, which makes them fatal.
        factory.setValidating(true);
        factory.newSAXParser().parse(in, new ModulesParser(handler));
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
        return new MyResolver().resolveEntity(publicId, systemId);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if ("modules".equals(qName)) {
            handler.startModules(attributes);
        } else if ("module".equals(qName)) {
            // A copy is kept because a SAX parser may reuse the Attributes object once
            // startElement returns, and the attributes are needed later at the end tag.
            moduleAttrs = new AttributesImpl(attributes);
            text.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if ("modules".equals(qName)) {
            handler.endModules();
        } else if ("module".equals(qName)) {
            // Trimming removes the indentation and newlines around the module text, so "\n  A/1\n"
            // is passed as "A/1".
            handler.handleModule(text.toString().trim(), moduleAttrs);
        }
    }

    /** A document that does not match the DTD is rejected. */
    @Override
    public void error(SAXParseException e) throws SAXException {
        // DefaultHandler ignores recoverable errors, which include validity errors, so rethrowing
        // is what stops a non-conforming document.
        throw e;
    }

    /** Serves the modules DTD named by the DOCTYPE from the class path, so no network is used. */
    public static class MyResolver implements EntityResolver {

        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws IOException {
            // Any other system id returns null, which leaves resolution to the parser's default.
            if (systemId != null && systemId.endsWith("/modules.dtd")) {
                InputStream dtd = ModulesParser.class.getResourceAsStream("modules.dtd");
                if (dtd != null) {
                    InputSource source = new InputSource(dtd);
                    // Keeping the declared system id lets the parser resolve relative references
                    // and report positions against it.
                    source.setSystemId(systemId);
                    return source;
                }
            }
            return null;
        }
    }
}
