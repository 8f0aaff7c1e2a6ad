/*
 * Logging helpers for archiving. printLog writes its {}-style message at info level only while the
 * system parameter isprintlog is true, and never throws. The error log helpers build and save
 * aef_errorlog rows; saveErrorLog commits in a transaction of its own, so the rows stay even when
 * the run fails later, and a failed save is logged rather than thrown.
 */
package kd.fi.aef.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.aef.entity.ArchiveErrorLogInfo;

/**
 * 归档日志工具类
 */
public class LogUtil {

    private static final Log logger = LogFactory.getLog(LogUtil.class);

    /**
     * 调试日志，受参数 isprintlog 控制
     */
    public static void printLog(Log log, String format, Object... args) {
        try {
            if (SysParamConfig.getBoolean(SysParamConfig.ISPRINTLOG, false)) {
                log.info(format, args);
            }
        } catch (Exception e) {
            logger.error("printLog failed: " + format, e);
        }
    }

    /**
     * 保存错误日志
     */
    public static void saveErrorLog(List<DynamicObject> errDyns) {
        if (errDyns == null || errDyns.isEmpty()) {
            return;
        }
        try (TXHandle tx = TX.requiresNew(LogUtil.class.getName())) {
            try {
                SaveServiceHelper.save(errDyns.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                logger.error("saveErrorLog failed", e);
            }
        }
    }

    /**
     * 生成错误日志对象（未保存）
     */
    public static DynamicObject generateArchiveErrorLog(String billType, Long billId, Long schemeId, String type,
            String traceId, String errorInfo) {
        return new ArchiveErrorLogInfo().setBillType(billType).setBillId(billId).setSchemeId(schemeId).setType(type)
                .setTraceid(traceId).setErrorInfo(errorInfo).toDynamicObject();
    }
}
