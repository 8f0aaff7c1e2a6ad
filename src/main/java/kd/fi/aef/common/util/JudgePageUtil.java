/*
 * Tells whether an archive run was started from the archive page: ArchiveExceTask sets the option
 * variable archievePage (spelled so) to "1" for that, and to "0" for the automatic runs.
 */
package kd.fi.aef.common.util;

import kd.bos.dataentity.OperateOption;

/**
 * 页面来源判断
 */
public class JudgePageUtil {

    public static boolean isFromArchievePage(OperateOption option) {
        return option.containsVariable("archievePage") && "1".equals(option.getVariableValue("archievePage"));
    }
}
