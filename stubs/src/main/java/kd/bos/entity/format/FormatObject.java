// Stand-in for the host platform (kd.bos): a user's number/date format settings (opaque here: the list formats with the field's own settings).
package kd.bos.entity.format;

public class FormatObject {
}
