// Stand-in for the host platform (kd.bos): a field of a list query: its key, the row path it reads, the entity field.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.AmountColumnDesc;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.BooleanColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.list.column.DateTimeColumnDesc;
import kd.bos.entity.list.column.DecimalColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.list.column.TimeColumnDesc;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TimeProp;

public class ListField {
    private final String key;
    private final String fieldName;
    private IDataEntityProperty srcFieldProp;

    public ListField(String key) {
        this(key, key, null);
    }

    // stand-in: the list page builds its fields (key, row path, entity field)
    public ListField(String key, String fieldName, IDataEntityProperty srcFieldProp) {
        this.key = key;
        this.fieldName = fieldName;
        this.srcFieldProp = srcFieldProp;
    }

    public String getKey() {
        return key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty prop) {
        srcFieldProp = prop;
    }

    public boolean isSeq() {
        return "fseq".equals(key);
    }

    // 列表行按字段标识存值；基础资料列 "<字段>.<属性>" 读行上的引用对象，再按其属性格式化
    public AbstractColumnDesc getColumnDesc(DynamicObjectType rowType, String mainOrg, boolean specialFormat) {
        int dot = key.lastIndexOf('.');
        if (srcFieldProp instanceof BasedataProp && dot > 0) {
            String root = key.substring(0, dot);
            String sub = key.substring(dot + 1);
            DynamicObjectType baseType = ((BasedataProp) srcFieldProp).getDynamicComplexPropertyType();
            IDataEntityProperty subProp = baseType == null ? null : baseType.getProperty(sub);
            return new BaseDataColumnDesc(root, rowType.getProperty(root), columnDesc(sub, subProp));
        }
        return columnDesc(key, srcFieldProp);
    }

    private static AbstractColumnDesc columnDesc(String path, IDataEntityProperty p) {
        if (p instanceof AmountProp) {
            return new AmountColumnDesc(path, p);
        } else if (p instanceof DecimalProp) {
            return new DecimalColumnDesc(path, p);
        } else if (p instanceof TimeProp) {
            return new TimeColumnDesc(path, p);
        } else if (p instanceof DateTimeProp) {
            return new DateTimeColumnDesc(path, p);
        } else if (p instanceof ComboProp) {
            return new ComboColumnDesc(path, p);
        } else if (p instanceof BooleanProp) {
            return new BooleanColumnDesc(path, p);
        }
        return p == null ? new ColumnDesc(path, null) : new TextColumnDesc(path, p);
    }
}
