// Stand-in for the host platform (kd.bos): plain text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
