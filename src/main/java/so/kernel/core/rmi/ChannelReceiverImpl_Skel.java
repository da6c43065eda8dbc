/*
 * Server-side dispatcher that turns an incoming RMI call into a call on a ChannelReceiverImpl.
 * dispatch first resolves the operation number. For each operation it then reads the arguments
 * from the call, releases the input stream, invokes the matching method and opens an empty normal
 * result stream, because all three methods return void. Operation indexes 0, 1 and 2 stand for
 * close, write(int) and write(byte[]), in the same order as the operations array.
 */
package so.kernel.core.rmi;

import java.io.IOException;
import java.io.ObjectInput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class ChannelReceiverImpl_Skel
        implements Skeleton {
    /** operation array */
    private static final Operation[] operations = new Operation[]{
        new Operation("void close()"),
        new Operation("void write(int)"),
        new Operation("void write(byte[])")
    };
    /** interface hash */
    private static final long interfaceHash = -106185291446080856L;
    
    public ChannelReceiverImpl_Skel() {
    }
    
    @Override
    public void dispatch(Remote obj, RemoteCall theCall, int opnum, long hash)
            throws Exception {
        // A negative opnum means the caller named the method by its hash rather than by its index;
        // each hash here equals the one the stub passes for the same method, so the two must
        // change together.
        if (opnum < 0) {
            if (hash == -4742752445160157748L) {
                opnum = 0;
            } else if (hash == 1985515759536595603L) {
                opnum = 1;
            } else if (hash == 3094630799168190275L) {
                opnum = 2;
            } else {
                throw new UnmarshalException("invalid method hash");
            }
        } else {
            // When an index is given, the call must carry this interface hash, which matches the
            // stub's interfaceHash.
            if (hash != -106185291446080856L) {
                throw new SkeletonMismatchException("interface hash mismatch");
            }
        }
        
        ChannelReceiverImpl server = (ChannelReceiverImpl) obj;
        switch (opnum) {
            case 0:  // close()V
            {
                // close takes no arguments, so the input stream is released before the server
                // method runs.
                theCall.releaseInputStream();
                server.close();
                try {
                    theCall.getResultStream(true);
                } catch (IOException ex) {
                    throw new MarshalException("error marshalling return", ex);
                }
                break;
            }

            case 1:  // write(I)V
            {
                int b;
                try {
                    ObjectInput in = theCall.getInputStream();

                    b = in.readInt();
                } catch (IOException ex) {
                    throw new UnmarshalException("error unmarshalling arguments", ex);
                } finally {
                    // Released in finally so the argument stream is let go even when reading the
                    // int fails.
                    theCall.releaseInputStream();
                }
                server.write(b);
                try {
                    theCall.getResultStream(true);
                } catch (IOException ex) {
                    throw new MarshalException("error marshalling return", ex);
                }
                break;
            }

            case 2:  // write([B)V
            {
                byte[] b;
                try {
                    ObjectInput in = theCall.getInputStream();

                    // The array arrives as a serialized object, whereas the int in case 1 is read
                    // as a primitive.
                    b = (byte[]) in.readObject();
                } catch (IOException ex) {
                    throw new UnmarshalException("error unmarshalling arguments", ex);
                } catch (ClassNotFoundException ex) {
                    throw new UnmarshalException("error unmarshalling arguments", ex);
                } finally {
                    theCall.releaseInputStream();
                }
                server.write(b);
                try {
                    theCall.getResultStream(true);
                } catch (IOException ex) {
                    throw new MarshalException("error marshalling return", ex);
                }
                break;
            }

            default:
                throw new UnmarshalException("invalid method number");
        }
    }

    @Override
    public Operation[] getOperations() {
        return operations.clone();
    }
}
