/*
 * Declares no fields or methods, so its type alone tells it apart from data-carrying packages.
 */
package kd.hr.expt.common.dto;

/**
 * @Description 数据处理完成队列中对应的队列数据,作为一种通知类型标记数据处理完成
 */
public class FinishedDataPackage extends BaseExportBillData{
    private static final long serialVersionUID = 6298488694192565784L;
}
