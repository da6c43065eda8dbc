package so.util;

import java.math.BigInteger;

/**
 * A dot-separated specification version such as "2.2.39.1" (manifest attribute
 * Module-Specification-Version). Items are non-negative numbers compared one by one; a missing
 * trailing item counts as 0, so "1.0" equals "1.0.0". Text that is not such a version throws
 * NumberFormatException.
 */
public class SpecificationVersion implements Comparable<SpecificationVersion> {

    /** One item of a version: its number and the text it was written with. */
    public static final class VersionItem {
        /**
         * Kept as written, so toString gives back the original text of the item, such as "007" for
         * the number 7.
         */
        private final String text;
        private final BigInteger version;

        VersionItem(String text) {
            this.text = text;
            // BigInteger takes items of any length without overflow. An empty item, as in "1..2",
            // throws NumberFormatException.
            this.version = new BigInteger(text);
            if (version.signum() < 0) {
                throw new NumberFormatException("Negative version item: " + text);
            }
        }

        public BigInteger getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final String text;
    private final VersionItem[] items;

    public SpecificationVersion(String version) {
        text = version.trim();
        // The limit -1 keeps trailing empty parts, so "1." fails on its empty last item instead of
        // passing as "1".
        String[] parts = text.split("\\.", -1);
        items = new VersionItem[parts.length];
        for (int i = 0; i < parts.length; i++) {
            items[i] = new VersionItem(parts[i]);
        }
    }

    public VersionItem get(int index) {
        return items[index];
    }

    @Override
    public int compareTo(SpecificationVersion o) {
        // Example: "1.0" against "1.0.0" reaches i = 2 with 0 against 0 and returns 0. "1.10" is
        // after "1.9" because 10 > 9.
        for (int i = 0; i < Math.max(items.length, o.items.length); i++) {
            BigInteger a = i < items.length ? items[i].version : BigInteger.ZERO;
            BigInteger b = i < o.items.length ? o.items[i].version : BigInteger.ZERO;
            int cmp = a.compareTo(b);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return text;
    }
}
