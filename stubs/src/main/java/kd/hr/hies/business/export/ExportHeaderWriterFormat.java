// Stand-in for the HR module kd.hr.hies: header layout of one entity of a template sheet (field keys, first column, entries).
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.List;

public class ExportHeaderWriterFormat {
    private final List<String> fields = new ArrayList<>();
    private final List<ExportHeaderWriterFormat> next = new ArrayList<>();
    private int startColNumber;

    public List<String> getFields() {
        return fields;
    }

    public List<ExportHeaderWriterFormat> getNext() {
        return next;
    }

    public int getStartColNumber() {
        return startColNumber;
    }

    public void setStartColNumber(int startColNumber) {
        this.startColNumber = startColNumber;
    }
}
