/*
 * Export of every bill type but the voucher when the system parameter exportvat is on. For a bill
 * type that aef_billconfig flags for receipts it asks the type's service for the bills' receipt
 * JSON; each receipt's files (its ";"-separated urls) are written as <bill id>_<file name>, and the
 * receipt converted to XBRL ("bkrs") as <bill id>_<XBRL name>, into the user's export folder
 * (FileUtils.getLastXbrlDir, which the start then zips). Each receipt, tagged with the bill's org,
 * number and id, is kept in the aef_bkrs pool (whose billid holds the receipt's seqNo), replacing
 * the earlier pool rows of the same receipts. A bill type with no receipt configuration exports
 * the bills' own internal attachments instead, as <bill id>_<attachment id>.<ext>. The need-archive ids are the bills that got at least one file.
 * A reverse (isReverse "2") deletes the bills' aef_bkrs rows instead.
 */
package kd.fi.aef.logicunit.out;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.datainput.DataProviderFactory;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logicunit.ArchivePageLogicUnit;

/**
 * 导出单据的电子回单
 */
public class OutElecstatementWithVATinvoice extends ArchivePageLogicUnit {

    @Override
    public void doAction(ArchiveContext ctx) throws Exception {
        context = ctx;
        Set<Long> billIds = new HashSet<>(ctx.getIds());
        // 反向：删除银企联票据池
        if ("2".equals(ctx.getIsReverse())) {
            SingleArchiveUtil.deleteBkrs(billIds);
            ctx.setNeedArchiveIds(billIds);
            return;
        }
        Set<Long> exportedIds = new HashSet<>(16);
        ctx.setNeedArchiveIds(exportedIds);
        String billType = ctx.getBillType();
        String dir = FileUtils.getLastXbrlDir();
        Map<String, DynamicObject> receiptPlugins = ArchiveUtil.getTypeWithReceipt();
        // 未配置回单的单据只导出附件
        if (!receiptPlugins.containsKey(billType)) {
            Map<Long, List<Attach>> attachMap = LogicUtils.getIdAndAttacheFiles(billType, billIds, ctx.getAttachtabJson());
            for (Map.Entry<Long, List<Attach>> entry : attachMap.entrySet()) {
                for (Attach attach : entry.getValue()) {
                    if (attach.isInternalFile()) {
                        FileUtils.writeToFile(FileUtils.downLoadHttpsFile(attach.getUrl()),
                                dir + File.separator + entry.getKey() + "_" + attach.getId() + "." + attach.getExtName());
                        exportedIds.add(entry.getKey());
                    }
                }
            }
            return;
        }
        List<Bill> bills = DataProviderFactory.getCurrentDataProvider().getBillData(ctx);
        Map<Long, List<JSONObject>> receiptMap = ElecreceiptUtils.findReceiptJson(billType, billIds, receiptPlugins, ctx.getPageId());
        Map<String, Set<DynamicObject>> invoicePool = new HashMap<>(16);
        for (Bill bill : bills) {
            Long billId = Long.valueOf(bill.getBillId().toString());
            List<JSONObject> jsons = receiptMap == null ? null : receiptMap.get(billId);
            if (jsons == null || jsons.isEmpty()) {
                continue;
            }
            for (JSONObject json : jsons) {
                String allurl = json.getString("url");
                if (StringUtils.isNotBlank(allurl)) {
                    for (String url : allurl.split(";")) {
                        FileUtils.writeToFile(FileUtils.downLoadAnyUrl(url),
                                dir + File.separator + billId + "_" + ElecreceiptUtils.getFileName(url));
                    }
                }
                byte[] xbrlData = FileUtils.json2Xbrl(json.toJSONString(), "bkrs");
                json.put("org", bill.getOrgId());
                json.put("sourcebillno", bill.getBillNo());
                json.put("tickettype", "bkrs");
                json.put("billid", billId);
                FileUtils.writeToFile(xbrlData, dir + File.separator + billId + "_" + ContextUtil.createXBRLFilename("bkrs", json));
                SingleArchiveUtil.insertInvoicePool(invoicePool, json, "bkrs", billId, Collections.emptyMap(), billType, billId);
            }
            exportedIds.add(billId);
        }
        // 票据池：先删后存；aef_bkrs 的 billid 存的是回单流水号（seqNo）
        Set<Long> seqNos = new HashSet<>(16);
        for (Set<DynamicObject> rows : invoicePool.values()) {
            for (DynamicObject row : rows) {
                seqNos.add(row.getLong("billid"));
            }
        }
        SingleArchiveUtil.deleteBkrs(seqNos);
        SaveArchiveUtils.saveInvoice(invoicePool);
    }
}
