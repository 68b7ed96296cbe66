// Stand-in for the host platform (kd.bos): template-text column.
package kd.bos.list;

public class TemplateTextListColumn extends ListColumn {
}
