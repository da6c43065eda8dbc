package so.kernel.core;

/**
 * The kernel's DataVarFactoryImpl, registered in META-INF/services: one KDataVar per Data and one
 * KDataFieldVar per DataField.
 */
public class KDataVarFactoryImpl extends DataVarFactoryImpl {

    /**
     * ServiceLoader needs a public no-argument constructor.
     */
    public KDataVarFactoryImpl() {
    }

    @Override
    protected DataVar implCreateDataVar(final Data parent) {
        // A new, empty var on each call; the Data is not kept.
        return new KDataVar();
    }

    @Override
    protected DataFieldVar implCreateDataFieldVar(final DataField data) {
        return new KDataFieldVar();
    }
}
