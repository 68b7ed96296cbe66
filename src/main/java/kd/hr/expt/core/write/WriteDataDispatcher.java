/*
 * Takes converted data packets from the export's convert queue one at a time and submits each as
 * an Excel write task against the current write context. When the queue is drained, it generates
 * every workbook and places the result in a file-server directory, either as a single xlsx or as a
 * zip of numbered parts. It shares the context list with ConvertDataDispatcher. contextSemaphore
 * makes it wait until the converter has created the first context, and each context's own
 * semaphore lets only one packet at a time be written to it. If a packet would push the current
 * sheet past the row limit, a new numbered context is appended and writing goes on there. At the
 * end it sets writeFinished under syncLock and wakes the export main thread.
 */
package kd.hr.expt.core.write;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.business.template.ExportByListHeaderWriter;
import kd.hr.expt.common.dto.BaseExportBillData;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.ListExportConvertData;
import kd.hr.expt.common.dto.TplExportConvertData;
import kd.hr.expt.common.dto.WriteDataByListContext;
import kd.hr.expt.common.dto.WriteDataByMEMSContext;
import kd.hr.expt.common.dto.WriteDataByMESSContext;
import kd.hr.expt.common.dto.WriteDataBySEContext;
import kd.hr.expt.common.dto.WriteDataContext;
import kd.hr.expt.core.ExportWorker;
import kd.hr.expt.core.convert.ConvertDataDispatcher;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;

/**
 * Excel数据写入分发类：写入数据、生成文件、发布导出结果
 */
public class WriteDataDispatcher extends ExportWorker {

    private static final Log log = LogFactory.getLog(WriteDataDispatcher.class);

    // 首个写入上下文创建后由转换工人释放
    private Semaphore contextSemaphore = new Semaphore(1);

    // 开始写入时间（用于剩余时间分析）
    private volatile Date writeStartTime;

    // 生成Excel文件的本地临时目录
    private String tempDir;

    // 当前写入上下文及已写入行数
    private WriteDataContext context;
    /**
     * Rows submitted to the current context; reset to 0 on a switch, so the first packet of a
     * fresh context is always written there even if it alone exceeds the limit.
     */
    private int contextRows;

    /**
     * Passes the export's convert queue and the configured worker maximum thread count to
     * ExportWorker.
     */
    public WriteDataDispatcher(ExportStart exportStart) {
        super(WriteDataDispatcher.class.getSimpleName(), exportStart, exportStart.getConvertQueue(), null, true, MCConfigConstant.getWorkerMaxThread());
    }

    public Semaphore getContextSemaphore() {
        return contextSemaphore;
    }

    /**
     * Null until write receives its first packet, so callers must handle null.
     */
    public Date getWriteStartTime() {
        return writeStartTime;
    }

    public String getTempDir() {
        return tempDir;
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(exportStart.getExportContext().getRc());
        log.info("WriteDataDispatcher_started.");
        ConvertDataDispatcher convertDispatcher = (ConvertDataDispatcher) exportStart.getWorkers().get(ConvertDataDispatcher.class.getSimpleName());
        // 等待转换工人创建首个写入上下文
        if (acquire(contextSemaphore)) {
            context = convertDispatcher.getContextList().get(0);
        }
        while (!exportStart.isStoped() && !isEnd) {
            try {
                // Packets are taken one per batch, so the row-limit check in write runs before
                // every packet.
                for (BaseExportBillData data : getBatchData(1)) {
                    write(data, convertDispatcher);
                }
            } catch (Throwable e) {
                log.error(e);
                exportStart.writeErrorLog(e);
                super.interruptMainThread();
            }
        }
        // 等待写入子任务全部结束
        super.waiteChildFinished();
        List<WriteDataContext> contextList = convertDispatcher.getContextList();
        try {
            if (exportStart.isStoped() || exportStart.isMainThreadInterrupt()) {
                // On stop or interruption no file is produced; every context's workbook is only
                // disposed.
                contextList.forEach(ctx -> ctx.getWb().dispose()); //任务已终止，清理临时数据
            } else {
                generate(contextList);
            }
        } catch (Throwable e) {
            log.error(e);
            exportStart.writeErrorLog(e);
            super.interruptMainThread();
        }
        exportStart.getMonitor().addExpenseStatistics(this.getName(), System.currentTimeMillis() - start, true);
        this.end();
        // 唤醒导出主线程
        synchronized (exportStart.syncLock) {
            exportStart.writeFinished = true;
            exportStart.syncLock.notifyAll();
        }
        return null;
    }

    /**
     * 提交数据包写入任务，同一上下文串行写入；超出单个excel最大行数时切换到新文件
     */
    private void write(BaseExportBillData data, ConvertDataDispatcher convertDispatcher) throws Exception {
        // The field is volatile so a thread reading getWriteStartTime sees the time set here.
        if (writeStartTime == null) {
            writeStartTime = new Date();
        }
        // Holding the context's permit keeps writes to one context in sequence; if the export
        // stops while waiting, the packet is dropped.
        if (!acquire(context.getSemaphore())) {
            return;
        }
        // Only list and template packets are expected; any other packet type fails the cast.
        int rows = data instanceof ListExportConvertData ? ((ListExportConvertData) data).getDataRows().size()
                : ((TplExportConvertData) data).getDataRows().size();
        // The limit comes from the splitExcelMaxRowCount ext option (the tests set 100000),
        // otherwise from ExportByListHeaderWriter.MAX_ROW_SIZE.
        Object maxRowCount = exportStart.getExportContext().getExtOption().get("splitExcelMaxRowCount");
        int max = maxRowCount == null ? ExportByListHeaderWriter.MAX_ROW_SIZE : ((Number) maxRowCount).intValue();
        // Example with a limit of 100000: the sheet has 99500 rows used and the packet has 1000,
        // so 99500 + 1000 > 100000 and a new context is opened.
        if (contextRows > 0 && getWriteRowIndex(data) + rows > max) {
            WriteDataContext old = context;
            // The sequence number is the current list size: with one context, seq is 1 and the new
            // file is named "name(1).xlsx", while the first file keeps its plain name.
            Integer seq = convertDispatcher.getContextList().size();
            context = convertDispatcher.createContext(seq);
            //统一带序号的文件名（自定义模板创建时不带序号）
            context.setFileName(exportStart.getExportContext().getFileName() + "(" + seq + ").xlsx");
            convertDispatcher.getContextList().add(context); //先加入新上下文再结束旧上下文，转换工人始终有可用上下文
            old.setHasDataFinished(true);
            // This returns the permit taken above for the old context, because this packet is not
            // written to it.
            old.getSemaphore().release();
            contextRows = 0;
            // The permit of the new context must be held before its write task is submitted, just
            // as for the old one.
            if (!acquire(context.getSemaphore())) {
                return;
            }
        }
        contextRows += rows;
        if (data instanceof ListExportConvertData) {
            ListExportConvertData listData = (ListExportConvertData) data;
            // A list packet must be paired with a WriteDataByListContext, and a template packet
            // with one of the template contexts.
            super.submitWithTimeOut(new ExcelWriteByListTask(listData.getDataRows(), listData.getRowDataPkIds(),
                    listData.getBillDataCount(), (WriteDataByListContext) context, this));
        } else {
            super.submitWithTimeOut(new ExcelWriteByTplTask((TplExportConvertData) data, context, this));
        }
    }

    /**
     * 当前上下文（目标sheet）已使用的行数
     */
    private int getWriteRowIndex(BaseExportBillData data) {
        // For a list sheet, the rows used are taken from the sheet itself as its last row index
        // plus one.
        if (context instanceof WriteDataByListContext) {
            return ((WriteDataByListContext) context).getSheet().getLastRowNum() + 1;
        } else if (context instanceof WriteDataBySEContext) {
            return ((WriteDataBySEContext) context).getCurrentWriteRowIndex();
        } else if (context instanceof WriteDataByMESSContext) {
            return ((WriteDataByMESSContext) context).getCurrentWriteRowIndex();
        }
        // Any other context type is treated as the multi-sheet kind, whose row index is kept per
        // sheet name; a sheet with no entry yet counts as 0 rows.
        Integer index = ((WriteDataByMEMSContext) context).getSheetCurrentWriteRowIndexMap().get(((TplExportConvertData) data).getSheetName());
        return index == null ? 0 : index;
    }

    /**
     * 生成所有上下文的Excel文件并发布到文件服务器
     */
    private void generate(List<WriteDataContext> contextList) throws IOException {
        // A fresh temporary directory is created per run and exposed through getTempDir.
        tempDir = Files.createTempDirectory("hies-expt-").toString();
        for (WriteDataContext ctx : contextList) {
            // Every context, including the last one still open, is marked finished before its
            // generate task is submitted.
            ctx.setHasDataFinished(true);
            super.submitWithTimeOut(new ExcelGenerateTask(ctx, this));
        }
        super.waiteChildFinished();
        // If any generate task interrupted the main thread, nothing is moved or zipped and no file
        // path is set.
        if (exportStart.isMainThreadInterrupt()) {
            return;
        }
        ExportContext exportContext = exportStart.getExportContext();
        // The file-server root is the hies.fileserver system property, defaulting to
        // hies-fileserver under java.io.tmpdir; output goes to export/<task id> beneath it.
        String fileServer = System.getProperty("hies.fileserver", new File(System.getProperty("java.io.tmpdir"), "hies-fileserver").getPath());
        File dir = new File(fileServer, "export" + File.separator + exportContext.getTaskPkId());
        Files.createDirectories(dir.toPath());
        File target;
        // A single file is moved as is, replacing any file of the same name; more than one file is
        // zipped.
        if (contextList.size() == 1) {
            File file = new File(contextList.get(0).getFileLocalPath());
            target = new File(dir, file.getName());
            Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            exportContext.setFileType("xlsx");
        } else { //拆分的多个文件打包为zip
            // Entries are added in context-list order, so the zip holds "name.xlsx" first, then
            // "name(1).xlsx" and so on, as the split test expects.
            target = new File(dir, exportContext.getFileName() + ".zip");
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target))) {
                for (WriteDataContext ctx : contextList) {
                    File file = new File(ctx.getFileLocalPath());
                    zos.putNextEntry(new ZipEntry(file.getName()));
                    Files.copy(file.toPath(), zos);
                    zos.closeEntry();
                    // Each part is deleted as soon as it has been copied into the zip.
                    ImportFileUtil.deleteLocalTempFile(file.getPath());
                }
            }
            exportContext.setFileType("zip");
        }
        // File.delete removes a directory only if it is empty; the result is not checked.
        new File(tempDir).delete();
        // The absolute path of the xlsx or zip is what the export publishes as its file.
        exportContext.setFilePath(target.getAbsolutePath());
        log.info("WriteDataDispatcher_filePath=" + target.getAbsolutePath());
    }

    /**
     * 等待许可，任务停止时放弃
     */
    private boolean acquire(Semaphore semaphore) throws InterruptedException {
        while (!semaphore.tryAcquire(1, TimeUnit.SECONDS)) {
            if (exportStart.isStoped()) {
                return false;
            }
        }
        return true;
    }
}
