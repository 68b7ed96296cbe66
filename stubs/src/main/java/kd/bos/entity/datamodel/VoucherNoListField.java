// Stand-in for the host platform (kd.bos): list field of the voucher-number column.
package kd.bos.entity.datamodel;

public class VoucherNoListField extends ListField {

    public VoucherNoListField(String key) {
        super(key);
    }
}
