/*
 * Stand-in of the invoice / receipt ticket services of other applications (cloud fi or tmc) that an
 * aef_billconfig row names by appid and servicename, method getBizBillTicketList. Any such service
 * answers from standin_billticket rows {billtype, billid, json}: the json is the invoice or receipt
 * object the caller reads (xbrlUrl, seqNo, tickettype, url, receiptId, ContractNumber, ...), given in
 * the data file as JSON text or as an object.
 */
package standin.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BillTicketService {

    private static final String PAGE_ID = "_pageId=";

    private BillTicketService() {
    }

    /** True when an aef_billconfig row names this app and service. */
    public static boolean serves(String app, String service) {
        return QueryServiceHelper.exists("aef_billconfig",
                new QFilter[] {new QFilter("appid", "=", app), new QFilter("servicename", "=", service)});
    }

    /**
     * getBizBillTicketList: bill id → its tickets, only for the asked bill ids. The bill type may
     * arrive as "billType_pageId=..."; the suffix is dropped.
     */
    public static Map<Long, List<JSONObject>> getBizBillTicketList(String billTypeArg, Set<Long> billIds) {
        String billType = stripPageId(billTypeArg);
        Set<Long> ids = AppSupport.longs(billIds);
        Map<Long, List<JSONObject>> result = new HashMap<>();
        QFilter[] filters = {new QFilter("billtype", "=", billType), new QFilter("billid", "in", ids)};
        for (DynamicObject row : QueryServiceHelper.query("standin_billticket", "id,billtype,billid,json", filters, "id")) {
            Long billId = row.getLong("billid");
            if (ids.contains(billId)) {
                result.computeIfAbsent(billId, k -> new ArrayList<>()).add(AppSupport.json(row.get("json")));
            }
        }
        return result;
    }

    static String stripPageId(String billType) {
        int at = billType == null ? -1 : billType.indexOf(PAGE_ID);
        return at < 0 ? billType : billType.substring(0, at);
    }
}
