/*
 * Converts between a document's data and XML in two modes: a generic form where every set, row and
 * field is written with its name and type, and a spec-driven form where a Document2XMLSpec tree
 * picks tags, attributes and text and binds them to data paths. Writing builds a DOM and
 * serializes it; reading parses a DOM and fills a cleared clone of the document's sets. In spec
 * mode a context Data travels down the recursion, and each spec element's path, attributes and
 * children are resolved against it through find and get.
 */
package so.kernel.core.xml;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.SubDataSet;
import so.kernel.core.SubDocument;
import so.kernel.core.xml.Document2XMLSpec.Attr;
import so.kernel.core.xml.Document2XMLSpec.DataItem;
import so.kernel.core.xml.Document2XMLSpec.DateText;
import so.kernel.core.xml.Document2XMLSpec.Text;

/**
 * Writes a document's data as XML and reads it back into a DataSet of the document's shape (its "keys",
 * "normal"... sets, cloned and emptied), following a Document2XMLSpec. Without a spec the whole data is
 * written: ds for a DataSet, sds with one item per row for a SubDataSet, de for a field, e.g.
 * {@code <ds name="Order"><ds name="keys"><de name="ID" type="String">42</de></ds>...<sds name="LINES">
 * <item><ds name="keys">...</ds><ds name="normal">...</ds></item></sds>...</ds>}; a null content has no type.
 */
public class Document2XML {

    // content types of the form without a spec, named by their simple class name ("int[]" for an array)
    private static final List<Class<?>> TYPES = List.of(String.class, Integer.class, Long.class, Short.class,
            Byte.class, Double.class, Float.class, BigInteger.class, BigDecimal.class, Boolean.class, Date.class,
            int.class, long.class, short.class, byte.class, double.class, float.class, boolean.class);

    public static void writeXml(Document doc, OutputStream out, String encoding, Document2XMLSpec spec) throws IOException {
        try {
            org.w3c.dom.Document x = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            if (spec == null)
                x.appendChild(write(x, doc));
            else
                write(spec.getRoot(), x, doc);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // Charset.forName maps an alias such as "utf8" to its canonical name "UTF-8", which is
            // what goes into the XML declaration.
            t.setOutputProperty(OutputKeys.ENCODING, Charset.forName(encoding).name());
            t.transform(new DOMSource(x), new StreamResult(out));
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException(e);
        }
    }

    /**
     * The result is a new DataSet named after the document and holding clones of its top-level
     * data, so the document itself is never filled.
     */
    public static DataSet readXml(Document doc, InputStream in, Document2XMLSpec spec) throws IOException, XmlParseException {
        DataSet rval = new DataSet(doc.getName());
        for (int i = 0; i < doc.size(); i++)
            rval.addData((Data) doc.getDataAt(i).clone());
        // Clearing removes the rows and contents copied by the clones, so only values present in
        // the XML end up set.
        clear(rval);
        try {
            Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            if (spec == null)
                read(e, rval);
            else
                read(spec.getRoot(), e, rval);
        } catch (ParserConfigurationException | SAXException | ParseException | DateTimeParseException
                | ReflectiveOperationException | PropertyVetoException ex) {
            // Every parse, format, reflection or veto failure reaches the caller as an
            // XmlParseException with the original as cause.
            throw (XmlParseException) new XmlParseException(ex.toString()).initCause(ex);
        }
        return rval;
    }

    /**
     * Walks the tree: a SubDataSet loses its rows, a plain DataSet is recursed into, and any other
     * field has its content set to null.
     */
    private static void clear(DataSet ds) {
        for (int i = 0; i < ds.size(); i++) {
            Data d = ds.getDataAt(i);
            if (d instanceof SubDataSet)
                ((SubDataSet) d).clear();
            else if (d instanceof DataSet)
                clear((DataSet) d);
            else
                d.tryToSetContent(null);
        }
    }

    private static Element write(org.w3c.dom.Document x, Data d) {
        Element e = x.createElement(d instanceof SubDataSet ? "sds" : d instanceof DataSet ? "ds" : "de");
        e.setAttribute("name", String.valueOf(d.getName()));
        Object v = d.getContent();
        if (d instanceof SubDataSet) {
            for (DataSet row : rows((SubDataSet) d, null))
                e.appendChild(children(x, x.createElement("item"), row));
        } else if (d instanceof DataSet) {
            children(x, e, (DataSet) d);
        } else if (v != null) {
            // Any Date subclass is written under the type Date, so it passes the check and reads
            // back as a plain Date.
            Class<?> c = v instanceof Date ? Date.class : v.getClass();
            // Arrays are checked by component type, so int[] and String[] are accepted because int
            // and String are listed.
            if (!TYPES.contains(c.isArray() ? c.getComponentType() : c))
                throw new IllegalArgumentException("Unsupported content " + c.getName() + " in " + d.getLongName());
            e.setAttribute("type", c.getSimpleName());
            // A Date is written in Instant's ISO-8601 UTC form, which Instant.parse reads back; an
            // array goes through ArrayFormat of its component type.
            e.setTextContent(c == Date.class ? ((Date) v).toInstant().toString()
                    : c.isArray() ? new ArrayFormat(c.getComponentType()).format(v) : v.toString());
        }
        return e;
    }

    private static Element children(org.w3c.dom.Document x, Element e, DataSet ds) {
        for (int i = 0; i < ds.size(); i++)
            e.appendChild(write(x, ds.getDataAt(i)));
        return e;
    }

    private static void read(Element e, DataSet ds) throws XmlParseException, ReflectiveOperationException,
            ParseException, PropertyVetoException {
        for (Element c : children(e)) {
            Data d = ds.getData(c.getAttribute("name"));
            // Each element's name attribute has to match a data of the current set, otherwise
            // reading stops.
            if (d == null)
                throw new XmlParseException("No data " + c.getAttribute("name") + " in " + ds.getLongName());
            if (d instanceof SubDataSet) {
                for (Element item : children(c)) {
                    SubDocument row = ((SubDataSet) d).createSubDocument();
                    read(item, row);
                    ((SubDataSet) d).add(row);
                }
            } else if (d instanceof DataSet) {
                read(c, (DataSet) d);
            } else if (!c.getAttribute("type").isEmpty()) {
                // The array marker is stripped so the component type can be looked up, e.g.
                // "int[]" gives "int" and int.class; the original attribute still decides between
                // array and single value.
                String type = c.getAttribute("type").replace("[]", "");
                Class<?> t = TYPES.stream().filter(k -> k.getSimpleName().equals(type)).findFirst()
                        .orElseThrow(() -> new XmlParseException("Unknown type " + c.getAttribute("type")));
                String s = text(c);
                d.setContent(c.getAttribute("type").endsWith("[]") ? new ArrayFormat(t).parseObject(s)
                        : t == Date.class ? Date.from(Instant.parse(s)) : t.getConstructor(String.class).newInstance(s));
            }
        }
    }

    /*
     * With a spec: an element bound (by its DataItem path) to a SubDataSet is written once per row, in the
     * order of its Sorter, with the row as context of its attributes, text and children; one bound to a
     * DataSet takes that set as context; one bound to a field has the field's content as text. A null value
     * is written as "" when convertNull, else left out; an element left empty is dropped unless
     * emptyTagSupport.
     */
    private static void write(Document2XMLSpec.Element s, org.w3c.dom.Node parent, Data ctx) {
        // A SubDataSet binding repeats the element once per row, each row serving as both data and
        // context.
        Data d = find(ctx, s.getSpiName());
        if (d instanceof SubDataSet)
            for (DataSet row : rows((SubDataSet) d, s.getSorter()))
                write(s, parent, row, row);
        else
            write(s, parent, d, d instanceof DataSet ? d : ctx);
    }

    private static void write(Document2XMLSpec.Element s, org.w3c.dom.Node parent, Data d, Data ctx) {
        // The root spec element is appended straight to the DOM Document, deeper ones to an
        // Element.
        org.w3c.dom.Document x = parent instanceof org.w3c.dom.Document ? (org.w3c.dom.Document) parent
                : parent.getOwnerDocument();
        Element e = x.createElement(s.getTag());
        for (Iterator<Attr> i = s.attributes(); i.hasNext();) {
            Attr a = i.next();
            // Attributes resolve their path against the context, whereas the element's own text
            // uses d.
            String v = text(a.getText(), find(ctx, a.getSpiName()), s.isConvertNull());
            if (v != null)
                e.setAttribute(a.getName(), v);
        }
        String v = s.getText() == null ? null : text(s.getText(), d, s.isConvertNull());
        if (v != null)
            e.appendChild(s.getText().isCDATA() ? x.createCDATASection(v) : x.createTextNode(v));
        for (int i = 0; i < s.getLength(); i++)
            write(s.item(i), e, ctx);
        // With convertNull off and all values null, the element has no attributes or text, so it
        // is dropped unless emptyTagSupport keeps it.
        if (s.isEmptyTagSupport() || e.hasChildNodes() || e.hasAttributes())
            parent.appendChild(e);
    }

    private static String text(Text t, Data d, boolean convertNull) {
        Object v = d.getContent();
        if (v == null)
            return convertNull ? "" : null;
        // With convertNull on, a null content gives "" and so an empty attribute or text node
        // rather than none.
        return t.getFormat() == null ? v.toString() : t.getFormat().format(v);
    }

    private static void read(Document2XMLSpec.Element s, Element e, Data ctx) throws ReflectiveOperationException,
            ParseException, PropertyVetoException {
        Data d = find(ctx, s.getSpiName());
        if (d instanceof SubDataSet) {
            // Each call for a SubDataSet binding adds exactly one row, so a repeated element is
            // read by one call per occurrence.
            SubDocument row = ((SubDataSet) d).createSubDocument();
            read(s, e, row, row);
            ((SubDataSet) d).add(row);
        } else {
            read(s, e, d, d instanceof DataSet ? d : ctx);
        }
    }

    private static void read(Document2XMLSpec.Element s, Element e, Data d, Data ctx)
            throws ReflectiveOperationException, ParseException, PropertyVetoException {
        for (Iterator<Attr> i = s.attributes(); i.hasNext();) {
            Attr a = i.next();
            // A missing attribute reads as "" from getAttribute, which value() turns into null.
            find(ctx, a.getSpiName()).setContent(value(a.getText(), e.getAttribute(a.getName())));
        }
        if (s.getText() != null)
            d.setContent(value(s.getText(), text(e)));
        // the elements of each spec child follow one another: one, or one per row for a SubDataSet
        List<Element> kids = children(e);
        int k = 0;
        for (int i = 0; i < s.getLength(); i++) {
            Document2XMLSpec.Element c = s.item(i);
            boolean rows = find(ctx, c.getSpiName()) instanceof SubDataSet;
            // Consumes consecutive siblings with the spec child's tag: `more` becomes false after
            // one element unless the child is bound to rows. E.g. spec children LINE (rows) and
            // TOTAL against LINE LINE TOTAL take indexes 0 and 1, then 2; an element out of this
            // order is skipped.
            for (boolean more = true; more && k < kids.size() && kids.get(k).getTagName().equals(c.getTag()); more = rows)
                read(c, kids.get(k++), ctx);
        }
    }

    // an empty or missing value reads as null
    private static Object value(Text t, String s) throws ReflectiveOperationException, ParseException {
        if (s.isEmpty())
            return null;
        if (t instanceof DateText)
            return ((DateText) t).getDateFormat().parse(s);
        if (t.isArray())
            return t.getFormat().parseObject(s);
        Class<?> c = t.getType();
        if (t.getFormat() != null) {
            // With a format, the parsed number is turned back into text; outside Float, Double and
            // BigDecimal it is cut to an integer, e.g. "12.7" becomes "12", so a constructor such
            // as Integer(String) accepts it.
            s = t.getFormat().parseObject(s).toString();
            if (c != Float.class && c != Double.class && c != BigDecimal.class)
                s = new BigDecimal(s).toBigInteger().toString();
        }
        // Object as type keeps the raw string.
        return c == Object.class ? s : c.getConstructor(String.class).newInstance(s);
    }

    // a DataItem path from ctx: "." stays, ".." goes up, a name is looked up in the set, then in its
    // "normal" and "keys" sets, as Document.findData does
    private static Data find(Data ctx, DataItem item) {
        // A null path means the element is bound to its context.
        if (item == null)
            return ctx;
        DataItem[] path = item.getPath();
        Data d = ctx;
        // The loop runs one step past the path so that the item's own name is the last step.
        for (int i = 0; i <= path.length; i++) {
            String n = (i < path.length ? path[i] : item).getName();
            if (n.equals(".."))
                d = d.getParent();
            else if (!n.equals("."))
                d = get((DataSet) d, n);
        }
        return d;
    }

    private static Data get(DataSet ds, String n) {
        // The first hit wins, so "ID" resolves to "ID", then "normal.ID", then "keys.ID"; a name
        // found nowhere throws.
        for (String p : new String[] {"", "normal.", "keys."}) {
            Data d = ds.getData(p + n);
            if (d != null)
                return d;
        }
        throw new IllegalArgumentException("No data " + n + " in " + ds.getLongName());
    }

    private static List<DataSet> rows(SubDataSet sds, Document2XMLSpec.Sorter sorter) {
        // Without a sorter the rows come in the SubDataSet's own element order.
        return sorter != null ? sorter.sort(sds) : Collections.list(sds.<DataSet>getAllElements());
    }

    private static List<Element> children(Element e) {
        List<Element> rval = new ArrayList<Element>();
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                rval.add((Element) n);
        return rval;
    }

    private static String text(Element e) {
        StringBuilder sb = new StringBuilder();
        // Only direct text children count, and CDATA sections are Text nodes in DOM, so text
        // written as CDATA is read back the same way; text inside nested elements is ignored.
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof org.w3c.dom.Text)
                sb.append(n.getNodeValue());
        return sb.toString();
    }
}
