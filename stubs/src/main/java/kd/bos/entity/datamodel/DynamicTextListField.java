// Stand-in for the host platform (kd.bos): list field of a dynamic-text column ("{field}" placeholders).
package kd.bos.entity.datamodel;

public class DynamicTextListField extends ListField {
    private final String formatExpression;

    public DynamicTextListField(String key, String formatExpression) {
        super(key);
        this.formatExpression = formatExpression;
    }

    public String getFormatExpression() {
        return formatExpression;
    }
}
