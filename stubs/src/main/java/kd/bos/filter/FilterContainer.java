// Stand-in for the host platform (kd.bos): the filter panel of a list page; its rows filter the list (BillList.generalFilterParameter).
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private final FilterContainerFilterValues cachedFilterValues = new FilterContainerFilterValues();

    public FilterContainer(String key) {
        super(key);
    }

    public FilterContainerFilterValues getCachedFilterValues() {
        return cachedFilterValues;
    }

    public void refresh() {
        // 面板状态即缓存的过滤行，列表取过滤条件时直接读取，无需另行同步
    }
}
