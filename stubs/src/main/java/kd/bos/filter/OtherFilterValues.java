// Stand-in for the host platform (kd.bos): the filter rows of a panel ([FieldName, Value] per row).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterKeyValueCollection;

public class OtherFilterValues {
    private final List<FilterKeyValueCollection> filterValueCollection = new ArrayList<>();

    public List<FilterKeyValueCollection> getFilterValueCollection() {
        return filterValueCollection;
    }
}
