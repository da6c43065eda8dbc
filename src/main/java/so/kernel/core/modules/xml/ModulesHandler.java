package so.kernel.core.modules.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Callbacks for a modules XML document: startModules comes first, then handleModule once per
 * module element, then endModules; implementations signal a bad document by throwing SAXException.
 */
public interface ModulesHandler {

    /**
     * Called notification of the start of the modules.
     * @param meta the attributes attached to the element.  If there are no
     *        attributes, it shall be an empty Attributes object.
     * @throws SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public void startModules(Attributes meta) throws SAXException;

    /**
     * Called notification of the end of the modules.
     * @throws SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public void endModules() throws SAXException;

    /**
     * Called notification of the module.
     * @param meta the attributes attached to the element.  If there are no
     *        attributes, it shall be an empty Attributes object.
     * @throws SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public void handleModule(String data, Attributes meta) throws SAXException;
}
