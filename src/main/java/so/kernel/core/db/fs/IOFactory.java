/*
 * Static front for table storage: when the class loads, it creates the IOFactorySpi implementation
 * named by the system property so.kernel.core.db.fs.spi, and every other method delegates to it.
 * The accessor getters open each accessor before returning it, so callers get ready-to-use
 * accessors and the SPI's engine methods need not open them. A missing or empty property, a class
 * that cannot be loaded or instantiated, or one that is not an IOFactorySpi makes class
 * initialization fail, so each later use of IOFactory fails as well.
 */
package so.kernel.core.db.fs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.db.fs.io.RowsDataAccessor;
import so.kernel.core.db.fs.io.RowsIndexAccessor;
import so.kernel.core.db.fs.io.SIndexAccessor;
import so.kernel.core.db.fs.io.TableInfoAccessor;
import so.util.StringUtil;
import so.util.jndi.prop.SysPropUtil;

public class IOFactory {
    private static final String SP_SPI_CLASS_NAME="so.kernel.core.db.fs.spi";

    private static IOFactorySpi spi;

    static {
        String spiClass = SysPropUtil.getProperty(SP_SPI_CLASS_NAME, "");
        if(StringUtil.isEmptyString(spiClass)) {
            throw new Error("Missing "+SP_SPI_CLASS_NAME+" property in system property to set IOFactorySpi");
        }

        try {
            // Loaded without initialization, so the class's static initializer runs at
            // newInstance; that is why ExceptionInInitializerError is caught below.
            Class<?> clazz = Class.forName(spiClass, false, IOFactory.class.getClassLoader());
            if (!IOFactorySpi.class.isAssignableFrom(clazz)) {
                throw new RuntimeException("IOFactory: The class \"" + clazz.getName() + "\" does not extend IOFactorySpi.");
            }
            spi = (IOFactorySpi)clazz.newInstance();            
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(IOFactory.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(IOFactory.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(IOFactory.class.getName()).log(Level.SEVERE, null, ex);
        } catch(ExceptionInInitializerError ex) {
            // Logs the exception raised inside the SPI class's static initializer, not the
            // wrapping error.
            Logger.getLogger(IOFactory.class.getName()).log(Level.SEVERE, null, ex.getException());
        }

        // Every failure logged above arrives here with spi still null, so initialization fails
        // instead of leaving a factory with no implementation.
        if(spi==null){
            throw new RuntimeException("The spi is not set for IOFactory! Please set property "
                                            +SP_SPI_CLASS_NAME+" to correct IOFactorySpi class.");
        }         
    }

    IOFactory() {
    }

    public static void reinit(){
        // What reinitialization does is left entirely to the SPI implementation.
        if(spi!=null) spi.reinitImpl();
    }

    static File getTablesFile() throws IOException {
       return spi.engineTablesFile();
    }

    static InputStream getTableDefInput(FSTable table) throws IOException {
        return spi.engineTableDefInput(table);
    }

    static OutputStream getTableDefOutput(FSTable table) throws IOException {
        return spi.engineTableDefOutput(table);
    }

    static TableInfoAccessor getTableInfoAccessor(FSTable table) throws IOException {
        TableInfoAccessor accessor = spi.engineTableInfoAccessor(table);
        accessor.open();
        return accessor;
    }

    static SIndexAccessor getSIndexAccessor(FSTable table,int scolumn) throws IOException {
        SIndexAccessor accessor = spi.engineSIndexAccessor(table,scolumn);
        accessor.open();
        return accessor;
    }

    static RowsIndexAccessor getRowsIndexAccessor(FSTable table) throws IOException {
        RowsIndexAccessor accessor = spi.engineRowsIndexAccessor(table);
        accessor.open();
        return accessor;
    }

    static RowsDataAccessor getRowsDataAccessor(FSTable table) throws IOException {
        RowsDataAccessor accessor = spi.engineRowsDataAccessor(table);
        accessor.open();
        return accessor;
    }

    static void removeTable(FSTable fsTable) throws IOException {
        spi.removeTable(fsTable);
    }

}
