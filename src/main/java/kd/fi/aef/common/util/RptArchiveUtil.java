/*
 * Writes and reads archive records for reports in the aef_acelre_rpt entity, and resolves display
 * names for report organisations and templates. saveRptrecords and updateRptrecords each run in a
 * new transaction named after the caller's class name. Both consult the write-back-status
 * parameter through SysParamConfig, change the records that match by uniquekey, and on any failure
 * roll back and raise a KDBizException. getHasArchivedKeys reads back the keys stored with type
 * "1", which is the value saveRptrecords writes. The name lookups run one query for all ids and
 * keep only the ids that were found, and the scene-type map merges built-in report types with a
 * system parameter.
 */
package kd.fi.aef.common.util;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ExceptionUtils;

public class RptArchiveUtil {

    private static final Log logger = LogFactory.getLog(RptArchiveUtil.class);

    /**
     * Returns the standard Base64 text of the bytes; a null array and a zero-length array both
     * give an empty string rather than null.
     */
    public static String toBase64(byte[] bytes){
        if (bytes != null && bytes.length > 0){
            return Base64.getEncoder().encodeToString(bytes);
        }
        return "";
    }

    /**
     * 报表归档 - 修改归档信息
     * @param dynamicObjects
     */
    public static void saveRptrecords(String className, List<DynamicObject> dynamicObjects, List<String> uniqueKey) {
        // Maps each incoming object's uniquekey to its batchcode so that loaded records can take
        // the new batch. Two inputs with the same uniquekey make Collectors.toMap throw
        // IllegalStateException before any transaction opens.
        Map<String, String> uniqueKey2NewBatchCodeMap = dynamicObjects.stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("uniquekey"),
                        dynamicObject -> dynamicObject.getString("batchcode")));

        // requiresNew runs these writes in a transaction separate from the caller's, so a rollback
        // here undoes only the archive-record changes.
        try (TXHandle tx = TX.requiresNew(className)) {
            boolean needWriteBackStatus = SysParamConfig.getBoolean(SysParamConfig.NEEDWRITEBACKSTATUS, false);
            try {
                // Loads the stored records whose uniquekey is in the given list; uniquekey and
                // batchcode are among the loaded fields because the loop below reads and rewrites
                // them.
                DynamicObject[] records = BusinessDataServiceHelper.load("aef_acelre_rpt",
                        "wayid,reason,filingid,fexetime,type,uniquekey,status,batchcode",
                        new QFilter[]{new QFilter("uniquekey", "in", uniqueKey)});

                List<String> uniqueKeys = new ArrayList<>(16);
                if (records.length > 0) {
                    for (DynamicObject record : records) {
                        // Every existing record takes the wayid of the first input object, so the
                        // input list must be non-empty whenever any stored record matches.
                        record.set("wayid_id", dynamicObjects.get(0).getLong("wayid"));
                        record.set("reason", "");
                        record.set("type", '1');
                        record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                        record.set("fexetime", new Date());
                        if (needWriteBackStatus) {
                            //需要回写状态
                            record.set("status", "2");
                        }
                        String uniquekey = record.getString("uniquekey");
                        String newBatchCode = uniqueKey2NewBatchCodeMap.get(uniquekey);
                        // A blank new batch code leaves the stored batchcode as it was.
                        if (StringUtils.isNotEmpty(newBatchCode)) {
                            record.set("batchcode", newBatchCode);
                        }
                        uniqueKeys.add(record.getString("uniquekey"));
                    }
                    SaveServiceHelper.save(records);
                }
                // Keys that already had a record are dropped so that only new objects are
                // inserted. For inputs A, B and C where only A is stored, A is updated above and B
                // and C are saved here as new records.
                dynamicObjects = dynamicObjects.stream().filter(dynamicObject -> !uniqueKeys.contains(dynamicObject.getString("uniquekey"))).collect(Collectors.toList());
                if (dynamicObjects.size() > 0) {
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                // Marking rollback before rethrowing makes the closing handle discard both saves,
                // so the updates and the inserts succeed or fail together.
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}", className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}", "AbstractArchiveLogicUnit_13", "fi-aef-common", new Object[0]), className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }

    }

    /**
     * 报表归档 - 修改归档信息
     * @param dynamicObjects
     */
    public static void updateRptrecords(String className, List<DynamicObject> dynamicObjects, List<String> uniqueKey, String reason) {
        try (TXHandle tx = TX.requiresNew(className)) {
            boolean needWriteBackStatus = SysParamConfig.getBoolean(SysParamConfig.NEEDWRITEBACKSTATUS, false);
            try {
                DynamicObject[] records = BusinessDataServiceHelper.load("aef_acelre_rpt",
                        "reason,filingid,fexetime,type,status",
                        new QFilter[]{new QFilter("uniquekey", "in", uniqueKey)});


                // Unlike saveRptrecords, only existing records are touched here. Each matching
                // record gets the given reason, type '2', the current user and the current time,
                // and nothing is inserted for keys that have no record.
                for (DynamicObject record : records) {
                    record.set("reason", reason);
                    record.set("type", '2');
                    record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                    record.set("fexetime", new Date());
                    if (needWriteBackStatus) {
                        //需要回写状态
                        record.set("status", "2");
                    }

                }
                SaveServiceHelper.save(records);
            } catch (Exception e) {
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}", className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}", "AbstractArchiveLogicUnit_13", "fi-aef-common", new Object[0]), className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }

    }

    public static  Map<String,String>  getRptGetOrgMap(Map<String,Long>  rptOrglMap){
        Collection<Long> pkIds = rptOrglMap.values();
        Map<String,String>  returnMap = new HashMap<>(16);
        Map<Long,String>  orgMap = new HashMap<>(16);
        QFilter idFilter = new QFilter("id", "in", pkIds);
        String fields = "id, number, name";
        // One query fetches all requested organisation ids at once, and each found id maps to
        // "name_number"; for example, id 100 with name HQ and number 01 gives "HQ_01".
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_entitymembertree", fields, new QFilter[] { idFilter },null);
        for (DynamicObject org:dys) {
            orgMap.put(org.getLong("id"),org.getString("name")+"_"+org.getString("number"));
        }
        // Report keys whose id was not found are left out of the result rather than mapped to
        // null, so callers must handle missing keys.
        rptOrglMap.forEach((key,pkId)->{
            if(orgMap.containsKey(pkId)){
                returnMap.put(key,orgMap.get(pkId));
            }
        });

        return  returnMap;
    }
    public static  Map<String,String>  getRptGetNameMap(Map<String,Long>  rptNameMap){
        Collection<Long> pkIds = rptNameMap.values();
        Map<String,String>  returnMap = new HashMap<>(16);
        Map<Long,String>  modelMap = new HashMap<>(16);
        QFilter idFilter = new QFilter("id", "in", pkIds);
        String fields = "id, name";
        // Follows the same pattern as getRptGetOrgMap, but queries bcm_templateentity and uses the
        // template name alone as the value.
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_templateentity", fields, new QFilter[] { idFilter },null);
        for (DynamicObject template:dys) {
            modelMap.put(template.getLong("id"),template.getString("name"));
        }
        rptNameMap.forEach((key,pkId)->{
            if(modelMap.containsKey(pkId)){
                returnMap.put(key,modelMap.get(pkId));
            }
        });

        return  returnMap;
    }

    public static Set<String> getHasArchivedKeys(String uploadWay, long bcmscene, long bcmfy, Set<Long> periods) {
        Set<String> uniKeys = new HashSet<>(16);
        // All five filters are combined, so a key is returned only for records of this upload way
        // with type "1", in the given scene and year, and in one of the given periods.
        final QFilter qFilter = new QFilter("uploadWay", "=", uploadWay);
        final QFilter qFilter1 = new QFilter("type", "=", "1");
        final QFilter qFilter2 = new QFilter("bcmscene", "=", bcmscene);
        final QFilter qFilter3 = new QFilter("bcmfy", "=", bcmfy);
        final QFilter qFilter4 = new QFilter("bcmperiod", "in", periods);
        // try-with-resources closes the DataSet after iteration, and duplicate keys collapse into
        // one entry in the set.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ArchiveReportFormByFpyLogicUnit", "aef_acelre_rpt",
                "uniquekey", new QFilter[]{qFilter, qFilter1, qFilter2, qFilter3, qFilter4}, null)) {
            for (Row row : dataSet) {
                uniKeys.add(row.getString("uniquekey"));
            }
        }
        return uniKeys;
    }

    public static Map<String,String> getSysParamConfigBcmsceneType() {
        Map<String, String> bcmsceneTypeMap = new HashMap<>(16);
        //默认 月报   季报   年报
        bcmsceneTypeMap.put("MRpt", "MRpt");
        bcmsceneTypeMap.put("QRpt", "QRpt");
        bcmsceneTypeMap.put("ARpt", "ARpt");
        //读取系统参数的配置  eg: 1:M,2:Q,3:A
        String bcmsceneTypeStr = SysParamConfig.get(SysParamConfig.BCMSCENETYPE);
        if (kd.bos.util.StringUtils.isNotEmpty(bcmsceneTypeStr)) {
            // Parses entries such as "1:m,2:Q". The letter is upper-cased, so "1" maps to MRpt and
            // "2" maps to QRpt. Entries are not trimmed, so a space after a comma becomes part of
            // the scene key.
            String[] bcmsceneTypes = bcmsceneTypeStr.split(",");
            for (String bcmsceneType : bcmsceneTypes) {
                String[] bcmsceneAndType = bcmsceneType.split(":");
                // An entry without a colon is ignored, and any letter other than M, Q or A is
                // skipped by the continue below. A later entry for the same scene replaces an
                // earlier one.
                if (bcmsceneAndType.length > 1) {
                    String typeCode = bcmsceneAndType[1].toUpperCase();
                    String type = null;
                    switch (typeCode) {
                        case "M":
                            type = "MRpt";
                            break;
                        case "Q":
                            type = "QRpt";
                            break;
                        case "A":
                            type = "ARpt";
                            break;
                        default:
                            break;
                    }
                    if(type == null)
                        continue;
                    bcmsceneTypeMap.put(bcmsceneAndType[0], type);
                }
            }
        }
        return bcmsceneTypeMap;
    }
}
