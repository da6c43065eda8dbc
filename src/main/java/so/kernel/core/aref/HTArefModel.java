/*
 * Model over a historized snapshot view; it only passes the view and the substitute properties to
 * AbstractArefModel.
 */
package so.kernel.core.aref;

import java.util.Properties;

/**
 * Модель для снимка.
 */
public class HTArefModel extends AbstractArefModel {
    public HTArefModel(HTArefSnapshotViewObject htSVO,Properties substitute) {
        super(htSVO, substitute);
    }
}
