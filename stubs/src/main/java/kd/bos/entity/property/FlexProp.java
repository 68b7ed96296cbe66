// Stand-in for the host platform (kd.bos): flex field.
package kd.bos.entity.property;

public class FlexProp extends FieldProp {
}
