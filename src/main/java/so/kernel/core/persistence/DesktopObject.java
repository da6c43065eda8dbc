package so.kernel.core.persistence;

import java.io.IOException;

/**
 * Objects that need to be saved into DesktopFile must implement this interface. The method {@code saveDesktop} saves the
 * persistent data. When the desktop file is loaded, the object is created with its no-argument constructor (or, for an inner
 * class, with its enclosing instance) and {@code loadDesktop} reads the data back.
 */
public interface DesktopObject {

    /**
     * Saves persistent data of the object.
     * 
     * @param dos the stream the data is written to
     * @throws IOException
     */
    public void saveDesktop(DesktopOutputStream dos) throws IOException;

    /**
     * Loads persistent data of the object. 
     * 
     * @param dis the stream contains data
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void loadDesktop(DesktopInputStream dis) throws IOException, ClassNotFoundException;
}
