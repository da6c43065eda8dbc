/*
 * A checked exception for XML parse failures, with an optional message.
 */
package so.kernel.core.xml;

public class XmlParseException extends Exception{

    private static final long serialVersionUID = -2537885685102521576L;

    public XmlParseException(){
        super();
    }
    
    public XmlParseException(String msg){
        super(msg);
    }

}
