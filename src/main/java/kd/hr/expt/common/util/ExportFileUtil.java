/*
 * Declares only a class-level logger and no methods.
 */
package kd.hr.expt.common.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExportFileUtil {

    private static final Log logger = LogFactory.getLog(ExportFileUtil.class);
}
