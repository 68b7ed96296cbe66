// Stand-in for the host platform (kd.bos): a page of list rows with their shown values.
package kd.bos.entity.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;

public class QueryResult {
    private final DynamicObjectCollection collection;
    private final List<FormatRowData> formatRowDatas;
    private final NumberFormatProvider numberFormatProvider;

    // stand-in: built by the list control
    public QueryResult(DynamicObjectCollection collection, List<FormatRowData> formatRowDatas, NumberFormatProvider numberFormatProvider) {
        this.collection = collection;
        this.formatRowDatas = formatRowDatas;
        this.numberFormatProvider = numberFormatProvider;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public List<FormatRowData> getFormatRowDatas() {
        return formatRowDatas;
    }

    public NumberFormatProvider getNumberFormatProvider() {
        return numberFormatProvider;
    }
}
