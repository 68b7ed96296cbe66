// Stand-in for the host platform (kd.bos): the shown values of one list row, by list field key.
package kd.bos.entity.list;

import java.util.HashMap;

public class FormatRowData extends HashMap<String, FormatFieldData> {
}
