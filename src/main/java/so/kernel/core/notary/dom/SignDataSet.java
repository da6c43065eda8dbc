package so.kernel.core.notary.dom;

import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.SubDataSet;

/**
 * Node for a data set whose content can be added, split into segments or items, and narrowed
 * before signing.
 */
public interface SignDataSet extends SignNode {

    /**
     * Vytvoří nové SignData a přidá ho do obsahu.
     * 
     * @return vložený obsah
     * @see #add(Data)
     */
    SignData add(Object content);

    /**
     * Adds existing data as signed content; the Object overload wraps its argument into new
     * SignData first.
     */
    SignData add(Data data);

    SignDataSet seg(Object segId);

    SignDataSet seg(DataSet segData);

    SignSubDataSet itm(Object index);

    SignSubDataSet itm(SubDataSet item);

    void includeAll();

    /**
     * Includes content only down to the given UI order depth.
     */
    void includeTo(short uiOrderDepth);

    void excludeContent();
}
