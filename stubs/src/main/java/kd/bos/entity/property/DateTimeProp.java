// Stand-in for the host platform (kd.bos): date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}
