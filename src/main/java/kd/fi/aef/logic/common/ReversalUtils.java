/*
 * Marks archive records as reversed and deletes invoice bills linked to vouchers. Each update
 * method runs in its own new transaction, so a failure rolls back only its own save. An update
 * method loads matching records, stamps them with the reason, type, current user, time and
 * sometimes a batch code, then saves them all in one call. On any exception it marks the
 * transaction for rollback, logs the error and rethrows it as a business exception. deleteInvoice
 * finds invoice bills whose directvoucherid is among the given voucher IDs and runs each bill
 * type's delete operation on them; the methods share no state.
 */
package kd.fi.aef.logic.common;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.SysParamConfig;

/**
 * 归档反冲相关的工具方法：更新归档记录、删除关联票据。
 */
public class ReversalUtils {
    /**
     * Shared by the update methods to log the exception's stack trace text before they rethrow it.
     */
    private static final Log logger = LogFactory.getLog(ReversalUtils.class);

    /**
     * 将归档记录更新为反冲状态。
     * @param className 类名
     * @param ids 单据ID
     * @param billType 单据类型
     * @param reverseReason 原因
     * @param batchCode 批次号
     * @param tablename 表名
     */
    public static void updateRecordToReserve(String className, Set<Long> ids, String billType, String reverseReason, String batchCode, String tablename) {
        // requiresNew starts a transaction apart from any caller's, so this save commits or rolls
        // back on its own when try-with-resources closes the handle.
        try (TXHandle tx = TX.requiresNew(className)) {
            // Read once per call, with false when the parameter is absent; when true, the loop
            // below also sets status to "2".
            boolean needWriteBack = SysParamConfig.getBoolean("needwritebackstatus", false);
            try {
                // 更新原始凭证归档类型、反冲人
                String selectProperties = "reason,filingid,fexetime,type,batchcode,status";
                // Only aef_acelre records carry the callback fields, so they are added to the load
                // list just for that table, and the loop sets them under the same check.
                if ("aef_acelre".equals(tablename)) {
                    selectProperties += ",callbackstatus,callbackfailreason";
                }
                // Both filters must hold: the bill type matches and billid is in ids. If nothing
                // matches, records is empty and save receives an empty array.
                DynamicObject[] records = BusinessDataServiceHelper.load(tablename,
                    selectProperties,
                    new QFilter[] {
                        new QFilter("billtype", "=", billType),
                        new QFilter("billid", "in", ids)
                    });
                for (DynamicObject record : records) {
                    // 设置归档反冲原因
                    record.set("reason", reverseReason);
                    // 设置归档类型
                    record.set("type", '2');
                    // 设置归档反冲人
                    record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                    // 设置归档反冲时间
                    record.set("fexetime", new Date());
                    // 设置归档反冲批次
                    record.set("batchcode", batchCode);
                    // For aef_acelre, the callback status and failure reason are set to empty
                    // strings, so after the reversal the record holds no callback result.
                    if ("aef_acelre".equals(tablename)) {
                        // 设置回传状态为空
                        record.set("callbackstatus", "");
                        // 设置回传失败原因为空
                        record.set("callbackfailreason", "");
                    }
                    if (needWriteBack) {
                        // 更新归档状态
                        record.set("status", "2");
                    }
                }
                // 保存单据
                SaveServiceHelper.save(records);
            }
            catch (Exception e) {
                // Marking rollback before throwing makes the handle's close undo the save, so the
                // batch is not left partly written.
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}", className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
                // The same format is loaded through ResManager under a resource key, so the thrown
                // message can be localized while the log line keeps the literal text.
                throw new KDBizException(String.format(
                    ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}", "AbstractArchiveLogicUnit_13", "fi-aef-common"),
                    className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }

    /**
     * 删除与凭证关联的票据。
     */
    public static void deleteInvoice(Map<String, Set<DynamicObject>> vatInvoiceMap, Set<Long> buildXbrlVoucherIds) {
        // A non-empty map limits deletion to its keys as bill types. An empty map falls through to
        // the fixed list of invoice bill types in the else branch.
        if (vatInvoiceMap.size() > 0) {
            for (Map.Entry<String, Set<DynamicObject>> entry : vatInvoiceMap.entrySet()) {
                String billType = entry.getKey();
                Set<DynamicObject> dynamicObjects = entry.getValue();
                // Entries whose set is null or empty are skipped. Only the key is used after this
                // check; the IDs to delete are queried again by voucher ID.
                if (dynamicObjects != null && dynamicObjects.size() > 0) {
                    // 删除票据
                    Set<Long> idSet = new HashSet<>(buildXbrlVoucherIds.size());
                    QFilter idFilter = new QFilter("directvoucherid", "in", buildXbrlVoucherIds);
                    // Try-with-resources closes the DataSet before the delete runs, so the query
                    // cursor is released first.
                    try (
                        DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractArchiveLogicUnit.deleteInvoice",
                            billType, "id", idFilter.toArray(), null)) {
                        for (Row row : dataSet) {
                            idSet.add(row.getLong("id"));
                        }
                    }
                    // Deletion goes through the bill type's delete operation rather than a direct
                    // row removal, so the rules bound to that operation apply.
                    OperationServiceHelper.executeOperate("delete", billType, idSet.toArray(), OperateOption.create());
                }
            }
        } else {
            // 删除所有票据单据
            Set<String> billTypes = new HashSet<>();
            billTypes.add("aef_atrreceiver");
            billTypes.add("aef_raireceiver");
            billTypes.add("aef_bkerreceiver");
            billTypes.add("aef_invordreceiver");
            billTypes.add("aef_invspclreceiver");
            billTypes.add("aef_invtlfreceiver");
            billTypes.add("aef_ntrevgpmreceiver");
            billTypes.add("aef_einvordreceiver");
            billTypes.add("aef_einvspclreceiver");
            billTypes.add("aef_efi");
            // HashSet iteration order is not fixed, so the bill types are visited in no set order.
            // Each type is queried and deleted on its own, and this method opens no transaction
            // around the loop.
            for (String billType : billTypes) {
                // 删除票据
                Set<Long> idSet = new HashSet<>(buildXbrlVoucherIds.size());
                QFilter idFilter = new QFilter("directvoucherid", "in", buildXbrlVoucherIds);
                try (
                    DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractArchiveLogicUnit.deleteInvoice",
                        billType, "id", idFilter.toArray(), null)) {
                    for (Row row : dataSet) {
                        idSet.add(row.getLong("id"));
                    }
                }
                OperationServiceHelper.executeOperate("delete", billType, idSet.toArray(), OperateOption.create());
            }
        }
    }

    /**
     * 更新归档记录报表(aef_acelre_rpt)。
     * 主要更新以下字段：原因、归档类型、操作人、执行时间
     *
     * @param className     类名（用于日志）
     * @param dynamicObjects 动态对象列表
     * @param uniqueKeys    唯一键列表
     * @param reason        原因
     */
    public static void updateRptrecords(String className,
        List<DynamicObject> dynamicObjects,
        List<String> uniqueKeys,
        String reason) {
        // Uses the same new-transaction and rollback pattern as updateRecordToReserve, but on
        // aef_acelre_rpt, matched only by uniquekey, with no batch, status or callback fields.
        try (TXHandle tx = TX.requiresNew(className)) {
            try {
                // 更新归档记录报表
                DynamicObject[] records = BusinessDataServiceHelper.load("aef_acelre_rpt",
                    "reason,filingid,fexetime,type",
                    new QFilter[] {
                        new QFilter("uniquekey", "in", uniqueKeys)
                    });
                // Each record gets the current user ID and its own new Date, so execution times
                // can differ slightly between records in one call.
                for (DynamicObject record : records) {
                    // 设置归档反冲原因
                    record.set("reason", reason);
                    // 设置归档类型
                    record.set("type", '2');
                    // 设置归档反冲人
                    record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                    // 设置归档反冲时间
                    record.set("fexetime", new Date());
                }
                // 保存单据
                SaveServiceHelper.save(records);
            }
            catch (Exception e) {
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}", className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(
                    ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}", "AbstractArchiveLogicUnit_13", "fi-aef-common"),
                    className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }

    /**
     * 将归档记录更新为反冲状态（基于uniqueKey查询）。
     *
     * @param className 类名
     * @param uniqueKeys 唯一键列表
     * @param billType 单据类型
     * @param reverseReason 原因
     * @param batchCode 批次号
     */
    public static void updateRptRecordToReserve(String className,
        List<String> uniqueKeys,
        String billType,
        String reverseReason,
        String batchCode) {
        // Works like updateRecordToReserve with the table fixed to aef_acelre, but matches records
        // by uniquekey instead of billid. Because the table is fixed, the callback fields are
        // always loaded and cleared.
        try (TXHandle tx = TX.requiresNew(className)) {
            // Read before the load, with false as the default; only when true is status also set
            // to "2".
            boolean needWriteBack = SysParamConfig.getBoolean("needwritebackstatus", false);
            try {
                // 更新原始凭证归档类型、反冲人
                DynamicObject[] records = BusinessDataServiceHelper.load("aef_acelre",
                    "reason,filingid,fexetime,type,batchcode,status,callbackstatus,callbackfailreason",
                    new QFilter[] {
                        new QFilter("billtype", "=", billType),
                        new QFilter("uniquekey", "in", uniqueKeys)
                    });
                // A uniquekey not found for this billType adds nothing to records, so missing keys
                // are passed over without error.
                for (DynamicObject record : records) {
                    // 设置归档反冲原因
                    record.set("reason", reverseReason);
                    // 设置归档类型
                    record.set("type", '2');
                    // 设置归档反冲人
                    record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                    // 设置归档反冲时间
                    record.set("fexetime", new Date());
                    // 设置归档反冲批次
                    record.set("batchcode", batchCode);
                    // 设置回传状态为空
                    record.set("callbackstatus", "");
                    // 设置回传失败原因为空
                    record.set("callbackfailreason", "");
                    if (needWriteBack) {
                        // 更新归档状态
                        record.set("status", "2");
                    }
                }
                // 保存单据
                SaveServiceHelper.save(records);
            }
            catch (Exception e) {
                // Rollback is marked before rethrowing, so none of this call's record changes
                // persist when the handle closes.
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}", className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(
                    ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}", "AbstractArchiveLogicUnit_13", "fi-aef-common"),
                    className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }

}
