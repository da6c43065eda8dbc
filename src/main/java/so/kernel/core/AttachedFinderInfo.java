/*
 * Holds a data field's link to a field of another document kind, together with a description and a
 * private rule set that receives the events fired through it. The description is kept as a
 * translatable object, or as the plain text when the translator has nothing for it.
 */
package so.kernel.core;

import so.i18n.IntlObj;
import so.i18n.Translator;

public class AttachedFinderInfo 
{
    private final DataField data;
    private final String linkedDocKind; 
    private final String otherDocField; 
    private final String attachedFinderDescription;
    private final IntlObj attFinderDescAsIntlObj;
    /**
     * Rules added here are applied through fire.
     */
    private final MetaRule rules = new MetaRule();

    AttachedFinderInfo(DataField data, String docKind, String field, String description) 
    {
        this.data = data;
        this.linkedDocKind = docKind;
        this.otherDocField = field;
        
        //the description is looked up in the translator; if it is not found, the plain text is kept
        this.attFinderDescAsIntlObj   = Translator.getTranslator().getIntlObj(description);
                                                
          // Exactly one of the two description fields is set, and a null from the translator keeps
          // the raw text.
          if (attFinderDescAsIntlObj == null)
        {
            this.attachedFinderDescription = description;
            
        } else {
            this.attachedFinderDescription = null;
        }
    }
    
    AttachedFinderInfo(DataField data, String docKind, String field, IntlObj description ) 
    {
        this.data = data;
        this.linkedDocKind = docKind;
        this.otherDocField = field;        
        
        // Given an IntlObj directly, no plain text is kept, so a null description makes
        // getAttachedFinderDescription return null.
        this.attFinderDescAsIntlObj = description;         
        this.attachedFinderDescription = null;
        
    }    
   
    
    public String   getLinkedDocKind() {
        return linkedDocKind;
    }
    
    public String   getOtherDocField() {
        return otherDocField;
    }
    
    /**
     * Prefers the translatable object, converted with toString, over the plain text.
     */
    public String   getAttachedFinderDescription() {        
        if (this.attFinderDescAsIntlObj == null)
        {
            return attachedFinderDescription;
        } else {
            return attFinderDescAsIntlObj.toString();
        }
        
    }
    
    public IntlObj  getAttFinderDescAsIntlObj() {
        return attFinderDescAsIntlObj;
    }
   
    public DataField getData() {
        return data;
    }
    
    public void   addRule(RuleInterface rule) {
        rules.add(rule);
    }    

    public void   addRule(RuleInterface rule, int layer) {
        rules.add(rule, layer);
    }    
   
    public void fire(KernelEvent e)
    {
        rules.applyEvent(e);
    }
}
