// Stand-in for the host platform (kd.bos): multi-language text field (values are LocaleString).
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
