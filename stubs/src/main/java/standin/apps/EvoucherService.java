/*
 * Stand-in of the electronic-voucher application's service (cloud fi, app evp,
 * BuildEvoucherService): getXbrlJsonList and callBackStatus, each in its voucher form
 * (org, book type, period, voucher ids) and its bill form (bill ids only). The e-vouchers are
 * standin_evoucher rows {org, booktype, period, voucherid, billid, json, isarchive, archivetime};
 * the json is the invoice object the caller reads (serialNo, invoiceno, invoicecode, downloadurl,
 * receivexbrls). callBackStatus marks the matching rows: isarchive and archivetime.
 */
package standin.apps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class EvoucherService {

    private static final String ENTITY = "standin_evoucher";

    private EvoucherService() {
    }

    /** Voucher form: voucher id → its e-voucher invoice objects (the org, book type and period follow from the ids). */
    public static Map<Object, List<JSONObject>> getXbrlJsonList(Long orgId, Long bookTypeId, Long periodId, List<String> voucherIds) {
        return xbrlJsonList("voucherid", voucherIds);
    }

    /** Bill form: bill id → its e-voucher invoice objects. */
    public static Map<Object, List<JSONObject>> getXbrlJsonList(List<String> billIds) {
        return xbrlJsonList("billid", billIds);
    }

    /** Voucher form: marks the e-vouchers of these vouchers archived (true) or not (false). */
    public static void callBackStatus(Long orgId, Long bookTypeId, Long periodId, List<String> voucherIds, boolean isArchive) {
        mark("voucherid", voucherIds, isArchive);
    }

    /** Bill form: marks the e-vouchers of these bills archived (true) or not (false). */
    public static void callBackStatus(List<String> billIds, boolean isArchive) {
        mark("billid", billIds, isArchive);
    }

    private static Map<Object, List<JSONObject>> xbrlJsonList(String keyField, List<String> ids) {
        Set<Long> keys = AppSupport.longs(ids);
        Map<Object, List<JSONObject>> result = new HashMap<>();
        QFilter[] filters = {new QFilter(keyField, "in", keys)};
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id," + keyField + ",json", filters, "id")) {
            Long key = row.getLong(keyField);
            if (!keys.contains(key)) {
                continue;
            }
            JSONObject json = AppSupport.json(row.get("json"));
            // The caller reads receivexbrls.size() unchecked.
            if (!(json.get("receivexbrls") instanceof JSONArray)) {
                json.put("receivexbrls", new JSONArray());
            }
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(json);
        }
        return result;
    }

    private static void mark(String keyField, List<String> ids, boolean isArchive) {
        Set<Long> keys = AppSupport.longs(ids);
        DynamicObject[] rows = AppSupport.load(ENTITY, "id," + keyField + ",isarchive,archivetime",
                new QFilter[] {new QFilter(keyField, "in", keys)});
        if (rows.length == 0) {
            return;
        }
        Date now = new Date();
        for (DynamicObject row : rows) {
            row.set("isarchive", isArchive);
            row.set("archivetime", now);
        }
        SaveServiceHelper.save(rows);
    }
}
