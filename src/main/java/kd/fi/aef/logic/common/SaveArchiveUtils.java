/*
 * Records the archiving of bills in archive-record entities and builds related image-path and
 * invoice objects. Each save method opens its own new transaction and loads the existing records
 * for the bill type, matched by bill id or unique key. It rewrites those records in place with the
 * incoming way, batch code, current user and time, then saves only the incoming objects that had
 * no existing record, so a bill is updated instead of stored twice. On any failure the transaction
 * is marked for rollback, the stack trace is logged, and a localized KDBizException is thrown to
 * the caller. The "needwritebackstatus" system parameter is read on every call, not cached.
 */
package kd.fi.aef.logic.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.constant.BillType;

/**
 * Holds only static helpers; the logger is its only state and is used just in the failure paths.
 */
public class SaveArchiveUtils {
    private final static Log logger = LogFactory.getLog(SaveArchiveUtils.class);

    /**
     * Callers pass in ids the bill ids of the objects in dynamicObjects, and tablename picks the
     * field set. The tax table loads "group" and sets plain "wayid"/"filingid", while other tables
     * set the "_id" reference fields and the book fields. If matching records exist but the list
     * is empty, the get(0) fallback throws; that ends in rollback and a KDBizException.
     */
    public static void saveDynamicObjects(String className, List<DynamicObject> dynamicObjects, String billName, Set<Long> ids, String billType, String tablename){
        // requiresNew isolates this work from the caller's transaction, so the update of existing
        // records and the insert of new ones commit or roll back together.
        try (TXHandle tx = TX.requiresNew(className)) {
            try {
                // Defaults to false when the parameter is absent; when true, only updated existing
                // records get status "2", and new objects keep whatever status the caller set.
                boolean writeBackStatus = SysParamConfig.getBoolean("needwritebackstatus", false);
                // tablename is compared inside the inner try, so a null name also ends in rollback
                // and KDBizException, not a bare NullPointerException.
                if(tablename.equals("aef_acelre_tax")){
                    // 查询业务数据对象，用于后期更新动作
                    DynamicObject[] records =  BusinessDataServiceHelper.load(tablename, "wayid,reason,filingid,fexetime,type,billid,batchcode,group,billno,status",
                            new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("billid", "in", ids)});
                    List<Long> billids = new ArrayList<>(16);
                    if (records.length > 0) {
                        for (DynamicObject record : records) {
                            Long  billid = record.getLong("billid");
                            // Only the first incoming object with the same bill id supplies
                            // values. For example, with an existing record for bill 7 and incoming
                            // objects for bills 7 and 9, record 7 takes its values from the
                            // incoming object for 7.
                            List<DynamicObject> dyns = dynamicObjects.stream().filter(dynamicObject -> dynamicObject.getLong("billid") == billid).collect(Collectors.toList());
                            record.set("reason", "");
                            record.set("type", '1');
                            // When no incoming object matches, which can happen if ids holds ids
                            // absent from the list, values fall back to the first incoming object.
                            record.set("wayid",dyns!= null && dyns.size() > 0?dyns.get(0).getLong("wayid"):dynamicObjects.get(0).getLong("wayid"));
                            record.set("batchcode", dyns!= null && dyns.size() > 0?dyns.get(0).getString("batchcode"):dynamicObjects.get(0).getString("batchcode"));
                            record.set("filingid", UserServiceHelper.getCurrentUserId());
                            record.set("fexetime", new Date());
                            record.set("group",dyns!= null && dyns.size() > 0?dyns.get(0).getLong("group"):dynamicObjects.get(0).getLong("group"));
                            // The bill number is overwritten only from a matching object;
                            // otherwise the stored one is kept.
                            if (dyns!= null && dyns.size() > 0 ) {
                                record.set("billno", dyns.get(0).getString("billno"));
                            }
                            if(writeBackStatus)
                                record.set("status", "2");
                            // Collects the updated bill ids so that the filter below does not
                            // insert a second record for them.
                            billids.add(billid);
                        }
                        SaveServiceHelper.save(records);
                    }
                    // Continuing the example, the object for bill 7 is dropped here and only the
                    // object for bill 9 is saved as new.
                    dynamicObjects = dynamicObjects.stream().filter(dynamicObject ->!billids.contains(dynamicObject.getLong("billid"))).collect(Collectors.toList());
                    // Skips the save call when every incoming bill already had a record.
                    if(dynamicObjects.size()>0) {
                        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                    }

                }else {
                    // 查询业务数据对象，用于后期更新动作
                    DynamicObject[] records =  BusinessDataServiceHelper.load(tablename, "wayid,reason,filingid,fexetime,type,billid,batchcode,booktype,bookstype,billno,status,filingperiod,booktypedim",
                            new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("billid", "in", ids)});
                    List<Long> billids = new ArrayList<>(16);
                    if (records.length > 0) {
                        for (DynamicObject record : records) {
                            Long  billid = record.getLong("billid");
                            List<DynamicObject> dyns = dynamicObjects.stream().filter(dynamicObject -> dynamicObject.getLong("billid") == billid).collect(Collectors.toList());
                            record.set("reason", "");
                            record.set("booktype",dyns!= null&& dyns.size() > 0?dyns.get(0).getLong("booktype"):dynamicObjects.get(0).getLong("booktype"));
                            record.set("bookstype", dyns!= null&& dyns.size() > 0?dyns.get(0).getLong("bookstype"):dynamicObjects.get(0).getLong("bookstype"));
                            record.set("filingperiod", dyns!= null&& dyns.size() > 0?dyns.get(0).getLong("filingperiod"):dynamicObjects.get(0).getLong("filingperiod"));
                            record.set("type", '1');
                            // This branch writes the references through their "_id" fields, unlike
                            // the tax branch above.
                            record.set("wayid_id",dyns!= null && dyns.size() > 0?dyns.get(0).getLong("wayid"):dynamicObjects.get(0).getLong("wayid"));
                            record.set("batchcode", dyns!= null && dyns.size() > 0?dyns.get(0).getString("batchcode"):dynamicObjects.get(0).getString("batchcode"));
                            record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                            record.set("fexetime", new Date());
                            if (dyns!= null && dyns.size() > 0 ) {
                                record.set("billno", dyns.get(0).getString("billno"));
                            }
                            if(writeBackStatus)
                                record.set("status", "2");
                            // General ledger types are checked first, so a type in both groups
                            // gets "bd_accountbookstype". A type in neither group leaves the
                            // stored dimension unchanged.
                            if(BillType.glTypeBill().contains(billType)){
                                record.set("booktypedim","bd_accountbookstype");
                            }else if(BillType.faTypeBill().contains(billType)){
                                record.set("booktypedim","fa_depreuse");
                            }
                            // Same bookkeeping as in the tax branch: these bills are excluded from
                            // the insert below.
                            billids.add(record.getLong("billid"));
                        }
                        SaveServiceHelper.save(records);
                    }
                    dynamicObjects = dynamicObjects.stream().filter(dynamicObject ->!billids.contains(dynamicObject.getLong("billid"))).collect(Collectors.toList());
                    if(dynamicObjects.size()>0) {
                        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                    }

                }
            } catch (Exception e) {
                // Rolling back before rethrowing discards both saves. The rethrow makes the caller
                // see the failure instead of a silent partial archive.
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档记录保存失败{%3$s}。", className, billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录保存失败，原因为“%3$s”。", "AbstractArchiveLogicUnit_9", "fi-aef-common", new Object[0]), className, billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }

    /**
     * Always works on "aef_acelre", whatever the bill type. Every matched record gets the given
     * reason and batch code, type '2', the current user and the current time. Ids with no record
     * are skipped, and nothing is created for them.
     */
    public static void updateRecordToReserve(String className, Set<Long> ids, String billType, String reverseReason, String batchCode){
        try (TXHandle tx = TX.requiresNew(className)) {
            try {
                // The loaded fields match the ones set below, so only those are written back by
                // the save.
                DynamicObject[] records = BusinessDataServiceHelper.load("aef_acelre", "reason,filingid,fexetime,type,batchcode",
                        new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("billid", "in", ids)});
                for (DynamicObject record : records) {
                    record.set("reason", reverseReason);
                    record.set("type", '2');
                    record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                    record.set("fexetime", new Date());
                    record.set("batchcode", batchCode);
                }
                SaveServiceHelper.save(records);
            } catch (Exception e) {
                tx.markRollback();
                // No bill name is available here, so null fills that slot of the message.
                logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}", className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}", "AbstractArchiveLogicUnit_13", "fi-aef-common", new Object[0]), className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }


    /**
     * Returns a new, unsaved "aef_archieve_imagepath" instance built from cached metadata; the
     * caller must save it. billId is stored as passed, and userId goes into "archieveid".
     */
    public static DynamicObject getBillPathDynamicObject(String url, String billType, int imageType, Object billId, Long userId,String filename,Date date) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("aef_archieve_imagepath");
        DynamicObject temp = (DynamicObject) type.createInstance();
        temp.set("billid", billId);
        temp.set("imagetype", imageType);
        temp.set("imagepath", url);
        temp.set("billtype", billType);
        temp.set("filename", filename);
        temp.set("archievetime",date);
        temp.set("archieveid",userId);
        return temp;
    }

    /**
     * Saves each map value as a separate batch, with no transaction of its own, so it joins
     * whatever transaction the caller holds. Keys are ignored, and null or empty sets are skipped.
     */
    public static void saveInvoice(Map<String, Set<DynamicObject>> vatInvoiceMap) {
        if(vatInvoiceMap.size()>0){
            for (Map.Entry<String, Set<DynamicObject>> entry: vatInvoiceMap.entrySet()) {
                Set<DynamicObject> dynamicObjects = entry.getValue();
                if(dynamicObjects != null && dynamicObjects.size() > 0){
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    /**
     * Each key is used as the entity name to query. For it, the ids of rows whose
     * "directvoucherid" is among buildXbrlVoucherIds are collected, then the "delete" operation
     * runs on them. The value set only decides whether the entity is processed; its objects are
     * not read. The operation result is not checked.
     */
    public static void deleteInvoice(Map<String, Set<DynamicObject>> vatInvoiceMap, Set<Long> buildXbrlVoucherIds) {
        if(vatInvoiceMap.size()>0){
            for (Map.Entry<String, Set<DynamicObject>> entry: vatInvoiceMap.entrySet()) {
                String billType = entry.getKey();
                Set<DynamicObject> dynamicObjects = entry.getValue();
                if(dynamicObjects != null && dynamicObjects.size() > 0){
                    // Sized to the voucher id count as an upper-bound guess; the rows found may be
                    // fewer or more.
                    Set<Long> idSet = new HashSet<>(buildXbrlVoucherIds.size());
                    QFilter idFilter = new QFilter("directvoucherid", "in",buildXbrlVoucherIds);
                    // try-with-resources closes the DataSet before the delete operation runs.
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractArchiveLogicUnit.deleteInvoice", billType,"id",idFilter.toArray(), null)) {
                        for (Row row : dataSet) {
                            idSet.add(row.getLong("id"));
                        }
                    }
                    // Runs even when the query found no rows, in which case an empty id array is
                    // passed.
                    OperationServiceHelper.executeOperate("delete",billType, idSet.toArray(), OperateOption.create());
                }

            }
        }
    }

    /**
     * Records are matched by unique key instead of bill id. Way id and batch code always come from
     * the first incoming object, so the list must not be empty when records match.
     */
    public static void batchSaveSubObjects(String className, List<DynamicObject> dynamicObjects, String billType, String billName,List<String> uniqueKeys){
        try (TXHandle tx = TX.requiresNew(className)) {
            try {
                List<String> hasArchiveuniquekeys = new ArrayList<>(2);
                boolean writeBackStatus = SysParamConfig.getBoolean("needwritebackstatus", false);
                // 查询业务数据对象，用于后期更新动作
                DynamicObject[] records = BusinessDataServiceHelper.load("aef_acelre", "wayid,reason,filingid,fexetime,type,status,uniquekey,batchcode,id",
                        new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("uniquekey", "in", uniqueKeys)});
                // Only the first record per unique key is kept. For example, three stored records
                // with key "A" leave the first updated, while the other two are listed for
                // deletion.
                if (records.length > 0) {
                    List<Long> idList = new ArrayList<>(16);
                    for (DynamicObject record : records) {
                        record.set("reason", "");
                        record.set("type", '1');
                        record.set("wayid_id", dynamicObjects.get(0).getLong("wayid"));
                        record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                        record.set("fexetime", new Date());
                        if(writeBackStatus){
                            record.set("status", "2");
                        }
                        record.set("batchcode",dynamicObjects.get(0).getString("batchcode"));
                        // The duplicates are updated too and saved with the rest, then removed by
                        // the delete below in the same transaction.
                        if (hasArchiveuniquekeys.contains(record.getString("uniquekey"))) {
                            idList.add(record.getLong("id"));
                        } else{
                            hasArchiveuniquekeys.add(record.getString("uniquekey"));
                        }
                    }
                    SaveServiceHelper.save(records);
                    if(idList.size() > 0){
                        DeleteServiceHelper.delete("aef_acelre", new QFilter[]{new QFilter("id", "in", idList)});
                    }
                }
                // Incoming objects whose key already had a stored record are left out; the rest
                // are new records.
                List<DynamicObject> saveDyns = new ArrayList<>(2);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (!hasArchiveuniquekeys.contains(dynamicObject.getString("uniquekey"))) {
                        saveDyns.add(dynamicObject);
                    }
                }
                // Called even when saveDyns is empty, in which case an empty array is saved.
                SaveServiceHelper.save(saveDyns.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档记录保存失败{%3$s}。", className, billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录保存失败，原因为“%3$s”。", "AbstractArchiveLogicUnit_9", "fi-aef-common", new Object[0]), className, billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }

    /**
     * This method updates or inserts as a whole batch, not per key. If any stored record matches
     * any key, only the stored records are updated and no incoming object is inserted. For
     * example, with keys A and B and a stored record only for A, A is updated and B is not saved.
     * All incoming objects are saved only when nothing matches.
     */
    public static void batchSaveReportObjects(String className, List<DynamicObject> dynamicObjects, String billType, String billName,List<String> uniqueKeys){
        try (TXHandle tx = TX.requiresNew(className)) {
            try {
                boolean writeBackStatus = SysParamConfig.getBoolean("needwritebackstatus", false);
                // 查询业务数据对象，用于后期更新动作
                DynamicObject[] records = BusinessDataServiceHelper.load("aef_acelre", "wayid,reason,filingid,fexetime,type,status,batchcode",
                        new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("uniquekey", "in", uniqueKeys)});
                // Way id and batch code are taken from the first incoming object for every matched
                // record.
                if (records.length > 0) {
                    for (DynamicObject record : records) {
                        record.set("reason", "");
                        record.set("type", '1');
                        record.set("wayid_id", dynamicObjects.get(0).getLong("wayid"));
                        record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                        record.set("fexetime", new Date());
                        if(writeBackStatus){
                            record.set("status", "2");
                        }
                        record.set("batchcode",dynamicObjects.get(0).getString("batchcode"));
                    }
                    SaveServiceHelper.save(records);
                }  else {
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                // Same failure handling as the other save methods: rollback, log, then a localized
                // KDBizException.
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档记录保存失败{%3$s}。", className, billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录保存失败，原因为“%3$s”。", "AbstractArchiveLogicUnit_9", "fi-aef-common", new Object[0]), className, billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }
}
