/*
 * Builds unsaved archive records from the data the logic units hold: an aef_acelre record from a
 * Bill (a voucher's also records its book type), one for a ledger or journal report from its query
 * parameters, and an aef_acelre_tax record from an ArchiveLogInfo. The field layout is
 * SingleArchiveUtil's; this class only feeds it. A report's "org" and "endperiod" may be a single
 * id or a list of ids (the first is recorded), and are absent on a reverse.
 */
package kd.fi.aef.logic.common;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.entity.ArchiveLogInfo;
import kd.fi.aef.logic.model.Bill;

/**
 * 归档记录工具类
 */
public class ArchiveRecordUtils {

    /**
     * 生成单据的归档记录
     */
    public static DynamicObject getArhieveRecordDynamicObject(String billType, String application, long schemeId, Bill bill,
            Long userId, Date date, String uploadway, String optype, String reason, Date billbizdate, String uniquekey,
            String batchCode) {
        DynamicObject temp = SingleArchiveUtil.getArhieveRecordDynamicObject(billType, application, String.valueOf(schemeId),
                null, userId, date, uploadway, optype, reason, billbizdate, uniquekey, batchCode);
        temp.set("billno", bill.getBillNo());
        temp.set("billid", bill.getBillId());
        temp.set("org", bill.getOrgId());
        temp.set("filingperiod", bill.getPeriodId());
        if ("gl_voucher".equals(billType)) {
            temp.set("booktype", bill.getBookTypeId());
        }
        return temp;
    }

    /**
     * 生成账簿、日记账类报表的归档记录
     */
    public static DynamicObject getGlRptDynamicObject(String billType, String billnoText, String appId, String schemeId,
            Map<String, Object> rptParams, Date date, String uploadway, Long billId, Long userId, String optype,
            String reason, Date billbizdate, String uniquekey, String batchcode, long booktypeId) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("org", first(rptParams.get("org")));
        map.put("endperiod", first(rptParams.get("endperiod")));
        return SingleArchiveUtil.getArhieveSubledDynamicObject(billType, billnoText, appId, schemeId, map, date, uploadway,
                billId, userId, optype, reason, billbizdate, uniquekey, batchcode, booktypeId);
    }

    /**
     * 生成税务归档记录
     */
    public static DynamicObject getArhieveDynamicObject(ArchiveLogInfo archiveLogInfo) {
        return SingleArchiveUtil.getTaxArhieveDynamicObject(archiveLogInfo);
    }

    private static Object first(Object value) {
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            return values.isEmpty() ? null : values.iterator().next();
        }
        return value;
    }
}
