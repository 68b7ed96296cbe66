// Stand-in for the HR module kd.hr.hies: fields (by column) of one entity of a template sheet; entries in getNext().
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportDataWriterFormat {
    private final Map<String, Map<String, Object>> fields = new LinkedHashMap<>();
    private final List<ExportDataWriterFormat> next = new ArrayList<>();
    private String enityName;
    private String mainEntityName;
    private boolean mainEntity;
    private boolean entryentity;

    public Map<String, Map<String, Object>> getFields() {
        return fields;
    }

    public List<ExportDataWriterFormat> getNext() {
        return next;
    }

    public String getEnityName() {
        return enityName;
    }

    public void setEnityName(String enityName) {
        this.enityName = enityName;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public void setMainEntityName(String mainEntityName) {
        this.mainEntityName = mainEntityName;
    }

    public boolean isMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(boolean mainEntity) {
        this.mainEntity = mainEntity;
    }

    public boolean isEntryentity() {
        return entryentity;
    }

    public void setEntryentity(boolean entryentity) {
        this.entryentity = entryentity;
    }
}
