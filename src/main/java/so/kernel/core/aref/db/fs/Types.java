/*
 * Reports whether a numeric type code denotes a variable-size type: codes 6, 7, 13, 14 and 15
 * return true, and every other code returns false.
 */
package so.kernel.core.aref.db.fs;

public class Types {

    public static boolean isVarSize(int type) {
        switch (type) {
            case 6:
            case 7:
            case 13:
            case 14:
            case 15:
                return true;
            default:
                return false;
        }
    }
}
