package so.kernel.core.notary.plugin;

import java.io.IOException;
import java.util.concurrent.Future;

import so.kernel.core.notary.Notary;

/**
 * Částečná informace o datech.
 *
 *
 */
public interface PluginPartialInfo extends Notary {

    /**
     *
     * @return informace o podepsaném obsahu
     * @throws java.io.IOException
     */
    byte[] getEncoded() throws IOException;

    /**
     * Plugin požadavek na verifikaci
     *
     * @return
     */
    Future<State> startExternalVerify();

    /**
     * Current verification state; startExternalVerify drives it through IN_PROGRESS.
     */
    State getState();

    public enum State {

        UNKNOWN,
        IN_PROGRESS,
        VERIFIED,
        FAILD
    }
}
