// Stand-in for the HR module kd.hr.impt: parameters and running state of one level of ExportTplDataConverter.convert.
package kd.hr.impt.business.template;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.permission.api.FieldControlRule;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;

public class ExportTplDataConvertParam {
    private final DynamicObject[] datas;
    private final ExportDataWriterFormat dataWriterFormat;
    private final ExportSheetStyle styles;
    private final DynamicObject templateData;
    private final Map<Long, FieldControlRule> fieldControlRules;
    private final String mainOrg;
    private final boolean fillParentDta;
    private Map<Integer, Map<Integer, Map<String, Object>>> existRowDataMap = new HashMap<>();
    private Map<Integer, Map<String, Object>> parentRowData;
    private Map<String, String> tplHRVirtualFields;
    private DynamicObject hrVirtualFieldRegister;
    private SensitiveArgs sensitiveArgs;
    private Object lastPkId;
    private int currentIndex;
    private int batchBaseIndex;
    private int parentBillColSize;
    private boolean entityData;

    public ExportTplDataConvertParam(DynamicObject[] datas, ExportDataWriterFormat dataWriterFormat, ExportSheetStyle styles,
                                     DynamicObject templateData, Map<Long, FieldControlRule> fieldControlRules, String mainOrg,
                                     boolean fillParentDta) {
        this.datas = datas;
        this.dataWriterFormat = dataWriterFormat;
        this.styles = styles;
        this.templateData = templateData;
        this.fieldControlRules = fieldControlRules;
        this.mainOrg = mainOrg;
        this.fillParentDta = fillParentDta;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public ExportDataWriterFormat getDataWriterFormat() {
        return dataWriterFormat;
    }

    public ExportSheetStyle getStyles() {
        return styles;
    }

    public DynamicObject getTemplateData() {
        return templateData;
    }

    public Map<Long, FieldControlRule> getFieldControlRules() {
        return fieldControlRules;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public boolean isFillParentDta() {
        return fillParentDta;
    }

    public Map<Integer, Map<Integer, Map<String, Object>>> getExistRowDataMap() {
        return existRowDataMap;
    }

    public void setExistRowDataMap(Map<Integer, Map<Integer, Map<String, Object>>> existRowDataMap) {
        this.existRowDataMap = existRowDataMap;
    }

    public Map<Integer, Map<String, Object>> getParentRowData() {
        return parentRowData;
    }

    public void setParentRowData(Map<Integer, Map<String, Object>> parentRowData) {
        this.parentRowData = parentRowData;
    }

    public Map<String, String> getTplHRVirtualFields() {
        return tplHRVirtualFields;
    }

    public void setTplHRVirtualFields(Map<String, String> tplHRVirtualFields) {
        this.tplHRVirtualFields = tplHRVirtualFields;
    }

    public DynamicObject getHrVirtualFieldRegister() {
        return hrVirtualFieldRegister;
    }

    public void setHrVirtualFieldRegister(DynamicObject hrVirtualFieldRegister) {
        this.hrVirtualFieldRegister = hrVirtualFieldRegister;
    }

    public SensitiveArgs getSensitiveArgs() {
        return sensitiveArgs;
    }

    public void setSensitiveArgs(SensitiveArgs sensitiveArgs) {
        this.sensitiveArgs = sensitiveArgs;
    }

    public Object getLastPkId() {
        return lastPkId;
    }

    public void setLastPkId(Object lastPkId) {
        this.lastPkId = lastPkId;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getBatchBaseIndex() {
        return batchBaseIndex;
    }

    public void setBatchBaseIndex(int batchBaseIndex) {
        this.batchBaseIndex = batchBaseIndex;
    }

    public int getParentBillColSize() {
        return parentBillColSize;
    }

    public void setParentBillColSize(int parentBillColSize) {
        this.parentBillColSize = parentBillColSize;
    }

    public boolean isEntityData() {
        return entityData;
    }

    public void setEntityData(boolean entityData) {
        this.entityData = entityData;
    }
}
