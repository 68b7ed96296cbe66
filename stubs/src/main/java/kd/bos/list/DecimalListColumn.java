// Stand-in for the host platform (kd.bos): list column of a decimal field.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.container.Container;

public class DecimalListColumn extends ListColumn {

    public DecimalListColumn(Container parent, String listFieldKey, LocaleString caption, int seq, IDataEntityProperty srcFieldProp) {
        super(parent, listFieldKey, caption, seq, srcFieldProp);
    }

    public boolean isZeroShow() {
        return getSrcFieldProp() instanceof FieldProp && ((FieldProp) getSrcFieldProp()).isZeroShow();
    }
}
