package so.kernel.core.notary;

import java.beans.Statement;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ChoiceFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.notary.dom.SignDocument;
import so.kernel.core.notary.dom.SignNode;
import so.kernel.core.notary.plugin.PluginParameterSpec;
import so.kernel.core.notary.plugin.PluginParameters;

/**
 * class for write XML formatted signatures. Using SAX API.
 *
 */
final class XMLWriter {

    /**
     * Attribute type name used for every attribute this writer adds, as SAX expects for plain
     * unparsed values.
     */
    private static final String CDATA = "CDATA";
    /** Signatures container. */
    private final Signatures signatures;
    /** A SAX document handler.*/
    private final ContentHandler handler;
    /** SAX attributes.*/
    private final AttributesImpl attrs = new AttributesImpl();
    /** XML tags.*/
    private final Properties tags;
    /** XML namespace.*/
    private final String ns;
    /** Format version. */
    private int version;
    /** Serialization of treewalker flag. */
    private boolean serializeTreewalker = false;

    /**
     * Constructor.
     * @param signatures Signatures container.
     * @param handler A SAX document handler.
     * @param tags XML tags.
     * @param version Format version.
     */
    XMLWriter(final Signatures signatures, final ContentHandler handler, final Properties tags,
            final int version) {
        // Full-featured writer: the treewalker is written as an element tree, not only as
        // serialized bytes.
        this.signatures = signatures;
        this.handler = handler;
        this.tags = tags;
        // The namespace URI comes from the entry stored under the empty key, so a tags table can
        // set both the namespace and the element names.
        this.ns = getTag("");
        this.version = version;
    }

    /**
     * Constructor.
     * @param signatures Signatures container.
     * @param handler A SAX document handler.
     * @param tags XML tags.
     */
    XMLWriter(final Signatures signatures, final ContentHandler handler, final Properties tags) {
        // This writer sets serializeTreewalker, so treewalkers are written in serialized form
        // only. The version stays 0 until writeSignature sets it from a record.
        this.signatures = signatures;
        this.handler = handler;
        this.tags = tags;
        this.ns = getTag("");
        serializeTreewalker = true;
    }

    /**
     * Constructor.
     * @param handler A SAX document handler.
     * @param version Format version.
     */
    XMLWriter(final ContentHandler handler, final int version) {
        // With no tags table, getTag returns the default names and the namespace is the empty
        // string.
        this(null, handler, null, version);
    }

    /**
     * Method returns a tag for XML output.
     * @param tag default tag name.
     * @return custom tag name.
     */
    private String getTag(/*@NotNull*/ final String tag) {
        // Custom tag names are looked up in the tags table by their default name. A missing entry,
        // or no table at all, falls back to the default name.
        String rval = tag;
        if (tags != null) {
            rval = tags.getProperty(tag);
            if (rval == null) {
                rval = tag;
            }
        }
        return rval;
    }

    /**
     * Write XML strings to handler.
     * @throws SAXException exception from SAX handler.
     * @throws ClassNotFoundException 
     * @throws CertificateEncodingException 
     */
    void write() throws SAXException, IOException, ClassNotFoundException, CertificateEncodingException {
        // All records go inside a single root element, in the order the iterator returns them. If
        // there are no records, the root element is empty.
        final String tag = getTag("signatures");
        this.handler.startElement(ns, tag, tag, attrs);
        final Iterator<SignatureRecord> it = signatures.getSignatures();
        while (it.hasNext()) {
            final SignatureRecord sign = it.next();
            writeSignature(sign);
        }
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Write a single signature record.
     * @param sign signature record.
     * @throws SAXException
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws CertificateEncodingException
     */
    void writeSignature(/*@NotNull*/final SignatureRecord sign) throws SAXException, IOException,
            ClassNotFoundException, CertificateEncodingException {
        // The version is reset for each record and read later by writeTreewalker, writeDE and
        // gzipPCDATA. Plain records always use version 0.
        final SignatureRecord2 sign2;
        if (sign instanceof SignatureRecord2) {
            sign2 = (SignatureRecord2) sign;
            sign2.getSignDocument();
            version = sign2.getVersion();
        } else {
            sign2 = null;
            version = 0;
        }
        final SignatureRecordPlugin sign3 = (sign instanceof SignatureRecordPlugin) ? (SignatureRecordPlugin) sign : null;
        // The child order is fixed: treewalker, userid, timestamp, digest, certificate, certpath,
        // userpath, plugins. Timestamp and certpath appear only for SignatureRecord2.
        final String tag = getTag("signature");
        if (sign2 != null && sign2.signAlg != null) {
            attrs.addAttribute("", "signalg", "signalg", CDATA, sign2.signAlg);
        }
        this.handler.startElement(ns, tag, tag, attrs);
        attrs.clear();
        writeTreewalker(sign.getSignDocument(), sign2 != null, sign.sdSign, sign.soSignDocList);
        writeUserId(sign.getUserId());
        if (sign2 != null) {
            writeTimestamp(sign2.getDate());
        }
        writeDigest(sign.sign);
        writeCertificate(sign.getCertificate());
        if (sign2 != null) {
            writeCertPath(sign2.getChain());
            if (sign2 instanceof ExternalSignatureRecord2)
                writeUserPath(((ExternalSignatureRecord2) sign2).getPath());
        } else if (sign instanceof ExternalSignatureRecord) {
            writeUserPath(((ExternalSignatureRecord) sign).getPath());
        }
        if (sign3 != null) {
            writePlugins(sign3.getPluginSigns());
        }
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Write out tree structure.
     * @param sdoc sign document.
     * @param newFeature 
     * @param sign signature bytes.
     * @param serial serialized tree structure.
     * @throws SAXException
     * @throws IOException
     */
    void writeTreewalker(final SignDocument sdoc, final boolean newFeature, final byte[] sign, final byte[] serial)
            throws SAXException, IOException {
        // The shared attrs buffer must be filled before startElement and cleared right after it.
        // Otherwise these attributes would leak onto the next element that is started.
        final String tag = getTag("treewalker");
        if (!newFeature) {
            attrs.addAttribute("", "format", "format", CDATA, "old");
        }
        // A version attribute is written only from version 1 up. Version 0 output carries no such
        // attribute.
        if (this.version >= 1) {
            attrs.addAttribute("", "version", "version", CDATA, Integer.toString(this.version));
        }
        this.handler.startElement(ns, tag, tag, attrs);
        attrs.clear();
        // When a document is present, a serialize element is always written. For the new format it
        // is left empty unless this writer was built to serialize treewalkers.
        if (sdoc != null) {
            if (!newFeature || serializeTreewalker) { // support old format
                writeSerialize(serial);
            } else {
                writeSerialize(null);
            }
            final SignDataSetNode root = (SignDataSetNode) sdoc.getRootNode();
            // The element tree is skipped when serializing treewalkers, so the serialized bytes
            // are the only form of the structure.
            if (!serializeTreewalker && root != null) {
                loopDoc(root);
            }
        }
        // The treewalker's own signature bytes are nested inside the treewalker element, apart
        // from the record-level digest.
        if (sign != null) {
            writeDigest(sign);
        }
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * @param userId
     * @exception org.xml.sax.SAXException
     */
    void writeUserId(final int userId) throws SAXException {
        final String tag = getTag("userid");
        this.handler.startElement(ns, tag, tag, attrs);
        final String s = Integer.toString(userId);
        this.handler.characters(s.toCharArray(), 0, s.length());
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Write timestamp.
     * @param date
     * @throws org.xml.sax.SAXException
     */
    void writeTimestamp(final Date date) throws SAXException {
        final String tag = getTag("timestamp");
        this.handler.startElement(ns, tag, tag, attrs);
        // Timestamps use the default time zone of the JVM, unlike content dates, which are written
        // in GMT.
        final String s = convertDate(date, false);
        this.handler.characters(s.toCharArray(), 0, s.length());
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Convert x509certificate to base64 string and write to SAX handler.
     * @param cert x509 certificate.
     * @throws org.xml.sax.SAXException
     * @throws java.security.cert.CertificateEncodingException
     * @throws java.io.IOException
     */
    void writeCertificate(/*@NotNull*/final X509Certificate cert) throws SAXException,
            CertificateEncodingException, IOException {
        final String tag = getTag("certificate");
        this.handler.startElement(ns, tag, tag, attrs);
        // The DER encoding is base64-encoded into the element text. The MIME encoder inserts line
        // breaks into the text.
        byte[] b = cert.getEncoded();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encode(b));
        b = baos.toByteArray();
        final String s = new String(b, "ASCII");
        this.handler.characters(s.toCharArray(), 0, s.length());
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Convert certificate path to base64 string and write it to SAX handler.
     * @param list certificate path.
     * @throws org.xml.sax.SAXException
     * @throws java.security.cert.CertificateEncodingException
     * @throws java.io.IOException
     */
    void writeCertPath(/*@NotNull*/final List<? extends Certificate> list) throws SAXException,
            CertificateEncodingException, IOException {
        final String tag = getTag("certpath");
        this.handler.startElement(ns, tag, tag, attrs);
        // Every entry must be an X509Certificate, or the cast throws ClassCastException.
        for (Certificate cert : list) {
            writeCertificate((X509Certificate) cert);
        }
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Write user path.
     * @param path user path.
     * @throws org.xml.sax.SAXException
     */
    void writeUserPath(final Path path) throws SAXException {
        final String tag = getTag("userpath");
        this.handler.startElement(ns, tag, tag, attrs);
        // Any entry that is not a UserInfo is treated as a ServerInfo. Any other Info type throws
        // ClassCastException.
        final int len = path.size();
        for (int i = 0; i < len; i++) {
            final Info info = path.get(i);
            if (info instanceof UserInfo) {
                writeUserInfo((UserInfo) info);
            } else {
                writeServerInfo((ServerInfo) info);
            }
        }
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Loop through SignDocument begin with root node.
     * @param root root node of SignDocument.
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    void loopDoc(final SignParentNode root) throws SAXException, IOException {
        // Only node type 1 (data-set nodes) is allowed at this level. Any other type aborts
        // writing with a SAXException.
        final int len = root.size();
        for (int i = 0; i < len; i++) {
            final SignNodeBase node = root.getNode(i);
            if (node.getNodeType() != SignNode.DATA_SET_NODE) {
                throw new SAXException(new IllegalArgumentException("Worng SignDocument"));
            }
            final Object name = node.getNodeName();
            // A child named "keys" becomes a keys element. Every other child becomes a ds element.
            if ("keys".equals(name)) {
                writeKeys((SignDataSetNode) node);
            } else {
                writeDS((SignDataSetNode) node);
            }
        }
    }

    /**
     * Loop through SignDataSetNode.
     * @param root root node.
     * @throws SAXException
     */
    void loopDS(final SignParentNode root) throws SAXException, IOException {
        final int len = root.size();
        for (int i = 0; i < len; i++) {
            final SignNodeBase node = root.getNode(i);
            // Type 1 maps to ds, 4 to item, 0 to de and 2 to sds. Any other node type is skipped
            // and writes nothing.
            switch (node.getNodeType()) {
                case SignNode.DATA_SET_NODE:
                    writeDS((SignDataSetNode) node);
                    break;
                case SignNode.SUBDOCUMENT_NODE:
                    writeItm((SignSubDocumentNode) node);
                    break;
                case SignNode.DATA_NODE:
                    writeDE((SignDataNode) node);
                    break;
                case SignNode.SUBDATA_SET_NODE:
                    writeSDS((SignSubDataSetNode) node);
                    break;
                default:
                // do nothing
            }
        }
    }

    /**
     * Write plugin parameter to SAX document.
     * @param param plugin parameter.
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    void writePluginParam(final PluginParameterSpec param) throws SAXException, IOException {
        // A null parameter writes no pluginparam element at all.
        if (param == null) return;
        final byte[] encoded = PluginParameters.getEncoded(param);
        final String tag = getTag("pluginparam");
        this.handler.startElement(ns, tag, tag, attrs);
        gzipPCDATA(encoded);
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Write addtional info.
     * @param node node from SignDocument.
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    void writeAdditinalInfoNode(/*@NotNull*/final SignNodeBase node) throws SAXException, IOException {
        final String pluginId = node.getPluginId();
        // Nodes without a plugin id get no nodeplugin child.
        if (pluginId == null) return;
        // The id and partial attributes are added before startElement and cleared right after it,
        // so the nested pluginparam starts with empty attributes.
        attrs.addAttribute("", "id", "id", CDATA, pluginId);
        attrs.addAttribute("", "partial", "partial", CDATA, Boolean.toString(node.isPartial()));
        final String tag = getTag("nodeplugin");
        this.handler.startElement(ns, tag, tag, attrs);
        attrs.clear();
        writePluginParam(node.getPluginParameter());
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Write key node.
     * @param node SignDataSetNode container.
     * @throws org.xml.sax.SAXException
     */
    void writeKeys(/*@NotNull*/final SignDataSetNode node) throws SAXException, IOException {
        final boolean includeContent = node.isIncludeContent();
        if (!includeContent) {
            attrs.addAttribute("", "skipcontent", "skipcontent", CDATA, "false");
        }
        final String tag = getTag("keys");
        this.handler.startElement(ns, tag, tag, attrs);
        attrs.clear();
        writeAdditinalInfoNode(node);
        loopDS(node);
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Write ds data node to XML output.
     * @param node SignDataSetNode container.
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    void writeDS(/*@NotNull*/final SignDataSetNode node) throws SAXException, IOException {
        final boolean includeContent = node.isIncludeContent();
        if (!includeContent) {
            attrs.addAttribute("", "skipcontent", "skipcontent", CDATA, "true");
        }
        // The skipcontent and name attributes accumulate in attrs and are all emitted on this one
        // start tag.
        addNameAttrs(node);
        final String tag = getTag("ds");
        this.handler.startElement(ns, tag, tag, attrs);
        attrs.clear();
        writeAdditinalInfoNode(node);
        loopDS(node);
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Write data element node to XML output.
     * @param node data element node.
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    void writeDE(/*@NotNull*/final SignDataNode node) throws SAXException, IOException {
        addNameAttrs(node);
        final String tag = getTag("de");
        this.handler.startElement(ns, tag, tag, attrs);
        attrs.clear();
        writeAdditinalInfoNode(node);
        final Format format = node.getFormat();
        // A format element is also written for an empty format, with a null format. Versions 1 to
        // 3 use Java serialization. All other versions, including 0 and 4 and up, use XMLEncoder
        // with gzip.
        if (format != null || node.isEmptyFormat()) {
            if (version >= 1 && version <= 3) {
                writeFormatNew(format);
            } else {
                writeFormat(format);
            }
        }
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Write sds data node to XML output.
     * @param node SignSubDataSetNode container.
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    void writeSDS(/*@NotNull*/final SignSubDataSetNode node) throws SAXException, IOException {
        addNameAttrs(node);
        final String tag = getTag("sds");
        this.handler.startElement(ns, tag, tag, attrs);
        attrs.clear();
        writeAdditinalInfoNode(node);
        loopDS(node);
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Write itm data node to XML output.
     * @param node SignSubDocumentNode container.
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    void writeItm(/*@NotNull*/final SignSubDocumentNode node) throws SAXException, IOException {
        final String tag = getTag("item");
        this.handler.startElement(ns, tag, tag, attrs);
        writeAdditinalInfoNode(node);
        // The name of an item node is a DataSet that holds its key. It is written before the
        // item's child nodes.
        final DataSet name = (DataSet) node.getNodeName();
        writeItmKey(name);
        loopDoc(node);
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Write user info element.
     * @param userInfo user info.
     * @throws org.xml.sax.SAXException
     */
    void writeUserInfo(/*@NotNull*/final UserInfo userInfo) throws SAXException {
        //<userinfo id="10045" name="xxxx" fullname="Japanese long name" serverid="7eb655823e2"/>
        final int id = userInfo.getUserId();
        // Example: id 10045 is written as "10045", and a server id of 255 is written in hex as
        // "ff".
        final String name = userInfo.getUserName();
        final String fullname = userInfo.getFullName();
        final BigInteger serverId = userInfo.getServerId();
        attrs.addAttribute("", "id", "id", CDATA, Integer.toString(id));
        attrs.addAttribute("", "name", "name", CDATA, name);
        attrs.addAttribute("", "fullname", "fullname", CDATA, fullname);
        // A null server id stops the whole write with a SAXException.
        if (serverId == null)
            throw new SAXException("Wrong server id. Probalbly you have records generate from 2.1.0 RC2");
        attrs.addAttribute("", "serverid", "serverid", CDATA, serverId.toString(16));
        final String tag = getTag("userinfo");
        this.handler.startElement(ns, tag, tag, attrs);
        attrs.clear();
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Write server info element.
     * @param info server info.
     * @throws org.xml.sax.SAXException
     */
    void writeServerInfo(/*@NotNull*/final ServerInfo info) throws SAXException {
        attrs.addAttribute("", "name", "name", CDATA, info.getBinderName());
        final String tag = getTag("serverinfo");
        this.handler.startElement(ns, tag, tag, attrs);
        attrs.clear();
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Append name attributes.
     * @param node xml DOM node.
     */
    private void addNameAttrs(final SignNode node) {
        final Object o = node.getNodeName();
        if (o != null) {
            attrs.addAttribute("", "name", "name", CDATA, o.toString());
        }
    }

    /**
     * Write itm key.
     * @param name dataset node name.
     * @throws org.xml.sax.SAXException
     */
    void writeItmKey(/*@NotNull*/final DataSet name) throws SAXException {
        final String tag = getTag("key");
        this.handler.startElement(ns, tag, tag, attrs);
        loopDS(name);
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Method iterates over DataSet. Method is used to write ds tags.
     * @param root DataSet to write.
     * @throws org.xml.sax.SAXException
     */
    private void loopDS(final DataSet root) throws SAXException {
        // DataSet children are either nested DataSets, which become ds elements, or plain Data,
        // which become de elements.
        final int len = root.size();
        for (int i = 0; i < len; i++) {
            final Data d = root.getDataAt(i);
            if (d instanceof DataSet) {
                writeDS((DataSet) d);
            } else {
                writeDE(d);
            }
        }
    }

    /**
     * Write ds data node.
     * @param root ds node.
     * @throws org.xml.sax.SAXException
     */
    void writeDS(final DataSet root) throws SAXException {
        addNameAttrs(root);
        final String tag = getTag("ds");
        this.handler.startElement(ns, tag, tag, attrs);
        attrs.clear();
        writeContent(root.getContent());
        loopDS(root);
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Write data element to XML output.
     * @param d data element.
     * @throws org.xml.sax.SAXException
     */
    void writeDE(final Data d) throws SAXException {
        addNameAttrs(d);
        final String tag = getTag("de");
        this.handler.startElement(ns, tag, tag, attrs);
        attrs.clear();
        writeContent(d.getContent());
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Append name attributes.
     * @param root data source.
     */
    private void addNameAttrs(final Data root) {
        final Object o = root.getName();
        if (o != null) {
            attrs.addAttribute("", "name", "name", CDATA, o.toString());
        }
    }

    /**
     * Write content of data element.
     * @param content content of data element.
     * @throws org.xml.sax.SAXException
     */
    void writeContent(final Object content) throws SAXException {
        // A null content writes no content element.
        if (content == null) return;
        final int type = getType(content);
        // The type index picks the type attribute. For example, an Integer gives index 2, which is
        // written as type="int".
        attrs.addAttribute("", "type", "type", CDATA, ATTR_TYPES[type]);
        final String tag = getTag("content");
        this.handler.startElement(ns, tag, tag, attrs);
        attrs.clear();
        final String s = convertContent(type, content);
        this.handler.characters(s.toCharArray(), 0, s.length());
        this.handler.endElement(ns, tag, tag);
    }
    /** types. */
    private static final int[] TYPES = {XMLConstant.TYPE_BYTE, XMLConstant.TYPE_SHORT, XMLConstant.TYPE_INT, XMLConstant.TYPE_LONG, XMLConstant.TYPE_BIGINT, XMLConstant.TYPE_FLOAT, XMLConstant.TYPE_DOUBLE, XMLConstant.TYPE_BIGDECIMAL, XMLConstant.TYPE_STRING, XMLConstant.TYPE_TIME};
    /** Attribute types. */
    private static final String[] ATTR_TYPES = {"byte", "short", "int", "long", "bigint", "float",
        "double", "bigdecimal", "string", "date"};
    /** List of possible classes. The position in the list for the class is corresponded to type.*/
    private static final List<Class<?>> CLASSES = Arrays.asList(new Class[]{Byte.class,
                Short.class, Integer.class, Long.class, BigInteger.class, Float.class, Double.class,
                BigDecimal.class, String.class, Date.class});

    /**
     * Resolve content type index from its class.
     * @param content content value.
     * @return type index.
     */
    private int getType(/*@NotNull*/final Object content) {
        // The first assignable class in CLASSES wins, so subclasses map to their listed
        // superclass. Any unlisted class throws NoSuchElementException.
        final Class<?> clazz = content.getClass();
        for (int i = 0; i < CLASSES.size(); i++) {
            final Class<?> c = CLASSES.get(i);
            if (c.isAssignableFrom(clazz)) {
                return TYPES[i];
            }
        }
        throw new NoSuchElementException("Missing type");
    }

    /**
     * Convert content to persistent format.
     * @param type content type.
     * @param content content to convert.
     * @return string representation of content.
     */
    private String convertContent(final int type, final Object content) {
        String rval = null;
            // Indexes 0 to 7 are all Number subclasses and use their toString form. For example, a
            // BigDecimal of 1.50 gives "1.50".
            switch (type) {
                case XMLConstant.TYPE_BYTE:
                case XMLConstant.TYPE_SHORT:
                case XMLConstant.TYPE_INT:
                case XMLConstant.TYPE_LONG:
                case XMLConstant.TYPE_BIGINT:
                case XMLConstant.TYPE_FLOAT:
                case XMLConstant.TYPE_DOUBLE:
                case XMLConstant.TYPE_BIGDECIMAL:
                    rval = ((Number) content).toString();
                    break;
                case XMLConstant.TYPE_STRING:
                    rval = (String) content;
                    break;
                case XMLConstant.TYPE_TIME:
                    rval = convertDate((Date) content, true);
                    break;
                default:
                    rval = "";
            }
        return rval;
    }

    /**
     * Format date as text.
     * @param date date to format.
     * @param gmt format in GMT time zone.
     * @return formatted date.
     */
    private String convertDate(/*@NotNull*/final Date date, final boolean gmt) {
        // The pattern has second precision, so milliseconds are dropped. Locale.US keeps the
        // digits ASCII. Example: epoch 0 with gmt true gives "1970.01.01 00:00:00".
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date.getTime());
        final SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
        if (gmt) df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(c.getTime());
    }

    /**
     * Write byte array to sax handler.
     * @param b byte array to write.
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    void writeDigest(/*@NotNull*/byte[] b) throws SAXException, IOException {
        final String tag = getTag("digest");
        this.handler.startElement(ns, tag, tag, attrs);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encode(b));
        b = baos.toByteArray();
        final String s = new String(b, "ASCII");
        this.handler.characters(s.toCharArray(), 0, s.length());
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Write serialized form of treewalker structure.
     * @param serial serialized treewalker structure.
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    void writeSerialize(final byte[] serial) throws SAXException, IOException {
        final String tag = getTag("serialize");
        this.handler.startElement(ns, tag, tag, attrs);
        if (serial != null) {
            gzipPCDATA(serial);
        }
        this.handler.endElement(ns, tag, tag);
    }

    void writeFormatNew(final Format format) throws SAXException, IOException {
        final String tag = getTag("format");
        this.handler.startElement(ns, tag, tag, attrs);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // This is standard Java object serialization of the format, base64-encoded without
        // compression. Readers for versions 1 to 3 expect this form.
        final ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(format);
        byte[] b = baos.toByteArray();
        baos.close();
        baos = new ByteArrayOutputStream();
        baos.write(Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encode(b));
        b = baos.toByteArray();
        final String s = new String(b, "ASCII");
        this.handler.characters(s.toCharArray(), 0, s.length());
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Write format to XML output.
     */
    void writeFormat(/*@NotNull*/final Format format) throws SAXException, IOException {
        final String tag = getTag("format");
        this.handler.startElement(ns, tag, tag, attrs);
        if (format != null) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final XMLEncoder encoder = new XMLEncoder(baos);
            encoder.writeObject(format);
            // The pattern is recorded as an extra applyPattern statement, so decoding rebuilds the
            // format with the same pattern.
            String pattern = null;
            if (format instanceof SimpleDateFormat) {
                pattern = ((SimpleDateFormat) format).toPattern();
            } else if (format instanceof MessageFormat) {
                pattern = ((MessageFormat) format).toPattern();
            } else if (format instanceof ChoiceFormat) {
                pattern = ((ChoiceFormat) format).toPattern();
            } else if (format instanceof DecimalFormat) {
                pattern = ((DecimalFormat) format).toPattern();
            }
            if (pattern != null) {
                encoder.writeStatement(new Statement(format, "applyPattern",
                        new Object[]{pattern}));
            }
            // Closing the encoder writes out the complete XML document. The bytes are not complete
            // until then.
            encoder.close();
            gzipPCDATA(baos.toByteArray());
        }
        this.handler.endElement(ns, tag, tag);
    }

    /**
     * Write gzip compressed, base64 encoded character data.
     * @param serial content for compress.
     * @throws java.io.IOException
     * @throws org.xml.sax.SAXException
     */
    private void gzipPCDATA(final byte[] serial) throws IOException, SAXException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final BufferedOutputStream out = new BufferedOutputStream(new GZIPOutputStream(baos));
        out.write(serial);
        // Closing flushes the buffer and writes the gzip trailer. Reading baos before this would
        // give truncated gzip data.
        out.close();
        byte[] b = baos.toByteArray();
        baos = new ByteArrayOutputStream();
        baos.write(Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encode(b));
        b = baos.toByteArray();

        String s = new String(b, "ASCII");
        // From version 5 on, the base64 line separators are normalized to '\n'. Earlier versions
        // keep whatever separators the encoder emitted.
        if (version >= 5)
            s = convertNL(s);
        this.handler.characters(s.toCharArray(), 0, s.length());
    }

    // Normalizes line separators to '\n' and drops the trailing one.
    static String convertNL(String content) {
        // Example: "AB\r\nCD\r\n" becomes "AB\nCD". Every line gets '\n' and the last one is then
        // cut off.
        final StringBuilder sb = new StringBuilder();
        final BufferedReader in = new BufferedReader(new StringReader(content));
        while (true) {
            try {
                final String line = in.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line).append('\n');
            } catch (IOException ex) {
                Logger.getLogger(XMLWriter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    void writePlugins(final List<SignatureRecord3.PluginSign> pluginSigns) throws SAXException, IOException {
        // A null or empty list writes no plugins element.
        if (pluginSigns == null || pluginSigns.isEmpty()) return;
        final String tag = getTag("plugins");
        this.handler.startElement(ns, tag, tag, attrs);
        for(final SignatureRecord3.PluginSign pluginSign : pluginSigns){
            writePlugin(pluginSign);
        }
        this.handler.endElement(ns, tag, tag);
    }

    void writePlugin(final SignatureRecord3.PluginSign pluginSign) throws SAXException, IOException {
        final String tag = getTag("plugin");
        // The id attribute must be added before startElement and cleared right after it, so the
        // nested pluginver and digest elements get no attributes.
        attrs.addAttribute("", "id", "id", CDATA, pluginSign.getPluginId());
        this.handler.startElement(ns, tag, tag, attrs);
        attrs.clear();
        final String pluginVersion = pluginSign.getPluginVersion();
        // The pluginver, digest and serialize children are each optional and are written in that
        // order when present.
        if (pluginVersion != null){
            final String tagVer = getTag("pluginver");
            this.handler.startElement(ns, tagVer, tagVer, attrs);
            this.handler.characters(pluginVersion.toCharArray(), 0, pluginVersion.length());
            this.handler.endElement(ns, tagVer, tagVer);
        }
        final byte[] sign = pluginSign.getSign();
        if(sign != null)
            writeDigest(sign);
        final byte[] serialized = pluginSign.getSerialized();
        if(serialized != null) {
            writeSerialize(serialized);
        }
        this.handler.endElement(ns, tag, tag);
    }
}
