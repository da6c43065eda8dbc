/*
 * Server-side dispatcher for ChannelSenderImpl with a single operation, stop. dispatch resolves
 * the operation from either its hash or its index, calls stop and opens an empty normal result,
 * because stop returns void.
 */
package so.kernel.core.rmi;

import java.io.IOException;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class ChannelSenderImpl_Skel
        implements Skeleton {
    /** operation array */
    private static final Operation[] operations = new Operation[]{
        new Operation("void stop()")
    };
    /** interface hash */
    private static final long interfaceHash = 6558518052062439633L;
    
    public ChannelSenderImpl_Skel() {
    }
    
    @Override
    public void dispatch(Remote obj, RemoteCall theCall, int opnum, long hash)
            throws Exception {
        // A negative opnum selects the method by hash; only the hash for stop is accepted, and any
        // other hash is rejected as an unmarshalling error.
        if (opnum < 0) {
            if (hash == -2856118408655404442L) {
                opnum = 0;
            } else {
                throw new UnmarshalException("invalid method hash");
            }
        } else {
            // When an index is given, the caller's interface hash must match this class's
            // interfaceHash.
            if (hash != 6558518052062439633L) {
                throw new SkeletonMismatchException("interface hash mismatch");
            }
        }
        
        ChannelSenderImpl server = (ChannelSenderImpl) obj;
        switch (opnum) {
            case 0:  // stop()V
            {
                // stop takes no arguments, so the input stream is released before stop is invoked.
                theCall.releaseInputStream();
                server.stop();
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
