/*
 * Holds one process-wide factory that loads an ArefIOFactorySpi implementation named by a system
 * property and forwards each table IO request to it. The provider is chosen once, while the class
 * initializes, so changing the property later has no effect. Most accessor getters open the
 * accessor returned by the provider before handing it back. The sort index getters first open a
 * rows data accessor and a rows id accessor for the same table and pass them to the provider.
 */
package so.kernel.core.aref.db.fs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefTableInfoAccessor;
import so.util.StringUtil;
import so.util.jndi.prop.SysPropUtil;

/**
 * Class to manage the Table IO access through a configured ArefIOFactorySpi.
 */
public final class ArefIOFactory {
    /**
     * Name of the system property whose value must be the fully qualified class name of the
     * provider.
     */
    private static final String SP_SPI_CLASS_NAME = "so.kernel.core.aref.db.fs.spi";


    /**
     * Created eagerly while the class initializes, so a missing or invalid provider fails the
     * first use of this class. The constructor's Error propagates as is, while its
     * IllegalStateException reaches the caller wrapped in an ExceptionInInitializerError; the
     * class cannot be used afterwards.
     */
    private static final ArefIOFactory INSTANCE = new ArefIOFactory();

    public static ArefIOFactory getInstance() {
        return INSTANCE;
    }

    private final ArefIOFactorySpi spi;

    private ArefIOFactory() {
        ArefIOFactorySpi spi = null;

        // An absent property falls back to the empty string, so an absent value and an empty value
        // both stop at the Error below.
        String spiClass = SysPropUtil.getProperty(SP_SPI_CLASS_NAME, "");
        if (StringUtil.isEmptyString(spiClass)) throw new Error("Missing " + SP_SPI_CLASS_NAME + " property in system " +
                "property to set IOFactorySpi");

        try {
            // Loads the class without running its static initializers; they run at newInstance,
            // which is why ExceptionInInitializerError is caught below. This factory's class
            // loader is used, so the provider class must be visible to it.
            Class<?> clazz = Class.forName(spiClass, false, ArefIOFactory.class.getClassLoader());
            if (ArefIOFactorySpi.class.isAssignableFrom(clazz)) {
                // Needs a no-argument constructor that is accessible from here; otherwise
                // InstantiationException or IllegalAccessException is logged and spi stays null.
                spi = (ArefIOFactorySpi) clazz.newInstance();
            } else {
                throw new IllegalStateException("ArefIOFactory: The class \"" + clazz.getName() + "\" does not extend " +
                        "ArefIOFactorySpi.");
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(ArefIOFactory.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(ArefIOFactory.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(ArefIOFactory.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExceptionInInitializerError ex) {
            // Logs the exception thrown inside the provider's static initializer rather than the
            // wrapper around it.
            Logger.getLogger(ArefIOFactory.class.getName()).log(Level.SEVERE, null, ex.getException());
        }
        // Each caught failure only logs and leaves spi null, so this check turns every caught load
        // failure into one IllegalStateException.
        if (spi == null)
            throw new IllegalStateException("The spi is not set for IOFactory! Please set property " + SP_SPI_CLASS_NAME
                    + " to correct IOFactorySpi class.");

        this.spi = spi;
    }

    /**
     * Asks the provider to reinitialize itself; the provider instance is kept.
     */
    void reinit() {
        if (spi != null) spi.reinitImpl();
    }

    File getTablesFile() throws IOException {
        return spi.engineTablesFile();
    }

    InputStream getTableDefInput(ArefFSTable table) throws IOException {
        return spi.engineTableDefInput(table);
    }

    OutputStream getTableDefOutput(ArefFSTable table) throws IOException {
        return spi.engineTableDefOutput(table);
    }

    /**
     * Opens the accessor before returning it, so the caller receives it ready to use; the rows
     * index, rows id and rows data getters below do the same.
     */
    ArefTableInfoAccessor getTableInfoAccessor(FSTableAccessable table) throws IOException {
        ArefTableInfoAccessor accessor = spi.engineTableInfoAccessor(table);
        accessor.open();
        return accessor;
    }

    /**
     * Opens a new rows data accessor and a new rows id accessor for the table on each call and
     * passes both, with the column, to the provider. The sort index accessor it returns is opened
     * as well.
     */
    ArefSIndexAccessor getSIndexAccessor(FSTableAccessable table, int scolumn) throws IOException
    {
        ArefRowsDataAccessor rowsDataAccessor = getRowsDataAccessor(table);
        ArefRowsIdAccessor rowsIdAccessor = getRowsIdAccessor(table);
            
        ArefSIndexAccessor accessor = spi.engineSIndexAccessor(table, scolumn, rowsDataAccessor, rowsIdAccessor);
        accessor.open();
        return accessor;
    }

    /**
     * Unlike getSIndexAccessor, the accessors returned here are not opened; only the rows data and
     * rows id accessors are opened before the provider is asked for them.
     */
    Iterator<ArefSIndexAccessor> getSIndexAccessors(FSTableAccessable table) throws IOException {
        ArefRowsDataAccessor rowsDataAccessor = getRowsDataAccessor(table);
        ArefRowsIdAccessor rowsIdAccessor = getRowsIdAccessor(table);
        
        return spi.engineSIndexAccessors(table, rowsDataAccessor, rowsIdAccessor);
    }

    /**
     * Declares no IOException and does not open the accessor, unlike the other sort index getters.
     */
    ArefSIndexAccessor getCreatedSIndexAccessor(FSTableAccessable table, int scolumn) {
        return spi.engineCreatedSIndexAccessor(table, scolumn);
    }

    ArefRowsIndexAccessor getRowsIndexAccessor(FSTableAccessable table) throws IOException {
        ArefRowsIndexAccessor accessor = spi.engineRowsIndexAccessor(table);
        accessor.open();
        return accessor;
    }

    ArefRowsIdAccessor getRowsIdAccessor(FSTableAccessable table) throws IOException {
        ArefRowsIdAccessor accessor = spi.engineRowsIdAccessor(table);
        accessor.open();
        return accessor;
    }

    ArefRowsDataAccessor getRowsDataAccessor(FSTableAccessable table) throws IOException {
        ArefRowsDataAccessor accessor = spi.engineRowsDataAccessor(table);
        accessor.open();
        return accessor;
    }

    void reset(FSTableAccessable table) {
        spi.reset(table);
    }
}
