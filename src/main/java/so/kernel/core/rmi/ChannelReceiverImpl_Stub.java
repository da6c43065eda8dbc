/*
 * Client-side proxy for a remote ChannelReceiver: each method forwards its arguments through the
 * RemoteRef to the exported object. A static initializer checks once whether RemoteRef offers the
 * reflective invoke that takes a Method, the arguments and a method hash. If it does, every call
 * uses that invoke; otherwise each call falls back to newCall, writing arguments to the call's
 * stream, then invoke and done, identified by operation index and interface hash. Checked
 * exceptions other than RemoteException are wrapped in UnexpectedException.
 */
package so.kernel.core.rmi;

import java.io.IOException;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class ChannelReceiverImpl_Stub
	extends
		RemoteStub
	implements
		ChannelReceiver,
		Remote
{
    /** operation array */
    private static final Operation[] operations = {
	new Operation("void close()"),
	new Operation("void write(int)"),
	new Operation("void write(byte[])")
    };
    
    /** interface hash */
    private static final long interfaceHash = -106185291446080856L;
    
    /** indicates whether the reflective invoke protocol is available */
    private static boolean useNewInvoke;

    /** "close" method */
    private static Method $method_close_0;
    
    /** "write" method */
    private static Method $method_write_1;
    
    /** "write" method */
    private static Method $method_write_2;
    
    static {
	try {
	    Class<?> remoteRefClass = java.rmi.server.RemoteRef.class;
	    Class<?> remoteClass = java.rmi.Remote.class;
	    Class<?> methodClass = java.lang.reflect.Method.class;
	    Class<?> objectArrayClass = java.lang.Object[].class;
	    Class<?> channelReceiverClass = ChannelReceiver.class;
	    
	    // This only probes for the reflective invoke; a NoSuchMethodException here or from any
	    // lookup below leaves useNewInvoke false and selects the older protocol.
	    remoteRefClass.getMethod(
		"invoke",
		new Class<?>[]{remoteClass, methodClass, objectArrayClass, long.class});
	    useNewInvoke = true;
	    
	    $method_close_0 = channelReceiverClass.getMethod("close", new Class<?>[]{});
	    $method_write_1 = channelReceiverClass.getMethod(
		"write",
		new Class<?>[]{int.class});
	    $method_write_2 = channelReceiverClass.getMethod(
		"write",
		new Class<?>[]{byte[].class});
	} catch (NoSuchMethodException e) {
	    useNewInvoke = false;
	}
    }

    /** constructors */
    public ChannelReceiverImpl_Stub() {
	super();
    }

    public ChannelReceiverImpl_Stub(RemoteRef ref) {
	super(ref);
    }

    /*---------------- functional methods ----------------*/
    
    
	// implementation of close()V
    public void close()
	throws
		RemoteException
    {
	try {
	if (useNewInvoke) {
	    // This hash must equal the one the skeleton maps to operation 0.
	    ref.invoke(this, $method_close_0, null, -4742752445160157748L);
	} else{
	    // Index 0 is the first entry of operations, matching case 0 in the skeleton.
	    RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
	    ref.invoke(call);
	    ref.done(call);
	}
	} catch (RuntimeException e) {
	    // RuntimeException and RemoteException pass through unchanged, and only other checked
	    // exceptions are wrapped, because close declares RemoteException alone.
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

	
	// implementation of write(I)V
    public void write(int b)
	throws
		RemoteException
    {
	try {
	if (useNewInvoke) {
	    // The int is boxed to fit the Object array; in the fallback branch it is written as a
	    // primitive with writeInt, which the skeleton reads back with readInt.
	    ref.invoke(this, $method_write_1, new Object[]{new Integer(b)}, 1985515759536595603L);
	} else{
	    RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
	try {
	    ObjectOutput out = call.getOutputStream();
	    out.writeInt(b);
	} catch (IOException e) {
	    // A failure while writing arguments becomes a MarshalException before the call is sent.
	    throw new MarshalException("error marshalling arguments", e);
	}
	    ref.invoke(call);
	    ref.done(call);
	}
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

	
	// implementation of write([B)V
    public void write(byte[] b)
	throws
		RemoteException
    {
	try {
	if (useNewInvoke) {
	    ref.invoke(this, $method_write_2, new Object[]{b}, 3094630799168190275L);
	} else{
	    RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
	try {
	    ObjectOutput out = call.getOutputStream();
	    // The array is written as an object, matching the skeleton's readObject.
	    out.writeObject(b);
	} catch (IOException e) {
	    throw new MarshalException("error marshalling arguments", e);
	}
	    ref.invoke(call);
	    ref.done(call);
	}
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    private static final long serialVersionUID = 2;
}
