/*
 * Turns exported bill data into Excel workbook content as one worker in the export pipeline. The
 * worker reads batches from the export's data queue and submits conversion tasks,
 * ConvertDataByListTask for "ByList" exports and ConvertDataByTplTask otherwise. Before the loop
 * starts, initCommonInfo builds one WriteDataCommonInfo from the bill list, user format,
 * sensitive-field arguments and field control rules. It also adds one write context to
 * contextList: an SXSSF workbook with its header already written. It then releases the write
 * dispatcher's context semaphore. In serial mode each submission first takes the single permit of
 * serialModelSemaphore, so a submission waits until that permit is given back.
 */
package kd.hr.expt.core.convert;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListGridView;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.expt.business.template.ExportByListHeaderWriter;
import kd.hr.expt.business.template.ExportByTplHeaderWriter;
import kd.hr.expt.common.dto.BaseExportBillData;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.ListExportBillData;
import kd.hr.expt.common.dto.WriteDataByListContext;
import kd.hr.expt.common.dto.WriteDataByMEMSContext;
import kd.hr.expt.common.dto.WriteDataByMESSContext;
import kd.hr.expt.common.dto.WriteDataBySEContext;
import kd.hr.expt.common.dto.WriteDataByTplContext;
import kd.hr.expt.common.dto.WriteDataCommonInfo;
import kd.hr.expt.common.dto.WriteDataContext;
import kd.hr.expt.core.ExportWorker;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.expt.core.write.WriteDataDispatcher;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel文件转换分发类
 */
public class ConvertDataDispatcher extends ExportWorker{

	private static final Log log = LogFactory.getLog(ConvertDataDispatcher.class);
	/**
	 * One permit only: in serial mode call() acquires it before every submission, and this class
	 * never releases it, so the release must come through getSerialModelSemaphore.
	 */
	private Semaphore serialModelSemaphore = new Semaphore(1);
	
	//公共字段 
	private WriteDataCommonInfo commonInfo;
	
	//线程处理上下文
	private List<WriteDataContext> contextList = new ArrayList<>(2);
	
	public ConvertDataDispatcher(ExportStart exportStart) {
		// Places this worker between the data queue (input) and the convert queue (output), with
		// its thread limit taken from MCConfigConstant.
		super(ConvertDataDispatcher.class.getSimpleName(), exportStart, exportStart.getDataQueue(), exportStart.getConvertQueue(), true, MCConfigConstant.getWorkerMaxThread());
	}

	public Semaphore getSerialModelSemaphore() {
		return serialModelSemaphore;
	}

	public WriteDataCommonInfo getCommonInfo() {
		return commonInfo;
	}

	public List<WriteDataContext> getContextList() {
		return contextList;
	}

	@ExcludeFromJacocoGeneratedReport
	@Override
	public Object call() throws Exception {
		// Start time for the total worker time recorded after the loop ends.
		long start = System.currentTimeMillis();
		// Copies the trace id from the export's request context onto this worker thread, so log
		// entries from here can be matched to the request.
		MethodUtil.syncRequestTraceId(this.exportStart.getExportContext().getRc());
		log.info("ConvertDataDispatcher_started.");
		ExportContext exportContext = this.exportStart.getExportContext();
		
		// An init failure is logged, written to the export's error log, and the main thread is
		// interrupted; the loop below is still entered and stops only through isStoped() or isEnd.
		try {
			initCommonInfo(); //初始化公用信息
		} catch (Throwable e) {
			log.error(e);
			this.exportStart.writeErrorLog(e);
			super.interruptMainThread();
		}
		
		// Polls until the export is stopped or isEnd is set; an empty batch just starts the next
		// pass.
		while (!this.exportStart.isStoped() && !isEnd) {
			try {
				WriteDataContext currentContext = null;
				// Keeps the last unfinished context; if every context has finished, null is passed
				// on to the task.
				for (WriteDataContext ctx : contextList) {
					if (!ctx.isHasDataFinished()) {
						currentContext = ctx;
					}
				}
				
				// List exports pass 1 to getBatchData and hand one ListExportBillData to each
				// task.
				if ("ByList".equalsIgnoreCase(exportContext.getExportModle())) {
					WriteDataByListContext listCurrentContext = (WriteDataByListContext) currentContext;
					List<BaseExportBillData> tempBilldatas = getBatchData(1);
					if (tempBilldatas.size() == 0) {
						continue;
					}
					ListExportBillData data = (ListExportBillData) tempBilldatas.get(0);
					// Blocks here until the single permit is free.
					if (this.exportStart.getExportContext().isSerialModel()) {//是否开启串行模式
						this.serialModelSemaphore.acquire();//锁住转模板线程池
					}
					super.submitWithTimeOut(new ConvertDataByListTask(data, listCurrentContext, this));
				} else {
					// Template exports pass 1000 and give the whole batch to one task.
					List<BaseExportBillData> tempBilldatas = getBatchData(1000);
					if (tempBilldatas.size() == 0) {
						continue;
					}
					if (this.exportStart.getExportContext().isSerialModel()) {//是否开启串行模式
						this.serialModelSemaphore.acquire();//锁住转模板线程池
					}
					super.submitWithTimeOut(new ConvertDataByTplTask(tempBilldatas, currentContext, this));
				} 
			} catch (Throwable e) {
				log.error(e);
				this.exportStart.writeErrorLog(e);
				super.interruptMainThread();
			}
		}
		// Called once the loop exits; elapsed time is then recorded under this worker's name.
		this.end();	
		
		this.exportStart.getMonitor().addExpenseStatistics(this.getName(), (System.currentTimeMillis()-start), true);
		return null;
	}

	/**
	 * 初始化字段控制规则、动态属性、ListView常量属性
	 * @throws Exception 
	 */
	@ExcludeFromJacocoGeneratedReport
	private void initCommonInfo() throws Exception {
		// Order matters: commonInfo must exist before initSensitiveArgs and intFieldControlRules
		// write into it, and initContextList runs last because createContext reads those values
		// back.
		ExportContext exportContext = this.exportStart.getExportContext();
		commonInfo = new WriteDataCommonInfo();
		commonInfo.setBillList(exportContext.getBillList());
		commonInfo.setView(exportContext.getFormView());
		// List options, user format and sensitive arguments are set only when a bill list exists;
		// without one, commonInfo carries just the view, the field rules and the context.
		if (exportContext.getBillList() != null) {
			//当前列表用户配置信息:显示零、精度配置等
			ListUserOption listUserOption = exportContext.getBillList().getListUserOption();
			// A missing user option is replaced by a default instance so isShowZero can still be
			// read.
			if (listUserOption == null) {
				listUserOption = new ListUserOption();
			} 
			// Inverted flag: a list that does not show zeros (isShowZero false) gives
			// stripTrailingZeros true.
			boolean stripTrailingZeros = !listUserOption.isShowZero(); //浮点数不显示零的配置项
			commonInfo.setStripTrailingZeros(stripTrailingZeros);
			// Number and date formatting follows the current user's format settings.
			FormatObject format = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
			commonInfo.setFormat(format);
			//列表自带的配置信息：行号设置等
			ListUserOption providerListUserOption = exportContext.getBillList().getListModel().getProvider().getListUserOption();
			if (providerListUserOption == null) {
				providerListUserOption = new ListUserOption();
			}
			commonInfo.setProviderListUserOption(providerListUserOption);
			//序号
			commonInfo.setExistFSeq(exportContext.isExistFSeq());
			//序号
			commonInfo.setExistSeq(exportContext.isExistSeq());
			initSensitiveArgs(); //初始化敏感字段参数
		}
		intFieldControlRules(); //初始化字段控制规则
		initContextList(); //初始化线程处理上下文
	}
	
	/**
	 * 触发列表插件beforeDesensitive钩子，初始化敏感字段参数
	 */
	private void initSensitiveArgs() {
		// Built with this worker as its argument; list plugins may change it in beforeDesensitive
		// before it is stored.
		SensitiveArgs sensitiveArgs = new SensitiveArgs(this);
		AbstractListViewPluginProxy proxy = getListPluginProxy();
		// A null proxy means the form view is not a ListView, and the arguments are stored
		// unchanged.
		if (proxy != null) {
			proxy.fireBeforeDesensitive(sensitiveArgs);
		}
		commonInfo.setSensitiveArgs(sensitiveArgs);
	}
	
	/**
	 * 初始化字段控制规则
	 */
	private void intFieldControlRules() {
		ExportContext exportContext = this.exportStart.getExportContext();
		// Rules are looked up by the export's app id and main form id.
		commonInfo.setFieldControlRules(SensitiveFiledUtil.getFieldControlRulesByForm(exportContext.getAppId(), exportContext.getMainFormId()));
	}
	
	/**
	 * 初始化线程处理上下文
	 * @throws Exception 
	 */
	private void initContextList() throws Exception {
		// A null seq adds no "(n)" suffix, so the first file keeps the plain file name.
		WriteDataContext ctx = createContext(null);
		if ("ByList".equalsIgnoreCase(this.exportStart.getExportContext().getExportModle())) {
			WriteDataByListContext context = (WriteDataByListContext)ctx;
			context.setProviderListUserOption(commonInfo.getProviderListUserOption());
			context.setShowSeq(commonInfo.isShowSeq());
			context.setExistFSeq(commonInfo.isExistFSeq());
			context.setExistSeq(commonInfo.isExistSeq());
			// With a column group in the grid, the write row index is set to 1.
			if (hasColumnGroup()) { //是否设置分组栏
				context.setCurrentWriteRowIndex(1);
			}
		}
		// The context is added before the release below.
		contextList.add(ctx);
		
		//下述步骤为启动写入线程做准备
		WriteDataDispatcher writeDataDispatcher = (WriteDataDispatcher) this.exportStart.getWorkers().get(WriteDataDispatcher.class.getSimpleName());
		writeDataDispatcher.getContextSemaphore().release();
	}
	
	private AbstractListViewPluginProxy getListPluginProxy() {
		IFormView view = this.exportStart.getExportContext().getFormView();
		// Only a ListView provides the list plugin proxy; any other view returns null.
		if (view instanceof ListView) {
			return (AbstractListViewPluginProxy)view.getService(FormViewPluginProxy.class);
		}
		return null;
	}

	/**
	 * 新建线程处理上下文
	 * @param seq
	 * @return
	 * @throws Exception 
	 */
	@ExcludeFromJacocoGeneratedReport
	public WriteDataContext createContext(Integer seq) throws Exception {
		ExportContext exportContext = this.exportStart.getExportContext();
		
		//创建POI处理使用的Excel
		SXSSFWorkbook wb = new SXSSFWorkbook(5000);
		// SXSSF keeps 5000 rows in memory and flushes older rows to temporary files; compression
		// keeps those files smaller on disk.
		wb.setCompressTempFiles(true);
		
		// Example: seq 2 gives "(2)", so a file name "exp" becomes "exp(2).xlsx"; null gives "".
		String seqStr = seq == null ? "" : "(" + seq + ")";
		if ("ByList".equalsIgnoreCase(exportContext.getExportModle())) {
			WriteDataByListContext context = new WriteDataByListContext();
			context.setWb(wb);
			String caption = this.exportStart.getExportContext().getFormView().getFormShowParameter().getCaption();
			
			// The sheet is named after the form caption, with characters matched by
			// SpecCharPattern removed.
			caption = HIESConstant.SpecCharPattern.matcher(caption).replaceAll("");
			context.setFileName(exportContext.getFileName().concat(seqStr).concat(".xlsx"));
			context.setSheet(context.getWb().createSheet(caption));
			context.setFieldCaptions(this.commonInfo.getFieldCaptions()); //字段名称
			ExportSheetStyle exportSheetStyle = ExcelStyleUtil.getByListExportSheetStyle(null, wb);
			context.setStyles(exportSheetStyle); //表格样式
			context.setSensitiveArgs(this.commonInfo.getSensitiveArgs());
			context.setFieldControlRules(this.getCommonInfo().getFieldControlRules());
			context.setExportStart(this.getExportStart());
			context.setStripTrailingZeros(this.commonInfo.isStripTrailingZeros());
			context.setFormat(this.commonInfo.getFormat());
			// Same row-index rule as in initContextList: a column group sets the write row index
			// to 1.
			if (hasColumnGroup()) { //是否设置分组栏
				context.setCurrentWriteRowIndex(1);
			}
			context.setProviderListUserOption(commonInfo.getProviderListUserOption());
			context.setShowSeq(commonInfo.isShowSeq());
			context.setExistFSeq(commonInfo.isExistFSeq());
			context.setExistSeq(commonInfo.isExistSeq());
			// Writes the list header and copies captions, showSeq and zeroShow back into
			// commonInfo.
			createTpl(context);
			return context;
		}
		
		DynamicObject tplDy = exportContext.getTpl();
		String tmplType = tplDy.getString("tmpltype");
		String mainEnityName = tplDy.getString("entity.name"); //主体实体名称作为工作簿名称
		// The entity name is first made legal for the template type, then made unique against the
		// sheets already in wb.
		mainEnityName =  HIESUtil.getLegalSheetName(mainEnityName, tmplType);
		mainEnityName = MethodUtil.checkSheetRepeatName(mainEnityName, mainEnityName, 0, wb);
		String mainEnityId = tplDy.getString("entity.id");
		String entitytype = tplDy.getString("entitytype");
		
		//可引入的基础数据属性
		DynamicObjectCollection templateEntry = tplDy.getDynamicObjectCollection("tpltreeentryentity");
		// Table of row = child entity, column = field number, value = importable attribute. Only
		// entries with a non-empty imptattr are kept; e.g. childentity "A", fieldnumber "f",
		// imptattr "x" gives table.get("A", "f") = "x".
		HashBasedTable<String, String, String> basedataImpttrTable = HashBasedTable.create(); //处理基础数据字段可引入属性
		templateEntry.stream().filter(dy -> StringUtils.isNotEmpty(dy.getString("imptattr")))
				.forEach(dy -> basedataImpttrTable.put(dy.getString("childentity"), dy.getString("fieldnumber"), dy.getString("imptattr")));//将头实体封装为 {实体：{字段：基础数据可引入属性}}结构
		String localPath = null;
		XSSFWorkbook templateWb = null;
		
		//一：判断附件是否存在 手工上传模板
		List<Map<String, Object>> localAttachments = AttachmentServiceHelper.getAttachments("hies_diaetplconf", this.exportStart.getExportContext().getTpl().getPkValue(), "attpanelapcustomtpl");
		if (CollectionUtils.isNotEmpty(localAttachments)) return getLocalTplWriteDataContext(exportContext, tplDy, entitytype, basedataImpttrTable, localAttachments);
		
		
		List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("hies_diaetplconf", this.exportStart.getExportContext().getTpl().getPkValue(), "attpanelapdescsheet");
		// Only the first description-sheet attachment is used; it is downloaded to disk and loaded
		// as the base workbook.
		if (CollectionUtils.isNotEmpty(attachments)) {
			localPath = ImportFileUtil.downloadAttachPanelFileToDisk((String) attachments.get(0).get("url"));
			templateWb = new XSSFWorkbook(localPath); //加载自定义模板
		}
		// When a description template was loaded, the workbook created above is replaced by a
		// streaming wrapper around the template (5000-row window, compressed temp files).
		wb = templateWb != null ? new SXSSFWorkbook(templateWb, 5000, true) : wb;
		
		ExportSheetStyle styles = ExcelStyleUtil.getExportSheetStyle(exportContext.getTpl(), wb); //引入属性：基础信息：表头样式等设置
		// Styles tell whether the main entity has merged header columns, which shifts its first
		// data row by one.
		boolean needMerge = styles.isExistMergeCol(mainEnityId);
		WriteDataByTplContext context;
		// Each entity gets its own sheet; the maps are sized for every relation plus the main
		// entity.
		if (entitytype.equals("MEMS")) {//多实体多工作簿
			context = new WriteDataByMEMSContext();
			context.setWb(wb);
			
			DynamicObjectCollection entityrelation = exportContext.getTpl().getDynamicObjectCollection("entityrelation");
			Map<String, SXSSFSheet> sheetMap = Maps.newHashMapWithExpectedSize(entityrelation.size() + 1);//实体和sheet一对一
			Map<String, String> sheetNameMap = Maps.newHashMapWithExpectedSize(entityrelation.size() + 1); //子实体id和子工作簿名称映射集合
			Map<String, Integer> sheetRowIndexMap = Maps.newHashMapWithExpectedSize(entityrelation.size() + 1); //当前实体的当前写入行索引值集合
			Map<String, String> entitySheetMap = Maps.newHashMapWithExpectedSize(entityrelation.size() + 1); //实体id和子工作簿名称映射集合
			//1.创建头实体数据Sheet
			SXSSFSheet mainSheet = context.getWb().createSheet(mainEnityName);
			sheetMap.put(mainEnityName, mainSheet);
			sheetNameMap.put(mainEnityId, mainEnityName);
			// Start rows: an IMPT main sheet starts at 6 with merged columns, else 5; other
			// template types start at 1 or 0. Example: IMPT with merged columns gives 6; a plain
			// export without them gives 0.
			if ("IMPT".equalsIgnoreCase(tmplType)) {
				sheetRowIndexMap.put(mainEnityName, needMerge ? 6 : 5);
			} else { //普通和查看从第1行开始
				sheetRowIndexMap.put(mainEnityName, needMerge ? 1 : 0);
			}
			
			entitySheetMap.put(mainEnityId, mainEnityName); //头实体
			//2.组织、创建子实体数据Sheet
			for(DynamicObject child : entityrelation) {
				String childName = child.getString("rentity.name");
				String childId = child.getString("rentity.id");
				childName = HIESUtil.getLegalSheetName(childName, tmplType);
				childName = MethodUtil.checkSheetRepeatName(childName, childName, 0, wb);
				sheetMap.put(childName, context.getWb().createSheet(childName));
				sheetNameMap.put(childId, childName);
				// needMerge is recomputed for each child, and IMPT child sheets start one row
				// earlier than the main sheet (5 or 4).
				needMerge = styles.isExistMergeCol(childId);
				if ("IMPT".equalsIgnoreCase(tmplType)) { 
					sheetRowIndexMap.put(childName, needMerge ? 5 : 4);
				} else {
					sheetRowIndexMap.put(childName, needMerge ? 1 : 0);
				}
				entitySheetMap.put(childId, childName);
			}
			WriteDataByMEMSContext ctmems = (WriteDataByMEMSContext)context;
			ctmems.setEntitySheetMap(entitySheetMap);
			ctmems.setSheetMap(sheetMap);
			ctmems.setSheetNameMap(sheetNameMap);
			ctmems.setSheetCurrentWriteRowIndexMap(sheetRowIndexMap);
		} else if (entitytype.equals("MESS")){//普通单据有子List（单据头+分录实体）
			context = new WriteDataByMESSContext();
			// The workbook for this branch is set after the if-chain, together with the other
			// branches.
			WriteDataByMESSContext ctmess = (WriteDataByMESSContext)context;
			//创建主Sheet
			ctmess.setMainEntitySheetName(mainEnityName);
			SXSSFSheet sheet = wb.createSheet(mainEnityName);
			ctmess.setSheet(sheet);
			if ("IMPT".equalsIgnoreCase(tmplType)) {
				ctmess.setCurrentWriteRowIndex(needMerge ? 6 : 5);
			} else { //普通和查看从第1行开始
				ctmess.setCurrentWriteRowIndex(needMerge ? 1 : 0);
			}
		
		} else {
			context = new WriteDataBySEContext();
			WriteDataBySEContext ctse = (WriteDataBySEContext)context;
			context.setWb(wb);
			ctse.setMainEntitySheetName(mainEnityName);
			SXSSFSheet sheet = wb.createSheet(mainEnityName);
			ctse.setSheet(sheet);
			// Same start-row rule as the main sheet of the other branches.
			if ("IMPT".equalsIgnoreCase(tmplType)) {
				ctse.setCurrentWriteRowIndex(needMerge ? 6 : 5);
			} else { //普通和查看从第1行开始
				ctse.setCurrentWriteRowIndex(needMerge ? 1 : 0);
			}
		}
		// localPath stays null unless a description-sheet template was downloaded.
		context.setCusSheetfileLocalPath(localPath);
		context.setWb(wb); 
		context.setStyles(styles);
		context.setSensitiveArgs(this.commonInfo.getSensitiveArgs());
		context.setFieldControlRules(commonInfo.getFieldControlRules());
		// For the first context commonInfo has not yet received a map from createTpl; createTpl
		// then stores this context's map into commonInfo.
		context.setAdminDivisionMap(commonInfo.getAdminDivisionMap());
		context.setExportStart(this.getExportStart());
		context.setFileName(exportContext.getFileName().concat(seqStr).concat(".xlsx"));
		// Writes the template header for "Tpl" exports before the context is returned.
		createTpl(context);
		return context;
	}

	/**
	 * 自定义模板，获取线程上下文
	 * @param exportContext
	 * @param tplDy
	 * @param entitytype
	 * @param basedataImpttrTable
	 * @param localAttachments
	 * @return
	 * @throws IOException
	 */
	@ExcludeFromJacocoGeneratedReport
	private WriteDataContext getLocalTplWriteDataContext(ExportContext exportContext, DynamicObject tplDy, String entitytype,
			HashBasedTable<String, String, String> basedataImpttrTable, List<Map<String, Object>> localAttachments) throws IOException {
		String localPath;
		XSSFWorkbook templateWb;
		WriteDataByTplContext context;
		// Only the first custom-template attachment is used.
		localPath = ImportFileUtil.downloadAttachPanelFileToDisk((String) localAttachments.get(0).get("url"));
		templateWb = new XSSFWorkbook(localPath); //加载自定义模板
		// Streaming wrapper over the template with a 5000-row window and compressed temp files;
		// the template's existing rows stay in templateWb.
		SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook(templateWb, 5000, true);
		ExportSheetStyle styles = ExcelStyleUtil.getExportSheetStyle(exportContext.getTpl(), sxssfWorkbook); //引入属性：基础信息：表头样式等设置
		
		Map<String, SXSSFSheet> sheetMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Integer> sheetStartRowIndexMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, String> entityToSheetMap = Maps.newHashMapWithExpectedSize(16); //实体和工作簿对应
		List<ExportDataWriterFormat> dataWriterFormats = Lists.newArrayListWithExpectedSize(16);

		// Each entry row names one sheet of the custom template; the row at index 0 is handled as
		// the main entity's sheet.
		DynamicObjectCollection collection = tplDy.getDynamicObjectCollection("entryentity");
		Map<String, Integer> sheetColumCountMap = Maps.newHashMapWithExpectedSize(16);
		String mainEntityNum  = "";
		for (int index = 0; index < collection.size(); index++) {
			DynamicObject dy = collection.get(index);
			String sheetName = dy.getString("sheetname");
			SXSSFSheet sheet = sxssfWorkbook.getSheet(sheetName);
			// Existing template rows are read through the XSSFSheet, because a streaming sheet
			// only exposes rows it has written itself.
			XSSFSheet xssfSheet = sheet.getWorkbook().getXSSFWorkbook().getSheet(sheetName);
			sheetMap.put(sheetName, sheet);
			// Example: sheetreadrow 6 gives a start write row index of 4.
			sheetStartRowIndexMap.put(sheetName, dy.getInt("sheetreadrow") - 2);
			Map<Integer, String> entityRowData = Maps.newHashMap();
			XSSFRow entityRow;
			String curShhetEntityNum;
			// On the main sheet the description row is index 1 and the field row index 4; on other
			// sheets they are 0 and 3.
			if (index == 0) { //主节点工作簿
				entityRow = xssfSheet.getRow(1); //描述行
				// Cell 0 of the description row gives this sheet's entity number after
				// getSplitValue.
				curShhetEntityNum = HIESUtil.getSplitValue(entityRow.getCell(0).getStringCellValue()); //实体编码
				mainEntityNum = curShhetEntityNum; //主体实体编码
			} else {
				entityRow = xssfSheet.getRow(0); //描述行
				curShhetEntityNum = HIESUtil.getSplitValue(entityRow.getCell(0).getStringCellValue()); //实体编码
			}
			entityToSheetMap.put(curShhetEntityNum, sheetName); //实体：工作薄名称
			// Builds {column index: related entity number} from every non-blank description cell.
			Iterator<Cell> entityIterator = entityRow.cellIterator();
			while (entityIterator.hasNext()) {
				Cell cell = entityIterator.next();
				String value = HIESUtil.getSplitValue(cell.getStringCellValue()); //关联实体编码
				if (StringUtils.isBlank(value)) continue; //过滤
				entityRowData.put(cell.getColumnIndex(), value);
			}
			// Entities reachable from this sheet's entity; the map grows below when one-to-one
			// related entities are found.
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(curShhetEntityNum);
			Map<String, EntityType> allEntities = entityType.getAllEntities();
			XSSFRow fieldRow = xssfSheet.getRow(index == 0 ? 4 : 3); //字段行
			// POI's getLastCellNum is one past the last column index, so it serves as the
			// exclusive end of the last range.
			sheetColumCountMap.put(sheetName, (int)fieldRow.getLastCellNum());
			Map<Integer, Set<Integer>> columnRangeMap = getColumnRangeMap(entityRowData, (int)fieldRow.getLastCellNum());
			Map<String, Set<Integer>> entryToColNum = new HashMap<>();
			// Inverts the map to {entity: column set}; if an entity number appears twice, the
			// earlier set is merged into the new one.
			entityRowData.forEach((key, value) -> { //将 {字段列索引：关联实体编码} 结构转为 {关联实体编码：[字段列索引]} 结构
				String splitValue = HIESUtil.getSplitValue(value);
				Set<Integer> integers = columnRangeMap.get(key);
				if (entryToColNum.get(splitValue) != null) {
					integers.addAll(entryToColNum.get(splitValue));
				}
				entryToColNum.put(splitValue, integers);
			});
			// One format per sheet is appended, and related one-to-one formats are appended after
			// it, so "last" below always means the newest format.
			ExportDataWriterFormat mainDataWriterFormat = new ExportDataWriterFormat();
			mainDataWriterFormat.setEnityName(curShhetEntityNum); //当前工作簿实体编码
			mainDataWriterFormat.setMainEntityName(mainEntityNum); //主体实体编码
			mainDataWriterFormat.setMainEntity(curShhetEntityNum.equals(mainEntityNum)); //判断是不是主实体
			mainDataWriterFormat.setEntryentity(false); //是不是分录实体
			dataWriterFormats.add(mainDataWriterFormat);
			Iterator<Cell> cellIterator = fieldRow.cellIterator();
			int colIndex = 0;
			while (cellIterator.hasNext()) {
				Cell cell = cellIterator.next();
				// A field cell belongs to the first entity whose column range holds its index;
				// uncovered cells are skipped and do not advance colIndex.
				Optional<Map.Entry<String, Set<Integer>>> findFirst = entryToColNum.entrySet().stream()
				.filter(entry -> entry.getValue().contains(cell.getColumnIndex())) //用于过滤字段，属于实体关联的分表。
				.findFirst();
				
				if (!findFirst.isPresent()) continue;
				String entityKey = findFirst.get().getKey();//实体标识拿到了
				EntityType fieldEntityType = allEntities.get(entityKey);//当前的只是个实体类型
				// The entity is not among this sheet's entity's entities, so it is loaded as its
				// own main entity, its entities are merged in, and a new format is appended to
				// receive the following fields.
				if (fieldEntityType == null) {//属于本根实体一对一关联实体
					MainEntityType relatedEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
					allEntities.putAll(relatedEntityType.getAllEntities());//将当前关联实体添加
					fieldEntityType = allEntities.get(entityKey);//当前的只是个实体类型
					
					ExportDataWriterFormat relateDataWriterFormat = new ExportDataWriterFormat();
					relateDataWriterFormat.setEnityName(entityKey); //当前工作簿实体编码
					relateDataWriterFormat.setMainEntityName(mainEntityNum); //主体实体编码
					relateDataWriterFormat.setMainEntity(false); //判断是不是主实体
					relateDataWriterFormat.setEntryentity(false); //是不是分录实体
					dataWriterFormats.add(relateDataWriterFormat);
				}
				// For an entry entity, a new child format is started unless the newest child
				// already has this name, so adjacent columns of one entry share a format.
				if (fieldEntityType instanceof EntryType) {//属于关联一对多分录标识
					List<ExportDataWriterFormat> last = dataWriterFormats.get(dataWriterFormats.size() - 1).getNext();
					if (last.size() == 0 || !last.get(last.size() - 1).getEnityName().equals(entityKey)) {//属于新一对多分录实体
						ExportDataWriterFormat entryDataWriterFormat = new ExportDataWriterFormat();
						entryDataWriterFormat.setEnityName(entityKey); //当前工作簿实体编码
						entryDataWriterFormat.setMainEntityName(mainEntityNum); //主体实体编码
						entryDataWriterFormat.setMainEntity(curShhetEntityNum.equals(mainEntityNum)); //判断是不是主实体
						entryDataWriterFormat.setEntryentity(true); //是不是分录实体
						dataWriterFormats.get(dataWriterFormats.size() - 1).getNext().add(entryDataWriterFormat);
					}
				}
				String fieldKey = cell.getStringCellValue();
				// Example: entityKey "e" and cell "e_name.id" give "name.id" after the
				// replacements, then "name" after the split.
				String fieldKeyTemp = fieldKey.replace(entityKey + "_", "").replace(entityKey + ".", "");
				fieldKeyTemp = fieldKeyTemp.contains(".") ? fieldKeyTemp.split("\\.")[0] : fieldKeyTemp;
				DynamicProperty property = fieldEntityType.getProperty(fieldKeyTemp);
				Map<String, Object> field = new HashMap<>(16);
				field.put("Prop", property);
				// ColumnSeq counts only cells that mapped to an entity, not raw column indexes.
				field.put("ColumnSeq", colIndex);//属于字段列位置
				// The first instanceof that matches wins, so the order decides the type when a
				// property matches more than one; MulBasedataProp is checked before BasedataProp.
				if (property instanceof DecimalProp) field.put("InputType", "decimal");
				else if (property instanceof TimeProp) field.put("InputType", "time");
				else if (property instanceof DateTimeProp) field.put("InputType", "datetime");
				else if (property instanceof DateProp) field.put("InputType", "date");
				else if (property instanceof BooleanProp) field.put("InputType", "boolean");
				else if (property instanceof LargeTextProp) field.put("InputType", "largetext");
				else if (property instanceof MuliLangTextProp) field.put("InputType", "multilang");
				else if (property instanceof MulComboProp) {
					field.put("PropType", "MulComboProp");
					field.put("InputType", "dropdownList");
				} else if (property instanceof MulBasedataProp) {
					field.put("PropType", "MulBasedataProp"); //prop类型
					field.put("InputType", "basedata"); //模板字段
					// For fields of an entry entity, the importable attribute is looked up under
					// the parent entity's name.
					if(fieldEntityType instanceof  EntryType){//若是分录类型导入属性取父类型
						field.put("imptattr", basedataImpttrTable.get(fieldEntityType.getParent().getName(), property.getName()));
					}else {
						field.put("imptattr", basedataImpttrTable.get(entityKey, property.getName()));
					}
				}
				else if (property instanceof BasedataProp) {
					field.put("PropType", "basedata"); //prop类型
					field.put("InputType", "basedata"); //模板字段
					if(fieldEntityType instanceof  EntryType){//若是分录类型导入属性取父类型
						field.put("imptattr", basedataImpttrTable.get(fieldEntityType.getParent().getName(), property.getName()));
					}else {
						field.put("imptattr", basedataImpttrTable.get(entityKey, property.getName()));
					}
				} else if (fieldKeyTemp.equals("id")) field.put("InputType", "id");
				else if (fieldKeyTemp.equals("pid")) field.put("InputType", "pid");
				else field.put("InputType", "varchar");
				
				// Once the newest format has any entry child, every later field of that sheet goes
				// into the newest child rather than into the format itself.
				ExportDataWriterFormat last = dataWriterFormats.get(dataWriterFormats.size() - 1);//拿到的是当前工作簿对象
				if (last.getNext().size() > 0) {//存在分表关联
					last.getNext().get(last.getNext().size() - 1).getFields().put(fieldKey, field);//将字段属性置入最后一个分录
				} else { //无分录关联
					last.getFields().put(fieldKey, field);
				}
				colIndex++;
			}
		}
		
		// MEMS keeps all sheet maps; MESS and SE use the sheet and start row that their maps yield
		// first, which with one entry row is the only sheet.
		if (entitytype.equals("MEMS")) {
			context = new WriteDataByMEMSContext();
			WriteDataByMEMSContext ctmems = (WriteDataByMEMSContext)context;
			ctmems.setEntitySheetMap(entityToSheetMap); //实体和工作簿对应
			ctmems.setSheetMap(sheetMap);
			ctmems.setSheetCurrentWriteRowIndexMap(sheetStartRowIndexMap);
			ctmems.setSheetColumCountMap(sheetColumCountMap);
		} else if (entitytype.equals("MESS")) {//普通单据有子List（单据头+分录实体）
			context = new WriteDataByMESSContext();
			((WriteDataByMESSContext)context).setSheet(sheetMap.values().stream().findFirst().get());
			((WriteDataByMESSContext)context).setCurrentWriteRowIndex(sheetStartRowIndexMap.values().stream().findFirst().get());
		} else {
			context = new WriteDataBySEContext();
			((WriteDataBySEContext)context).setSheet(sheetMap.values().stream().findFirst().get());
			((WriteDataBySEContext)context).setCurrentWriteRowIndex(sheetStartRowIndexMap.values().stream().findFirst().get());
		}
		context.setCusSheetfileLocalPath(localPath);
		context.setStyles(styles);
		context.setWb(sxssfWorkbook); 
		context.setSensitiveArgs(commonInfo.getSensitiveArgs());
		context.setFieldControlRules(commonInfo.getFieldControlRules());
		context.setExportStart(this.getExportStart());
		// No sequence suffix is added here, and createTpl is not called, so the uploaded
		// template's own rows serve as the header.
		context.setFileName(exportContext.getFileName().concat(".xlsx"));
		context.setDataWriterFormats(dataWriterFormats);
		return context;
	}


	/**
	 * 按描述行的列索引计算每个关联实体覆盖的字段列范围
	 * @param rowData
	 * @param totalColCount
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	private Map<Integer, Set<Integer>> getColumnRangeMap(Map<Integer, String> rowData, Integer totalColCount){
		// Example: description columns {0:"a", 3:"b"} with totalColCount 6 give {0:[0,1,2],
		// 3:[3,4,5]}; an empty map gives an empty result.
		Map<Integer, Set<Integer>> int2Range = new HashMap<>(rowData.size());
		Integer[] integers = rowData.keySet().toArray(new Integer[0]);
		Arrays.sort(integers);
		for (int index = 0; index < integers.length; index++) {
			// Each range ends just before the next described column, or at totalColCount for the
			// last one.
			int end = (index + 1 < integers.length) ? integers[index + 1] : totalColCount;
			HashSet<Integer> range = new HashSet<>(rowData.size());
			for (int count = integers[index]; count < end; count++) {
				range.add(count);
			}
			int2Range.put(integers[index], range);
		}
		return int2Range;
	}

	/**
	 * 新建模板
	 * @param context 线程处理上下文
	 * @throws InterruptedException
	 */
	private void createTpl(WriteDataContext context) throws InterruptedException {
		long start1 = System.currentTimeMillis();
		// "Tpl" writes the template header and publishes its admin division map, "ByList" writes
		// the list header and publishes captions, showSeq and zeroShow; any other mode only
		// records the time.
		if ("Tpl".equalsIgnoreCase(this.exportStart.getExportContext().getExportModle())) {
			WriteDataByTplContext ccontext = (WriteDataByTplContext)context;
			ExportByTplHeaderWriter writer = new ExportByTplHeaderWriter(ccontext);
			writer.createExcelHeader();
			commonInfo.setAdminDivisionMap(ccontext.getAdminDivisionMap());
		} else if ("ByList".equalsIgnoreCase(this.exportStart.getExportContext().getExportModle())) {
			WriteDataByListContext ccontext = (WriteDataByListContext)context;
			ExportByListHeaderWriter headerWriter = new ExportByListHeaderWriter(ccontext);
			headerWriter.createExcelHeader();
			commonInfo.setFieldCaptions(ccontext.getFieldCaptions());
			commonInfo.setShowSeq(ccontext.isShowSeq());
			commonInfo.setZeroShow(ccontext.getZeroShow());
		}
		this.exportStart.getMonitor().addExpenseStatistics("createTpl", (System.currentTimeMillis()-start1), true);
	}
	
	/**
	 * 是否自定义分组栏
	 * @return
	 */
	private boolean hasColumnGroup()
	{
		// AtomicBoolean is used because the lambdas below cannot assign a local variable.
		AtomicBoolean has = new AtomicBoolean(false);
		// Assumes a bill list exists; it is only called on the ByList paths.
		List<Control> containers =   this.exportStart.getExportContext().getBillList().getItems();
		containers.forEach(control -> {
			// Only the control keyed "gridview" is inspected, and it is cast to ListGridView; any
			// ListColumnGroup among its items sets the flag.
			if(control.getKey().equals("gridview"))
			{
				ListGridView gridView = (ListGridView)control;
				gridView.getItems().forEach(item -> {
					if(item instanceof ListColumnGroup)
					{
						has.set(true);
					}
				});
			}
		});
		log.info("hasColumnGroup_ret="+has.get());
		return has.get();
	}
	
}
