/*
 * Splits a module name into its base name and an optional numeric release.
 */
package so.kernel.core.modules;

public final class Util {
    private Util() {}
    
            
    /**
     * Splits at the last slash: "A/1" gives {"A", 1} and "A" gives {"A", null}. Text after the
     * slash must parse as an int or NumberFormatException is thrown. The base is interned, so
     * equal names share one String.
     */
    static Object[] parseModuleName(String mName) {
        Object[] retval = new Object[2];
        int index = mName.lastIndexOf('/');
        if (index == -1) {
            retval[0] = mName.intern();
        } else {
            retval[0] = mName.substring(0, index).intern();
            retval[1] = new Integer(mName.substring(index + 1));
        }
        return retval;
    }


}
