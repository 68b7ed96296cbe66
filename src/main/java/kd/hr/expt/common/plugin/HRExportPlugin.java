package kd.hr.expt.common.plugin;

import kd.sdk.annotation.SdkPlugin;

/**
 * HR导出插件统一入口
 */
@SdkPlugin(name = "HR导出插件接口")
public interface HRExportPlugin {

    /**
     * 系统加载用户插件后事件
     *
     * @param args 传入参数
     */
    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
    }

    /**
     * 显示用户提示信息之前事件
     *
     * @param args 传入参数
     */
    default void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
    }

    /**
     * 初始化上下文后事件
     *
     * @param args 传入参数
     */
    default void afterInitContext(AfterInitContextArgs args) {
    }

    /**
     * 查询符合条件的实体主键数据前事件
     *
     * @param args 传入参数
     */
    default void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
    }

    /**
     * 查询数据源后事件
     *
     * @param args 传入参数
     */
    default void afterQueryData(AfterQueryDataEventArgs args) {
    }

    /**
     * 创建模板字段列前事件
     *
     * @param beforeCreateHeaderColumnEventArgs 传入参数
     */
    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs beforeCreateHeaderColumnEventArgs) {
    }

    /**
     * 查询F7基础资料前事件
     *
     * @param beforeQueryRefBdEventArgs 传入参数
     */
    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs beforeQueryRefBdEventArgs) {
    }

    /**
     * 查询F7基础资料后事件
     *
     * @param afterQueryRefBdEventArgs 传入参数
     */
    default void afterQueryRefBd(AfterQueryRefBdEventArgs afterQueryRefBdEventArgs) {
    }

    /**
     * 写入数据到 Excel 之前事件
     *
     * @param beforeWriteDataEventArgs 传入参数
     */
    default void beforeWriteData(BeforeWriteDataEventArgs beforeWriteDataEventArgs) {
    }
}
