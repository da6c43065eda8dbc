/*
 * Validates a field's content as a year. Two-digit years are expanded into the 2000s, and values
 * that are unparsable, zero or below 1900 are rejected with an error. A valid value is written
 * back in the same type it had, String or Integer. Disabled fields are skipped.
 */
package so.kernel.core.rules;

import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.DataField;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

public class KR_ValidYear extends Rule {

    public void apply(KernelEvent e) {
        DataField d = e.getDataField();
        if (!d.isEnabled()) {
            return;
        }
        Object content = d.getContent();
        int y = 0;
        // Content that is neither a String nor an Integer leaves y at 0 and therefore always
        // fails.
        if (content instanceof String) {
            String s = d.getString("");
            try {
                y = Integer.parseInt(s);
            } catch (NumberFormatException ex) {
                // An unparsable string is logged and leaves y at 0, which then produces the error
                // below.
                Logger.getLogger(KR_ValidYear.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (content instanceof Integer) {
            y = d.getInt(0);
        }
        // For example, "25" becomes 2025. "0" stays 0, and 100 through 1899 remain as they are, so
        // all of these are rejected.
        if (y > 0 && y < 100) {
            y = 2000 + y;
        }
        if (y == 0 || y < 1900) {
            // The human-readable name is preferred in the message, with the internal name as a
            // fallback.
            String s = d.getHumanName();
            if (s != null) {
                setError(d, s + ", incorrect");
            } else {
                setError(d, d.getName() + ", incorrect");
            }
        } else {
            if (content instanceof String) {
                d.setString(Integer.toString(y));
            } else if (content instanceof Integer) {
                d.setInteger(y);
            }
        }
    }
}
