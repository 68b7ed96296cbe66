// Stand-in for the host platform (kd.bos): function rights for import/export, answered from the grants recorded per user.
package kd.bos.form.mservice;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.dto.ImportPermissionParam;

public class ImportPermissionService {
    private static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();

    // stand-in: the example/tests grant a user a permission item on a form (entity)
    public static void grant(long userId, String formId, String permItem) {
        GRANTS.add(userId + "|" + formId + "|" + permItem);
    }

    public boolean validatePermission(ImportPermissionParam param) {
        long userId = RequestContext.getOrCreate().getCurrUserId();
        String formId = param.getRealEntityId() == null || param.getRealEntityId().isEmpty() ? param.getCurrentEntityId() : param.getRealEntityId();
        if (GRANTS.contains(userId + "|" + formId + "|" + param.getPermissionItemId())) {
            return true;
        }
        if (param.getResult() != null) {
            param.getResult().setSuccess(false);
            param.getResult().setMessage(String.format("无“%s”的“%s”权限，请联系管理员。", formId, param.getOperateName() == null ? param.getPermissionItemId() : param.getOperateName()));
        }
        return false;
    }

    public void doFailCheckRight(IFormView view, OperationResult result) {
        if (!result.isSuccess()) {
            view.showErrorNotification(result.getMessage());
        }
    }
}
