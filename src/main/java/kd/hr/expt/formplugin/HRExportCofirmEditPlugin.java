/*
 * A confirmation dialog for an export. When it is created, it sends the caller's custom parameters
 * to the export service's runConfirmPlugin. It caches the returned extParam, formId and
 * queryEntityId in the page cache and shows the returned message. When OK is clicked, it checks
 * revoked rights and permission first. It then either starts the export with an empty template, or
 * queries templates and opens one directly or opens a picker on the parent view, and finally
 * closes itself. The cached values are written in afterCreateNewData and read by every later step,
 * so that method must run before the click.
 */
package kd.hr.expt.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.svc.util.permission.datarule.DataRulePermissionUtil;
import kd.hr.expt.common.dto.TplInfo;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.common.util.ExportUtil;
import kd.hr.expt.mservice.api.IExportService;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hies.business.TemplateApplyScopeServiceHelper;
import kd.hr.hies.business.TemplateServiceHelper;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.enu.OprCategory;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 导出确认
 */
public class HRExportCofirmEditPlugin extends AbstractFormPlugin {
    /**
     * Used by checkPermission both to validate the permission and to report a failed check on this
     * view.
     */
    private final ImportPermissionService importPermissionService = new ImportPermissionService();
    /**
     * Key of the OK button, registered in initialize and matched in click.
     */
    private static final String BTN_OK = "btnok";
    /**
     * Key under which the message pattern is read from the show parameter and sent to the service.
     */
    private static final String CONTENT = "content";
    private static final String DISPLAY_NAME = "displayName";

    @Override
    public void initialize() {
        // Without this registration, click never receives events from the OK button.
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        String content = (String) parameter.getCustomParam(CONTENT);
        String displayName = (String) parameter.getCustomParam(DISPLAY_NAME);
        Map<String, Object> mapParam = new HashMap<>(2);
        mapParam.put(CONTENT, content);
        mapParam.put(DISPLAY_NAME, displayName);
        // The parent page id is sent as pageId, together with the caller's plugin lists and
        // formId.
        mapParam.put("pageId", parameter.getParentPageId());
        mapParam.put("opPlugins", parameter.getCustomParam("opPlugins"));
        mapParam.put("listPlugins", parameter.getCustomParam("listPlugins"));
        mapParam.put("formId", parameter.getCustomParam("formId"));
        // The app id that the dispatch is routed to is derived from this form's service app id.
        String routeAppId = MethodUtil.getRouteAppId(this.getView().getFormShowParameter().getServiceAppId());
        // The result's data map is expected to carry content, displayName, extParam, formId and
        // queryEntityId.
        Result result = (Result) DispatchServiceHelper.invokeService("kd.hr.expt.servicehelper", routeAppId, IExportService.class.getSimpleName(), "runConfirmPlugin",
                new Object[]{mapParam});
        // On failure nothing is cached, so getEntityNumber and getQueryEntityId later fall back to
        // the show-parameter values.
        if (!result.isSuccess()) {
            this.getView().showErrorNotification(result.getMsg());
            return;
        }
        Map<String, String> data = (Map) result.getData();
        this.getPageCache().put("extParam", data.get("extParam"));
        this.getPageCache().put("formId", data.get("formId"));
        this.getPageCache().put("queryEntityId", data.get("queryEntityId"));
        // Defaults to true and is switched to false below when the service points at a different
        // entity.
        this.getPageCache().put("isCurrentList", "true");
        String formId = data.get("formId");
        String queryEntityId = data.get("queryEntityId");
        // Because && binds tighter than ||, the list counts as not current when the service
        // returns a non-empty formId that differs from the caller's, or a non-empty queryEntityId
        // that differs from the caller's. Example: caller formId "a", returned "b" gives false.
        if (StringUtils.isNotEmpty(formId) && !parameter.getCustomParam("formId").equals(formId)
                || StringUtils.isNotEmpty(queryEntityId) && !queryEntityId.equals(parameter.getCustomParam("queryEntityId"))) {
            this.getPageCache().put("isCurrentList", "false");
        }
        // Content is a format pattern and displayName fills its placeholder. For example, "Export
        // %s?" with "Staff" becomes "Export Staff?".
        String showMsg = String.format(data.get("content"), data.get("displayName"));
        Label messageLabel = this.getControl("message");
        messageLabel.setText(showMsg);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            // notPassPermission shows its own error, so a failed check just stops here and the
            // dialog stays open.
            if (notPassPermission()) {
                return;
            }
            doExport();
        }
    }

    private void doExport() {
        IFormView view = this.getView();
        FormShowParameter parameter = view.getFormShowParameter();
        // The caller's formId is stored as oprFormId on this view's show parameter before any
        // follow-up form opens.
        parameter.setCustomParam("oprFormId", parameter.getCustomParam("formId"));
        String entityNumber = this.getEntityNumber();
        // The "Tpl" mode goes through template selection. Any other mode exports with an empty
        // TplInfo.
        if ("Tpl".equals(parameter.getCustomParam("exportModle"))) {
            this.showSelectTemplate(entityNumber);
        } else {
            TplInfo tplInfo = new TplInfo();
            // A null template id means encryption is checked for the entity alone.
            boolean isEntityEncrypt = ExportUtil.isEntityEncrypt(entityNumber, null);
            String extParam = this.getPageCache().get("extParam");
            // An encrypted entity shows the password form first; otherwise the progress form opens
            // at once.
            if (isEntityEncrypt) {
                ExportUtil.showEntityPwdForm(tplInfo, view, extParam, entityNumber);
            } else {
                ExportUtil.showProgressForm(tplInfo, view, extParam, entityNumber);
            }
        }
        // In Tpl mode, showSelectTemplate may already have closed the view on its direct-export
        // paths.
        view.close();
    }

    /**
     * 查询模板
     * @param entityNumber
     * @return 模板列表及是否全为删除类型模板
     */
    private Pair<List<TplInfo>, Boolean> queryTmpls(String entityNumber) {
        // Restricts the results to templates whose apply scope includes the current user.
        QFilter currentUserRightTpt = TemplateApplyScopeServiceHelper.getCurrentUserTemplate();
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("entity.number", "=", entityNumber));
        filters.add(new QFilter("tmpltype", "=", this.tplType()));
        filters.add(currentUserRightTpt);
        // Accepts only normal or external sources, or an empty source.
        filters.add(new QFilter("source", "in", Arrays.asList("normal", "external", "")));
        filters.add(HRQFilterHelper.buildEnable());
        // 加上数据权限条件
        IFormView parentView = this.getParentView();
        // The app id for the data rule on hies_diaetplconf comes from the parent page's
        // CheckRightAppId entry.
        String appId = parentView.getPageCache().get("CheckRightAppId");
        QFilter dataRule = DataRulePermissionUtil.getDataRule(RequestContext.getOrCreate().getCurrUserId(), appId, "hies_diaetplconf");
        // A null data rule adds no restriction.
        if (dataRule != null) {
            filters.add(dataRule);
        }
        DynamicObjectCollection queryCollection = QueryServiceHelper.query("HRExportByTpl", "hies_diaetplconf",
                "id, name, importtype", filters.toArray(new QFilter[0]), "", -1);
        // This starts as true, so an empty result also reports true. A single template whose
        // importtype is not a delete type turns it false. For example, one delete template plus
        // one new template gives false.
        boolean isAllDelTpl = true;
        List<TplInfo> datas = new ArrayList<>();
        for (DynamicObject dynamicObject : queryCollection) {
            TplInfo tplInfo = new TplInfo();
            tplInfo.setTplPkId(dynamicObject.getLong("id"));
            tplInfo.setTplName(dynamicObject.getString("name"));
            datas.add(tplInfo);
            // 判断模板是否包含非删除模板 若有一个模板不是删除类型则不是全是删除类型的模板
            if (!OprCategory.isDelete(dynamicObject.getString("importtype"))) {
                isAllDelTpl = false;
            }
        }
        return Pair.of(datas, isAllDelTpl);
    }

    /**
     * The parent is looked up by parent page id without its plugins. It supplies the page cache
     * entries and hosts the picker.
     */
    private IFormView getParentView() {
        return this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
    }

    /**
     * The same tmpltype custom parameter filters the query, looks up the full template and is
     * passed on to the picker.
     */
    private String tplType() {
        return (String) this.getView().getFormShowParameter().getCustomParam("tmpltype");
    }

    private void showSelectTemplate(String entityNumber) {
        IPageCache parentPageCache = this.getParentView().getPageCache();
        String extParam = this.getPageCache().get("extParam");
        Pair<List<TplInfo>, Boolean> tplListBooleanPair = queryTmpls(entityNumber);
        List<TplInfo> templates = tplListBooleanPair.getLeft();
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(2);
        // With templates found: when all are delete types, show the picker; when there is exactly
        // one other template, export directly; otherwise show the picker. With none found, export
        // with the full template if it exists, else show an empty picker.
        if (CollectionUtils.isNotEmpty(templates)) {
            List<Long> templateIds = templates.stream().map(TplInfo::getTplPkId).collect(Collectors.toList());
            // 如果全是删除操作类型的模板则追加一个全量模板
            if (Boolean.TRUE.equals(tplListBooleanPair.getRight())) {
                DynamicObject dynObj = TemplateServiceHelper.getFullTemplate(entityNumber, "", tplType());
                // When no full template exists, the picker still lists only the delete templates.
                if (!ObjectUtils.isEmpty(dynObj)) {
                    templateIds.add(dynObj.getLong("id"));
                }
                qFilters.add(new QFilter("id", "in", templateIds));
            } else {
                // 如果个数是1则直接进入
                if (templateIds.size() <= 1) {
                    IFormView view = this.getView();
                    TplInfo tplInfo = templates.get(0);
                    boolean isEntityEncrypt = ExportUtil.isEntityEncrypt(this.getEntityNumber(), tplInfo.getTplPkId());
                    if (isEntityEncrypt) {
                        ExportUtil.showEntityPwdForm(tplInfo, view, extParam, this.getEntityNumber());
                    } else {
                        ExportUtil.showProgressForm(tplInfo, view, extParam, this.getEntityNumber());
                    }
                    // Closing and returning here skips the picker; doExport then calls close on
                    // the view again.
                    view.close();
                    return;
                }
                qFilters.add(new QFilter("id", "in", templateIds));
                qFilters.add(new QFilter("tmpltype", "=", this.tplType()));
            }
        } else {
            // With no matching template, the export falls back to the entity's full template under
            // a localized caption.
            DynamicObject dynObj = TemplateServiceHelper.getFullTemplate(entityNumber, "", tplType());
            if (!ObjectUtils.isEmpty(dynObj)) {
                String resFullTemplate = ResManager.loadKDString("全量模板", HiesExportRes.ExptTplSelectPlugin_5.resId(), "hrmp-hies-export");
                IFormView view = this.getView();
                TplInfo tplInfo = new TplInfo();
                tplInfo.setTplPkId(dynObj.getLong("id"));
                tplInfo.setTplName(resFullTemplate);
                boolean isEntityEncrypt = ExportUtil.isEntityEncrypt(this.getEntityNumber(), tplInfo.getTplPkId());
                if (isEntityEncrypt) {
                    ExportUtil.showEntityPwdForm(tplInfo, view, extParam, this.getEntityNumber());
                } else {
                    ExportUtil.showProgressForm(tplInfo, view, extParam, this.getEntityNumber());
                }
                view.close();
                return;
            }
            // "1 != 1" matches no rows, so the picker opens empty.
            qFilters.add(QFilter.of("1 != 1"));
        }
        FormView view = (FormView) this.getView();
        ListShowParameter showParameter = new ListShowParameter();
        // The OprCategory custom parameter chooses which of the two picker forms opens.
        if (OprCategory.isExportByExptpl((String) this.getView().getFormShowParameter().getCustomParam("OprCategory"))) {
            showParameter.setFormId("hies_expttplselectbyexpt");
        } else {
            showParameter.setFormId("hies_expttplselectbyimpt");
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(false);
        showParameter.setHasRight(true);
        // The picker opens as a lookup in which only one template can be chosen.
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        showParameter.setCustomParam("tmpltype", this.tplType());
        // Permission details are copied from the parent page cache onto the picker.
        ExportUtil.putPermissionInfo(showParameter, parentPageCache);
        // All of this dialog's custom parameters are copied in here. The setCustomParam calls that
        // follow then override extParam, formId, isCurrentList and queryEntityId with the cached
        // values.
        showParameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        showParameter.setCustomParam("extParam", extParam);
        showParameter.setCustomParam("formId", this.getEntityNumber());
        // Stored as a Boolean that is true unless the cache holds exactly "false". A missing
        // entry, as after a failed service call, gives true.
        showParameter.setCustomParam("isCurrentList", !"false".equals(this.getPageCache().get("isCurrentList")));
        showParameter.setCustomParam("queryEntityId", this.getQueryEntityId());
        IFormView parentView = this.getParentView();
        // The picker opens from the parent because doExport closes this dialog right after.
        // sendFormAction then passes the parent's action along through this view.
        parentView.showForm(showParameter);
        view.sendFormAction(parentView);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        // Only delegates to the base class; no extra handling on close.
        super.beforeClosed(beforeClosedEvent);
    }

    /**
     * The parameters come from the parent page cache. MainOrgIds is parsed as a JSON array of
     * Long, or becomes an empty list when it is blank. A failed check reports its result through
     * doFailCheckRight and returns false.
     */
    private boolean checkPermission() {
        OperationResult result = new OperationResult();
        IFormView view = this.getView();
        IPageCache pageCache = this.getParentView().getPageCache();
        String orgIdsStr = pageCache.get("MainOrgIds");

        ImportPermissionParam.Buidler importPermissionParamBuidler = new ImportPermissionParam.Buidler()
                .setBizAppId(pageCache.get("CheckRightAppId"))
                .setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ? JSONObject.parseArray(orgIdsStr, Long.class) : new ArrayList<>(0))
                .setRealEntityId(pageCache.get("RealPermissionEntityId"))
                .setCurrentEntityId(pageCache.get("BillFormId"))
                .setOperateName(pageCache.get("OperateName"))
                .setPermissionItemId(pageCache.get("PermissionItemId"))
                .setResult(result);

        if (!importPermissionService.validatePermission(importPermissionParamBuidler.build())) {
            this.importPermissionService.doFailCheckRight(view, result);
            return false;
        }
        return true;
    }

    /**
     * A revoked data right is checked before a revoked function right. Either throws
     * KDBizException, which is shown as an error. The permission check runs only if both pass.
     * Returning true means the export must not continue.
     */
    private boolean notPassPermission() {
        try {
            this.handleCancelDataRight();
            this.handleCancelRight();
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            return true;
        }
        return !this.checkPermission();
    }

    private void handleCancelRight() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A cancel-right value of 0 means the function right is still in force.
        if (formShowParameter.getCancelRight() == 0) {
            return;
        }
        FormConfig config = formShowParameter.getFormConfig();
        // The form's localized caption is inserted into the error message.
        String formName = config.getCaption().getLocaleValue();
        throw new KDBizException(String.format(ResManager.loadKDString("对不起，您的%1$s功能权限已发生变更，无法继续操作，请重新打开页面。", HiesExportRes.HRExportPlugin_1.resId(), "hrmp-hies-export"), formName));
    }

    private void handleCancelDataRight() {
        if (!this.getView().getFormShowParameter().isCancelDataRight()) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", HiesExportRes.HRExportPlugin_2.resId(), "hrmp-hies-export"));
    }

    /**
     * 获取实体标识
     * @return {@link String}
     */
    private String getEntityNumber() {
        // The formId cached from the service takes priority; the show-parameter formId is used
        // when the cache is empty.
        String formId = this.getPageCache().get("formId");
        if (StringUtils.isEmpty(formId)) {
            formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
        }
        return formId;
    }

    private String getQueryEntityId() {
        // Resolved the same way as getEntityNumber: the cached value first, then the show
        // parameter.
        String queryEntityId = this.getPageCache().get("queryEntityId");
        if (StringUtils.isEmpty(queryEntityId)) {
            queryEntityId = (String) this.getView().getFormShowParameter().getCustomParam("queryEntityId");
        }
        return queryEntityId;
    }
}
