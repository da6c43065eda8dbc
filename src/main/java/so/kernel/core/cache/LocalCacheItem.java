package so.kernel.core.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Container for the local cache items;
 * The data and hash parameter are in a binary format.
 *
 * The arrays are copied when the item is created and when they are read.
 */
public class LocalCacheItem {

    private final byte[] data;
    private final byte[] hash;

    /**
     * Constructs a new LocalCacheItem
     * 
     * @param data      The data to store
     * @param hash      The current hash value
     */
    public LocalCacheItem(byte[] data, byte[] hash) {
        this.data = (data != null ? data.clone() : null);
        this.hash = (hash != null ? hash.clone() : null);
    }

    /**
     * Loads the cahe item from an data stream
     * 
     * @param in                The data stream
     * @throws IOException      if the reading from the data stream Failed
     */
    public LocalCacheItem(DataInputStream in) throws IOException {
        // The format is int length, data bytes, int length, hash bytes. A negative length makes
        // the array allocation fail.
        int len = in.readInt();
        data = new byte[len];
        in.readFully(data);
        len = in.readInt();
        hash = new byte[len];
        in.readFully(hash);
    }

    /**
     * Saves the current content of the container into a data stream
     * @param   out         the stream to save to
     * @throws IOException  if the stream write fails
     */
    public void save(DataOutputStream out) throws IOException {

        // Throws NullPointerException when the item was built with null data or a null hash.
        out.writeInt(data.length);
	      out.write(data);
        out.writeInt(hash.length);
        out.write(hash);
    }

    public byte[] getData() {
        return (data!=null ? data.clone() : null);
    }

    public byte[] getHash() {               
        return (hash!=null ? hash.clone() : null);
    }
}
