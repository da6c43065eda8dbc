package so.kernel.core;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.DebugOutput;
import so.util.jndi.prop.SysPropUtil;

/**
 *
 * Содержит версию и данные рабочего стола для внутреннего использования сервером.
 *
 */
public class DesktopRecord implements Serializable {

    /**
     * Half of the int range is the window for ring comparison of versions.
     */
    private final static int MAX_DIFFERENCE = Integer.MAX_VALUE / 2;

    private final static int MAX_VERSION = Integer.MAX_VALUE;
    
    /**
     * Read once when the class loads, so a later change to the property has no effect until
     * restart.
     */
    final static int logLevel = DebugOutput.parseLevel(getLogLevel());
    
    private static String getLogLevel(){
        return SysPropUtil.getProperty("so.kernel.core.Desktop.logLevel");
    }    

    private static final long serialVersionUID = -4246724167890227895L;

    private final int version;
    private final byte[] hash;
    private final byte[] data;

    /**
     * Создает запись из заданных значений.
     * @param version Версия рабочего стола
     * @param desktopData Данные рабочего стола
     * @param hash Хэш
     */
    public DesktopRecord(final int version, byte[] desktopData, final byte[] hash) {
        this.data = desktopData != null ? desktopData.clone() : null;
        this.version = version;
        this.hash = hash != null ? hash.clone(): null;
    }

    /**
     * Возвращает версию рабочего стола.
     * @return Версия рабочего стола.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Возвращает данные рабочего стола.
     * @return Данные рабочего стола.
     */
    public byte[] getData() {
        return data != null? data.clone():null;
    }

    /**
     * Возвращает хэш данных рабочего стола.
     * @return Хэш данных рабочего стола.
     */
    public byte[] getHash() {
        return hash != null? hash.clone():null;
    }

    /**
     * Подсчитывает следующую версию рабочего стола.
     * Версия является знаковым 32-битным целым, при достижении
     * значения {@code Integer.MAX_VALUE} версия сбрасывается
     * до значения 1.
     * @param currentVersion Текущая версия рабочего стола
     * @return Cледующая версия рабочего стола
     */
    public static int nextVersion(int currentVersion){
        if (logLevel>=20){
            Logger.getLogger(DesktopRecord.class.getName()).log(Level.INFO, "DesktopRecord.currentVersion=", Integer.valueOf(currentVersion));
        }
        // Wraps to 1, never to 0 or a negative value, so versions stay in 1..MAX_VALUE.
        if (currentVersion == Integer.MAX_VALUE) {
            currentVersion = 1;
        } else {
            currentVersion += 1;
        }
        if (logLevel>=20){
            Logger.getLogger(DesktopRecord.class.getName()).log(Level.INFO, "DesktopRecord.nextVersion=", Integer.valueOf(currentVersion));
        }
        return currentVersion;
    }

    /**
     * Если сравнить две версии "по кольцу",
     * то - определяет, что first version больше second version.
     * @param first Первая проверяемая версия
     * @param second Вторая проверяемая версия
     * @return Определяет победу проверяемой первой версии над второй
     */
    public static boolean greaterVersion(final int first, final int second) {
        // Compares on a ring: a lead of less than MAX_DIFFERENCE counts as greater. Example:
        // first=1, second=MAX_VALUE gives MAX_VALUE-1 > MAX_DIFFERENCE, so the wrapped 1 is newer.
        // Equal versions give false.
        return (first > second) ? (first - second) < MAX_DIFFERENCE : (second - first) > MAX_DIFFERENCE;
    }

}
