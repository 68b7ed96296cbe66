/*
 * Fills the labels of an export progress form in three stages. initText sets the file name, title,
 * tips and history link, and hides the success icon and close control. progressText updates the
 * title counts, remaining time and percentage. completeText writes the summary, makes the
 * file-name label clickable, and swaps the progress controls for the success ones. Each stage
 * builds a TextInfo of localized strings. setControlText copies only non-blank values to the
 * labels, so a blank field leaves the earlier text on screen.
 */
package kd.hr.expt.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.lang.Lang;
import kd.hr.expt.common.enu.HiesExportRes;

public class ExportProgressHelper {
    public static final String BTN_TOBACKGROUD = "tobackgroud";
    public static final String CTRL_SHOWHISTORY = "showhistory";
    public static final String CTRL_MAIN_TITLE = "maintitle";
    public static final String CTRL_FILENAME = "exportfilename";
    public static final String CTRL_REMAINING_TIME = "remainingtime";
    public static final String CTRL_TIPS = "tips";
    public static final String CTRL_PROGRESS = "progress";
    public static final String VECTOR_SUCCESS = "sucvector";

    /**
     * Captured once when the class loads, from the language in effect on that thread; TextInfo
     * compares the current language against it.
     */
    static Lang startLanguage = Lang.get();

    /**
     * 初始化的文本描述
     */
    private static TextInfo init(String fileName) {
        return new TextInfo().init(fileName);
    }

    /**
     * 初始化界面描述
     */
    public static void initText(IFormView view, String fileName) {
        setControlText(view, init(fileName));
        // The success icon and close control stay hidden until completeText shows them.
        view.setVisible(Boolean.FALSE, new String[]{VECTOR_SUCCESS, "close"});
    }

    /**
     * 进度描述
     *
     * @param curExecuteNum 已完成行号
     * @param totalNum      总的数据行数
     * @param remainingTime 剩余时间
     * @param progress      进度长度
     */
    private static TextInfo progress(String curExecuteNum, String totalNum, String remainingTime, int progress) {
        // A fresh TextInfo is used, so any argument left blank leaves its label unchanged rather
        // than cleared.
        return new TextInfo().progress(curExecuteNum, totalNum, remainingTime, progress);
    }

    /**
     * 设置进度描述
     */
    public static void progressText(IFormView view, String curExecuteNum, String totalNum, String remainingTime, int progress) {
        setControlText(view, progress(curExecuteNum, totalNum, remainingTime, progress));
    }

    /**
     * 完成的文本描述
     */
    private static TextInfo complete(String totalNum, String totalCostTime) {
        return new TextInfo().complete(totalNum, totalCostTime);
    }

    /**
     * 设置完成的文本
     */
    public static void completeText(IFormView view, String totalNum, String totalCostTime) {
        setControlText(view, complete(totalNum, totalCostTime));
        // This runs after setControlText because that method disables the file-name label whenever
        // it writes a name. Here the name is blank, so only this call changes the enabled state.
        view.setEnable(Boolean.TRUE, new String[]{ExportProgressHelper.CTRL_FILENAME});
        Map<String, Object> map = new HashMap<>();
        // "fc" carries the label's font colour in the control metadata update.
        map.put("fc", "#5582F3");
        //文件路径标签为可点击状态，设置字体颜色
        view.updateControlMetadata(ExportProgressHelper.CTRL_FILENAME, map);
        // Tips and progress are hidden rather than cleared, because blank text is never written to
        // a label.
        view.setVisible(Boolean.FALSE, new String[]{CTRL_TIPS, CTRL_PROGRESS, "btncancel", BTN_TOBACKGROUD});
        view.setVisible(Boolean.TRUE, new String[]{VECTOR_SUCCESS, "close"});
    }


    /**
     * TextInfo 直接输出
     */
    public static void setControlText(IFormView view, TextInfo textInfo) {
        Label label = view.getControl(CTRL_MAIN_TITLE);
        setControlText(label, textInfo.getMainTitle());
        label = view.getControl(CTRL_FILENAME);
        String fileName = textInfo.getFileName();
        if (StringUtils.isNotBlank(fileName)) {
            setControlText(label, textInfo.getFileName());
            view.setEnable(Boolean.FALSE, new String[]{CTRL_FILENAME});
        }
        label = view.getControl(CTRL_REMAINING_TIME);
        setControlText(label, textInfo.getRemainingTime());
        label = view.getControl(CTRL_PROGRESS);
        setControlText(label, textInfo.getProgress());
        label = view.getControl(CTRL_TIPS);
        setControlText(label, textInfo.getTips());
        label = view.getControl(CTRL_SHOWHISTORY);
        setControlText(label, textInfo.getHistory());
    }

    private static void setControlText(Label label, String msg) {
        // A blank message is skipped, so a label cannot be emptied through this method.
        if (StringUtils.isNotBlank(msg)) {
            label.setText(msg);
        }
    }

    /**
     * Fields start as empty strings, which setControlText treats as "leave unchanged".
     */
    public static class TextInfo {
        // 主标题
        String mainTitle = "";
        //文件名称
        String fileName = "";
        //预计时长
        String remainingTime = "";
        // 提示信息
        String tips = "";
        //　百分比
        String progress = "";
        //　历史导出记录
        String history = "";

        /**
         * 当初始的化语言与当前的语言不同时，说明环境改变了给变量赋值
         */
        private boolean isNotStartLanguage() {
            // True when the title is blank or the current language differs from the one captured
            // at class load.
            return StringUtils.isBlank(mainTitle) || !Lang.get().equals(ExportProgressHelper.startLanguage);
        }

        private TextInfo init(String fileName) {
            // The file name is passed through a localized format pattern whose default is just
            // "%s".
            this.fileName = String.format(ResManager.loadKDString("%s", HiesExportRes.ExportProgressHelper_1.resId(), "hrmp-hies-export", new Object[0]), fileName);
            initMainTitle();
            initTips();
            initHistory();
            // When the language check is true, the four initialized fields are copied into a new
            // instance and that instance is returned. Remaining time and progress stay empty in
            // both cases.
            if (isNotStartLanguage()) {
                TextInfo initTextInfo = new TextInfo();
                initTextInfo.setFileName(this.fileName);
                initTextInfo.setMainTitle(this.mainTitle);
                initTextInfo.setTips(this.tips);
                initTextInfo.setHistory(this.history);
                return initTextInfo;
            }
            return this;
        }

        private TextInfo progress(String curExecuteNum, String totalNum, String remainingTime, int progress) {
            if (StringUtils.isNotBlank(curExecuteNum) && StringUtils.isNotBlank(totalNum)) {
                // The title is rewritten only when both counts are present; for example "12" and
                // "100" fill the %1$s and %2$s placeholders.
                this.mainTitle = String.format(ResManager.loadKDString("正在导出数据… (%1$s/%2$s)", HiesExportRes.ExportProgressHelper_2.resId(), "hrmp-hies-export", new Object[0]), curExecuteNum, totalNum);
            }
            if (StringUtils.isNotBlank(remainingTime)) {
                this.remainingTime = String.format(ResManager.loadKDString("预计时长： %s", HiesExportRes.ExportProgressHelper_3.resId(), "hrmp-hies-export", new Object[0]), remainingTime);
            }
            // Zero or a negative value leaves progress empty, so the label keeps its last
            // percentage; 35 becomes "35%".
            if (progress > 0) {
                this.progress = progress + "%";
            }
            return this;
        }

        private TextInfo complete(String totalNum, String totalCostTime) {
            this.mainTitle = String.format(ResManager.loadKDString("导出成功，总计%1$s条数据", HiesExportRes.ExportProgressHelper_4.resId(), "hrmp-hies-export", new Object[0]), totalNum);
            this.remainingTime = String.format(ResManager.loadKDString("共耗时 %s", HiesExportRes.ExportProgressHelper_5.resId(), "hrmp-hies-export", new Object[0]), totalCostTime);
            // Tips and progress are reset to empty, which setControlText skips; completeText hides
            // those controls instead.
            this.tips = "";
            this.progress = "";
            return this;
        }

        public String getMainTitle() {
            return mainTitle;
        }

        private void initMainTitle() {
            this.mainTitle = String.format(ResManager.loadKDString("正在导出数据…", HiesExportRes.ExportProgressHelper_6.resId(), "hrmp-hies-export", new Object[0]));
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getRemainingTime() {
            return remainingTime;
        }

        private void initRemainingTime() {
            this.remainingTime = ResManager.loadKDString("预计时长：正在计算", HiesExportRes.ExportProgressHelper_7.resId(), "hrmp-hies-export", new Object[0]);
        }

        public String getTips() {
            return tips;
        }

        public void initTips() {
            // This resource key is passed as a literal string rather than through a HiesExportRes
            // resId().
            this.tips = ResManager.loadKDString("若导出时间过长，可转入后台。转入后，可前往“HR通用服务>HR导入导出>导入导出出记录”查看进度与下载文件。",
                    "ExportProgressHelper_8", "hrmp-hies-export", new Object[0]);
        }

        public String getProgress() {
            return progress;
        }

        public void initProgress() {
            this.progress = "0%";
        }

        public void setMainTitle(String mainTitle) {

            this.mainTitle = mainTitle;
        }

        public void setTips(String tips) {

            this.tips = tips;
        }

        public String getHistory() {
            return history;
        }

        public void setHistory(String history) {

            this.history = history;
        }

        private void initHistory() {
            this.history = ResManager.loadKDString("历史导出记录",
                    HiesExportRes.ExportProgressHelper_9.resId(), "hrmp-hies-export", new Object[0]);
        }


    }
}
