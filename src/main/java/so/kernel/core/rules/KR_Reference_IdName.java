/*
 * Links the "COD" and "NAM" fields of a data set both ways through one reference model, using the
 * given Id and Name column names. It does this by adding two connector rules to this meta rule,
 * one per direction, which share the same error message.
 */
package so.kernel.core.rules;

import so.kernel.core.DataSet;
import so.kernel.core.DefaultReferenceModel;
import so.kernel.core.MetaRule;
import so.kernel.core.Rule;

/**
 * Two-way basic register connection rule. Use to connect identifiers with names.
 */
public class KR_Reference_IdName extends MetaRule {

    private final transient String COD = "COD";
    private final transient String NAM = "NAM";

    public KR_Reference_IdName(DataSet d, DefaultReferenceModel referenceModel, String Id, String Name, String error) {

        Rule r_IdName = new KR_ReferenceConnectorAdvanced(d.de(COD), d.de(NAM), Id, Name, referenceModel, error);
        add(r_IdName);

        // The reverse connector. When the first rule writes NAM, this rule's listener fires and
        // writes COD only if it differs from the current value.
        Rule r_NameId = new KR_ReferenceConnectorAdvanced(d.de(NAM), d.de(COD), Name, Id, referenceModel, error);
        add(r_NameId);
    }
}
