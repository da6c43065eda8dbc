package so.kernel.core.exceptions;

import java.rmi.RemoteException;

import javax.naming.directory.Attributes;

import so.kernel.core.BrokerHandler;

/**
 * Una excepción que es generada al intentar logearse en el sistema con un usuario que posee un password expirado.
 *
 */
public class ExpirePasswordException extends RemoteException {

	private static final long serialVersionUID = 8740306585901947642L;
	private BrokerHandler handler;
	private int daysToExpire;
	/**
	 * Stored without copying, so the caller and every holder share the same array.
	 */
	private final byte[] wildcard;
        private final Attributes cacPassProps;

	/**
	 * Crea una nueva instancia de la excepción para usar cuando el password ya ha expirado.
	 */
	public ExpirePasswordException(byte[] wildcard, Attributes cacPassProps) {
                // Leaves handler null, which is what makes isExpired return true for this
                // constructor.
                this.wildcard = wildcard;
                this.cacPassProps = cacPassProps;
	}

	/**
	 * Crea una nueva instancia de la excepción para usar cuando el password aun no ha expirado pero expirará dentro de un
	 * número cierto de días.
	 * 
	 * @param handler Handler para acceder al broker una vez que la contraseña ha sido regenerada.
	 * @param daysToExpire Días que faltan para que la contraseña expire.
	 */
        public ExpirePasswordException(BrokerHandler handler,int daysToExpire , byte[] wildcard, Attributes cacPassProps) {
                // A null handler here would make isExpired report true even though days were
                // given.
                this.handler = handler;
                this.daysToExpire = daysToExpire;
                this.wildcard = wildcard;
                this.cacPassProps = cacPassProps;
	}

	/**
	 * Recupera el broker que usará una vez que el usuario ha regenerado su contraseña.  <em>Este {@link BrokerHandler} puede ser null.</em>
	 * @return
	 */
	public BrokerHandler getHandler() {
		return handler;
	}

	/**
	 * Indica si ya el password ha expirado.  Si devuelve {@code true} significa que el password ya ha expirado y que 
	 * la excepción fue creada con {@link ExpirePasswordException#ExpirePasswordException(byte[], Attributes)}.
	 * @return
	 */
	public boolean isExpired() {
		// Expiry is inferred only from the handler, not from daysToExpire, so zero or negative
		// days still count as not expired.
		return handler == null;
	}

	/**
	 * Obtiene los días que faltan para que el password expire. Este método solo debe ser llamado si
	 * {@link ExpirePasswordException#isExpired()} devuelve false, en caso contrario el valor es despreciable.
	 *
	 * @return
	 */
	public int getDaysToExpire() {
		return daysToExpire;
	}
        
        public byte[] getWildcard() {
            return wildcard;
        }

	public Attributes getCacPassProps() {
		return cacPassProps;
	}

}
