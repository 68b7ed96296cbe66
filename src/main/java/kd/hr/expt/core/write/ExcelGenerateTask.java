/*
 * Writes a finished streaming Excel workbook to disk as a Callable run on a worker thread. For
 * template exports it first rewrites each sheet's dimension range. It then saves the workbook
 * under the dispatcher's temp directory, encrypts the file if the export context carries a
 * password, and stores the resulting path and a finished flag on the shared WriteDataContext.
 * Failures are logged, written to the export error log and followed by a call to interrupt the
 * main thread instead of being rethrown. The elapsed time is recorded and the dispatcher's counter
 * and semaphore are released whether or not the task succeeds.
 */
package kd.hr.expt.core.write;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.WriteDataByMEMSContext;
import kd.hr.expt.common.dto.WriteDataByMESSContext;
import kd.hr.expt.common.dto.WriteDataBySEContext;
import kd.hr.expt.common.dto.WriteDataContext;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.template.ExcelTemplateGenerate;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

public class ExcelGenerateTask implements Callable<Object> {
    private static Log log = LogFactory.getLog(ExcelGenerateTask.class);

    /**
     * Counter shared with the dispatcher and the other write tasks; call() raises it on entry and
     * lowers it in its finally block.
     */
    private AtomicInteger childThreadMonitor;
    private WriteDataContext context;
    private WriteDataDispatcher dispatcher;

    public ExcelGenerateTask(WriteDataContext context, WriteDataDispatcher dispatcher) {
        childThreadMonitor = dispatcher.getChildThreadMonitor();
        this.context = context;
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() throws Exception {
        // The task counts as running from here; the matching decrement is in the finally block
        // below.
        childThreadMonitor.getAndIncrement();

        final long start = System.currentTimeMillis();
        ExportContext exportContext = context.getExportStart().getExportContext();
        MethodUtil.syncRequestTraceId(exportContext.getRc());
        log.info("ExcelWriteByListTask_started.");


        try {
            // 重写sheet的数据范围
            writeHeaderRange(context);
            // 落地本地文件
            String localPath = saveLocalFile(context.getWb(), context.getFileName(), exportContext.getPwdport());
            // The path and the finished flag are set only after saveLocalFile returns without
            // throwing.
            context.setFileLocalPath(localPath);
            context.setHasgenFinished(true);

            // 删除自定义sheet文件
            if(StringUtils.isNotEmpty(context.getCusSheetfileLocalPath())){
                // The custom sheet temp file is removed only after a successful save; if saving
                // throws, it stays on disk.
                ImportFileUtil.deleteLocalTempFile(context.getCusSheetfileLocalPath());
            }

        } catch (Throwable e) {
            log.error("ExcelWriteByListTask_call", e);
            dispatcher.getExportStart().writeErrorLog(e);
            dispatcher.interruptMainThread();
        } finally {
            // Runs on success and on failure, so the dispatcher's semaphore is released and the
            // running count drops even when generation fails.
            dispatcher.getExportStart().getMonitor()
                    .addExpenseStatistics(ExcelGenerateTask.class, System.currentTimeMillis() - start, false);
            childThreadMonitor.getAndDecrement();
            dispatcher.getChildThreadSemaphore().release();
        }

        return null;
    }

    // 模板导出时重写sheet的数据范围
    private void writeHeaderRange(WriteDataContext context) {
        // Applies only when the export mode is "Tpl", compared case-insensitively. Each range is
        // "A1:" plus the column label of the column count plus the physical row count; with 12
        // columns and 40 rows it is "A1:" + getColumnLabel(12) + "40".
        if (!"Tpl".equalsIgnoreCase(dispatcher.getExportStart().getExportContext().getExportModle())) {
            return;
        }
        // A null entitytype makes the switch throw NullPointerException, which propagates to the
        // catch in call().
        String entitytype = dispatcher.getExportStart().getExportContext().getTpl().getString("entitytype");
        switch (entitytype) {
            case "SE":
                WriteDataBySEContext seContext = (WriteDataBySEContext)context;
                // The dimension is set on the XSSF workbook that backs the streaming workbook,
                // since that sheet's CTWorksheet holds the dimension element.
                XSSFSheet seSheet = context.getWb().getXSSFWorkbook().getSheetAt(0);
                CTWorksheet seCtSheet = seSheet.getCTWorksheet();
                seCtSheet.getDimension().setRef("A1"
                        + ":" + ExcelTemplateGenerate.getColumnLabel(seContext.getColumCount()) + seContext.getSheet().getPhysicalNumberOfRows());
                break;
            case "MESS":
                WriteDataByMESSContext messContext = ( WriteDataByMESSContext)context;
                XSSFSheet messSheet = context.getWb().getXSSFWorkbook().getSheetAt(0);
                CTWorksheet messCtSheet = messSheet.getCTWorksheet();
                messCtSheet.getDimension().setRef("A1"
                        + ":" + ExcelTemplateGenerate.getColumnLabel(
                        messContext.getColumCount()) + messContext.getSheet().getPhysicalNumberOfRows());
                break;
            case "MEMS":
                WriteDataByMEMSContext memsContext = (WriteDataByMEMSContext) context;
                Map<String, SXSSFSheet> sheetMap = memsContext.getSheetMap();
                log.info("ExcelGenerateTask.writeHeaderRange_getSheetColumCountMap():{},sheetMapKey:{}", memsContext.getSheetColumCountMap(), sheetMap.keySet());
                Iterator<Map.Entry<String, SXSSFSheet>> iterator = sheetMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, SXSSFSheet> entry = iterator.next();
                    // The map key serves as the sheet name in both the streaming and the XSSF
                    // workbook and as the key into the column-count map, so all three must use the
                    // same names.
                    SXSSFSheet streamingSheet = context.getWb().getSheet(entry.getKey());
                    XSSFSheet xssfSheet = context.getWb().getXSSFWorkbook().getSheet(entry.getKey());
                    CTWorksheet ctSheet = xssfSheet.getCTWorksheet();
                    ctSheet.getDimension().setRef("A1"
                            + ":" + ExcelTemplateGenerate.
                            getColumnLabel(memsContext.getSheetColumCountMap().get(entry.getKey())) +
                            streamingSheet.getPhysicalNumberOfRows());
                }
                break;
           // Entity types other than SE, MESS and MEMS leave every sheet's dimension unchanged.
           default:break;
        }
    }

    // 落地本地文件
    @ExcludeFromJacocoGeneratedReport
    private String saveLocalFile(SXSSFWorkbook book, String fileName, String password) throws IOException {
        // Returns the plain file's path, which stays the same after encryption. An IOException
        // from book.write propagates to call(), while one from closing is only logged and
        // reported.
        long generateStart = System.currentTimeMillis();
        File file = null;
        OutputStream fos = null;
        try {
            file = new File(dispatcher.getTempDir(), fileName);
            fos = new FileOutputStream(file);
            book.write(fos);
        } finally {
            try {
                if (book != null) {
                    // dispose() removes the temporary files in which the streaming workbook kept
                    // flushed rows. After dispose() and close() the workbook cannot be written
                    // again.
                    book.dispose();
                    book.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                log.error(e);
                dispatcher.getExportStart().writeErrorLog(e);
            }
            // The generation time is recorded even when writing fails.
            dispatcher.getExportStart().getMonitor()
                .addExpenseStatistics("generateExcelFile", System.currentTimeMillis() - generateStart, true);
        }

        // Encryption starts only after the plain file has been fully written and its stream
        // closed.
        if (StringUtils.isNotEmpty(password)) {
            long passwordStart = System.currentTimeMillis();
            setPassword4OfficeFile(file.getPath(), dispatcher.getTempDir(), fileName, password);
            dispatcher.getExportStart().getMonitor()
                .addExpenseStatistics("setPassword4OfficeFile", System.currentTimeMillis() - passwordStart, true);
        }

        return file.getPath();
    }

    // 加密导出内容文件
    @ExcludeFromJacocoGeneratedReport
    private void setPassword4OfficeFile(String path, String dir, String fileName, String password) {
        // Uses agile encryption. The plain file is renamed to the decimal hash code of its name,
        // streamed through the encryptor into an in-memory POIFS filesystem, and overwritten with
        // that container, then renamed back. Exceptions are reported and signalled but not
        // rethrown, so saveLocalFile still returns the path.
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            EncryptionInfo info = new EncryptionInfo(EncryptionMode.agile);
            Encryptor enc = info.getEncryptor();
            enc.confirmPassword(password);
            String newFileName = String.valueOf(fileName.hashCode());
            File oldFile = new File(path);
            File newFile = new File(dir, newFileName);
            // renameTo reports failure by returning false rather than throwing, so the result is
            // turned into a KDException here.
            boolean renamed = oldFile.renameTo(newFile);
            if (!renamed) {
                throw new KDException(new ErrorCode("999", "setPassword4OfficeFile_oldFile.renameTo faild."));
            }
            try {
                try (OutputStream os = enc.getDataStream(fs)) {
                    Files.copy(newFile.toPath(), os);
                }
                // The copy above has finished and closed its stream before this write starts, so
                // the source is fully read before the same file is overwritten.
                try (FileOutputStream fos = new FileOutputStream(newFile)) {
                    fs.writeFilesystem(fos);
                }
            } finally {
                // Renaming back in finally puts the file at the original path whether or not
                // encryption succeeded; a failed rename is only logged.
                boolean renamed2 = newFile.renameTo(oldFile);
                if (!renamed2) {
                    log.error("setPassword4OfficeFile_newFile.renameTo faild.");
                }
            }
        } catch (Exception ex) {
            log.error("setPwd_office_file ex :", ex);
            dispatcher.getExportStart().writeErrorLog(ex);
            dispatcher.interruptMainThread();
        }
    }

}
