/*
 * Supplies the logic units with the records to archive and their attachments, images, filing
 * state and print URLs. getVoucherData, getBillData and getFacardBillData query the records by
 * the ids on the ArchiveContext with the select list ArchiveUtil builds for the bill type, and
 * turn each row into a Bill: id and number under the names the field mapping gives them, the
 * organisation, date, period and book, and the fields the description file writes. Those fields
 * are the configured XML fields of the bill type, or a fixed layout when none are configured.
 * The other data methods hand over to LogicUtils and FileUtils. The voucher hooks do nothing
 * here; the voucher data provider overrides them. The class keeps no state, so one instance can
 * serve every unit.
 */
package kd.fi.aef.logic.datainput;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logic.ContextData;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.unit.ArchiveVoucherLogicUnit;

/**
 * 档案数据提供器
 */
public class DataProvider {

    /**
     * 初始化凭证数据提供器
     */
    public void initProvider(ArchiveContext context, ContextData contextData, ArchiveVoucherLogicUnit archiveVoucherLogicUnit,
                             IDocumentServerHandler handler) {
    }

    /**
     * 归档凭证关联单据
     */
    public void archiveReferenceBills(ArchiveContext context) {
    }

    /**
     * 归档XBRL文件
     */
    public void archiveXbrl(ArchiveContext context) {
    }

    /**
     * 归档电子回单
     */
    public void archiveReceipt(ArchiveContext context) {
    }

    /**
     * 结束凭证数据提供器
     */
    public void endProvider(ArchiveContext context, ContextData contextData) {
    }

    /**
     * 获取凭证数据
     *
     * Loads the vouchers still to archive (the context's need-archive ids). The archive id of a
     * voucher is the "id" of its external voucher JSON in otherData "extVoucherMap" when there is
     * one, else "gl_voucher" plus the id; it goes to the field "billid" (or the mapped id field).
     */
    @SuppressWarnings("unchecked")
    public List<Bill> getVoucherData(ArchiveContext context, ContextData contextData) {
        String billType = context.getBillType();
        String selectFields = ArchiveUtil.getSelectFields(billType, null);
        DynamicObjectCollection fields = ArchiveUtil.getXmlfileds(billType);
        String idField = ArchiveUtil.getFieldName(billType, "id");
        String descField = ArchiveUtil.getFieldName(billType, "vdescription");
        Map<Long, JSONObject> extVoucherMap = (Map<Long, JSONObject>) contextData.getOtherData().get("extVoucherMap");
        List<Bill> bills = new ArrayList<>(16);
        try (DataSet set = queryBills(billType, selectFields, context.getNeedArchiveIds())) {
            for (Row row : set) {
                Bill bill = newBill(row, billType, idField);
                Long id = (Long) bill.getBillId();
                Object archiveId = extVoucherMap != null && extVoucherMap.get(id) != null ? extVoucherMap.get(id).get("id") : "gl_voucher" + id;
                String period = CreateXmlUtil.dealPeriodNumber(row.getString("periodnumber"));
                bill.setPeriodId(row.getLong("periodid"));
                bill.setPeriodNumber(row.getString("periodnumber"));
                bill.setBookTypeId(row.getLong("booktypeid"));
                bill.setBookNumber(row.getString("booktypenumber"));
                bill.setBookName(row.getString("booktypename"));
                bill.setInstitutionIssuesNo("gl_" + row.getString("booktypenumber"));
                bill.setInstitutionIssuesName(row.getString("booktypename"));
                bill.setDate(selects(selectFields, "accountdate") ? row.getDate("accountdate") : null);
                bill.setDesc(selects(selectFields, descField) ? row.getString(descField) : null);
                Map<String, Object> values = getFieldValues(row, fields);
                if (fields.isEmpty()) {
                    values.put("billid", archiveId);
                    putText(values, row, "voucherorgnumber", "orgnumber", "voucherorgname", "orgname");
                    values.put("period", Objects.toString(period, ""));
                    putText(values, row, "vouchernum", "billno", "attachnum", "attachment", "vouchertype", "vouchertypename",
                            "currency", "localcurnumber", "totaldebitloc", "debitlocamount", "totalcreditloc", "creditlocamount",
                            "auditing", "auditorname", "creater", "creatorname");
                    values.put("accountdate", getTimeText(row.getDate("accountdate")));
                    values.put("posting_date", getTimeText(row.getDate("posting_date")));
                } else {
                    values.replace(idField, archiveId);
                    values.replace(ArchiveUtil.getFieldName(billType, "period"), Objects.toString(period, ""));
                }
                bill.setField2ValueMap(values);
                bills.add(bill);
            }
        }
        return bills;
    }

    /**
     * 获取单据数据
     *
     * Loads the context's bills. The date is the scheme's date field and the period the bill
     * type's period field, when the select list has them. Tax bills get only their configured
     * fields (the tax description writes its own defaults for an empty map); other bills get the
     * configured fields or the fixed layout, plus "period".
     */
    public List<Bill> getBillData(ArchiveContext context) {
        String billType = context.getBillType();
        String selectFields = ArchiveUtil.getSelectFields(billType, context.getDateField());
        DynamicObjectCollection fields = ArchiveUtil.getXmlfileds(billType);
        String idField = ArchiveUtil.getFieldName(billType, "id");
        boolean isTax = "tax".equals(context.getArchieveType());
        boolean isCas = "cas_bankstatement".equals(billType) || "cas_balanceadjust".equals(billType);
        List<Bill> bills = new ArrayList<>(16);
        try (DataSet set = queryBills(billType, selectFields, context.getIds())) {
            for (Row row : set) {
                Bill bill = newBill(row, billType, idField);
                bill.setDate(selects(selectFields, "xinghanperiod") ? row.getDate("xinghanperiod") : null);
                if (selects(selectFields, "xinghanperiodid")) {
                    bill.setPeriodId(row.getLong("xinghanperiodid"));
                    bill.setPeriodNumber(row.getString("xinghanperiodnumber"));
                }
                Map<String, Object> values = getFieldValues(row, fields);
                if (!isTax) {
                    if (fields.isEmpty()) {
                        putText(values, row, "billcode", "billno", "voucherorgnumber", "orgnumber", "voucherorgname", "orgname");
                        if (selects(selectFields, "openingBank")) {
                            putText(values, row, "openingBank", "openingBank", "bankAccount", "bankAccount");
                        }
                        if (selects(selectFields, "biz_date")) {
                            values.put("biz_date", getTimeText(row.getDate("biz_date")));
                        }
                    }
                    // 银行对账单和余额调节表期间取期间编码，其余取日期
                    String period = isCas ? CreateXmlUtil.dealPeriodNumber(bill.getPeriodNumber())
                            : bill.getDate() == null ? "null" : DateUtil.getShortStr(bill.getDate());
                    values.putIfAbsent("period", Objects.toString(period, ""));
                }
                bill.setField2ValueMap(values);
                bills.add(bill);
            }
        }
        return bills;
    }

    /**
     * 获取固定资产卡片数据
     *
     * Loads the context's asset cards. Their book is the depreciation use, which also gives the
     * institution ("fa_" plus its number).
     */
    public List<Bill> getFacardBillData(ArchiveContext context) {
        String billType = context.getBillType();
        String selectFields = ArchiveUtil.getSelectFields(billType, null);
        DynamicObjectCollection fields = ArchiveUtil.getXmlfileds(billType);
        String idField = ArchiveUtil.getFieldName(billType, "id");
        List<Bill> bills = new ArrayList<>(16);
        try (DataSet set = queryBills(billType, selectFields, context.getIds())) {
            for (Row row : set) {
                Bill bill = newBill(row, billType, idField);
                bill.setPeriodId(row.getLong("periodid"));
                bill.setPeriodNumber(row.getString("periodnumber"));
                bill.setBookNumber(row.getString("depreusenumber"));
                bill.setBookName(row.getString("depreusename"));
                bill.setInstitutionIssuesNo("fa_" + row.getString("depreusenumber"));
                bill.setInstitutionIssuesName(row.getString("depreusename"));
                Map<String, Object> values = getFieldValues(row, fields);
                if (fields.isEmpty()) {
                    values.put("billid", bill.getBillId().toString());
                    putText(values, row, "period", "periodnumber", "voucherorgnumber", "orgnumber", "voucherorgname", "orgname",
                            "assetcode", "assetcode", "assetname", "assetname", "assettype", "assettype", "usedept", "usedept");
                    values.put("usestarttime", getTimeText(row.getDate("usestarttime")));
                    putText(values, row, "depreciation", "depreciation", "originalvalue", "originalvalue", "currency", "currency");
                } else {
                    values.replace(idField, bill.getBillId().toString());
                    values.replace(ArchiveUtil.getFieldName(billType, "period"), Objects.toString(bill.getPeriodNumber(), ""));
                }
                bill.setField2ValueMap(values);
                bills.add(bill);
            }
        }
        return bills;
    }

    /**
     * 获取附件文件
     */
    public Map<Long, List<Attach>> getIdAndAttacheFiles(String billType, Set<?> ids, String attachtabJson) {
        return LogicUtils.getIdAndAttacheFiles(billType, ids, attachtabJson);
    }

    /**
     * 获取流程附件
     */
    public List<Attach> getIdAndProcessAttacheFiles(String billType, Long id) {
        return LogicUtils.getIdAndProcessAttacheFiles(billType, id);
    }

    /**
     * 获取已归档单据内码
     */
    public Set<?> getFilingIds(String billType, Set<?> ids) {
        return LogicUtils.getFilingIds(billType, ids);
    }

    /**
     * 获取单据影像信息
     */
    public Map<String, Object> getImageNumberMap(String billType, Set<Object> ids) {
        return LogicUtils.getImgConfig(LogicUtils.getImageNumberMap(billType, ids));
    }

    /**
     * 获取打印文件地址
     */
    public String getPrintUrl(String pageId, String formId, String templateId, List<Object> pkIds, String printType, int type) {
        return FileUtils.getPrintUrl(pageId, formId, templateId, pkIds, printType, type);
    }

    private DataSet queryBills(String billType, String selectFields, Set<Long> ids) {
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".queryBills", billType, selectFields,
                new QFilter[] {new QFilter("id", "in", ids)}, null);
    }

    /**
     * The id and bill number are read under the names the field mapping gives them, as the select
     * list of ArchiveUtil names them; the organisation under its fixed aliases.
     */
    private static Bill newBill(Row row, String billType, String idField) {
        Bill bill = new Bill();
        bill.setBillId(row.getLong(idField));
        bill.setBillNo(row.getString(ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType))));
        bill.setOrgId(row.getLong("org"));
        bill.setOrgNo(row.getString("orgnumber"));
        bill.setOrgName(row.getString("orgname"));
        return bill;
    }

    /**
     * Configured XML fields in configuration order, each as the text ArchiveUtil gives it (never
     * null).
     */
    private static Map<String, Object> getFieldValues(Row row, DynamicObjectCollection fields) {
        Map<String, Object> values = new LinkedHashMap<>(16);
        for (DynamicObject field : fields) {
            values.put(field.getString("xmlfiled"), ArchiveUtil.getFieldValue(row, field));
        }
        return values;
    }

    /**
     * Puts pairs of XML field and column, the column's text with null as "".
     */
    private static void putText(Map<String, Object> values, Row row, String... xmlFieldsAndColumns) {
        for (int i = 0; i < xmlFieldsAndColumns.length; i += 2) {
            values.put(xmlFieldsAndColumns[i], Objects.toString(row.getString(xmlFieldsAndColumns[i + 1]), ""));
        }
    }

    private static String getTimeText(Date date) {
        return date == null ? "" : DateUtil.getTimeStr(date);
    }

    /**
     * Whether the select list yields a column of this name (an alias or a plain field).
     */
    private static boolean selects(String selectFields, String column) {
        return Arrays.asList(selectFields.split("[\\s,]+")).contains(column);
    }
}
