package so.kernel.core.aref;

import java.util.Properties;

/**
 * Default implementation of ArefModel for operation result.
 */
class RefArefModel extends AbstractArefModel {

    /**
     * Creates an auto refreshable model.
     *
     * @param refSVO parent snapshot view object
     */
    public RefArefModel(RefArefSnapshotViewObject refSVO, Properties substitute) {
        // Model state comes from the snapshot view object; substitute is passed through unchanged
        // to the base class.
        super(refSVO, substitute);
    }
}
