// Stand-in for the host platform (kd.bos): picture field.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
}
