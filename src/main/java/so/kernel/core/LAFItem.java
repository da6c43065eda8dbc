/*
 * Records a Swing look and feel by its class name and display name, together with an optional
 * theme class and theme name, so the choice can be compared and written out through
 * Externalizable. Equality and hashing use all four strings, and readExternal reads them in the
 * same order writeExternal writes them.
 */
package so.kernel.core;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.LookAndFeel;

public class LAFItem implements Externalizable {

    private static final long serialVersionUID = -4489671052292743990L;

    private String lafName;

    private String cnameLAF;

    private String cnameTheme;

    private String themeName;

    /**
     * Externalizable needs a public no-argument constructor. Here only lafName gets a value; the
     * other three stay null until readExternal replaces all four.
     */
    public LAFItem() {
        lafName = "System";
    }

    public LAFItem(LookAndFeel laf, String cnameTheme, String themeName) {
        this.cnameLAF = laf.getClass().getName();
        this.lafName = laf.getName();
        this.cnameTheme = cnameTheme;
        this.themeName = themeName;
    }

    public boolean equals(Object obj) {
        if (obj instanceof LAFItem) {
            LAFItem other = (LAFItem) obj;
            // Each pair of fields matches when both are null or when equals holds, so a null on
            // only one side fails the comparison.
            boolean b = (cnameLAF == other.cnameLAF) || 
                        (cnameLAF != null && cnameLAF.equals(other.cnameLAF));
            b &= cnameTheme == other.cnameTheme || 
                        (cnameTheme != null && cnameTheme.equals(other.cnameTheme));
            b &= themeName == other.themeName || 
                 (themeName != null && themeName.equals(other.themeName));
            b &= lafName == other.lafName || 
                 (lafName != null && lafName.equals(other.lafName));
            return b;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Built from the same four fields as equals; a null field contributes a fixed constant in
        // place of a hash.
        int hashCode = lafName != null ? lafName.hashCode() : 305419896;
        hashCode ^= cnameLAF != null ? cnameLAF.hashCode() : 305419896;
        hashCode ^= cnameTheme != null ? cnameTheme.hashCode() : 305419896;
        hashCode ^= themeName != null ? themeName.hashCode() : 305419896;
        return hashCode;
    }

    public String toString() {
        // The theme name is added only when a theme class is set, so an item without one prints
        // just the look and feel name.
        if (cnameTheme != null) {
            return lafName + " " + themeName;
        }
        return lafName;

    }
    
    public String getLAFClassName () {
        return cnameLAF;
    }
    
    public String getThemeClassName () {
        return cnameTheme;
    }

    public void readExternal(ObjectInput in) 
            throws IOException, ClassNotFoundException {
        // Must follow writeExternal's order exactly: look and feel class, its name, theme class,
        // theme name.
        cnameLAF = (String)in.readObject ();
        lafName = (String)in.readObject ();
        cnameTheme= (String)in.readObject ();
        themeName = (String)in.readObject ();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(cnameLAF);
        out.writeObject(lafName);
        out.writeObject(cnameTheme);
        out.writeObject(themeName);
    }

}
