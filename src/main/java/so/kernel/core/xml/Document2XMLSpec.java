/*
 * Builds an in-memory tree that describes how a DataSet is written out as XML. A caller makes a
 * root with createRoot, adds children with createElement, and attaches attributes or body content
 * through the typed setters. Each setter creates a Text node, or its NumberText, ArrayText or
 * DateText subclass, which records the Java value type and the Format used to render it. Elements
 * and attributes are bound to DataItem paths, which are built by chaining the static ds, de and
 * current factories. Elements inherit the convert-null and empty-tag flags from their ancestors,
 * and an Element can carry a Sorter that reorders its data.
 */
package so.kernel.core.xml;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import so.kernel.core.DataSet;

/**
 * Class descrivble a schema under wich a  
 * DataSet can be serialized to xml.
 */
public class Document2XMLSpec{
    /**
     * These node-type strings are what the getNodeType overrides return, so a reader of the tree
     * can tell elements, attributes and text nodes apart.
     */
    static final String ATTRIBUTE = "Attr";
    static final String ELEMENT = "Element";
    static final String TEXT = "Text";
    
    /**
     * Each numeric code is an index into NUMBER_CLASSES, so the codes and the array must keep the
     * same order: INT (2) selects Integer.class and BIGDECIMAL (7) selects BigDecimal.class.
     */
    public static final byte BYTE = 0;
    public static final byte SHORT = 1;
    public static final byte INT = 2;
    public static final byte LONG = 3;
    public static final byte FLOAT = 4;
    public static final byte DOUBLE = 5;
    public static final byte BIGINT = 6;
    public static final byte BIGDECIMAL = 7;
    
    /**
     * The order must match the byte codes above, and the array length (8) sets the upper bound
     * that getNumberClass checks against.
     */
    private static final Class<?>[] NUMBER_CLASSES = {
        Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, BigInteger.class, BigDecimal.class
    };
    
    /**
     * Stays null until createRoot is called, and each later call to createRoot replaces the whole
     * tree.
     */
    private Element root;
    
    public Document2XMLSpec(){}

    public Element getRoot(){
        return root;
    }
    
    /**
     * The root has no data item and no parent, so flag inheritance stops here: isConvertNull falls
     * back to false and isEmptyTagSupport falls back to true.
     */
    public Element createRoot(String tag){
        root = new Element(tag, null, null);
        return root;
    }
    
    /**
     * The parent must be non-null because parent.add is called on it. Children are appended in
     * call order, and that order is what getLength and item expose.
     */
    public Element createElement(Element parent, String tag, DataItem spiName){
        Element element = new Element(tag, spiName, parent); 
        parent.add(element);
        return element;
    }
    
    /**
     * The attribute setters register the attribute by name, so setting the same name twice on one
     * element replaces the earlier attribute.
     */
    public void setAttributeBigDecimal(Element element, String name, DataItem spiName){
        setAttribute(element, name, spiName, BigDecimal.class);
    }
    
    public void setAttributeBoolean(Element element, String name, DataItem spiName){
        setAttribute(element, name, spiName, Boolean.class);
    }

    public void setAttributeByte(Element element, String name, DataItem spiName){
        setAttribute(element, name, spiName, Byte.class);
    }

    public void setAttributeDouble(Element element, String name, DataItem spiName){
        setAttribute(element, name, spiName, Double.class);
    }

    public void setAttributeFloat(Element element, String name, DataItem spiName){
        setAttribute(element, name, spiName, Float.class);
    }

    public void setAttributeInt(Element element, String name, DataItem spiName){
        setAttribute(element, name, spiName, Integer.class);
    }

    public void setAttributeLong(Element element, String name, DataItem spiName){
        setAttribute(element, name, spiName, Long.class);
    }

    public void setAttributeBigInteger(Element element, String name, DataItem spiName){
        setAttribute(element, name, spiName, BigInteger.class);
    }

    public void setAttributeShort(Element element, String name, DataItem spiName){
        setAttribute(element, name, spiName, Short.class);
    }
    
    public void setAttributeString(Element element, String name, DataItem spiName){
        setAttribute(element, name, spiName, String.class);
    }
    
    /**
     * Masking with 0xff reads the byte as unsigned, so a negative code such as -1 becomes 255 and
     * is rejected instead of indexing the array with a negative value. Code 7 maps to BigDecimal,
     * and code 8 throws.
     */
    private Class<?> getNumberClass(byte type){
        if((type & 0xff) >= NUMBER_CLASSES.length)
            throw new IllegalArgumentException("Invalid Number class type: [0.."+NUMBER_CLASSES.length+"]. Type = "+type);
        return NUMBER_CLASSES[type];
    }
    
    /**
     * With no locale given, the currency, percent, decimal, integer, date and time setters all
     * default to Locale.US.
     */
    public void setAttributeCurrency(Element element, String name, DataItem spiName, byte numberType){
        setAttributeCurrency(element, name, spiName, numberType, Locale.US);
    }
    
    public void setAttributeCurrency(Element element, String name, DataItem spiName, byte numberType, Locale locale){
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        setAttribute(element, name, spiName, numberType, format);
    }

    public void setAttributePercent(Element element, String name, DataItem spiName, byte numberType){
        setAttributePercent(element, name, spiName, numberType, Locale.US);
    }
    
    public void setAttributePercent(Element element, String name, DataItem spiName, byte numberType, Locale locale){
        NumberFormat format = NumberFormat.getPercentInstance(locale);
        setAttribute(element, name, spiName, numberType, format);
    }

    public void setAttributeDecimal(Element element, String name, DataItem spiName, byte numberType){
        setAttributeDecimal(element, name, spiName, numberType, Locale.US);
    }
    
    public void setAttributeDecimal(Element element, String name, DataItem spiName, byte numberType, Locale locale){
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        setAttribute(element, name, spiName, numberType, format);
    }

    public void setAttributeInteger(Element element, String name, DataItem spiName, byte numberType){
        setAttributeInteger(element, name, spiName, numberType, Locale.US);
    }
    
    public void setAttributeInteger(Element element, String name, DataItem spiName, byte numberType, Locale locale){
        NumberFormat format = NumberFormat.getIntegerInstance(locale);
        setAttribute(element, name, spiName, numberType, format);
    }
    
    /**
     * The Text gets the Attr as its parent rather than the element, so the value node is tied to
     * its attribute.
     */
    private void setAttribute(Element element, String name, DataItem spiName, Class<?> type){
        Attr attr = new Attr(name, spiName, element);
        element.setAttrinute(attr);
        Text text = new Text(type, attr);
        attr.text = text;
    }
    
    /**
     * getNumberClass runs first, so an invalid code throws before any attribute is created or
     * registered on the element.
     */
    private void setAttribute(Element element, String name, DataItem spiName, byte numberType, NumberFormat format){
        Class<?> type = getNumberClass(numberType);
        Attr attr = new Attr(name, spiName, element);
        element.setAttrinute(attr);
        Text text = new NumberText(type, attr, format);
        attr.text = text;
    }
    
    public void setAttributeDate(Element element, String name, DataItem spiName, String pattern){
        setAttributeDate(element, name, spiName, pattern, Locale.US);
    }
    
    /**
     * The pattern is only compiled by SimpleDateFormat when DateText.getFormat is first called, so
     * a malformed pattern fails at that point and not here.
     */
    public void setAttributeDate(Element element, String name, DataItem spiName, String pattern, Locale locale){
        Attr attr = new Attr(name, spiName, element);
        element.setAttrinute(attr);
        DateText text = new DateText(attr, pattern, locale);
        attr.text = text;
    }
    
    public void setAttributeDate(Element element, String name, DataItem spiName, int dateStyle){
        setAttributeDate(element, name, spiName, dateStyle, Locale.US);
    }
    
    /**
     * Passing -1 as the time style tells DateText to build a date-only formatter.
     */
    public void setAttributeDate(Element element, String name, DataItem spiName, int dateStyle, Locale locale){
        Attr attr = new Attr(name, spiName, element);
        element.setAttrinute(attr);
        DateText text = new DateText(attr, dateStyle, -1, locale);
        attr.text = text;
    }
    
    public void setAttributeTime(Element element, String name, DataItem spiName, int timeStyle){
        setAttributeTime(element, name, spiName, timeStyle, Locale.US);
    }
    
    /**
     * Passing -1 as the date style sends DateText down its time-only branch.
     */
    public void setAttributeTime(Element element, String name, DataItem spiName, int timeStyle, Locale locale){
        Attr attr = new Attr(name, spiName, element);
        element.setAttrinute(attr);
        DateText text = new DateText(attr, -1, timeStyle, locale);
        attr.text = text;
    }
    
    public void setAttributeDateTime(Element element, String name, DataItem spiName, int dateStyle, int timeStyle){
        setAttributeDateTime(element, name, spiName, dateStyle, timeStyle, Locale.US);
    }
    
    public void setAttributeDateTime(Element element, String name, DataItem spiName, int dateStyle, int timeStyle, Locale locale){
        Attr attr = new Attr(name, spiName, element);
        element.setAttrinute(attr);
        DateText text = new DateText(attr, dateStyle, timeStyle, locale);
        attr.text = text;
    }
    
    /**
     * The content setters store one Text per element, so each call replaces any content set
     * earlier.
     */
    public void setBigDecimal(Element element){
        setContent(element, BigDecimal.class);
    }
    
    public void setBoolean(Element element){
        setContent(element, Boolean.class);
    }
    
    public void setByte(Element element){
        setContent(element, Byte.class);
    }
    
    public void setDouble(Element element){
        setContent(element, Double.class);
    }

    public void setFloat(Element element){
        setContent(element, Float.class);
    }

    public void setInt(Element element){
        setContent(element, Integer.class);
    }

    public void setLong(Element element){
        setContent(element, Long.class);
    }

    public void setShort(Element element){
        setContent(element, Short.class);
    }
    
    public void setString(Element element){
        setContent(element, String.class);
    }
    
    /**
     * The same as setString, except the Text is built with its CDATA flag set.
     */
    public void setStringAsCDATA(Element element){
        setContentAsCDATA(element, String.class);
    }
    
    public void setCurrency(Element element, byte numberType){
        setCurrency(element, numberType, Locale.US);
    }
    
    public void setCurrency(Element element, byte numberType, Locale locale){
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        setContent(element, numberType, format);
    }

    public void setPercent(Element element, byte numberType){
        setPercent(element, numberType, Locale.US);
    }
    
    public void setPercent(Element element, byte numberType, Locale locale){
        NumberFormat format = NumberFormat.getPercentInstance(locale);
        setContent(element, numberType, format);
    }
    
    public void setDecimal(Element element, byte numberType){
        setDecimal(element, numberType, Locale.US);
    }

    public void setDecimal(Element element, byte numberType, Locale locale){
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        setContent(element, numberType, format);
    }
    
    public void setInteger(Element element, byte numberType){
        setInteger(element, numberType, Locale.US);
    }
    
    public void setInteger(Element element, byte numberType, Locale locale){
        NumberFormat format = NumberFormat.getIntegerInstance(locale);
        setContent(element, numberType, format);
    }
    
    /**
     * Object.class leaves the value type unspecified.
     */
    public void setContent(Element element){
        setContent(element, Object.class);
    }
    
    public void setContent(Element element, Class<?> clazz){
        Text text = new Text(clazz, element);
        element.setContent(text);
    }
    
    public void setContentAsCDATA(Element element, Class clazz){
        Text text = new Text(clazz, element,true);
        element.setContent(text);
    }
    
    /**
     * An invalid numberType throws in getNumberClass before the element's existing content is
     * touched.
     */
    public void setContent(Element element, byte numberType, NumberFormat format){
        Class<?> clazz = getNumberClass(numberType);
        Text text = new NumberText(clazz, element, format);
        element.setContent(text);
    }
    
    /**
     * The ArrayText constructor always sets the CDATA flag and builds an ArrayFormat for the
     * element class.
     */
    public void setArray(Element element, Class<?> clazz){
        ArrayText text = new ArrayText(clazz, element);
        element.setContent(text);
    }
    
    public void setDate(Element element, String pattern){
        setDate(element, pattern, Locale.US);
    }
    
    public void setDate(Element element, String pattern, Locale locale){
        DateText text = new DateText(element, pattern, locale);
        element.setContent(text);
    }
    
    public void setDate(Element element, int dateStyle){
        setDate(element, dateStyle, Locale.US);
    }
    
    public void setDate(Element element, int dateStyle, Locale locale){
        DateText text = new DateText(element, dateStyle, -1, locale);
        element.setContent(text);
    }
    
    public void setTime(Element element, int timeStyle){
        setTime(element, timeStyle, Locale.US);
    }

    public void setTime(Element element, int timeStyle, Locale locale){
        DateText text = new DateText(element, -1, timeStyle, locale);
        element.setContent(text);
    }
    
    public void setDateTime(Element element, int dateStyle, int timeStyle){
        setDateTime(element, dateStyle, timeStyle, Locale.US);
    }
    
    public void setDateTime(Element element, int dateStyle, int timeStyle, Locale locale){
        DateText text = new DateText(element, dateStyle, timeStyle, locale);
        element.setContent(text);
    }

    /**
     * Nodes are inner classes, so every node belongs to the enclosing spec instance. The data item
     * and parent are final, and Text nodes pass a null data item.
     */
    protected abstract class Node{
        private final DataItem spiName;
        private final Node parent;
        
        protected abstract String getNodeType(); 
        
        protected Node(DataItem spiName, Node parent){
            this.spiName = spiName;
            this.parent = parent;
        }
        
        /**
         * Returns the data item this node is bound to.
         * @return the data item, may be <b>null</b>
         */
        public DataItem getSpiName(){
            return spiName;
        }
        
        Node  getParent(){
            return parent;
        }

    }
    
    /**
     * An XML element in the spec, holding ordered child elements, attributes keyed by name, an
     * optional content Text and optional inherited flags.
     */
    public class Element extends Node{
        private final String tag;
        private final List<Element> children = new ArrayList<Element>();
        /**
         * A HashMap is used, so attributes() does not return attributes in the order they were
         * set.
         */
        private final Map<String, Attr> attributes = new HashMap<String, Attr>();
        private Text text;
        /**
         * A null value here means the flag is not set on this element and is inherited from the
         * parent.
         */
        private Boolean convertNull;
        private Boolean emptyTagSupport;
        private Sorter sorter = null;
                
        private Element(String tag, DataItem spiName, Element parent){
            super(spiName, parent);
            this.tag = tag;
        }
        
        /**
         * Sets the sorter for handling data in jdom/dom to XML stages
         * @param aSorter the Sorter
         */
        public void setSorter(Sorter aSorter){
        	this.sorter = aSorter;
        }
        
        public Sorter getSorter(){
        	return this.sorter;
        }
        
        /**
         * returns the parent element
         * @return the parent element
         */
        Element getParentElement(){
            // Only createElement passes an Element as a parent, so the cast holds. For the root
            // this returns null.
            return ((Element)getParent());
        }
        
        public String getTag(){
            return tag;
        }
        /**
         * Adds a child element to this.
         * @param node the Element
         */
        private void add(Element node){
            children.add(node);
        }
        
        /**
         * sets the text content of this;
         * @param text
         */
        private void setContent(Text text){
            this.text = text;
        }
        
        /**
         * adds an Attribute to this
         * @param attr the attribute
         */
        private void setAttrinute(Attr attr){
            attributes.put(attr.name, attr);
        }
        
        @Override
        protected String getNodeType(){
            return ELEMENT;
        }
        
        /**
         * Returns the number of child of this element
         * @return the number of child of this element
         */
        public int getLength(){
            return children.size();
        }
        
        /**
         * Get the Nth element children of this
         * @param index the index of the child
         * @return the Eleement.
         */
        public Element item(int index){
            return children.get(index);
        }
        
        public Iterator<Attr> attributes(){
            return attributes.values().iterator();
        }
        
        public boolean hasAttributes(){
            return !attributes.isEmpty();
        }
        
        
        /**
         * Returns the text content 
         * @return the text content
         */
        Text getText(){
            return text;
        }
        
        /**
         * Returns the convert-null flag of this element,<br>
         * inherited from the parent when not set.
         * @return the flag
         */
        public boolean isConvertNull() {
            // Walks up the ancestors until one has an explicit flag, and falls back to false if
            // none does. For example, if the root has setConvertNull(true) and a grandchild has no
            // flag, the grandchild returns true.
            if(convertNull == null){
                Element parent = getParentElement();
                return (parent != null) ? parent.isConvertNull(): false;
            }else{
                return convertNull.booleanValue();
            }
        }

        public void setConvertNull(boolean flag){
            convertNull = (flag) ? Boolean.TRUE: Boolean.FALSE;
        }

        public boolean isEmptyTagSupport() {
            if(emptyTagSupport == null){
                Element parent = getParentElement();
                // Works the same way as isConvertNull, but the fallback when no ancestor sets the
                // flag is true.
                return (parent != null) ? parent.isEmptyTagSupport(): true;
            }else{
                return emptyTagSupport.booleanValue();
            }
        }

        public void setEmptyTagSupport(boolean flag) {
            this.emptyTagSupport = (flag) ? Boolean.TRUE: Boolean.FALSE;
        }
        
        public boolean hasText(){
            return (text != null) ? true: false;
        }
        
        /**
         * Returns null when no content is set or when plain Text is used. Otherwise it returns a
         * NumberFormat, ArrayFormat or DateFormat, depending on which setter created the content.
         */
        public Format getFormat(){
            Format rval = null;
            if(hasText())
                rval = text.getFormat();
            return rval;
        }

    }
    

    public class Attr extends Node{
        private final String name;
        /**
         * Assigned by the spec's attribute setters right after the Attr is constructed and
         * registered.
         */
        private Text text;
        
        private Attr(String name, DataItem spiName, Element parent){
            super(spiName, parent);
            this.name = name;
        }
        
        @Override
        public String getNodeType(){
            return ATTRIBUTE;
        }
        
        Element getParentElement(){
            return (Element)getParent();
        }
        
        /**
         * The name of the attribute.
         * @return the name of the attribute
         */
        public String getName(){
            return name;
        }

        Text getText(){
            return text;
        }
        
        /**
         * Every spec method that creates an Attr assigns its text straight away, so getText is
         * non-null here for attributes built through this class.
         */
        public Format getFormat(){
            return getText().getFormat();
        }

    }

    //Element value
    class Text extends Node{
        /**
         * The Java type expected for the value. DateText fixes it to Date.class and the number
         * setters use NUMBER_CLASSES.
         */
        private Class<?> clazz;
        private final boolean cdata;  
        
        Text(Class<?> clazz, Node parent){
            this(clazz, parent, false);
        }
        
        Text(Class<?> clazz, Node parent, boolean flag){
            super(null, parent);
            this.clazz = clazz;
            this.cdata = flag;
        }
        
        @Override
        protected String getNodeType(){
            return TEXT;
        }
        
        Class<?> getType(){
            return clazz;
        }
        
        /**
         * The base class has no formatter, and the subclasses override this to supply one.
         */
        Format getFormat(){
            return null;
        }

        boolean isArray(){
            return false;
        }
        
        public final boolean isCDATA(){
            return cdata;
        }
    }
    
    class NumberText extends Text{

        private NumberFormat formatter;
        
        NumberText(Class<?> clazz, Node parent, NumberFormat formatter){
            super(clazz, parent);
            this.formatter = formatter;
        }
        
        @Override
        Format getFormat(){
            return formatter;
        }
    }
    
    class ArrayText extends Text{
        /**
         * Built once in the constructor from the same element class that the Text records.
         */
        private ArrayFormat formatter;
        
        ArrayText(Class<?> clazz, Node parent){
            super(clazz, parent, true);
            this.formatter = new ArrayFormat(clazz);
        }
        
        @Override
        Format getFormat(){
            return formatter;
        }
        
        @Override
        boolean isArray(){
            return true;
        }
    }
    
    class DateText extends Text{
        /**
         * A non-null pattern selects SimpleDateFormat. Otherwise the two styles are used, where -1
         * means that part is absent.
         */
        private final String pattern;
        private final int dateStyle;
        private final int timeStyle;
        private final Locale locale;
        /**
         * Created lazily on the first getFormat call and then cached for later calls.
         */
        private DateFormat formatter;
        
        
        DateText(Node parent){
            // This default pattern follows the layout of Date.toString.
            this(parent, "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        }
        
        DateText(Node parent, String pattern, Locale locale){
            super(Date.class, parent);
            this.pattern = pattern;
            this.locale = locale;
            this.dateStyle = -1;
            this.timeStyle = -1;
        }

        DateText(Node parent, String pattern){
            this(parent, pattern, Locale.US);
        }
        
        DateText(Node parent, int dateStyle, int timeStyle, Locale locale){
            super(Date.class, parent);
            this.pattern = null;
            this.dateStyle = dateStyle;
            this.timeStyle = timeStyle;
            this.locale = locale;
        }
        
        DateText(Node parent, int dateStyle, int timeStyle){
            this(parent, dateStyle, timeStyle, Locale.US);
        }

        @Override
        synchronized Format getFormat(){
            if(formatter != null)
                return formatter;
            
            if(pattern != null){
                if(locale != null)
                    formatter = new SimpleDateFormat(pattern, locale);
                else
                    formatter = new SimpleDateFormat(pattern, Locale.US);
            }else{
                Locale l = (locale != null) ? locale: Locale.US ;
                if(dateStyle != -1){ //date or datetime style
                    if(timeStyle != -1){ //datetime 
                        formatter = DateFormat.getDateTimeInstance(dateStyle, timeStyle, l);
                    }else //Date 
                        formatter = DateFormat.getDateInstance(dateStyle, l);
                }else//Time style
                    formatter = DateFormat.getTimeInstance(timeStyle, l);
            }
            // The time zone is the JVM default at the time the formatter is first built, and the
            // cached formatter keeps that zone afterwards.
            formatter.setTimeZone(TimeZone.getDefault());
            return formatter;
        }
        
        DateFormat getDateFormat(){
            // Every branch of DateText.getFormat produces a DateFormat, so this cast cannot fail.
            return (DateFormat)getFormat(); //cast to base type is safe
        }
    }
    
    /**
     * Static entry points that start a path: de names a data item, ds names a segment and current
     * returns the "." segment.
     */
    public static DataItem de(String name){
        return new DataItem(name);
    }
    
    public static DataSeg ds(String name){
        return new DataSeg(name);
    }
    
    public static DataSeg current(){
        return new DataSeg();
    }
    
    //This class allow recursive navigation
    //like: ds("a").ds("b").ds("c")...de("k").parent().parent()...
    public static class DataItem{
        
        private final String name;
        /**
         * Package-private and mutable so that the chaining methods can link a new node back to the
         * node it was chained from.
         */
        DataItem parent;
        
        DataItem(String name){
            this.name = name;
        }

        private DataItem(){
            this.name = null;
        }
        
        public String getName(){
            return name;
        }
        
        public DataItem getParent(){
            return parent;
        }
        
        /**
         * Collects the ancestors, excluding this node, and returns them outermost first. For
         * example, ds("a").ds("b").de("k").getPath() gives [a, b], and an item with no parent
         * gives an empty array.
         */
        DataItem[] getPath(){
            List<DataItem> v = new ArrayList<DataItem>();
            for(DataItem p = parent; p != null; p = p.parent)
                v.add(p);
            if(!v.isEmpty())
                Collections.reverse(v);
            return v.toArray(new DataItem[v.size()]);
        }
        
        /**
         * Returns a ".." segment whose parent is this item, so chaining continues from it. For
         * example, ds("a").de("k").parent() has the path [a, k].
         */
        public DataSeg parent(){
            DataSeg ds = new DataSeg("..");
            ds.parent = this;
            return ds;
        }
        
    }      
    
    public static class DataSeg extends DataItem{
        
        DataSeg(String name){
            super(name);
        }
        
        DataSeg(){
            super(".");
        }
        
        /**
         * Each call creates a new child and leaves this segment unchanged, so one prefix can be
         * shared by several branches.
         */
        public DataSeg ds(String name){
            DataSeg ds  = new DataSeg(name);
            ds.parent = this;
            return ds;
        }  
        
        public DataItem de(String name){
            DataItem de  = new DataItem(name);
            de.parent = this;
            return de;
        }
    }
    
    /**
     * Implementations turn one DataSet into an ordered list of DataSets, and an Element can hold
     * one of them through setSorter.
     */
    public static interface Sorter{
    	List<DataSet> sort(DataSet unsorted);
    }
}
