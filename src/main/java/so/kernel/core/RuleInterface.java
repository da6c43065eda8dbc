package so.kernel.core;

import java.util.EventListener;

/**
 * Classe racine pour toutes les règles du noyau
 */
public interface RuleInterface extends EventListener{
	/** exécute le code d'une règle, en fonction de e si nécessaire  **/
	public void execute(KernelEvent e);
}
