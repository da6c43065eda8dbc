/*
 * Interior node of a signature selection tree for a data set. Callers build a selection with add,
 * seg and itm, or mark the node with includeAll or includeTo. make(signdoc, data) then produces a
 * new node tree in the target document by matching against a DataSet. includeAll copies every
 * child at every depth, includeTo copies a set number of levels, and otherwise only the selected
 * children are made, each found in the data by name. The nested classes add a skip-content flag, a
 * Format and plugin settings, and their create overrides carry these to the sets they make.
 */
package so.kernel.core.notary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Format;

import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.SubDataSet;
import so.kernel.core.notary.dom.SignData;
import so.kernel.core.notary.dom.SignDataSet;
import so.kernel.core.notary.dom.SignSubDataSet;
import so.kernel.core.notary.plugin.PluginParameterSpec;
import so.kernel.core.notary.plugin.PluginParameters;
import so.util.Context;

class SignDataSetNode extends SignParentNode implements SignDataSet {

	private static final long serialVersionUID = 1179040627355792831L;

	/**
	 * Takes precedence over layer in both make methods.
	 */
	private boolean includeAll = false;
	
	/**
	 * Stays -1 until includeTo is called; any negative value turns layer mode off.
	 */
	private short layer = -1;
	
	protected SignDataSetNode() {
		super();
	}

	protected SignDataSetNode(Object name) {
		super(name);
	}
	
	public short getNodeType() {
		return 1;
	}
	
	public SignData add(Data data) {
		return add(data.getName());
	}

	public SignData add(Object name) {
		// Leaves added here are always made as SignDataNode3.
		SignDataNode node = ownDocument.createDataNode3(name);
		addNode(node);
		return node;
	}

	public SignDataSet seg(DataSet data) {
		return seg(data.getName());
	}

	public SignDataSet seg(Object name) {
		// A SignDataSetNode2 is made so that excludeContent, which the base class rejects, works
		// on the returned set.
		SignDataSetNode node = ownDocument.createDataSetNode2(name); //skipContent
		addNode(node);
		return node;
	}

	public SignSubDataSet itm(SubDataSet data) {
		return itm(data.getName());
	}

	public SignSubDataSet itm(Object name) {
		SignSubDataSetNode node = ownDocument.createSubDataSetNode(name);
		addNode(node);
		return node;
	}


	public void includeAll() {
		includeAll = true;
	}
	
	/**
	 * internal method
	 * @param value
	 */
	public void includeAll(boolean value) {
		includeAll = value;
	}
	

	public void includeTo(short layer) {
		this.layer = layer;
	}
	

	/**
	 * for sub dataset
	 */
	public void excludeContent() {
		throw new UnsupportedOperationException();
	}
		
	SignDataSetNode create(SignDocumentImpl signdoc, Object name) {
		return signdoc.createDataSetNode(name);
	}
	
	SignDataSetNode create(Object name) {
		return ownDocument.createDataSetNode(name);
	}

	/**
	 * Fills this freshly created node from ds, so includeAll or includeTo must already be set on
	 * it. Nested sub data sets are always included in full, whatever the mode.
	 */
	void make(DataSet ds) {
		if (includeAll) {				
			for (int i=0; i<ds.size(); i++) {				
				Data d = ds.getDataAt(i);
				SignNodeBase dNode;
				if (d instanceof DataSet) {
					if (d instanceof SubDataSet) {
						dNode = ownDocument.createSubDataSetNode(d.getName());
						((SignSubDataSetNode) dNode).includeAll();
						((SignSubDataSetNode) dNode).make((SubDataSet) d);
					} else {
						// create(name) is overridable, so the kind of nested set follows this
						// node's class.
						dNode = create(d.getName());
						((SignDataSetNode) dNode).includeAll();
						((SignDataSetNode) dNode).make((DataSet) d);
					}
				} else {
					// In full mode leaves are SignDataNode3; the layer branch below makes
					// SignDataNode2.
					dNode = ownDocument.createDataNode3(d.getName());
				}						
				addNode(dNode);
			}
		} else if (layer >= 0) {
			// Each level down gets one less. With includeTo(0) the direct children are listed, and
			// nested data sets are added with layer -1 and so stay empty; includeTo(1) lists one
			// more level.
			short _layer = (short) (layer-1);
			for (int i=0; i<ds.size(); i++) {				
				Data d = ds.getDataAt(i);
				SignNodeBase dNode;
				if (d instanceof DataSet) {
					if (d instanceof SubDataSet) {
						dNode = ownDocument.createSubDataSetNode(d.getName());
						((SignSubDataSetNode) dNode).includeAll();
						((SignSubDataSetNode) dNode).make((SubDataSet) d);
					} else {
						dNode = create(d.getName());
						((SignDataSetNode) dNode).includeTo(_layer);
						((SignDataSetNode) dNode).make((DataSet) d);
					}
				} else {
					dNode = ownDocument.createDataNode2(d.getName());
				}						
				addNode(dNode);
			}				
		}
	}
	
	/**
	 * Hook for subclasses; here it ignores signdoc, d and nodeName and just appends node to set.
	 */
	protected void fixAddNode(SignDocumentImpl signdoc, 
							SignDataSetNode set, SignNodeBase node,
							Data d, Object nodeName) {
		set.addNode(node);
	}
	
	SignNodeBase make(SignDocumentImpl signdoc, Data data) {
		if (data instanceof DataSet) {
			// The new node uses the given document rather than ownDocument, and keeps this node's
			// name.
			SignDataSetNode retval = create(signdoc, getNodeName());
			DataSet ds = (DataSet) data;
			if (includeAll) {				
				retval.includeAll();
				retval.make(ds);		
			} else if (layer >= 0) {
				retval.includeTo(layer);
				retval.make(ds);	
			} else {
				// Explicit mode: each selected child is matched by name in ds through findData,
				// made from that data and added through fixAddNode; data items that were not
				// selected are left out.
				for (int i=0; i<size(); i++) {
					SignNodeBase node = getNode(i);
					Object nodeName = node.getNodeName();
					Data d = findData(ds, nodeName);
					node = node.make(signdoc, d);
					fixAddNode(signdoc, retval, node, d, nodeName);
				}
			}				
			return retval;
		} else {
			// Only a DataSet can be matched against a set node, so anything else throws here, for
			// example a child set whose findData result is not a DataSet.
			throw new IllegalStateException();
		}
	}
	
	/**
	 * The base node always includes content; SignDataSetNode2 can turn this off.
	 */
	protected boolean isIncludeContent() {
		return true;
	}
	
	protected Data findData(DataSet ds, Object name) {
		return ds.getData(name);
	}

	static class SignDataSetNode2 extends SignDataSetNode {

		private static final long serialVersionUID = -5315258973928333403L;

		/**
		 * Set by excludeContent and reported inverted through isIncludeContent.
		 */
		private boolean skipContent = false;

		Format format;
		
		boolean emptyFormat = false;
		
		protected SignDataSetNode2() {
			super();
		}
		
		protected SignDataSetNode2(Object name) {
			super(name);
		}

		/**
		 * for sub dataset
		 */
		public void excludeContent() {
			skipContent = true;
		}
		
		protected boolean isIncludeContent() {
			return ! skipContent;
		}

		@Override
		SignDataSetNode create(SignDocumentImpl signdoc, Object name) {
			SignDataSetNode rval = signdoc.createDataSetNode2(name);
			initCreated(rval);
			return rval;
		}

		@Override
		SignDataSetNode create(Object name) {
			SignDataSetNode rval = ownDocument.createDataSetNode2(name);
			initCreated(rval);
			return rval;
		}

		/**
		 * Copies the format onto each set this node creates, including an explicit null.
		 */
		protected void initCreated(SignDataSetNode node) {
			if (format!=null || emptyFormat) {
				node.setFormat(format);
			}
		}

		public void setFormat(Format format) {
			this.format = format;
			if (format == null) {
				this.emptyFormat = true;
			}
		}

		public Format getFormat() {
			return format;
		}

		public boolean isEmptyFormat() {
			return emptyFormat;
		}
		
	}
	
	static class SignDataSetNode3 extends SignDataSetNode2 {

		private static final long serialVersionUID = 1179040627355792831L;
		
		private String pluginId;
		
		private transient PluginParameterSpec param;
		
		private boolean partial;
		
		SignDataSetNode3() {
			super();
		}
		
		SignDataSetNode3(Object name) {
			super(name);
		}
		
		public void setPluginId(String pluginId) {
			this.pluginId = pluginId;
		}

		public String getPluginId() {
			return pluginId;
		}

		public void setPluginParameter(PluginParameterSpec param) {
			this.param = param;
		}

		@Override
		protected PluginParameterSpec getPluginParameter() {
			return param;
		}

		@Override
		protected void setPartial(boolean partial) {
			this.partial = partial;
		}
		
		@Override
		protected boolean isPartial() {
			return partial;
		}
		
		@Override
		SignDataSetNode create(SignDocumentImpl signdoc, Object name) {
			SignDataSetNode rval = signdoc.createDataSetNode3(name);
			initCreated(rval);
			return rval;
		}

		@Override
		SignDataSetNode create(Object name) {
			SignDataSetNode rval = ownDocument.createDataSetNode3(name);
			initCreated(rval);
			return rval;
		}

		@Override
		protected void initCreated(SignDataSetNode node) {
			super.initCreated(node);
			// Plugin settings are copied only when a plugin id is set, and the thread context is
			// flagged at the same time.
			if (pluginId != null) {
				Context ctx = Context.getThreadContext();
				ctx.set("NeetPluginSupport", Boolean.TRUE);
				node.setPluginId(pluginId);
				node.setPluginParameter(param);
				node.setPartial(partial);
			}
		}

		// the transient plugin parameter is written in its encoded form.
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			
			// Encoded parameter bytes follow a presence flag, and readObject reads them back in
			// the same order.
			out.writeBoolean(param != null);
			if (param != null) {
				out.writeObject(PluginParameters.getEncoded(param));
			}
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();

			if (in.readBoolean()) {
				byte[] encoded = (byte[]) in.readObject();
				param = PluginParameters.decodeParam(encoded);
			}
		}

			
	}


	
}
