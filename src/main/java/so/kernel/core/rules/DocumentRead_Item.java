/*
 * A serializable result record that pairs a type code with a message and an optional DataSet.
 * KR_DocumentRead and KR_DocumentReadAsyn read the type to decide whether to copy values from the
 * set, clear their targets, report the message as an error or warning, or show it in a dialog.
 */
package so.kernel.core.rules;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import so.kernel.core.DataSet;

public class DocumentRead_Item implements Externalizable {
	private static final long serialVersionUID = -6811721733509704910L;
	
	/**
	 * Type codes used by the reading rules: DOCUMENT carries the set to copy from, ERROR and
	 * WARNING carry a message to report, and NO_DOCUMENT can trigger the message dialog in
	 * KR_DocumentRead.
	 */
	public static final int DOCUMENT = 1;
	public static final int NO_DOCUMENT = 2;
	public static final int ERROR = 3;
	public static final int WARNING = 4;
	public static final int MULTI_DOCUMENT = 8;

	private int type;
	private String message;
	private DataSet set;


	/**
	 * Needed by Externalizable; readExternal then fills the fields.
	 */
	public DocumentRead_Item(){}
	
	public DocumentRead_Item(int type, String message, DataSet set){
		this.type=type;
		this.message=message;
		this.set=set;
	}
	
	public int getType(){return type;}
	public String getMessage(){return message;}
	public DataSet getDataSet(){return set;}

	/**
	 * The field order here must match readExternal; writeUTF throws NullPointerException on a null
	 * message, so a serialized item needs a message.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(type);
		out.writeUTF(message);
		out.writeObject(set);
	}

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		type=in.readInt();
		message=in.readUTF();
		set=(DataSet)in.readObject();
	}
}
