// Stand-in for the host platform (kd.bos): amount field (precision from the currency).
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
