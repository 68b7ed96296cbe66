/*
 * Names export events by strings that each equal the name of a hook method on HRExportPlugin;
 * seven of its nine hooks have a constant here, while beforeQueryRefBd and afterQueryRefBd have
 * none.
 */
package kd.hr.expt.common.plugin;

public interface ExportEventConstant {

    /**
     * 系统加载用户插件后执行
     **/
    String AFTER_LOAD_USER_PLUGIN = "afterLoadUserPlugin";

    /**
     * 显示用户提示信息之前执行
     **/
    String BEFORE_SHOW_CONFIRM_MESSAGE = "beforeShowConfirmMessage";

    /**
     * 初始化上下文后执行
     **/
    String AFTER_INIT_CONTEXT = "afterInitContext";

    /**
     * 查询符合条件的实体主键数据前执行
     **/
    String BEFORE_QUERY_PRIMARY_KEYS = "beforeQueryPrimaryKeys";

    /**
     * 查询数据源后执行
     */
    String AFTER_QUERY_DATA = "afterQueryData";

    /**
     * 创建模板字段列前执行
     */
    String BEFORE_CREATE_HEADER_COLUMN = "beforeCreateHeaderColumn";

    /**
     * 写入数据到Excel之前执行
     */
    String BEFORE_WRITE_DATA = "beforeWriteData";
}
