/*
 * Holds process-wide kernel constants and settings: version numbers derived from S_VERSION, type
 * class names, display defaults and flags. set_HOME_DIR resolves the system home directory, prints
 * startup info and publishes it as the so.home, so.kernel.version and so.kernel.builddate
 * properties. Code that reads so.home, such as DebugContainer.getFile, sees the resolved path only
 * after it runs. The isServer, isClient, isApplet and isULAServer methods each read one
 * so.kernel.Global.* property once and cache the answer for the life of the process.
 */
package so.kernel;

import java.io.File;
import java.math.BigInteger;
import java.util.Date;

import so.util.SpecificationVersion;
import so.util.jndi.prop.SysPropUtil;

public final class Global {

    public static final String S_VERSION = "2.2.39.1";

    public static final String BUILD = "202103191237";

    public static final SpecificationVersion VERSION = new SpecificationVersion(S_VERSION);
    /**
     * intValue keeps only the low 32 bits of a larger BigInteger.
     */
    private static int getSV(int index) {
        SpecificationVersion.VersionItem vitem = Global.VERSION.get(index);
        BigInteger version = vitem.getVersion();
        return version.intValue();
    }
    /**
     * PROJECT_VERSION joins items 0, 1 and 2 with dots, so any item past the third is left out.
     */
    private static String getSVS(int index) {
        SpecificationVersion.VersionItem vitem = Global.VERSION.get(index);
        return vitem.toString();
    }

    public static final String PROJECT_NAME = "SOClass";
    public static final String PROJECT_FIRM = "Strategy Object";
    /**
     * These initializers read VERSION through getSV, so VERSION must stay declared above them;
     * static fields initialize in text order and would otherwise still be null here.
     */
    public static final int PROJECT_VERSION_MAJOR = getSV(0);
    public static final int PROJECT_VERSION_MINOR = getSV(1);
    public static final int PROJECT_VERSION_BUILD = getSV(2);
    public static final String PROJECT_DATE_BUILD = "Fri, 19-Mar-2021, 12:37";

    public static final String PROJECT_VERSION = getSVS(0)+'.'+getSVS(1)+'.'+getSVS(2);

    /**
     * Set once when the class is loaded and never refreshed.
     */
    public static final Date CURRENT_DATE = new Date();

    /**
     * Null until set_HOME_DIR runs.
     */
    public static String HOME_DIR;

    /**
     * Метод, устанавливающий главную директорию системы в виде System-Property
     * Определяет HOME_DIR через системное свойство, либо пользовательскую директорию
     */
    public static void set_HOME_DIR() {
        System.out.println(PROJECT_NAME+ " kernel version: " + S_VERSION + " (build date: " + Global.PROJECT_DATE_BUILD + ") Build: " + Global.BUILD);
        System.out.println("Available memory: " + Runtime.getRuntime().maxMemory() + " bytes, " + Runtime.getRuntime().maxMemory() / 1024 / 1024 + " megabytes. ");
        // Without so.home, falls back to the user.dir path cut just after its soclass folder: for
        // /opt/soclass/bin with separator /, indexOf returns 4 and substring(0, 12) gives
        // /opt/soclass. The 8 is the length of the separator plus soclass, so it counts on a
        // one-character separator. Without such a folder, .. is used.
        String homeDirectory =  SysPropUtil.getProperty("so.home");
        if (homeDirectory == null) {
            homeDirectory = SysPropUtil.getProperty("user.dir");
            int i = homeDirectory.indexOf(SysPropUtil.getProperty("file.separator") + "soclass");
            if (i == -1) {
                homeDirectory = "..";
            } else {
                homeDirectory = homeDirectory.substring(0, i+8);
            }
        }
        // Only one trailing slash or backslash is removed.
        if (homeDirectory.endsWith("/") || homeDirectory.endsWith("\\")) {
            homeDirectory = homeDirectory.substring(0, homeDirectory.length()-1);
        }

        // Turns a relative result such as .. into an absolute path against the working directory.
        homeDirectory = new File(homeDirectory).getAbsolutePath();

        // If setting properties is forbidden, only a warning is printed and HOME_DIR is still set.
        try {
            System.setProperty("so.home", homeDirectory);
            System.setProperty("so.kernel.version", PROJECT_VERSION);
            System.setProperty("so.kernel.builddate", PROJECT_DATE_BUILD);
        } catch (SecurityException e) {
			System.err.println("WARNING - " + "Cannot be set property so.home");
        }
        HOME_DIR = homeDirectory;
    }

    /**
     * Cached answers, null until first asked and never reset, so later property changes are not
     * seen.
     */
    private static Boolean isServer = null;
    private static Boolean isClient = null;
    private static Boolean isApplet = null;
    private static Boolean isULAServer = null;
    private static final Object MUTEX = new Object();

    /**
     * Возвращает значение системного свойства so.kernel.Global.server.
     * Если свойство active, вернёт true.
     * Если disabled, вернёт false.
     * Во всех остальных случаях, это ошибка конфигурации, поэтому вернёт true. И выведет сообщение об ошибке.
     */
    public static boolean isServer() {
        // The fast path reads the cache without the lock; two first callers may both read the
        // property, but they store the same result.
        if (isServer != null) {
            return isServer;
        }
        synchronized (MUTEX) {
            String server = SysPropUtil.getProperty("so.kernel.Global.server");
            if ("active".equals(server)) {
                isServer = Boolean.TRUE;
                return true;
            } else if ("disabled".equals(server)) {
                isServer = Boolean.FALSE;
                return false;
            } else {
                // An unset or unknown value counts as a server, the same as active.
                System.err.println("Error: Global.isServer() - so.kernel.Global.server not properly initialized");
                isServer = Boolean.TRUE;
                return true;
            }
        }
    }

    public static boolean isClient() {
        if (isClient != null) {
            return isClient;
        }
        synchronized (MUTEX) {
            String client = SysPropUtil.getProperty("so.kernel.Global.client");
            if ("active".equals(client)) {
                isClient = Boolean.TRUE;
                return true;
            } else if ("disabled".equals(client)) {
                isClient = Boolean.FALSE;
                return false;
            } else {
                // As in isServer, an unset or unknown value counts as a client.
                System.err.println("Error: Global.isClient() - so.kernel.Global.client not properly initialized");
                isClient = Boolean.TRUE;
                return true;
            }
        }
    }

    public static boolean isApplet() {
        if (isApplet != null) {
            return isApplet;
        }
        synchronized (MUTEX) {
            String applet = SysPropUtil.getProperty("so.kernel.Global.applet");
            if ("active".equals(applet)) {
                isApplet = Boolean.TRUE;
                return true;
            } else if ("disabled".equals(applet)) {
                isApplet = Boolean.FALSE;
                return false;
            } else {
                // Unlike server and client, an unset or unknown value means not an applet.
                System.err.println("Error: Global.isApplet() - so.kernel.Global.applet not properly initialized");
                isApplet = Boolean.FALSE;
                return false;
            }
        }
    }

    public static boolean isULAServer() {
        if (isULAServer != null) {
            return isULAServer;
        }
        synchronized (MUTEX) {
            String ulaServer = SysPropUtil.getProperty("so.kernel.Global.ula");
            if ("active".equals(ulaServer)) {
                isULAServer = Boolean.TRUE;
                return true;
            } else if ("disabled".equals(ulaServer)) {
                isULAServer = Boolean.FALSE;
                return false;
            } else {
                // An unset or unknown value means not a ULA server.
                System.err.println("Error: Global.isULAServer() - so.kernel.Global.ula not properly initialized");
                isULAServer = Boolean.FALSE;
                return false;
            }
        }
    }


    public static int VISUAL_PAGE_DOT_PIXEL = 50;
    public static int VISUAL_PAGE_DOT_PERCENT = 20;
    public static boolean ALWAYS_HAVE_DAYS_OF_PREVIOUS_MONTH = true;

    public static final String STRING_TYPE  = "so.kernel.core.types.String";
    public static final String DOUBLE_TYPE  = "so.kernel.core.types.Double";
    public static final String INTEGER_TYPE = "so.kernel.core.types.Integer";
    public static final String GENDER_TYPE  = "so.kernel.core.types.Gender";
    public static final String PHONE_TYPE   = "so.kernel.core.types.Phone";
    public static final String DATE_TYPE    = "so.kernel.core.types.Date";
    public static final String CHAR_TYPE    = "so.kernel.core.types.Char";
    public static final String BOOLEAN_TYPE = "so.kernel.core.types.Boolean";
    public static final String USER_ACCOUNT_TYPE = "so.kernel.core.types.UserAccount";

    public static final char CR = 13;
    public static final char LF = 10;

    public static boolean LAZY_START = false;

    public static final boolean ENABLE_NATIVE = true;

    private Global() {
    }

}
