// Stand-in for the host platform (kd.bos): cached values of a filter panel.
package kd.bos.filter;

public class FilterContainerFilterValues {
    private final OtherFilterValues otherFilterValues = new OtherFilterValues();

    public OtherFilterValues getOtherFilterValues() {
        return otherFilterValues;
    }
}
