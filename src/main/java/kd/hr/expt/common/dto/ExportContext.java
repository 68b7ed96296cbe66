/*
 * Holds the shared state of one export run: template and system-parameter objects, export mode and
 * file settings, list and form view objects, user plugin instances, progress counters and stop
 * flags. Fields that hold platform runtime objects carry both skip annotations, so a copy rebuilt
 * from JSON keeps only the plain settings and sees those fields as null. These fields are the
 * request context, form view, entity types, filters, bill lists, template and parameter objects,
 * plugin list, pk id list and custom params. Progress uses two AtomicInteger counters and stop
 * requests use two volatile flags, so worker threads can update and read them without locks.
 * getBillListClone falls back to the original list when no clone is set.
 */
package kd.hr.expt.common.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.HRExportPlugin;

/**
 * @Description 导出线程上下文
 */
public class ExportContext {

    /**
     * Platform request context of the run; like every field with both annotations, it is left out
     * of JSON output.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private RequestContext rc;

    // 是否是任务恢复时产生的执行器
    private boolean isRecoveryTask = false;
    // 模板pkId
    private Long tplPkid;
    // 模板
    @JsonIgnore
    @JSONField(serialize = false)
    private DynamicObject tpl;
    // 系统参数设置
    @JsonIgnore
    @JSONField(serialize = false)
    private DynamicObject sysParam;
    // 导出类型：单据的当前页导出、当前页所有、强制把选中的所有单据都导出
    private String exportModle;
    /**
     * 导出文件的分页方式
     * 按单据/按模板
     */
    private String exportType;

    //是否是单据列表的当前列表
    private boolean isCurrentList = true;
    //是否单线程执行
    private boolean serialModel = false;
    //是否补充上级对应的字段
    private boolean isFillParent = false;
    /**
     * 导出文件的格式
     */
    private String fileType;
    // 导出的文件名
    private String fileName;
    // 导出的文件路径
    private String filePath;

    // 用户插件实例
    @JsonIgnore
    @JSONField(serialize = false)
    private List<HRExportPlugin> userPluginInstances = new LinkedList<>();

    // 当前导出日志
    private ExportLog exportLog;

// 过滤得出的所有单据
    @JsonIgnore
    @JSONField(serialize = false)
    private List<Object> allPkIds;

    /**
     * Free-form map with no skip annotation, so it is serialized with the context; nothing here
     * checks its keys or values.
     */
    private Map<String,Object> byListParam;

    // 标志导出头上是否存在（序号）字段
    private boolean existSeq;

    // 标志导出头上是否存在（分录序号）字段
    private boolean existFSeq;

    // 线程生成的数据包总数
    private AtomicInteger totalBillCount = new AtomicInteger(0);

    // 线程完成的数据包总数
    private volatile AtomicInteger finishedBillCount = new AtomicInteger(0);

    // 任务pkId
    private Long taskPkId;

    private String pwdport;

    private Map<String,Object> extOption;

    private String appId;

    @JsonIgnore
    @JSONField(serialize = false)
    private IFormView formView;

    // 页面标识
    private String pageId;

    /**
     * Plain String ids with no skip annotation, so they survive serialization while mainEntityType
     * and tplQueryEntityType below do not.
     */
    private String mainFormId;

    private String queryEntityId;

    @JsonIgnore
    @JSONField(serialize = false)
    private MainEntityType mainEntityType;
    // 模板查询实体
    @JsonIgnore
    @JSONField(serialize = false)
    private QueryEntityType tplQueryEntityType;

    /**
     * Platform QFilter array kept out of JSON output, so a rebuilt context has no filters here
     * until they are set again.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private QFilter[] listFilters;

    /**
     * Live list control, returned by getBillListClone whenever billListClone is null.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private BillList billList;

    /**
     * Optional copy of the list; while it is null every call to getBillListClone yields billList
     * instead.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private BillList billListClone;

    // hr组的动态参数
    private DynamicObject hrVirtualFieldRegister;

    // 模板动态字段
    private Map<String,DynamicObject> tplHRVirtualFields;
    // 查询到的模板字段的映射  保存的是 别名-含有别名的字段
    private Map<String, String> tplHRVirtualFieldAliasMap;

    // 控制用户是否有中止导出请求
    private volatile boolean userHasTerminator = false;

    // 控制系统是否有中止请求
    private volatile boolean sysTerminator = false;

    /**
     * ConcurrentHashMap with initial capacity 16, so puts from several threads are safe, but null
     * keys or values throw NullPointerException; it is excluded from JSON output.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private ConcurrentHashMap<String,Object> customParams = new ConcurrentHashMap<>(16);

    /**
     * Stored as a String rather than a number; this class does no parsing or range check on it.
     */
    private String cusQueryMaxThread;

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }

    public boolean isRecoveryTask() {
        return isRecoveryTask;
    }

    public void setRecoveryTask(boolean recoveryTask) {
        isRecoveryTask = recoveryTask;
    }

    public boolean isFillParent() {
        return isFillParent;
    }

    public void setFillParent(boolean fillParent) {
        isFillParent = fillParent;
    }

    public Long getTplPkid() {
        return tplPkid;
    }

    public void setTplPkid(Long tplPkid) {
        this.tplPkid = tplPkid;
    }

    public DynamicObject getTpl() {
        return tpl;
    }

    public void setTpl(DynamicObject tpl) {
        this.tpl = tpl;
    }

    public String getExportModle() {
        return exportModle;
    }

    public void setExportModle(String exportModle) {
        this.exportModle = exportModle;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Starts as an empty LinkedList; the getter returns the live list, so adding to the returned
     * list changes this context.
     */
    public List<HRExportPlugin> getUserPluginInstances() {
        return userPluginInstances;
    }

    public void setUserPluginInstances(List<HRExportPlugin> userPluginInstances) {
        this.userPluginInstances = userPluginInstances;
    }

    public ExportLog getExportLog() {
        return exportLog;
    }

    public void setExportLog(ExportLog exportLog) {
        this.exportLog = exportLog;
    }

    public List<Object> getAllPkIds() {
        return allPkIds;
    }

    public void setAllPkIds(List<Object> allPkIds) {
        this.allPkIds = allPkIds;
    }

    public Map<String, Object> getByListParam() {
        return byListParam;
    }

    public void setByListParam(Map<String, Object> byListParam) {
        this.byListParam = byListParam;
    }

    /**
     * Replaces the counter object, not its value: a thread that fetched the old AtomicInteger
     * through getFinishedBillCount keeps updating that old instance. The field is volatile, so the
     * new reference is visible to other threads once set.
     */
    public void setFinishedBillCount(AtomicInteger finishedBillCount) {
        this.finishedBillCount = finishedBillCount;
    }

    /**
     * Returns the live counter, not a snapshot, so callers change the total through the returned
     * object.
     */
    public AtomicInteger getTotalBillCount() {
        return totalBillCount;
    }

    /**
     * Replaces the counter object; this field is not volatile, so other threads see the new
     * instance only through some other synchronization.
     */
    public void setTotalBillCount(AtomicInteger totalBillCount) {
        this.totalBillCount = totalBillCount;
    }

    public AtomicInteger getFinishedBillCount() {
        return finishedBillCount;
    }

    public boolean isSerialModel() {
        return serialModel;
    }

    /**
     * Defaults to false, so a context that never calls this reports the non-serial mode.
     */
    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    public Long getTaskPkId() {
        return taskPkId;
    }

    public void setTaskPkId(Long taskPkId) {
        this.taskPkId = taskPkId;
    }

    public Map<String, Object> getExtOption() {
        return extOption;
    }

    public void setExtOption(Map<String, Object> extOption) {
        this.extOption = extOption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public String getMainFormId() {
        return mainFormId;
    }

    public void setMainFormId(String mainFormId) {
        this.mainFormId = mainFormId;
    }

    public String getQueryEntityId() {
        return queryEntityId;
    }

    public void setQueryEntityId(String queryEntityId) {
        this.queryEntityId = queryEntityId;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public QueryEntityType getTplQueryEntityType() {
        return tplQueryEntityType;
    }

    public void setTplQueryEntityType(QueryEntityType tplQueryEntityType) {
        this.tplQueryEntityType = tplQueryEntityType;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * Uses getAndAdd, so concurrent calls never lose an update; the amount is not checked, so
     * adding -2 to 10 leaves 8. It changes whichever AtomicInteger the field holds at call time.
     */
    public void addFinishedBillCount(int count){
        finishedBillCount.getAndAdd(count);
    }

    public BillList getBillList() {
        return billList;
    }

    public void setBillList(BillList billList) {
        this.billList = billList;
    }

    /**
     * Gives the clone when one is set and otherwise billList; for example, after
     * setBillListClone(null) it returns billList again, which may itself be null.
     */
    public BillList getBillListClone() {
        if (billListClone == null){
            return billList;
        }
        return billListClone;
    }

    public void setBillListClone(BillList billListClone) {
        this.billListClone = billListClone;
    }

    public String getExportType() {
        return exportType;
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

    public String getPwdport() {
        return pwdport;
    }

    public void setPwdport(String pwdport) {
        this.pwdport = pwdport;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public DynamicObject getSysParam() {
        return sysParam;
    }

    public void setSysParam(DynamicObject sysParam) {
        this.sysParam = sysParam;
    }

    public boolean isUserHasTerminator() {
        return userHasTerminator;
    }

    /**
     * The field is volatile, so a stop request set by one thread is seen by other threads on their
     * next read without locking.
     */
    public void setUserHasTerminator(boolean userHasTerminator) {
        this.userHasTerminator = userHasTerminator;
    }

    public boolean isSysTerminator() {
        return sysTerminator;
    }

    /**
     * Also volatile and independent of the user flag: setting one leaves the other unchanged.
     */
    public void setSysTerminator(boolean sysTerminator) {
        this.sysTerminator = sysTerminator;
    }

    public boolean isExistSeq() {
        return existSeq;
    }

    public void setExistSeq(boolean existSeq) {
        this.existSeq = existSeq;
    }

    public boolean isExistFSeq() {
        return existFSeq;
    }

    public void setExistFSeq(boolean existFSeq) {
        this.existFSeq = existFSeq;
    }

    /**
     * Starts true, so a context never given a value reports current-list mode.
     */
    public boolean isCurrentList() {
        return isCurrentList;
    }

    public void setCurrentList(boolean currentList) {
        isCurrentList = currentList;
    }

    public QFilter[] getListFilters() {
        return listFilters;
    }

    public void setListFilters(QFilter[] listFilters) {
        this.listFilters = listFilters;
    }

    public String getCusQueryMaxThread() {
        return cusQueryMaxThread;
    }

    public void setCusQueryMaxThread(String cusQueryMaxThread) {
        this.cusQueryMaxThread = cusQueryMaxThread;
    }

    public DynamicObject getHrVirtualFieldRegister() {
        return hrVirtualFieldRegister;
    }

    public void setHrVirtualFieldRegister(DynamicObject hrVirtualFieldRegister) {
        this.hrVirtualFieldRegister = hrVirtualFieldRegister;
    }

    public Map<String, DynamicObject> getTplHRVirtualFields() {
        return tplHRVirtualFields;
    }

    public void setTplHRVirtualFields(Map<String, DynamicObject> tplHRVirtualFields) {
        this.tplHRVirtualFields = tplHRVirtualFields;
    }

    public Map<String, String> getTplHRVirtualFieldAliasMap() {
        return tplHRVirtualFieldAliasMap;
    }

    public void setTplHRVirtualFieldAliasMap(Map<String, String> tplHRVirtualFieldAliasMap) {
        this.tplHRVirtualFieldAliasMap = tplHRVirtualFieldAliasMap;
    }
}
