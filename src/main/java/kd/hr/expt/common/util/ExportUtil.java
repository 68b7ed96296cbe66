/*
 * Helpers for the export flow's list and form handling. They copy a bill list with its own list
 * model, check whether any involved entity has a field-group encryption configuration, and open
 * the export-progress or encryption-password form as a modal form shown from the parent page. Both
 * form helpers fill the new form's custom parameters, copy permission keys from the parent page
 * cache through putPermissionInfo, show the form on the parent view and then call sendFormAction
 * on the current view with that parent. The remaining methods update an export task record and
 * read a person id through a registered field path.
 */
package kd.hr.expt.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.hr.expt.common.dto.TplInfo;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.business.TemplateServiceHelper;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.common.util.MetaMenuUtil;

import org.apache.commons.lang3.StringUtils;

public class ExportUtil {

    public static final String FORMID_EXPORTDATA_PROGRESS = "hies_exportdataprogress";

    private static final String PAGE_HIES_ENTITYENCRYPTCONF = "hies_entityencryptconf";
    private static final String PAGE_HIES_ENTITYENCRYPTPWDCONF = "hies_entityencryptpwdconf";
    private static final String EXPORT_PARAMETER = "ExportParameter";
    private static final String CUSTPARAM_ENTITY_PWD = "pwdport";


    /**
     * Clones the list, then replaces the clone's listModel field with the result of calling the
     * clone's own createListModel reflectively, so the copy does not keep the list model it got
     * from clone. getDeclaredField and getDeclaredMethod search only the runtime class itself. A
     * BillList subclass that does not redeclare both members therefore makes these lookups throw
     * NoSuchFieldException or NoSuchMethodException to the caller.
     */
    public static BillList cloneBillList(BillList source) throws Throwable {
        BillList clone = (BillList) source.clone();
        Field field = clone.getClass().getDeclaredField("listModel");
        ReflectionUtils.makeAccessible(field);
        Method method = clone.getClass().getDeclaredMethod("createListModel");
        ReflectionUtils.makeAccessible(method);
        Object listModel = method.invoke(clone);
        field.set(clone, listModel);
        return clone;
    }


    /**
     * 判断是否为字段组加密
     * 1.如果没有选择导出模板，判断子实体是否有配置字段组加密
     * 2.如果选择导出模板，直接判断相关实体是否有配置字段组加密
     */
    public static boolean isEntityEncrypt(String entityNumber, Long tplPkId) {
        // Without a template, the check covers the entity's own structure. A query-list model is
        // matched by the entities it queries, and any other model by all entity numbers found
        // under it.
        if (ObjectUtils.isEmpty(tplPkId)) {
            // 获取模型元数据
            String modelType = MetaMenuUtil.getModelType(entityNumber);
            if ("QueryListModel".equals(modelType)) {
                Set<String> queryEntityNumbers = MetaMenuUtil.getQueryEntityNumbers(entityNumber);
                return ORM.create().exists(PAGE_HIES_ENTITYENCRYPTCONF, new QFilter[]{new QFilter("entity", "in", queryEntityNumbers)});
            }
            // 获取所有子实体元数据
            return ORM.create().exists(PAGE_HIES_ENTITYENCRYPTCONF, new QFilter[]{new QFilter("entity", "in", MetaMenuUtil.getAllEntityNumber(entityNumber))});
        }
        // 获取导出模板关联实体
        Set<String> relationEntitys = TemplateServiceHelper.getRelationEntitys(tplPkId);
        // 相关实体集合添加主实体
        relationEntitys.add(entityNumber);
        // 获取所有子实体
        return ORM.create().exists(PAGE_HIES_ENTITYENCRYPTCONF, new QFilter[]{new QFilter("entity", "in", MetaMenuUtil.getAllEntityNumber(relationEntitys))});
    }

    public static void showProgressForm(TplInfo tplInfo, IFormView curView, String extParam, String entityNumber) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_EXPORTDATA_PROGRESS);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = showParameter.getCustomParams();
        FormShowParameter curPageParameter = curView.getFormShowParameter();
        // The 14-character timestamp loses its four year digits through substring(4), so the name
        // ends in ten digits for month, day, hour, minute and second.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        long templateId = tplInfo.getTplPkId();
        String excelName;
        // Only a chosen template adds tplpkid. Without one, the name is built from the current
        // page's entityname parameter instead of the template name.
        if (templateId == -1l) {//-1代表不选模板
            excelName = String.format(ResManager.loadKDString("导出列表_%1$s_%2$s", HiesExportRes.ExportUtil_1.resId(), "hrmp-hies-export"), curPageParameter.getCustomParam("entityname"), timestamp.substring(4));
        } else {
            excelName = String.format(ResManager.loadKDString("导出数据_%1$s_%2$s", HiesExportRes.ExportUtil_2.resId(), "hrmp-hies-export"), tplInfo.getTplName(), timestamp.substring(4));
            customParams.put("tplpkid", String.valueOf(templateId));
        }
        //文件名改变
        excelName = excelName.replace(" ", "_").replace("/", "_");
        // Spaces and slashes were just replaced by underscores, so a template named A B/C appears
        // in the file name as A_B_C.
        customParams.put("exportFileName", excelName);
        customParams.put(CUSTPARAM_ENTITY_PWD, tplInfo.getEntityPwd());
        customParams.put("extParam", extParam);
        // isCurrentList is true unless the current page cache holds exactly the string false, so a
        // missing entry also gives true.
        showParameter.setCustomParam("isCurrentList", !("false".equals(curView.getPageCache().get("isCurrentList"))));
        // The parent view is fetched without plugins and supplies both the permission keys and the
        // view that shows the progress form.
        IFormView parentView = curView.getViewNoPlugin(curView.getFormShowParameter().getParentPageId());
        putPermissionInfo(showParameter, parentView.getPageCache());
        // The current page's parameters are copied after the explicit entries, so one with the
        // same key, such as extParam, replaces the value set above. formId is put afterwards, so
        // it is always entityNumber.
        customParams.putAll(curPageParameter.getCustomParams());
        customParams.put("formId", entityNumber);
        parentView.showForm(showParameter);
        curView.sendFormAction(parentView);
    }

    /**
     * Opens the encryption-password form with the same parent-view, permission and parameter
     * handling as showProgressForm. It passes the whole TplInfo and extParam and builds no file
     * name.
     */
    public static void showEntityPwdForm(TplInfo tplInfo, IFormView curView, String extParam, String entityNumber) {
        //字段加密密码弹框
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(PAGE_HIES_ENTITYENCRYPTPWDCONF);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //把内容传入进去
        showParameter.setCustomParam("tplInfo", tplInfo);
        showParameter.setCustomParam("extParam", extParam);
        showParameter.setCustomParam("isCurrentList", !("false".equals(curView.getPageCache().get("isCurrentList"))));
        IFormView parentView = curView.getViewNoPlugin(curView.getFormShowParameter().getParentPageId());
        putPermissionInfo(showParameter, parentView.getPageCache());
        // Current-page parameters overwrite same-named keys set above, except formId, which is set
        // last.
        showParameter.getCustomParams().putAll(curView.getFormShowParameter().getCustomParams());
        showParameter.getCustomParams().put("formId", entityNumber);
        parentView.showForm(showParameter);
        curView.sendFormAction(parentView);
    }

    /**
     * Copies ten permission-related keys from the parent page cache into the new form's custom
     * parameters, whatever value each key holds there.
     */
    public static void putPermissionInfo(FormShowParameter showParameter, IPageCache parentPageCache) {
        showParameter.setCustomParam("BillTypeId", parentPageCache.get("BillTypeId"));
        showParameter.setCustomParam("ServiceAppId", parentPageCache.get("ServiceAppId"));
        showParameter.setCustomParam("CheckRightAppId", parentPageCache.get("CheckRightAppId"));
        showParameter.setCustomParam("BillFormId", parentPageCache.get("BillFormId"));
        showParameter.setCustomParam("ListName", parentPageCache.get("ListName"));
        showParameter.setCustomParam("OperateKey", parentPageCache.get("OperateKey"));
        showParameter.setCustomParam("PermissionItemId", parentPageCache.get("PermissionItemId"));
        showParameter.setCustomParam("RealPermissionEntityId", parentPageCache.get("RealPermissionEntityId"));
        showParameter.setCustomParam("MainOrgIds", parentPageCache.get("MainOrgIds"));
        showParameter.setCustomParam("OperateName", parentPageCache.get("OperateName"));
    }

    /**
     * Sends TaskInfoHelper.doUpdate a TaskInfo carrying only the task id, schedule status and ext
     * parameter.
     */
    public static void updateRejectExportTask(Long taskPkid, String scheduleStatus, String extparam) {
        TaskInfo info = new TaskInfo();
        info.setId(taskPkid);
        info.setSchedulestatus(scheduleStatus);
        info.setExtparam(extparam);
        TaskInfoHelper.doUpdate(info);
    }

    public static Object getDynamicObjectHrPersonId(DynamicObject dy, DynamicObject hrVirtualFieldRegister) {
        String persionField = "";
        DynamicObjectCollection entryentity = hrVirtualFieldRegister.getDynamicObjectCollection("entryentity");
        // Each entry overwrites persionField, so only the last entry's leftalias is used.
        for (DynamicObject item : entryentity) {
            persionField = item.getString("leftalias");
        }
        //取最后一个分录的人员字段路径，去掉末级属性后获取人员id
        persionField = StringUtils.substring(persionField, 0, persionField.lastIndexOf("."));
        // For a leftalias of a.b.c, the cut keeps a.b, so the value returned is the object's
        // a.b.id.
        return dy.get(persionField + ".id");
    }
}
