/*
 * Electronic-document configuration for voucher archiving. ALL_REC_BILL lists the bill types
 * whose bills, linked to a voucher, can carry electronic bank receipts: the payment bill, the
 * receipt bill and the bank journal that AefUtil.getLinkUpBills adds to every voucher's links.
 * getVATBillTypes reads the aef_billconfig groups afresh on each call: "isinvoice" holds the bill
 * types whose invoices are archived, "isreceipt" those whose receipts are; both keys are always
 * present.
 */
package kd.fi.aef.elec.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.aef.common.util.ArchiveUtil;

/**
 * 电子档案配置工具类
 */
public class ElecConfigUtil {

    /**
     * 可关联电子回单的单据类型
     */
    public static final Set<String> ALL_REC_BILL =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("cas_paybill", "cas_recbill", "cas_bankjournal")));

    /**
     * 获取配置的发票、回单单据类型
     */
    public static Map<String, Set<String>> getVATBillTypes() {
        Map<String, Set<String>> map = new HashMap<>(4);
        map.put("isinvoice", new HashSet<>(ArchiveUtil.getTypeWithInvoice().keySet()));
        map.put("isreceipt", new HashSet<>(ArchiveUtil.getTypeWithReceipt().keySet()));
        return map;
    }
}
