package so.kernel.core.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts mail address lists to and from the one-line form shown in a mail's fields, where the
 * addresses are separated by " , " (as MailItem shows them).
 */
final class MailUtilities {

    private MailUtilities() {
    }

    /** ["a", "b"] gives "a , b"; null gives null. */
    static String convertMailAddresses(String[] addresses) {
        // An empty array gives the empty string.
        return addresses == null ? null : String.join(" , ", addresses);
    }

    /** "a , b" gives ["a", "b"]; blank entries are dropped. */
    static String[] convertToMailAddresses(String addresses) {
        List<String> list = new ArrayList<String>();
        // Splitting on the comma alone and trimming each part reads both "a , b" and "a,b". A null
        // string throws NullPointerException here, while convertMailAddresses returns null for it.
        for (String a : addresses.split(",")) {
            if (!a.trim().isEmpty()) {
                list.add(a.trim());
            }
        }
        return list.toArray(new String[list.size()]);
    }
}
