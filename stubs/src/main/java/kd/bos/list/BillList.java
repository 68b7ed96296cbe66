// Stand-in for the host platform (kd.bos): the list control "billlistap" of a list page. Its columns come from the
// entity's fields (a row number first, an entry's fields in a column group); its model reads the in-memory store with
// the list's filter and order, one row per entry row when entry fields are listed. Cloned by reflection by the export.
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Container implements Cloneable {
    private final IFormView view;
    private final MainEntityType entityType;
    private final ListGridView gridView = new ListGridView("gridview");
    private final ListUserOption listUserOption = new ListUserOption();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private IListModel listModel;

    // stand-in: ListView builds the list control of the entity it lists
    public BillList(IFormView view, MainEntityType entityType) {
        setKey("billlistap");
        this.view = view;
        this.entityType = entityType;
        getItems().add(gridView);
        new ListColumn(gridView, "fseq", new LocaleString("序号"), 0, null);
        EntryType entry = null;
        for (EntityType t : entityType.getAllEntities().values()) {
            if (entry == null && t instanceof EntryType && t.getParent() == entityType) {
                entry = (EntryType) t;
            }
        }
        Container group = null;
        int seq = 1;
        for (IDataEntityProperty p : entityType.getAllFields().values()) {
            IDataEntityType owner = p.getParent();
            if (owner != entityType && owner != entry || "id".equals(p.getName()) || "seq".equals(p.getName())) {
                continue;
            }
            if (owner == entry && group == null) {
                group = new ListColumnGroup(gridView, entry.getName(), entityType.getProperty(entry.getName()).getDisplayName());
            }
            Container parent = owner == entry ? group : gridView;
            String key = p instanceof BasedataProp ? p.getName() + ".name" : p.getName();
            LocaleString caption = ((DynamicProperty) p).getDisplayName();
            if (p instanceof DecimalProp) {
                new DecimalListColumn(parent, key, caption, seq++, p);
            } else {
                new ListColumn(parent, key, caption, seq++, p);
            }
        }
        listModel = createListModel();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private IListModel createListModel() {
        return new Model();
    }

    public IListModel getListModel() {
        return listModel;
    }

    public String getListGridViewKey() {
        return gridView.getKey();
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public BeforeCreateListColumnsArgs getBeforeCreateListColumnsArgs() {
        // 列表替身没有列表插件增删列
        return null;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public boolean isSelectedAll() {
        return !selectedRows.isEmpty() && selectedRows.size() == listModel.getRealCount();
    }

    public List<IListColumn> getShowListColumns() {
        List<IListColumn> columns = new ArrayList<>();
        collect(gridView, columns);
        return columns;
    }

    private static void collect(Container container, List<IListColumn> columns) {
        for (Control c : container.getItems()) {
            if (c instanceof IListColumn && c.isVisible()) {
                columns.add((IListColumn) c);
            } else if (c instanceof Container && c.isVisible()) {
                collect((Container) c, columns);
            }
        }
    }

    // 列表字段：标识为列的字段标识，字段名为实体上的路径（分录字段带分录标识）
    public List<ListField> getListFields() {
        List<ListField> fields = new ArrayList<>();
        for (IListColumn c : getShowListColumns()) {
            IDataEntityProperty p = c instanceof ListColumn ? ((ListColumn) c).getSrcFieldProp() : null;
            String owner = p == null || p.getParent() == entityType ? "" : p.getParent().getName() + ".";
            fields.add(new ListField(c.getListFieldKey(), owner + c.getListFieldKey(), p));
        }
        return fields;
    }

    // 打开参数的过滤 + 过滤面板的行（FieldName in Value）
    public FilterParameter generalFilterParameter() {
        ListFilterParameter lf = ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(lf.qFilters);
        if (lf.filter != null) {
            filters.add(lf.filter);
        }
        FilterContainer panel = view.getControl("filtercontainerap");
        for (FilterKeyValueCollection row : panel == null ? new ArrayList<FilterKeyValueCollection>()
                : panel.getCachedFilterValues().getOtherFilterValues().getFilterValueCollection()) {
            Object field = null;
            List<Object> values = null;
            for (FilterKeyValue kv : row.getFilterKeyValues()) {
                field = "FieldName".equals(kv.getKey()) ? kv.getValue().get(0) : field;
                values = "Value".equals(kv.getKey()) ? kv.getValue() : values;
            }
            if (field != null && values != null) {
                filters.add(new QFilter(field.toString(), "in", values));
            }
        }
        return new FilterParameter(filters, lf.orderBy);
    }

    public QueryResult queryBatchData(int start, int limit) {
        List<ListField> fields = ((Model) listModel).fields();
        List<DynamicObject[]> rows = rows(fields);
        int end = Math.min(rows.size(), start + limit);
        List<Integer> picked = new ArrayList<>();
        for (int i = Math.min(start, end); i < end; i++) {
            picked.add(i);
        }
        return result(fields, rows, picked);
    }

    // 选中行按列表顺序返回；只有单据主键的选中行取该单据的全部行
    public QueryResult getSelectedRowDatas(List<ListField> listFields, ListSelectedRowCollection rows) {
        Set<String> keys = new HashSet<>();
        for (ListSelectedRow s : rows) {
            Object entryPk = s.getEntryPrimaryKeyValue();
            keys.add(s.getPrimaryKeyValue() + "/" + (entryPk == null ? "*" : entryPk));
        }
        List<DynamicObject[]> all = rows(listFields);
        List<Integer> picked = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            Object pk = all.get(i)[0].getPkValue();
            Object entryPk = all.get(i)[1] == null ? null : all.get(i)[1].getPkValue();
            if (keys.contains(pk + "/*") || keys.contains(pk + "/" + entryPk)) {
                picked.add(i);
            }
        }
        return result(listFields, all, picked);
    }

    private static EntryType entryOf(List<ListField> fields) {
        for (ListField f : fields) {
            if (f.getSrcFieldProp() != null && f.getSrcFieldProp().getParent() instanceof EntryType) {
                return (EntryType) f.getSrcFieldProp().getParent();
            }
        }
        return null;
    }

    // 列表行 {单据, 分录行}：按列表过滤与排序读单据，列了分录字段时按分录行展开
    private List<DynamicObject[]> rows(List<ListField> fields) {
        FilterParameter fp = listModel.getProvider().getFilterParameter();
        EntryType entry = entryOf(fields);
        List<DynamicObject[]> rows = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.loadAll(entityType.getName(),
                fp.getQFilters().toArray(new QFilter[0]), fp.getOrderBy())) {
            DynamicObjectCollection entries = entry == null ? null : bill.getDynamicObjectCollection(entry.getName());
            if (entries == null || entries.isEmpty()) {
                rows.add(new DynamicObject[]{bill, null});
            } else {
                entries.forEach(e -> rows.add(new DynamicObject[]{bill, e}));
            }
        }
        return rows;
    }

    // 行属性：id、分录 id、fseq 行号，字段按字段标识（基础资料存引用对象）；格式化值按列表列的格式
    private QueryResult result(List<ListField> fields, List<DynamicObject[]> rows, List<Integer> picked) {
        EntryType entry = entryOf(fields);
        Map<String, IDataEntityProperty> src = new LinkedHashMap<>();
        src.put("id", entityType.getPrimaryKey());
        if (entry != null) {
            src.put(entry.getName() + ".id", entry.getPrimaryKey());
        }
        src.put("fseq", null);
        for (ListField f : fields) {
            int dot = f.getKey().lastIndexOf('.');
            boolean basedata = f.getSrcFieldProp() instanceof BasedataProp && dot > 0;
            if (f.getSrcFieldProp() != null) {
                src.putIfAbsent(basedata ? f.getKey().substring(0, dot) : f.getKey(), f.getSrcFieldProp());
            }
        }
        DynamicObjectType type = new DynamicObjectType(entityType.getName());
        src.forEach((name, p) -> {
            DynamicProperty prop = rowProp(p);
            prop.setName(name);
            type.addProperty(prop);
        });
        Map<String, AbstractColumnDesc> descs = new LinkedHashMap<>();
        for (ListField f : fields) {
            descs.put(f.getKey(), f.getColumnDesc(type, entityType.getMainOrg(), false));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type);
        List<FormatRowData> formats = new ArrayList<>();
        for (int i : picked) {
            DynamicObject[] r = rows.get(i);
            DynamicObject row = out.addNew();
            src.forEach((name, p) -> {
                DynamicObject owner = entry != null && p != null && p.getParent() == entry ? r[1] : r[0];
                Object v = p == null ? Integer.valueOf(i + 1) : owner == null ? null : owner.get(p.getName());
                row.set(name, v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v);
            });
            FormatRowData format = new FormatRowData();
            // 普通文本列没有显示格式（无格式化值），导出取行上的值
            descs.forEach((key, desc) -> format.put(key, new FormatFieldData(desc instanceof TextColumnDesc ? null : desc.getValue(row))));
            formats.add(format);
        }
        return new QueryResult(out, formats, new NumberFormatProvider());
    }

    // 小数字段保留精度（数值格式取其小数位），其余为普通属性
    private static DynamicProperty rowProp(IDataEntityProperty p) {
        if (p instanceof DecimalProp) {
            DecimalProp d = new DecimalProp();
            d.setScale(((DecimalProp) p).getScale());
            return d;
        }
        return new DynamicProperty();
    }

    private class Model implements IListModel, IListDataProvider {
        private FilterParameter filterParameter;
        private List<ListField> listFields;
        private boolean needKeyFields;

        List<ListField> fields() {
            return listFields != null ? listFields : getListFields();
        }

        @Override
        public int getBillDataCount() {
            return (int) rows(fields()).stream().map(r -> r[0].getPkValue()).distinct().count();
        }

        @Override
        public EntityType getDataEntityType() {
            return entityType;
        }

        @Override
        public IListDataProvider getProvider() {
            return this;
        }

        @Override
        public int getRealCount() {
            return rows(fields()).size();
        }

        @Override
        public void setFilterParameter(FilterParameter filterParameter) {
            this.filterParameter = filterParameter;
        }

        @Override
        public void setListFields(List<ListField> listFields) {
            this.listFields = listFields;
        }

        @Override
        public void setNeedKeyFields(boolean needKeyFields) {
            this.needKeyFields = needKeyFields;
        }

        @Override
        public ListUserOption getListUserOption() {
            return listUserOption;
        }

        // [单据主键, 分录主键]
        @Override
        public List<ListField> getPKFields() {
            List<ListField> pks = new ArrayList<>();
            pks.add(new ListField("id", "id", entityType.getPrimaryKey()));
            EntryType entry = entryOf(fields());
            if (entry != null) {
                pks.add(new ListField(entry.getName() + ".id", entry.getName() + ".id", entry.getPrimaryKey()));
            }
            return pks;
        }

        @Override
        public List<ListField> getVisibleSelectFieldList() {
            List<ListField> fields = new ArrayList<>(fields());
            if (needKeyFields) {
                fields.addAll(getPKFields());
            }
            return fields;
        }

        @Override
        public boolean isCustomListDataProvider() {
            return false;
        }

        @Override
        public FilterParameter getFilterParameter() {
            return filterParameter != null ? filterParameter : generalFilterParameter();
        }
    }
}
