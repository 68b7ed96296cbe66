// Stand-in for the host platform (kd.bos): large text field (the text itself is kept in "<key>_tag").
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
