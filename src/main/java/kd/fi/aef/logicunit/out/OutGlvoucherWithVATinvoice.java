/*
 * Export of vouchers when the system parameter exportvat is on. For the vouchers of the batch it
 * finds the linked bills whose type aef_billconfig flags for invoices, asks each bill type's
 * service for its invoice JSON, and merges every invoice with the voucher's accounting entity,
 * its entry tuple, the bill number and the defaults, as the voucher XBRL archive does. Each
 * invoice is converted to XBRL and written as <voucher id>_<XBRL name> into the user's export
 * folder (FileUtils.getLastXbrlDir, which the start then zips), and kept in the invoice pool entity
 * of its ticket type, replacing the vouchers' earlier pool rows. An invoice linked to several
 * vouchers goes with the lowest voucher id. The need-archive ids are the vouchers that got at least
 * one file. A reverse (isReverse "2") deletes the vouchers' invoice pool rows instead.
 */
package kd.fi.aef.logicunit.out;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.AefUtil;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.elec.util.XbrlArchieveUtil;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logicunit.ArchivePageLogicUnit;

/**
 * 导出凭证关联单据的税控发票
 */
public class OutGlvoucherWithVATinvoice extends ArchivePageLogicUnit {

    @Override
    public void doAction(ArchiveContext ctx) throws Exception {
        context = ctx;
        Set<Long> voucherIds = new HashSet<>(ctx.getIds());
        // 反向：删除票据池
        if ("2".equals(ctx.getIsReverse())) {
            ReversalUtils.deleteInvoice(new HashMap<>(), voucherIds);
            ctx.setNeedArchiveIds(voucherIds);
            return;
        }
        Set<Long> exportedIds = new HashSet<>(16);
        ctx.setNeedArchiveIds(exportedIds);
        Map<String, DynamicObject> invoicePlugins = ArchiveUtil.getTypeWithInvoice();
        Map<Long, Map<String, Set<Long>>> linkUpBills = AefUtil.getLinkUpBills(voucherIds);
        Map<String, Set<Long>> invoiceBilltypeAndIds = ArchiveUtil.getRefBilltypeAndIds(linkUpBills, invoicePlugins.keySet());
        if (invoiceBilltypeAndIds.isEmpty()) {
            return;
        }
        Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = ArchiveUtil.getBillAndRefvoucherIds(invoicePlugins.keySet(), linkUpBills);
        Map<String, Map<Long, String>> billNos = ArchiveUtil.getBillNos(invoiceBilltypeAndIds);
        Map<Long, JSONObject> voucherHeadJson = new HashMap<>(16);
        Map<Long, JSONObject> voucherJson = ArchiveUtil.getVoucherJson(voucherIds, voucherHeadJson);
        String dir = FileUtils.getLastXbrlDir();
        Map<String, Set<DynamicObject>> invoicePool = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : invoiceBilltypeAndIds.entrySet()) {
            String refBillType = entry.getKey();
            Map<Long, List<JSONObject>> billInvoice = ElecreceiptUtils.findInvoiceJson(refBillType, entry.getValue(), invoicePlugins);
            if (billInvoice == null || billInvoice.isEmpty()) {
                continue;
            }
            Map<String, JSONObject> seqNoAndJson = XbrlArchieveUtil.getSeqNoAndJson(billInvoice);
            for (Map.Entry<Long, List<JSONObject>> invoices : billInvoice.entrySet()) {
                Long refBillId = invoices.getKey();
                Set<Long> refVoucherIds = billAndRefvoucherIds.get(refBillType).get(refBillId);
                if (refVoucherIds == null || invoices.getValue() == null) {
                    continue;
                }
                // 发票关联多个凭证时只导出到一个凭证
                Long voucherId = Collections.min(refVoucherIds);
                for (JSONObject sourceJson : invoices.getValue()) {
                    JSONObject json = new JSONObject(new LinkedHashMap<>());
                    json.putAll(sourceJson);
                    String tickettype = json.getString("tickettype");
                    if (XbrlArchieveUtil.NEED_FIND_VOICEINFO_TICKETTYPRS.contains(tickettype)) {
                        if (!seqNoAndJson.containsKey(json.getString("seqNo"))) {
                            continue;
                        }
                        json.putAll(seqNoAndJson.get(json.getString("seqNo")));
                    }
                    json.putAll(voucherHeadJson.get(voucherId));
                    json.put("InformationOfAccountingDocumentsTuple", voucherJson.get(voucherId));
                    json.put("sourcebillno", billNos.getOrDefault(refBillType, Collections.emptyMap()).get(refBillId));
                    ArchiveUtil.setDefaultJson(json, voucherJson.get(voucherId).getString("AccountingPeriod"));
                    byte[] xbrlData = FileUtils.json2Xbrl(json.toJSONString(), tickettype);
                    if (xbrlData == null || xbrlData.length == 0) {
                        continue;
                    }
                    FileUtils.writeToFile(xbrlData, dir + File.separator + voucherId + "_" + ContextUtil.createXBRLFilename(tickettype, json));
                    SingleArchiveUtil.insertInvoicePool(invoicePool, json, tickettype, voucherId, voucherJson, refBillType, refBillId);
                    exportedIds.add(voucherId);
                }
            }
        }
        // 票据池：先删后存
        SaveArchiveUtils.deleteInvoice(invoicePool, exportedIds);
        SaveArchiveUtils.saveInvoice(invoicePool);
    }
}
