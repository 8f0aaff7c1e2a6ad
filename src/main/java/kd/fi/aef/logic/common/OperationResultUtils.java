/*
 * Builds the error entry an operation result shows for a bill whose archived images could not be
 * deleted, naming the bill by its number.
 */
package kd.fi.aef.logic.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 操作结果工具类
 */
public class OperationResultUtils {

    public static OperateErrorInfo createOperateErrorInfo(String billNo) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setMessage(String.format(ResManager.loadKDString("单据 %s 删除归档影像失败。", "OperationResultUtils_0",
                "fi-aef-common"), billNo));
        return errorInfo;
    }
}
