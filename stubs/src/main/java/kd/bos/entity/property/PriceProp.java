// Stand-in for the host platform (kd.bos): price field (precision from the currency).
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
