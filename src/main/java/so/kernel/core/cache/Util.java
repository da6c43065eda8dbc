/*
 * Static helpers for the cache layer: MD5 hashing of byte arrays and string maps, a hex dump of
 * byte arrays, and packing of ints and objects into GZIP-compressed Java serialization bytes.
 * Every save variant builds the same stream stack, a ByteArrayOutputStream under GZIPOutputStream
 * under BufferedOutputStream under an ObjectOutputStream or DataOutputStream. It writes its values
 * in argument order and returns the compressed bytes, and loadRetVal undoes the single-object
 * save. Hashing shares one lazily created MessageDigest guarded by LOCK, and I/O failures surface
 * as RemoteException with the cause attached.
 */
package so.kernel.core.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class Util {
    
    private Util() {}

    /**
     * Guards md: a MessageDigest keeps internal state between calls, so every creation and use of
     * the shared instance happens while holding this lock.
     */
    private static final Object LOCK = new Object();
    private static MessageDigest md;

    /**
     * Creates the MD5 digest on the first call and reuses it afterwards; if the algorithm is
     * unavailable the error is logged, null is returned and md stays null, so the next call tries
     * again.
     */
    private static MessageDigest getMD() {
        synchronized (LOCK) {
            if (md == null) {
                try {
                    md = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException ex) {
                    Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
                    return null;
                }
            }
            return md;
        }
    }

    public static byte[] hash(byte[] buf){
        // The lock is held across getMD and digest so no other thread can feed bytes into the
        // shared digest in between; re-entering LOCK inside getMD works because Java monitors are
        // reentrant, and digest resets the instance for the next call.
        synchronized (LOCK) {
            MessageDigest md = getMD();
            return md.digest(buf);
        }
    }

    public static byte[] hash(Map<String, String> map){
        // Keys are sorted first so equal maps hash the same whatever order the map iterates in,
        // e.g. {b=2, a=1} and {a=1, b=2} both encode as the UTF-8 text a1b2.
        List<String> v = new ArrayList<String>(map.keySet());
        Collections.sort(v);
        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedWriter out = new BufferedWriter((new OutputStreamWriter(baos, "UTF-8")));
            for(String key : v){
                String value = map.get(key);
                out.write(key);
                out.write(value);
            }
            // Closing flushes the writer's buffer into baos; reading baos before this would miss
            // the buffered characters.
            out.close();
            return hash(baos.toByteArray());
            
        } catch (IOException ex) {
            Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Hex dump with two lowercase digits per byte, a space between bytes and a newline before
     * every 16th byte, e.g. {10, -1} gives "0a ff"; a null array gives the text null and an empty
     * array an empty string.
     */
    public static String toString(byte b[]){
        StringBuilder sb = new StringBuilder();
        if(b != null){
            for(int i = 0; i < b.length; i++ ){
                if(i%16 == 0){
                    if(i != 0){
                            sb.append('\n');
                    }
                }else{
                    sb.append(' ');
                }
                // Masking turns the signed byte into 0..255, so -1 prints as ff rather than -1.
                int v=b[i]&0xff;
                String s = Integer.toString(v, 16);
                if(s.length()==1) sb.append('0');
                sb.append(s);
            }
        }else{
            sb.append("null");
        }
        return sb.toString();
    }

    /**
     * Layout is the int key, then o1, o2 and o3 as serialized objects; a reader must take them
     * back in exactly this order with matching readInt and readObject calls.
     */
    public static byte[] save(int key, Object o1, Object o2, Object o3) throws RemoteException{
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(
                                       new GZIPOutputStream(baos));
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeInt(key);
            out.writeObject(o1);
            out.writeObject(o2);
            out.writeObject(o3);
            // close flushes the object stream and the buffer and writes the GZIP trailer; calling
            // toByteArray before it would return a truncated stream.
            out.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            // Any write failure, such as a NotSerializableException for an argument, is rethrown
            // as RemoteException with an empty message and the original cause.
            throw new RemoteException("", ex);
        }
    }

    /**
     * Same stream stack as above; the layout is key, then p3, both as raw ints, then o1 and o2.
     */
    public static byte[] save(int key, int p3, Object o1, Object o2) throws RemoteException{
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(
                                       new GZIPOutputStream(baos));
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeInt(key);
            out.writeInt(p3);
            out.writeObject(o1);
            out.writeObject(o2);
            out.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            throw new RemoteException("", ex);
        }
    }

    public static byte[] save(int key, int p3, Object o1, Object o2, Object o3) throws RemoteException{
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(
                                       new GZIPOutputStream(baos));
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeInt(key);
            out.writeInt(p3);
            out.writeObject(o1);
            out.writeObject(o2);
            out.writeObject(o3);
            out.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            throw new RemoteException("", ex);
        }
    }

    public static byte[] save(int key, Object o1, Object o2) throws RemoteException{
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(
                                       new GZIPOutputStream(baos));
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeInt(key);
            out.writeObject(o1);
            out.writeObject(o2);
            out.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            throw new RemoteException("", ex);
        }
    }

    /**
     * Single-object form, whose output is exactly what loadRetVal reads back.
     */
    public static byte[] save(Object o1) throws RemoteException{
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream( new GZIPOutputStream(baos));
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(o1);
            out.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            throw new RemoteException("", ex);
        }
    }

    public static byte[] save(Object o1, Object o2) throws RemoteException{
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream( new GZIPOutputStream(baos));
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(o1);
            out.writeObject(o2);
            out.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            throw new RemoteException("", ex);
        }
    }

    public static byte[] save(Object o1, Object o2, Object o3, Object o4) throws RemoteException{
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream( new GZIPOutputStream(baos));
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(o1);
            out.writeObject(o2);
            out.writeObject(o3);
            out.writeObject(o4);
            out.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            throw new RemoteException("", ex);
        }
    }

    public static byte[] save(Object o1, Object o2, Object o3, Object o4, Object o5) throws RemoteException{
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream( new GZIPOutputStream(baos));
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(o1);
            out.writeObject(o2);
            out.writeObject(o3);
            out.writeObject(o4);
            out.writeObject(o5);
            out.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            throw new RemoteException("", ex);
        }
    }

    /**
     * Callback that writes its own payload into a DataOutputStream that is already buffered and
     * GZIP-compressed.
     */
    public static interface IOFunc{
        public void apply(DataOutputStream out) throws IOException;
    }

    /**
     * No ObjectOutputStream header is written here, so the result holds only what func wrote,
     * compressed; an IOException thrown by func is wrapped like any other.
     */
    public static byte[] saveCustom(IOFunc func) throws RemoteException{
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream( new GZIPOutputStream(baos));
            DataOutputStream out = new DataOutputStream(bos);
            func.apply(out);
            out.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            throw new RemoteException("", ex);
        }
    }

    /**
     * Layout: o1, then p2, then the array length and each element as an int, e.g. p3 = {4, 9}
     * writes 2, 4, 9 after p2; a null element throws NullPointerException when unboxed.
     */
    public static byte[] saveInt(Object o1, int p2, Integer[] p3) throws RemoteException{
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream( new GZIPOutputStream(baos));
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(o1);
            out.writeInt(p2);
            int len = p3.length;
            out.writeInt(len);
            for(int i=0; i < len; i++){
                out.writeInt(p3[i]);
            }
            out.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            throw new RemoteException("", ex);
        }
    }

    /**
     * Reverses save(Object) by unzipping buf and deserializing one object; input that is not GZIP
     * data, or that names a class not on the classpath, ends in RemoteException with the cause
     * attached.
     */
    public static Object loadRetVal(byte[] buf) throws RemoteException{
        ObjectInputStream in = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            BufferedInputStream bis = new BufferedInputStream(
                                      new GZIPInputStream(bais));
            in = new ObjectInputStream(bis);
            return in.readObject();
        } catch (IOException ex) {
            throw new RemoteException("", ex);
        } catch (ClassNotFoundException ex) {
            throw new RemoteException("", ex);
        }finally{
            try {
                if(in != null) in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
