/*
 * Stand-in of the bank-receipt application's services (cloud tmc, app bei): viewreceipt
 * (findReceiptIdByids, findReceiptUrlByIds) and ElecBillArchive (getBizBillTicketList). The answers
 * come from bei_elecreceipt rows: a receipt belongs to the bill named by its sourcebilltype and
 * sourcebillid fields, and its url field is a path of the attachment file service (the data file's
 * $files).
 */
package standin.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BankReceiptService {

    private BankReceiptService() {
    }

    /** viewreceipt.findReceiptIdByids: bill id → ids of its receipts. */
    public static Map<Long, Set<Long>> findReceiptIdByids(String billType, Set<Long> billIds) {
        Map<Long, Set<Long>> result = new HashMap<>();
        for (DynamicObject row : receipts(billType, billIds)) {
            result.computeIfAbsent(row.getLong("sourcebillid"), k -> new LinkedHashSet<>()).add(row.getLong("id"));
        }
        return result;
    }

    /** viewreceipt.findReceiptUrlByIds: bill id → file paths of its receipts (the page id is not used). */
    public static Map<Long, List<String>> findReceiptUrlByIds(String viewPageId, String billType, Set<Long> billIds) {
        Map<Long, List<String>> result = new HashMap<>();
        for (DynamicObject row : receipts(billType, billIds)) {
            String url = row.getString("url");
            if (!AppSupport.isBlank(url)) {
                result.computeIfAbsent(row.getLong("sourcebillid"), k -> new ArrayList<>()).add(url);
            }
        }
        return result;
    }

    /**
     * ElecBillArchive.getBizBillTicketList: bill id → one JSON per receipt with receiptId, url,
     * receiptno, billtype and billid. The bill type arrives as "billType_pageId=...".
     */
    public static Map<Long, List<JSONObject>> getBizBillTicketList(String billTypeAndPage, Set<Long> billIds) {
        String billType = BillTicketService.stripPageId(billTypeAndPage);
        Map<Long, List<JSONObject>> result = new HashMap<>();
        for (DynamicObject row : receipts(billType, billIds)) {
            Long billId = row.getLong("sourcebillid");
            JSONObject json = new JSONObject(true);
            json.put("receiptId", row.getLong("id"));
            json.put("url", row.getString("url"));
            json.put("receiptno", row.getString("receiptno"));
            json.put("billtype", billType);
            json.put("billid", billId);
            result.computeIfAbsent(billId, k -> new ArrayList<>()).add(json);
        }
        return result;
    }

    private static List<DynamicObject> receipts(String billType, Set<Long> billIds) {
        Set<Long> ids = AppSupport.longs(billIds);
        QFilter[] filters = {new QFilter("sourcebilltype", "=", billType), new QFilter("sourcebillid", "in", ids)};
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bei_elecreceipt", "id,sourcebilltype,sourcebillid,url,receiptno", filters, "id")) {
            // Keys of the answer only among the asked bill ids.
            if (ids.contains(row.getLong("sourcebillid"))) {
                rows.add(row);
            }
        }
        return rows;
    }
}
