/*
 * Leaf nodes of a signature selection tree, each naming one data item. They come in three levels:
 * the base node, SignDataNode2 which adds a Format, and SignDataNode3 which adds a plugin id, a
 * plugin parameter and a partial flag. make builds a fresh node of the same level in the target
 * document with the same name. initMade then copies the settings onto it, each level first calling
 * the one above.
 */
package so.kernel.core.notary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Format;

import so.kernel.core.Data;
import so.kernel.core.notary.dom.SignData;
import so.kernel.core.notary.plugin.PluginParameterSpec;
import so.kernel.core.notary.plugin.PluginParameters;
import so.util.Context;

class SignDataNode extends SignNodeBase implements SignData {

	private static final long serialVersionUID = -1551718882744570442L;
	
	SignDataNode() {
		super();
	}
	
	SignDataNode(Object name) {
		super(name);
	}
	
	public short getNodeType() {
		return 0;
	}

	/**
	 * The data argument is not used; only the node name is carried over.
	 */
	SignNodeBase make(SignDocumentImpl signdoc, Data data) {
		return signdoc.createDataNode(getNodeName());
	}
	
	static class SignDataNode2 extends SignDataNode {

		private static final long serialVersionUID = -8417211713566080745L;
		
		Format format;
		
		/**
		 * Set once setFormat is called with null, so initMade can tell an explicit null format
		 * from one never set and copy the null too; a later non-null format does not clear it.
		 */
		boolean emptyFormat = false;
		
		SignDataNode2() {
			super();
		}
		
		SignDataNode2(Object name) {
			super(name);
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

		@Override
		protected boolean isEmptyFormat() {
			return emptyFormat;
		}

		@Override
		SignNodeBase make(SignDocumentImpl signdoc, Data data) {
			SignNodeBase rval = signdoc.createDataNode2(getNodeName());
			initMade(rval);
			return rval;
		}

		protected void initMade(SignNodeBase node) {
			if (format!=null || emptyFormat) {
				node.setFormat(format);
			}
		}

	}
	
	static class SignDataNode3 extends SignDataNode2 {

		private static final long serialVersionUID = -1551718882744570442L;
		
		private String pluginId;
		
		private transient PluginParameterSpec param;
		
		private boolean partial;
		
		SignDataNode3() {
			super();
		}
		
		SignDataNode3(Object name) {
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
		SignNodeBase make(SignDocumentImpl signdoc, Data data) {
			SignNodeBase rval = signdoc.createDataNode3(getNodeName());
			initMade(rval);
			return rval;
		}

		@Override
		protected void initMade(SignNodeBase node) {
			super.initMade(node);
			if (pluginId != null) {
				Context ctx = Context.getThreadContext();
				// Whenever a made node carries a plugin id, the thread context is flagged before
				// the plugin settings are copied.
				ctx.set("NeetPluginSupport", Boolean.TRUE);
				node.setPluginId(pluginId);
				node.setPluginParameter(param);
				node.setPartial(partial);
			}
		}

		/**
		 * The transient {@link PluginParameterSpec} is written in its encoded form.
		 * @param out
		 * @throws IOException
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			
			// The presence flag tells readObject whether encoded bytes follow, and readObject must
			// read the fields in this same order.
			out.writeBoolean(param != null);
			if (param != null) {
				out.writeObject(PluginParameters.getEncoded(param));
			}
		}
		
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();

			// Without the flag, param stays null, as any transient field does after
			// deserialization.
			if (in.readBoolean()) {
				byte[] encoded = (byte[]) in.readObject();
				param = PluginParameters.decodeParam(encoded);
			}
		}
		
	}


}
