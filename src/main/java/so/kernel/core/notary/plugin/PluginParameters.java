/*
 * Converts a PluginParameterSpec to bytes and back. getEncoded writes a flag byte, the plugin id,
 * the optional version and parameter id, and then the spec's own payload. decodeParam reads the
 * same layout back into a generic EncodedPluginParameterSpec. useFromPlugin then lets the matching
 * plugin's builder turn that generic spec into the plugin's own type.
 */
package so.kernel.core.notary.plugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import so.util.IOUtil;

/**
 * Pomocné metody pro kódování parametrů pluginu
 *
 *
 */
public final class PluginParameters {

    /**
     * Serializuje obsah do pole bytových dat
     *
     * @param param
     * @return
     * @throws IOException
     */
    public static byte[] getEncoded(PluginParameterSpec param) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        String pluginId = param.getPluginId();
        String pluginVersion = param.getPluginVersion();
        String paramId = param.getParamId();
        // Flag byte: 0x01 marks a version and 0x02 a parameter id. For example, version "2" with
        // no parameter id gives t = 0x01, both present give 0x03, and neither gives 0.
        int t = 0;
        if (pluginVersion != null) {
            t = 0x01;
        }
        if (paramId != null) {
            t |= 0x02;
        }

        out.write(t);
        // The plugin id is always written, so it must not be null, because writeUTF rejects null.
        out.writeUTF(pluginId);
        if (pluginVersion != null) {
            out.writeUTF(pluginVersion);
        }
        if (paramId != null) {
            out.writeUTF(paramId);
        }


        byte[] encoded = param.encoded();
        // The payload comes last, written in the form that IOUtil.readBytes reads back in
        // decodeParam.
        IOUtil.writeBytes(out, encoded);

        out.flush();
        out.close();
        return baos.toByteArray();
    }

    /**
     *
     * @param encoded
     * @return
     * @throws IOException if dekodingní data nejsou validní
     */
    public static PluginParameterSpec decodeParam(byte[] encoded) throws IOException {
        // A null input gives null rather than an exception.
        if (encoded == null) {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
        DataInputStream in = new DataInputStream(bais);
        int t = in.read();
        String pluginId = in.readUTF();
        String pluginVersion = null;
        String paramId = null;


        if (t == -1) {
            throw new EOFException();
        }
        // Any bit other than 0x01 or 0x02 is refused, so t = 0x04 fails here.
        if ((t & 0xFC) != 0) {
            throw new IOException("Illegal content");
        }
        if ((t & (0x01)) != 0) {
            pluginVersion = in.readUTF();
        }
        if ((t & (0x02)) != 0) {
            paramId = in.readUTF();
        }
        byte[] b = IOUtil.readBytes(in);
        // The whole input must be consumed: any byte left after the payload is rejected.
        if (in.read() != -1) {
            throw new IOException("Illegal content");
        }

        return new EncodedPluginParameterSpec(pluginId, pluginVersion, paramId, b);
    }

    public static PluginParameterSpec useFromPlugin(Plugin plugin, PluginParameterSpec param) {
        // Only specs made by decodeParam are rebuilt. Null and plugin-built specs are returned
        // unchanged.
        if (param == null || !(param instanceof EncodedPluginParameterSpec)) {
            return param;
        }
        EncodedPluginParameterSpec eparam = (EncodedPluginParameterSpec) param;
        PluginParameterBuilder builder = plugin.getPluginParameterBuilder();
        PluginParameterSpec p = builder.build(eparam.pluginId, eparam.pluginVersion, eparam.paramId, eparam.encoded());
        // If the builder returns null, the generic encoded spec is kept.
        return p != null ? p : param;
    }

    private PluginParameters() {
    }

    private static class EncodedPluginParameterSpec implements PluginParameterSpec {

        private final String pluginId;
        private final String pluginVersion;
        private final String paramId;
        private final byte[] bEncoded;

        EncodedPluginParameterSpec(String pluginId, String pluginVersion, String paramId, byte[] encoded) {
            this.pluginId = pluginId;
            this.pluginVersion = pluginVersion;
            this.paramId = paramId;
            // The array is copied here and again in encoded(), so no caller can change the stored
            // bytes.
            this.bEncoded = encoded.clone();
        }

        @Override
        public String getPluginId() {
            return pluginId;
        }

        @Override
        public String getPluginVersion() {
            return pluginVersion;
        }

        @Override
        public String getParamId() {
            return paramId;
        }

        @Override
        public byte[] encoded() {
            return bEncoded.clone();
        }
    }
}
