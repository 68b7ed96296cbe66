// Stand-in for the host platform (kd.bos): a list page. For a registered billFormId it has the list control
// "billlistap" and the filter panel "filtercontainerap"; the host selects rows with select(...).
package kd.bos.mvc.list;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    private final BillList billList;
    private final FilterContainer filterContainer = new FilterContainer("filtercontainerap");
    private final AbstractListViewPluginProxy pluginProxy = new AbstractListViewPluginProxy();

    public ListView(ListShowParameter p) {
        super(p);
        MainEntityType type = EntityMetadataCache.getDataEntityType(p.getBillFormId());
        billList = type == null ? null : new BillList(this, type);
        if (type != null && p.getCaption() == null) {
            p.setCaption(type.getDisplayName().toString());
        }
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    @Override
    public IListModel getListModel() {
        return billList == null ? null : billList.getListModel();
    }

    // 列表控件、过滤面板及其下的列（分组、列）按标识查找
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control c = find(Arrays.asList(billList, filterContainer), key);
        return c != null ? (T) c : super.getControl(key);
    }

    private static Control find(List<? extends Control> controls, String key) {
        for (Control c : controls) {
            Control found = c == null ? null : key.equals(c.getKey()) ? c
                    : c instanceof Container ? find(((Container) c).getItems(), key) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public <T> T getService(Class<T> cls) {
        return cls == FormViewPluginProxy.class ? cls.cast(pluginProxy) : super.getService(cls);
    }

    // stand-in: the user selects the list rows of these bills (every listed entry row of each, in list order)
    public void select(Object... pkIds) {
        Set<String> wanted = Arrays.stream(pkIds).map(String::valueOf).collect(Collectors.toSet());
        IListModel model = billList.getListModel();
        List<ListField> pks = model.getProvider().getPKFields();
        ListSelectedRowCollection rows = billList.getSelectedRows();
        rows.clear();
        for (DynamicObject r : billList.queryBatchData(0, model.getRealCount()).getCollection()) {
            if (wanted.contains(String.valueOf(r.getPkValue()))) {
                ListSelectedRow row = new ListSelectedRow(r.getPkValue());
                if (pks.size() > 1) {
                    row.setEntryPrimaryKeyValue(r.get(pks.get(1).getFieldName()));
                }
                rows.add(row);
            }
        }
    }
}
