// Stand-in for the host platform (kd.bos): check box field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
