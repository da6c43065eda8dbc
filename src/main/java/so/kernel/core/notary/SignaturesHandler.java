/*
 * Rebuilds stored signatures from SAX callbacks, one start, end or handle method per XML element,
 * into a Signatures collection of signature records. Each signature's fields are reset in
 * startSignature, filled by the element handlers, and turned into a record in endSignature, whose
 * kind depends on the timestamp, the user path and the tree-walker version. Tree-walker elements
 * build a node tree on a SignDocumentImpl, tracked by the paired current/stack and
 * currentNode/stackNode cursors. Between startKey and endKey, DS and DE elements build a plain
 * DataSet instead. startSignatures must come before any endSignature, and startTreewalker before
 * any node element.
 */
package so.kernel.core.notary;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.SubDocument;
import so.kernel.core.notary.dom.SignDocument;
import so.kernel.core.notary.plugin.PluginParameterSpec;
import so.kernel.core.notary.plugin.PluginParameters;
import so.util.StringUtil;

class SignaturesHandler {

    /**
     * Signature data come from other parties: only the JDK's base classes and this framework's
     * are read back.
     */
    static final ObjectInputFilter STORED_CLASSES = ObjectInputFilter.Config.createFilter("java.base/*;so.**;!*");

    /**
     * Created by startSignatures; each endSignature appends one record to it.
     */
    private Signatures signatures = null;
    /**
     * Node tree of the latest treewalker element; startSignature does not clear it, so it carries
     * over to later signatures until the next treewalker element.
     */
    private SignDocumentImpl treewalker = null;
    /**
     * Stays -1 unless a userid element sets it.
     */
    private int userId = -1;
    /**
     * A non-null timestamp makes endSignature build a SignatureRecord2 or SignatureRecord3 instead
     * of a plain SignatureRecord.
     */
    private java.util.Date timestamp;
    private X509Certificate certificate;
    private CertPath certPath;
    /**
     * A non-null path selects the External record variants; endUserpath resets an empty path to
     * null.
     */
    private Path path = null;
    /**
     * The signature's own digest, which endSignature requires; twDigest holds the digest met
     * inside the treewalker element.
     */
    private byte[] digest;
    private byte[] twDigest;
    /**
     * Decompressed bytes from a serialize element; when set, the record factories pass these bytes
     * instead of the treewalker object.
     */
    private byte[] soTreeWalker;
    /**
     * Non-null only while a certpath element is open, which sends certificates into this list
     * instead of the single certificate field.
     */
    private List<X509Certificate> certificates = null;
    /**
     * Parent that receives new child nodes; stack holds the enclosing parents, and in key mode it
     * holds DataSet and Data objects instead.
     */
    private SignParentNode current = null;
    private final Deque<Object> stack = new LinkedList<>();
    /**
     * Innermost open node, which node-plugin settings attach to; stackNode moves in step with it.
     */
    private SignNodeBase currentNode = null;
    private final Deque<SignNodeBase> stackNode = new LinkedList<>();
    /**
     * Non-null only between startKey and endKey, which switches DS and DE handling to plain
     * DataSet building.
     */
    private DataSet currentDOM;
    /**
     * These two flags decide where handleDigest stores a digest.
     */
    private boolean inTreeeWalker;
    private boolean inPluginSign;
    private boolean oldTreeWalkerFormat;
    /**
     * Set only by startTreewalker, never by startSignature. It selects the node factories, the
     * record kind and how handleFormat decodes.
     */
    private int version = 0;
    private List<SignatureRecord3.PluginSign> plugins = new ArrayList<>();
    private String signAlg;

    public Signatures getSignatures() {
        return signatures;
    }

    SignDocument getTreewalker() {
        return treewalker;
    }

    public int getVersion() {
        return version;
    }

    /**
     * The old format wins over any version: format old with version 7 gives createDataNode, while
     * version 5 gives createDataNode2 and version 6 or more gives createDataNode3.
     */
    private SignDataNode createDataNode(Object name) {
        return oldTreeWalkerFormat ? treewalker.createDataNode(name) : version < 6 ? treewalker.createDataNode2(name) : treewalker.createDataNode3(name);
    }

    private SignDataSetNode createDataSetNode(Object name) {
        return oldTreeWalkerFormat ? treewalker.createDataSetNode(name) : version < 6 ? treewalker.createDataSetNode2(name) : treewalker.createDataSetNode3(name);
    }

    // ---- signatures ----
    void startSignatures(Attributes attrs) {
        // A second signatures element replaces the collection and drops earlier records.
        signatures = new Signatures();
    }

    void endSignatures() {
    }

    // ---- common ----
    void startSignature(Attributes attrs) {
        // Clears every per-signature field so nothing leaks from the previous signature;
        // treewalker and version are kept. signAlg is null when the signalg attribute is absent.
        userId = -1;
        timestamp = null;
        certificate = null;
        certificates = null;
        certPath = null;
        digest = null;
        twDigest = null;
        soTreeWalker = null;
        path = null;
        inTreeeWalker = false;
        inPluginSign = false;
        oldTreeWalkerFormat = false;
        plugins = new ArrayList<>();
        signAlg = attrs.getValue("signalg");
    }

    /**
     * Serialized tree-walker bytes take precedence over the parsed treewalker object.
     */
    private SignatureRecord createSignatreRecord() throws IOException {
        SignatureRecord rval;
        if (soTreeWalker == null) {
            rval = new SignatureRecord(treewalker, certificate, userId);
        } else {
            rval = new SignatureRecord(soTreeWalker, certificate, userId);
        }
        return rval;
    }

    private SignatureRecord createExternalSignatreRecord() throws IOException {
        SignatureRecord rval;
        if (soTreeWalker == null) {
            rval = new ExternalSignatureRecord(treewalker, certificate, userId, path);
        } else {
            rval = new ExternalSignatureRecord(soTreeWalker, certificate, userId, path);
        }
        return rval;
    }

    /**
     * No user path gives a plain record, otherwise an ExternalSignatureRecord.
     */
    private SignatureRecord createSignRecord() throws IOException {
        SignatureRecord rval;
        if (path == null) {
            rval = createSignatreRecord();
        } else {
            rval = createExternalSignatreRecord();
        }
        return rval;
    }

    private SignatureRecord2 createSignatreRecord2() throws IOException {
        SignatureRecord2 rval;
        if (soTreeWalker == null) {
            rval = new SignatureRecord2(treewalker, certificate, userId, certPath, timestamp);
        } else {
            rval = new SignatureRecord2(soTreeWalker, certificate, userId, certPath, timestamp);
        }
        return rval;
    }

    private SignatureRecord2 createExternalSignatreRecord2() throws IOException {
        SignatureRecord2 rval;
        if (soTreeWalker == null) {
            rval = new ExternalSignatureRecord2(treewalker, certificate, userId, certPath, timestamp, path);
        } else {
            rval = new ExternalSignatureRecord2(soTreeWalker, certificate, userId, certPath, timestamp, path);
        }
        return rval;
    }

    private SignatureRecord2 createSignRecord2() throws IOException {
        SignatureRecord2 rval;
        if (path == null) {
            rval = createSignatreRecord2();
        } else {
            rval = createExternalSignatreRecord2();
        }
        return rval;
    }

    private SignatureRecord3 createSignatreRecord3() throws IOException {
        SignatureRecord3 rval;
        if (soTreeWalker == null) {
            rval = new SignatureRecord3(treewalker, certificate, userId, certPath, timestamp, plugins);
        } else {
            rval = new SignatureRecord3(soTreeWalker, certificate, userId, certPath, timestamp, plugins);
        }
        return rval;
    }

    private ExternalSignatureRecord3 createExternalSignatreRecord3() throws IOException {
        ExternalSignatureRecord3 rval;
        if (soTreeWalker == null) {
            rval = new ExternalSignatureRecord3(treewalker, certificate, userId, certPath, timestamp, path, plugins);
        } else {
            rval = new ExternalSignatureRecord3(soTreeWalker, certificate, userId, certPath, timestamp, path, plugins);
        }
        return rval;
    }

    /**
     * Returns SignatureRecord2 because both SignatureRecord3 variants are assigned to it, so they
     * are subtypes of SignatureRecord2.
     */
    private SignatureRecord2 createSignRecord3() throws IOException {
        SignatureRecord2 rval;
        if (path == null) {
            rval = createSignatreRecord3();
        } else {
            rval = createExternalSignatreRecord3();
        }
        return rval;
    }

    /**
     * Chooses the record kind: no timestamp gives version 1 records whatever the version, a
     * timestamp with version below 6 gives record 2, and otherwise record 3. For example, version
     * 6 with a timestamp and a user path gives an ExternalSignatureRecord3.
     */
    void endSignature() throws SAXException {
        try {
            SignatureRecord rec;
            if (timestamp == null) {
                rec = createSignRecord();
            } else {
                if (version < 6) {
                    rec = createSignRecord2();
                } else {
                    rec = createSignRecord3();
                }
            }
            // The digest is checked only after the record is built, so a missing digest still
            // fails the whole parse.
            if (digest == null) {
                throw new SAXException("Missing digest");
            }
            rec.sign = digest;
            // Only the record 2 and record 3 kinds carry the algorithm; plain records drop
            // signAlg.
            if (rec instanceof SignatureRecord2) {
                ((SignatureRecord2) rec).signAlg = signAlg;
            }
            rec.sdSign = twDigest;
            // Needs startSignatures to have run, or signatures is still null.
            signatures.add(rec);
        } catch (IOException ex) {
            throw new SAXException(ex);
        }
    }

    // ---- treewalker ----
    void startTreewalker(Attributes attrs) {
        treewalker = new SignDocumentImpl();
        // Both cursors start at the root data-set node, and the node stacks grow from here.
        current = (SignDataSetNode) treewalker.getRootNode();
        currentNode = current;
        inTreeeWalker = true;
        // Clears serialized bytes so the freshly built tree is used, unless a later serialize
        // element sets them again.
        soTreeWalker = null;
        String format = attrs.getValue("format");
        if ("old".equals(format)) {
            oldTreeWalkerFormat = true;
        }
        String ver = attrs.getValue("version");
        if (ver != null) {
            // A non-numeric version escapes as NumberFormatException, not SAXException.
            version = Integer.parseInt(ver);
        } else {
            version = 0;
        }
    }

    void endTreewalker() {
        inTreeeWalker = false;
    }

    // ---- common ----
    void handleUserid(String content, Attributes attrs) throws SAXException {
        // Any text that Integer.parseInt rejects, including surrounding spaces, becomes a
        // SAXException.
        if (content != null) {
            try {
                userId = Integer.parseInt(content);
            } catch (NumberFormatException e) {
                throw new SAXException(e);
            }
        } else {
            throw new SAXException("Missing text in userid element");
        }
    }

    void handleTimestamp(String content, Attributes attrs) throws SAXException {
        if (content != null) {
            try {
                // Parsed in the JVM's default time zone, unlike typed content, which convertToDate
                // reads as GMT.
                Date d = convertToDate(content, false);
                if (d != null) {
                    timestamp = d;
                } else {
                    throw new SAXException("Wrong timestamp pattern");
                }
            } catch (ParseException e) {
                throw new SAXException(e);
            }
        } else {
            throw new SAXException("Missing text in timestamp element");
        }
    }

    /**
     * Uses the fixed pattern year.month.day hour:minute:second. DateFormat.parse(String) may stop
     * before the end of the text, so trailing characters are not rejected.
     */
    private Date convertToDate(String str, boolean gmt) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
        if (gmt) {
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return df.parse(str);
    }

    void handleCertificate(String content, Attributes attrs) throws SAXException {
        // Empty content is ignored without error. The content is the Base64 body only, and the PEM
        // header and footer are added here.
        if (!StringUtil.isEmptyString(content)) {
            try {
                // fast appending string
                StringBuilder sb = new StringBuilder(30 + content.length());
                sb.append("-----BEGIN CERTIFICATE-----\n");
                sb.append(content);
                sb.append("\n-----END CERTIFICATE-----\n");
                byte[] b = sb.toString().getBytes("ASCII");
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
                // Outside a certpath, each certificate replaces the previous one; inside it,
                // certificates are appended in document order.
                if (certificates == null) {
                    certificate = cert;
                } else {
                    certificates.add(cert);
                }
            } catch (UnsupportedEncodingException ex) {
                throw new SAXException(ex);
            } catch (CertificateException ex) {
                throw new SAXException(ex);
            }
        }
    }

    // ---- common ----
    void startCertpath(Attributes attrs) {
        certificates = new ArrayList<X509Certificate>();
    }

    void endCertpath() throws SAXException {
        // Only a non-empty list is turned into a CertPath and cleared; an empty list leaves
        // certPath null and the list in place.
        if (!certificates.isEmpty()) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                certPath = cf.generateCertPath(certificates);
            } catch (CertificateException ex) {
                throw new SAXException(ex);
            }
            certificates = null;
        }
    }

    void startUserpath(Attributes attrs) {
        // Each userpath element starts a new path, which userinfo and serverinfo elements append
        // to.
        path = new Path();
        Logger.getLogger(SignaturesHandler.class.getName()).log(Level.INFO, "startUserpath {0}", path);
    }

    void endUserpath() {
        Logger.getLogger(SignaturesHandler.class.getName()).log(Level.INFO, "endUserpath: {0}", path.size());
        // An empty path is treated as none, so endSignature builds a non-external record.
        if (path.size() == 0) {
            path = null;
        }
    }

    // ---- tree walker ----
    void startKeys(Attributes attrs) throws SAXException {
        // Like every container, keys pushes both cursors, and endKeys pops both, so the two stacks
        // stay the same depth.
        SignDataSetNode keys = createDataSetNode("keys");
        boolean content = isIncludeContent(attrs);
        if (!content) {
            keys.excludeContent();
        }
        current.addNode(keys);
        stack.push(current);
        current = keys;
        stackNode.push(currentNode);
        currentNode = keys;
    }

    void endKeys() {
        current = (SignParentNode) stack.pop();
        currentNode = stackNode.pop();
    }

    /**
     * Absent means include. Only the exact lowercase true excludes content; false includes it;
     * anything else, such as TRUE, throws.
     */
    private boolean isIncludeContent(Attributes attrs) throws SAXException {
        boolean rval = true;
        String value = attrs.getValue("skipcontent");
        if (value != null) {
            if ("true".equals(value)) {
                rval = false;
            } else if (!"false".equals(value)) {
                throw new SAXException("Attribute skipcontent must be true or false");
            }
        }
        return rval;
    }

    /**
     * In tree mode this adds a data-set node and descends into it. In key mode it adds a DataSet
     * to the key and pushes it on stack only, leaving stackNode untouched.
     */
    void startDS(Attributes attrs) throws SAXException {
        String name = attrs.getValue("name");
        if (currentDOM == null) {
            SignDataSetNode ds = createDataSetNode(name);
            boolean content = isIncludeContent(attrs);
            if (!content) {
                ds.excludeContent();
            }
            current.addNode(ds);
            stack.push(current);
            current = ds;
            stackNode.push(currentNode);
            currentNode = ds;
        } else {
            DataSet ds = new DataSet(name);
            currentDOM.addData(ds);
            currentDOM = ds;
            stack.push(ds);
        }
    }

    /**
     * Must undo exactly what startDS pushed in the same mode, so a key must not close in the
     * middle of a DS.
     */
    void endDS() {
        if (currentDOM == null) {
            current = (SignParentNode) stack.pop();
            currentNode = stackNode.pop();
        } else {
            currentDOM = currentDOM.getParent();
            stack.pop();
        }
    }

    /**
     * A data node is a leaf: current stays unchanged, but currentNode moves to it so a node-plugin
     * element inside targets this node. In key mode the Data is pushed so handleContent can find
     * it on top of stack.
     */
    void startDE(Attributes attrs) {
        String name = attrs.getValue("name");
        if (currentDOM == null) {
            SignDataNode de = createDataNode(name);
            current.addNode(de);
            stackNode.push(currentNode);
            currentNode = de;
        } else {
            Data de = new Data(name);
            currentDOM.addData(de);
            stack.push(de);
        }
    }

    void endDE() {
        if (currentDOM != null) {
            stack.pop();
        } else {
            currentNode = stackNode.pop();
        }
    }

    /**
     * Sub-data-set nodes come from one factory whatever the format or version.
     */
    void startSDS(Attributes attrs) throws SAXException {
        String name = attrs.getValue("name");
        SignSubDataSetNode sds = treewalker.createSubDataSetNode(name);
        current.addNode(sds);
        stack.push(current);
        current = sds;
        stackNode.push(currentNode);
        currentNode = sds;
    }

    void endSDS() {
        current = (SignParentNode) stack.pop();
        currentNode = stackNode.pop();
    }

    /**
     * The item is not yet attached to its parent; endItem adds whatever node current holds then,
     * which startKey may have replaced.
     */
    void startItem(Attributes attrs) {
        SignSubDocumentNode itm = oldTreeWalkerFormat ? treewalker.createSubDocumentNode() : treewalker.createSubDocumentNode2();
        stack.push(current);
        current = itm;
        stackNode.push(currentNode);
        currentNode = itm;
    }

    void endItem() {
        // After a key element, current is the key-wrapping sub-document node, so that node is the
        // one attached.
        SignSubDocumentNode itm = (SignSubDocumentNode) current;
        current = (SignParentNode) stack.pop();
        current.addNode(itm);
        currentNode = stackNode.pop();
    }

    /**
     * Must run inside a userpath, since it appends to path. The local userId shadows the field, so
     * the signature's user id is unchanged.
     */
    void startUserinfo(Attributes attrs) throws SAXException {
        String s = attrs.getValue("id");
        int userId;
        try {
            userId = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new SAXException(e);
        }
        String userName = attrs.getValue("name");
        String fullName = attrs.getValue("fullname");
        String sServerId = attrs.getValue("serverid");
        BigInteger serverId;
        try {
            // The server id is hexadecimal, so serverid 1f becomes 31.
            serverId = new BigInteger(sServerId, 16);
        } catch (NumberFormatException e) {
            Logger.getLogger(SignaturesHandler.class.getName()).log(Level.SEVERE, null, e);
            throw new SAXException("Wrong server id. Probably you have records generated from 2.1.0 RC2", e);
        }

        UserInfo info = new UserInfo(userId, userName, fullName, serverId);
        path.add(info);
        Logger.getLogger(SignaturesHandler.class.getName()).log(Level.INFO, "startUserinfo: Add user info to path {0}", info);
    }

    void startServerinfo(Attributes attrs) {
        String name = attrs.getValue("name");
        ServerInfo info = new ServerInfo(name);
        path.add(info);
        Logger.getLogger(SignaturesHandler.class.getName()).log(Level.INFO, "startServerinfo: Add user info to path {0}", info);
    }

    void startKey(Attributes attrs) throws SAXException {
        SubDocument sd = new SubDocument();
        // The new sub-document's name serves as the DataSet root that DS and DE elements fill
        // until endKey.
        currentDOM = (DataSet) sd.getName();
        // current is still the empty item node from startItem here, so any earlier child means the
        // key came too late.
        if (current.size() != 0) {
            throw new SAXException("element key must be before other element in item");
        }
        // currentNode still points at the item node from startItem, so node-plugin settings go
        // there and not to this replacement.
        current = oldTreeWalkerFormat ? treewalker.createSubDocumentNode(currentDOM) : treewalker.createSubDocumentNode2(currentDOM);
    }

    void endKey() {
        // The filled DataSet stays referenced by the sub-document node; later DS and DE elements
        // return to building tree nodes.
        currentDOM = null;
    }

    void handleContent(String str, Attributes attrs) throws SAXException {
        int type = getContentType(attrs);
        Object content = convertContent(type, str);
        // The top of stack must be the Data pushed by startDE in key mode; anything else fails the
        // cast.
        Data d = (Data) stack.peek();
        d.tryToSetContent(content);
    }

    /**
     * The position in this list is the type code that convertContent compares with the XMLConstant
     * codes; for example, long is at index 3.
     */
    private static final List<String> ATTR_TYPES = Arrays.asList("byte", "short", "int", "long", "bigint", "float",
            "double", "bigdecimal", "string", "date");

    private int getContentType(Attributes attrs) throws SAXException {
        String type = attrs.getValue("type");
        // A missing type gives -1, which matches no case, so the content becomes null. An unknown
        // type throws.
        int rval = ATTR_TYPES.indexOf(type);
        if (rval == -1 && type != null) {
            throw new SAXException("Worng content type " + type);
        }
        return rval;
    }

    /**
     * Unmatched codes leave the result null. Dates are read as GMT, and bigint keeps full
     * precision, so 12345678901234567890 still parses.
     */
    private Object convertContent(int type, String str) throws SAXException {
        Object rval = null;
        try {
            switch (type) {
                case XMLConstant.TYPE_BYTE:
                    rval = Byte.valueOf(str);
                    break;
                case XMLConstant.TYPE_SHORT:
                    rval = Short.valueOf(str);
                    break;
                case XMLConstant.TYPE_INT:
                    rval = Integer.valueOf(str);
                    break;
                case XMLConstant.TYPE_LONG:
                    rval = Long.valueOf(str);
                    break;
                case XMLConstant.TYPE_BIGINT:
                    rval = new BigInteger(str);
                    break;
                case XMLConstant.TYPE_FLOAT:
                    rval = Float.valueOf(str);
                    break;
                case XMLConstant.TYPE_DOUBLE:
                    rval = Double.valueOf(str);
                    break;
                case XMLConstant.TYPE_BIGDECIMAL:
                    rval = new BigDecimal(str);
                    break;
                case XMLConstant.TYPE_STRING:
                    rval = str;
                    break;
                case XMLConstant.TYPE_TIME:
                    rval = convertToDate(str, true);
                    break;
            }
        } catch (NumberFormatException ex) {
            throw new SAXException(ex);
        } catch (ParseException ex) {
            throw new SAXException(ex);
        }
        return rval;
    }

    // ---- common ----
    void handleDigest(String content, Attributes attrs) throws SAXException {
        try {
            byte[] b = getBytes(content);
            // Routing order: a digest inside a treewalker goes to twDigest, inside a plugin to
            // that plugin's sign, and otherwise to the signature digest.
            if (inTreeeWalker) {
                twDigest = b;
            } else if (inPluginSign) {
                sign = b;
            } else {
                digest = b;
            }
        } catch (IOException ex) {
            throw new SAXException(ex);
        }
    }

    /**
     * The MIME decoder accepts line breaks in the Base64 text. Decoding errors become IOException
     * so callers can wrap them as SAXException.
     */
    private byte[] getBytes(String content) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(content);
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Base64-decodes, then gunzips in 512-byte reads. The bytes go to the current plugin when
     * inside one, otherwise to soTreeWalker. Null content is ignored.
     */
    void handleSerialize(String content, Attributes attrs) throws SAXException {
        if (content != null) {
            try {
                byte[] buf = getBytes(content);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                BufferedInputStream in = new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(buf)));
                buf = new byte[512];
                for (int len = in.read(buf); len != -1; len = in.read(buf)) {
                    out.write(buf, 0, len);
                }
                if (inPluginSign) {
                    serialized = out.toByteArray();
                } else {
                    soTreeWalker = out.toByteArray();
                }
                in.close();
                out.close();
            } catch (IOException ex) {
                throw new SAXException(ex);
            }
        }
    }

    void handleFormat(String content, Attributes attrs) throws SAXException {
        try {
            Format format;
            // versions 1 to 3 store the format Java-serialized, the others as gzipped XML
            if (version >= 1 && version <= 3) {
                byte[] buf = getBytes(content);
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(buf));
                // Applies the class filter above to the Java-serialized format.
                ois.setObjectInputFilter(STORED_CLASSES);
                format = (Format) ois.readObject();
                ois.close();
            } else {
                byte[] buf = getBytes(content);
                BufferedInputStream in = new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(buf)));
                XMLDecoder decoder = new XMLDecoder(in);
                format = (Format) decoder.readObject();
                decoder.close();
            }

            // The format belongs to the most recently added child of current, such as the data
            // node just added by startDE. With no child yet, the decoded format is dropped.
            if (current.size() != 0) {
                SignNodeBase node = current.getNode(current.size() - 1);
                node.setFormat(format);
            }
        } catch (IOException ex) {
            throw new SAXException(ex);
        } catch (ClassNotFoundException e) {
            Logger.getLogger(SignaturesHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    // ---- plugins
    private String pluginId;
    /**
     * Per-plugin state, reset by startPlugin. nPluginId, partial and param hold a node-plugin
     * element until endNodePlugin applies them.
     */
    private String pluginVersion;
    private byte[] sign;
    private byte[] serialized;
    private String nPluginId;
    private boolean partial;
    private PluginParameterSpec param;

    /**
     * Copies into a new modifiable list because endPlugins wraps the list read-only, and a second
     * plugins element would otherwise fail on add.
     */
    void startPlugins(Attributes attrs) {
        if (plugins == null) {
            plugins = new ArrayList<SignatureRecord3.PluginSign>();
        } else {
            plugins = new ArrayList<SignatureRecord3.PluginSign>(plugins);
        }
    }

    void endPlugins() {
        plugins = Collections.unmodifiableList(plugins);
    }

    /**
     * Setting inPluginSign sends later digest and serialize content to this plugin's fields.
     */
    void startPlugin(Attributes attrs) {
        pluginId = null;
        pluginVersion = null;
        sign = null;
        serialized = null;
        pluginId = attrs.getValue("id");
        inPluginSign = true;
    }

    void endPlugin() {
        // Only a plugin with a non-empty id and a non-empty signature is recorded; its version and
        // serialized bytes may be null.
        if (pluginId != null && !pluginId.isEmpty() && sign != null && sign.length != 0) {
            plugins.add(new SignatureRecord3.PluginSign(pluginId, pluginVersion, sign, serialized));
            inPluginSign = false;
        }
    }

    void handlePluginVer(String content, Attributes attrs) {
        pluginVersion = content;
    }

    void startNodePlugin(Attributes attrs) {
        nPluginId = attrs.getValue("id");
        // Boolean.parseBoolean gives true only for true in any case, and false when the attribute
        // is absent.
        partial = Boolean.parseBoolean(attrs.getValue("partial"));
    }

    void endNodePlugin() {
        // Applies the settings to the innermost open node. The id and parameter are cleared
        // afterwards so they do not carry over to the next node-plugin element.
        if (currentNode != null && nPluginId != null && !nPluginId.isEmpty()) {
            currentNode.setPluginId(nPluginId);
            currentNode.setPartial(partial);
            currentNode.setPluginParameter(param);
        }
        nPluginId = null;
        param = null;
    }

    void handlePluginParam(String content, Attributes attrs) throws SAXException {
        if (content != null) {
            try {
                byte[] buf = getBytes(content);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The parameter is gzipped and Base64-encoded, so it is unpacked before
                // PluginParameters decodes it. Null content leaves param unchanged.
                GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(buf));
                buf = new byte[512];
                for (int len = in.read(buf); len != -1; len = in.read(buf)) {
                    out.write(buf, 0, len);
                }
                byte[] encoded = out.toByteArray();
                param = PluginParameters.decodeParam(encoded);
                in.close();
            } catch (IOException ex) {
                throw new SAXException(ex);
            }
        }
    }
}
