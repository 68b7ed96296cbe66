// Stand-in for the host platform (kd.bos): what an import/export right check is asked about.
package kd.bos.form.dto;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;

public class ImportPermissionParam {
    private String bizAppId;
    private List<Long> mainOrgIds;
    private String realEntityId;
    private String currentEntityId;
    private String operateName;
    private String permissionItemId;
    private OperationResult result;

    public String getBizAppId() {
        return bizAppId;
    }

    public List<Long> getMainOrgIds() {
        return mainOrgIds;
    }

    public String getRealEntityId() {
        return realEntityId;
    }

    public String getCurrentEntityId() {
        return currentEntityId;
    }

    public String getOperateName() {
        return operateName;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public OperationResult getResult() {
        return result;
    }

    public static class Buidler {
        private final ImportPermissionParam param = new ImportPermissionParam();

        public Buidler setBizAppId(String v) {
            param.bizAppId = v;
            return this;
        }

        public Buidler setMainOrgIds(List<Long> v) {
            param.mainOrgIds = v;
            return this;
        }

        public Buidler setRealEntityId(String v) {
            param.realEntityId = v;
            return this;
        }

        public Buidler setCurrentEntityId(String v) {
            param.currentEntityId = v;
            return this;
        }

        public Buidler setOperateName(String v) {
            param.operateName = v;
            return this;
        }

        public Buidler setPermissionItemId(String v) {
            param.permissionItemId = v;
            return this;
        }

        public Buidler setResult(OperationResult v) {
            param.result = v;
            return this;
        }

        public ImportPermissionParam build() {
            return param;
        }
    }
}
