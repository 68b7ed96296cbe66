// Stand-in for the host platform (kd.bos): voucher-number column.
package kd.bos.list;

public class VoucherNoListColumn extends ListColumn {
}
