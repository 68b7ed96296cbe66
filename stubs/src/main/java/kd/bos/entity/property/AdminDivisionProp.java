// Stand-in for the host platform (kd.bos): administrative division field (a String holding the division id).
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {
}
