/*
 * Turns SAX events from a signature file into calls on a SignaturesHandler. Element names are
 * looked up in a name-to-command table built from S_TAGS, which a Properties map may rename.
 * Container elements get start and end callbacks, while text elements get one handle callback
 * carrying their collected text. A stack of open elements and one shared text buffer tie the
 * callbacks together: characters fill the buffer, and the buffer is flushed to the innermost open
 * element whenever a child starts or that element ends. Only the qualified name is matched;
 * namespaces are not consulted.
 */
package so.kernel.core.notary;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX content handler that passes signature file elements to a {@link SignaturesHandler}.
 */
class SignaturesParser implements ContentHandler
{
    /**
     * Default element names. Each name's array index is its command, so this order must match the
     * CMD_ constants below; for example, TAG_KEYS at index 8 is CMD_KEYS.
     */
    private static final String[] S_TAGS = 
    {
        XMLConstant.TAG_SIGNATURES,
        XMLConstant.TAG_SIGNATURE,
        XMLConstant.TAG_TW,
        XMLConstant.TAG_USERID,
        XMLConstant.TAG_TIMESTAMP,
        XMLConstant.TAG_CERTIFICATE,
        XMLConstant.TAG_CERTPATH,
        XMLConstant.TAG_USERPATH,
        XMLConstant.TAG_KEYS,
        XMLConstant.TAG_DS,
        XMLConstant.TAG_DE,
        XMLConstant.TAG_SDS,
        XMLConstant.TAG_ITEM,
        XMLConstant.TAG_USERINFO,
        XMLConstant.TAG_SERVERINFO,
        XMLConstant.TAG_KEY,
        XMLConstant.TAG_CONTENT,
        XMLConstant.TAG_DIGEST,
        XMLConstant.TAG_SERIALIZE,
        XMLConstant.TAG_FORMAT,
        XMLConstant.TAG_PLUGINS,
        XMLConstant.TAG_PLUGIN,
        XMLConstant.TAG_PLUGIN_VER,
        XMLConstant.TAG_NODE_PLUGIN,
        XMLConstant.TAG_PLUGIN_PARAM
    };
    
    /**
     * Commands returned by getInternalTag; each value is the matching position in S_TAGS.
     */
    private static final int CMD_SIGNATURES = 0;
    private static final int CMD_SIGNATURE = 1;
    private static final int CMD_TW = 2;
    private static final int CMD_USERID = 3;
    private static final int CMD_TIMESTAMP = 4;
    private static final int CMD_CERTIFICATE = 5;
    private static final int CMD_CERTPATH = 6;
    private static final int CMD_USERPATH = 7;
    private static final int CMD_KEYS = 8;
    private static final int CMD_DS = 9;
    private static final int CMD_DE = 10;
    private static final int CMD_SDS = 11;
    private static final int CMD_ITEM = 12;
    private static final int CMD_USERINFO = 13;
    private static final int CMD_SERVERINFO = 14;
    private static final int CMD_KEY = 15;
    private static final int CMD_CONTENT = 16;
    private static final int CMD_DIGEST = 17;
    private static final int CMD_SERIALIZE = 18;
    private static final int CMD_FORMAT = 19;
    private static final int CMD_PLUGINS = 20;
    private static final int CMD_PLUGIN = 21;
    private static final int CMD_PLUGIN_VER = 22;
    private static final int CMD_NODE_PLUGIN = 23;
    private static final int CMD_PLUGIN_PARAM = 24;
    
    private final SignaturesHandler handler;
    /**
     * Text collected since the last flush. All open elements share it, and dispatch empties it.
     */
    private final StringBuilder buffer = new StringBuilder();
    /**
     * Open known elements, innermost on top; each entry is {qualified name, copy of its
     * attributes}.
     */
    private final Stack<Object []>  context = new Stack<Object []>();
    /**
     * Maps an element name to its command. It is built per instance, so renamed tags apply only to
     * this parser.
     */
    private final Map<String, Integer> TAGS  = new HashMap<String, Integer>();
    
    /**
     * A tags entry whose key is a default name replaces that name with its value. For example,
     * signature=sig makes <sig> yield CMD_SIGNATURE and makes <signature> unknown. A null tags
     * keeps the defaults. If two names map to the same string, the later index wins because put
     * overwrites.
     */
    SignaturesParser(SignaturesHandler handler, Properties tags)
    {
        this.handler = handler;
        for (int i = 0; i < S_TAGS.length; i++)
        {
            String tag = S_TAGS[i];
            if (tags != null) tag = tags.getProperty(tag, tag);
            TAGS.put(tag, i);
        }
    }
    
    SignaturesHandler getHandler()
    {
        return handler;
    }
    
    public void setDocumentLocator(org.xml.sax.Locator locator) 
    {
    }
    
    public void startDocument() throws org.xml.sax.SAXException 
    {
    }
    
    public void endDocument() throws org.xml.sax.SAXException
    {
    }
    
    public void startPrefixMapping(java.lang.String prefix, java.lang.String uri) throws org.xml.sax.SAXException 
    {
    }
    
    public void endPrefixMapping(java.lang.String prefix) throws org.xml.sax.SAXException 
    {
    }
    
    public void startElement(java.lang.String ns, java.lang.String name, java.lang.String qname, org.xml.sax.Attributes attrs) throws org.xml.sax.SAXException 
    {
        // The lookup uses only the qualified name; ns and the local name play no part.
        int cmd = getInternalTag(ns, qname);
        if (cmd == -1)
        {
            // unknown elements are ignored only at top-level
            if (!context.isEmpty()) throw new SAXException("Wrong XML");
            return;
        }
        // Before a child is entered, text already collected for the parent (mixed content) goes to
        // the parent's handle method. For a container parent, text such as indentation whitespace
        // matches no case and is dropped, but the buffer is still cleared.
        if (!context.isEmpty()) dispatch(getInternalTag(ns, (String)context.peek()[0]), true);
        // Attributes are copied because a SAX parser may reuse the Attributes object after this
        // call returns, and dispatch reads them later when the element's text is delivered.
        context.push(new Object[]{qname, new AttributesImpl(attrs)});
        // Only container elements get a start callback here. Text elements such as userid or
        // digest are reported through dispatch, either when they end or when a child starts.
        switch(cmd)
        {
            case CMD_SIGNATURES:
                handler.startSignatures(attrs);
                break;
            case CMD_SIGNATURE:
                handler.startSignature(attrs);
                break;
            case CMD_TW:
                handler.startTreewalker(attrs);
                break;
            case CMD_CERTPATH:
                handler.startCertpath(attrs);
                break;           
            case CMD_USERPATH:
                handler.startUserpath(attrs);
                break;
            case CMD_KEYS:
                handler.startKeys(attrs);
                break;           
            case CMD_DS:
                handler.startDS(attrs);
                break;           
            case CMD_DE:
                handler.startDE(attrs);
                break;           
            case CMD_SDS:
                handler.startSDS(attrs);
                break;           
            case CMD_ITEM:
                handler.startItem(attrs);
                break;           
            case CMD_USERINFO:
                handler.startUserinfo(attrs);
                break;
            case CMD_SERVERINFO:
                handler.startServerinfo(attrs);
                break;
            case CMD_KEY:
                handler.startKey(attrs);
                break;
            case CMD_PLUGINS:
                handler.startPlugins(attrs);
                break;
            case CMD_PLUGIN:
                handler.startPlugin(attrs);
                break;
            case CMD_NODE_PLUGIN:
                handler.startNodePlugin(attrs);
                break;
        }
    }
    
    public final void endElement(java.lang.String ns, java.lang.String name, java.lang.String qname) throws org.xml.sax.SAXException 
    {
        int cmd = getInternalTag(ns, qname);
        if (cmd == -1)
        {
            // unknown elements are ignored only at top-level
            if (!context.isEmpty()) throw new SAXException("Wrong XML");
            return;
        }
        // A known end tag with no open element means more elements were closed than opened.
        if (context.isEmpty()) throw new SAXException("Wrong XML");
        // Delivers the closing element's remaining text with its own attributes while it is still
        // on top of the stack. An empty text element still fires, with null; for example,
        // <digest/> gives handleDigest(null, attrs).
        dispatch(cmd, false);
        // The pop happens only after dispatch, because dispatch peeks at the stack for the
        // attributes.
        context.pop();
        switch(cmd)
        {
            case CMD_SIGNATURES:
                handler.endSignatures();
                break;
            case CMD_SIGNATURE:
                handler.endSignature();
                break;
            case CMD_TW:
                handler.endTreewalker();
                break;
            case CMD_CERTPATH:
                handler.endCertpath();
                break;           
            case CMD_USERPATH:
                handler.endUserpath();
                break;
            case CMD_KEYS:
                handler.endKeys();
                break;           
            case CMD_DS:
                handler.endDS();
                break;           
            case CMD_DE:
                handler.endDE();
                break;           
            case CMD_SDS:
                handler.endSDS();
                break;           
            case CMD_ITEM:
                handler.endItem();
                break;           
            case CMD_KEY:
                handler.endKey();
                break;
            case CMD_PLUGINS:
                handler.endPlugins();
                break;
            case CMD_PLUGIN:
                handler.endPlugin();
                break;
            case CMD_NODE_PLUGIN:
                handler.endNodePlugin();
                break;
         }
    }
    
    public void characters(char [] chars, int start, int len) throws org.xml.sax.SAXException 
    {
        // Text outside any known element is discarded, including text inside an ignored top-level
        // wrapper. SAX may split one text node across several calls, which is why the text is
        // appended.
        if (!context.isEmpty()) buffer.append(chars, start, len);
    }
    
    public void ignorableWhitespace(char[] ch, int start, int length) throws org.xml.sax.SAXException 
    {
    }
    
    public void processingInstruction(java.lang.String target, java.lang.String data) throws org.xml.sax.SAXException 
    {
    }
    
    public void skippedEntity(java.lang.String name) throws org.xml.sax.SAXException 
    {
    }
    
    /**
     * Sends the buffered text, with the top element's attributes, to the handle method for cmd,
     * then clears the buffer. With fireOnlyIfMixed set, it returns early while the buffer is
     * empty, so a child start fires only on text actually seen. Otherwise empty text is passed as
     * null. Container commands have no case, so their buffered text is simply discarded.
     */
    private void dispatch(int cmd, boolean fireOnlyIfMixed) throws SAXException
    {
        if (fireOnlyIfMixed && buffer.length() == 0) return;
        Object [] ctx = context.peek();
        Attributes attrs = (Attributes)ctx[1];
        switch(cmd)
        {
            case CMD_USERID:
                handler.handleUserid(buffer.length() == 0 ? null : buffer.toString(), attrs);
                break;
            case CMD_TIMESTAMP:
                handler.handleTimestamp(buffer.length() == 0 ? null : buffer.toString(), attrs);
                break;
            case CMD_CERTIFICATE:
                handler.handleCertificate(buffer.length() == 0 ? null : buffer.toString(), attrs);
                break;           
            case CMD_CONTENT:
                handler.handleContent(buffer.length() == 0 ? null : buffer.toString(), attrs);
                break;           
            case CMD_DIGEST:
                handler.handleDigest(buffer.length() == 0 ? null : buffer.toString(), attrs);
                break;           
            case CMD_SERIALIZE:
                handler.handleSerialize(buffer.length() == 0 ? null : buffer.toString(), attrs);
                break;           
            case CMD_FORMAT:
                handler.handleFormat(buffer.length() == 0 ? null : buffer.toString(), attrs);
                break;
            case CMD_PLUGIN_VER:
                handler.handlePluginVer(buffer.length() == 0 ? null : buffer.toString(), attrs);
                break;
            case CMD_PLUGIN_PARAM:
                handler.handlePluginParam(buffer.length() == 0 ? null : buffer.toString(), attrs);
                break;
         }
        // Clearing keeps one element's text out of the next flush; for example, after
        // <digest>ab</digest> delivers "ab", a following sibling starts with an empty buffer.
        buffer.delete(0, buffer.length());
    }
    
    /**
     * Returns the command for qname, or -1 if the name is not in TAGS.
     */
    private int getInternalTag(String ns, String qname)
    {
        Object o = TAGS.get(qname);
        if (o != null) return ((Number)o).intValue();
        return -1;
    }
}
