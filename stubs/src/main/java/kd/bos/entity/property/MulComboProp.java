// Stand-in for the host platform (kd.bos): multi-select combo field (values joined with ",").
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
