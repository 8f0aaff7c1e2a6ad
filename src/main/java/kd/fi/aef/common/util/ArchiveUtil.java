/*
 * Static helpers that read archive settings (bill config, server config, field mappings), query
 * gl_voucher and source bills, and turn the rows into JSON, string maps or BillInfo objects for
 * archiving. One map shape is shared by many methods: voucher id, then source bill type, then a
 * set of bill ids. The merge and convert methods build or consume that shape. getRefBilltypeAndIds
 * and getBillAndRefvoucherIds regroup it by type, and getBillNos and getLinkUpBillInfos then query
 * each group. getSelectFields, getField, getFieldName and getFieldValue form one chain: mapped
 * fields are selected under their xmlfiled alias and read back by that same alias. No state is
 * kept between calls.
 */
package kd.fi.aef.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.entity.BillInfo;
import kd.fi.aef.helper.QueryFinanceBillHelper;

public class ArchiveUtil {

    public ArchiveUtil() {
    }

    /**
     * Entity that holds field mappings per bill type. getSelectFields, getFieldName and
     * getXmlfileds each load the one record whose billtype matches and whose enable is "1". They
     * then read its entryentity rows for fieldnumber, fieldtype, displayprop and xmlfiled.
     */
    public static final String AEF_FIELDMAPPING = "aef_fieldmapping";

    /**
     * 含发票的单据类型列表
     */
    public static final List<String> INVOICELIST = Arrays.asList("er_tripreimbursebill", "er_dailyreimbursebill", "ap_finapbill",
            "er_publicreimbursebill", "ap_invoice", "sim_original_bill", "ar_finarbill");

    /**
     * 字段类型
     */
    public static final String TEXT = "1";
    /**
     * These codes are compared with the fieldtype of a mapping entry. getField treats only "3"
     * specially, building a sub-property path. Both getFieldValue overloads switch on all six
     * codes to choose how a column becomes text, and any other code gives an empty string there.
     */
    public static final String AMOUNT = "2";
    public static final String BASEDATA = "3";
    public static final String BOOL = "4";
    public static final String DATE = "5";
    public static final String DATETIME = "6";

    /**
     * 辅助资料显示属性
     */
    public static final String NUMBER = "1";
    /**
     * Display codes read by getField for base data fields: "1" selects the number and "3"
     * concatenates name and number. "2", or any other value, falls through to the default branch,
     * which selects the name.
     */
    public static final String NAME = "2";
    public static final String NUMBERANDNAME = "3";


    /**
     * Changes json in place. The first seven keys are added only when absent, so values already in
     * json are kept. TotalTaxAm and the three booked flags are always overwritten. TotalTaxAm
     * copies whatever TotalTaxAmount holds, which is null when that key is missing. period is
     * stored exactly as passed.
     */
    @SuppressWarnings("rawtypes")
    public static void setDefaultJson(JSONObject json, String period) {
        //发票是否认证抵扣
        if (!json.containsKey("WhetherInvoiceHasBeenDeducted")) {
            json.put("WhetherInvoiceHasBeenDeducted", "true");
        }

        //发票抵扣税额所属期
        if (!json.containsKey("TaxPeriodOfInvoiceDeduction")) {
            json.put("TaxPeriodOfInvoiceDeduction", period);
        }

        //发票是否已确认用途
        if (!json.containsKey("WhetherInvoiceUsageHasBeenConfirmed")) {
            json.put("WhetherInvoiceUsageHasBeenConfirmed", "false");
        }

        //电子发票是否已确认用途
        if (!json.containsKey("WhetherEinvoiceUsageHasBeenConfirmed")) {
            json.put("WhetherEinvoiceUsageHasBeenConfirmed", "false");
        }

        //发票用途确认方式
        if (!json.containsKey("UsageConfirmation")) {
            json.put("UsageConfirmation", "");
        }

        //发票确认用途的所属期
        if (!json.containsKey("PeriodOfUsageConfirmation")) {
            json.put("PeriodOfUsageConfirmation", "");
        }

        //是否已转出进项税
        if (!json.containsKey("WhetherInputVatHasBeenTransferredOut")) {
            json.put("WhetherInputVatHasBeenTransferredOut", "false");
        }

        //（发票,电子发票）总金额(价税总金额)
        json.put("TotalTaxAm", json.get("TotalTaxAmount"));

        //（电子发票）是否已被报销记账
        json.put("WhetherEinvoiceHasBeenBooked", "true");

        //（发票）是否已被报销记账
        json.put("WhetherInvoiceHasBeenBooked", "true");

        //（电子凭证）是否被报销入账
        json.put("WhetherReceiptHasBeenBooked", "true");
    }

    /**
     * 获取要求归档发票的单据类型及单据对应的配置
     * 单据类型，归档配置
     *
     * @return map
     */
    public static Map<String, DynamicObject> getTypeWithInvoice() {
        // Reads every aef_billconfig row with isinvoice "1" and keys it by billtype. If two rows
        // share a billtype, the later one in query order replaces the earlier. The map is empty
        // when no row is flagged, and each value carries only billtype, servicename and appid.
        Map<String, DynamicObject> returnMap = new HashMap<>(16);

        QFilter qFilter = new QFilter("isinvoice", "=", "1");
        DynamicObjectCollection dyns = QueryServiceHelper.query("aef_billconfig", "billtype,servicename,appid", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : dyns) {
            returnMap.put(dynamicObject.getString("billtype"), dynamicObject);
        }
        return returnMap;
    }
    /**
     * 获取要求归档回单的单据类型及单据对应的配置
     * 单据类型，归档配置
     *
     * @return map
     */
    public static Map<String, DynamicObject> getTypeWithReceipt() {
        // Works like getTypeWithInvoice but filters on isreceipt, so a bill type flagged for both
        // appears in both maps.
        Map<String, DynamicObject> returnMap = new HashMap<>(16);

        QFilter qFilter = new QFilter("isreceipt", "=", "1");
        DynamicObjectCollection dyns = QueryServiceHelper.query("aef_billconfig", "billtype,servicename,appid", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : dyns) {
            returnMap.put(dynamicObject.getString("billtype"), dynamicObject);
        }
        return returnMap;
    }

    /**
     * 获取关联之后的单据类型、内码,map：单据类型-单据id-凭证id
     * 且在电子凭证或发票中配置的单据
     */
    public static Map<String, Map<Long, Set<Long>>> getBillAndRefvoucherIds(Set<String> refBillTypes, Map<Long, Map<String, Set<Long>>> linkUpBills) {
        // Inverts voucher → type → bills into type → bill → vouchers, keeping only types in
        // refBillTypes. Example: {100: {ap_invoice: {7,8}}, 101: {ap_invoice: {7}}} with
        // ap_invoice allowed gives {ap_invoice: {7: {100,101}, 8: {100}}}.
        Map<String, Map<Long, Set<Long>>> map = new HashMap<>();
        for (Map.Entry<Long, Map<String, Set<Long>>> entry : linkUpBills.entrySet()) {
            Long voucherid = entry.getKey();
            Map<String, Set<Long>> refBillMap = entry.getValue();
            for (Map.Entry<String, Set<Long>> sentry : refBillMap.entrySet()) {
                String billType = sentry.getKey();
                // A null refBillTypes skips every type, so the result is then an empty map rather
                // than an error.
                if (refBillTypes == null || !refBillTypes.contains(billType)) {
                    continue;
                }
                Set<Long> billIds = sentry.getValue();
                for (Long billId : billIds) {
                    // computeIfAbsent at both levels creates the inner map and set on first sight.
                    // Because the innermost value is a set, a voucher linked to the same bill
                    // twice is kept once.
                    map.computeIfAbsent(billType, value -> new HashMap<>())
                            .computeIfAbsent(billId, value -> new HashSet<>())
                            .add(voucherid);
                }
            }
        }
        return map;
    }

    /**
     * 获取关联之后的上游单据类型和内码
     * 且在电子凭证或发票中配置的单据
     */
    public static Map<String, Set<Long>> getRefBilltypeAndIds(Map<Long, Map<String, Set<Long>>> linkUpBills, Set<String> refBillTypes) {
        // Unions the bill ids of each allowed type across all vouchers and drops the voucher key.
        // Example: {100: {ap_invoice: {7,8}}, 101: {ap_invoice: {7,9}}} gives {ap_invoice:
        // {7,8,9}}. The type set is checked first, so null or empty returns an empty map before
        // linkUpBills is read.
        Map<String, Set<Long>> refBilltypeAndIds =  new HashMap<>();
        if (refBillTypes == null || refBillTypes.isEmpty()) {
            return refBilltypeAndIds;
        }
        for (Map<String, Set<Long>> map : linkUpBills.values()) {
            for (Map.Entry<String, Set<Long>> billTypeEntry : map.entrySet()) {
                String key = billTypeEntry.getKey();
                if (refBillTypes.contains(key)) {
                    refBilltypeAndIds.computeIfAbsent(key, value -> new HashSet<>())
                            .addAll(billTypeEntry.getValue());
                }
            }
        }
        return refBilltypeAndIds;
    }

    /**
     * 凭证单据体信息，存入到map中，key为凭证id
     */
    public static Map<Long, JSONObject> getVoucherJson(Set<Long> buildXbrlVoucherIds, Map<Long, JSONObject> voucherHeadJson) {
        // Makes three passes over gl_voucher with the same id filter: account ids and table, then
        // entry rows, then header rows. Entries are gathered before headers because each header
        // picks up its entry list by voucher id, and a voucher with no entry rows gets null there.
        // voucherHeadJson is an output parameter: it receives each voucher's accounting entity
        // credit code and name, separate from the returned map.
        QFilter voucherFilter = new QFilter("id", "in", buildXbrlVoucherIds);


        DynamicObjectCollection dys;
        DataSet dataSet;
        Set<Long> accountIds = new HashSet<>(16);
        //获取科目及科目表
        dys = QueryServiceHelper.query("gl_voucher",
                "id, entries.id, entries.account.id, entries.account.accounttable.id", new QFilter[]{ voucherFilter });
        // The account table id of the first returned row is used for every account in the
        // ledger-name lookup. So all vouchers passed in are expected to share one account table,
        // and the query must return at least one row.
        Long accountTableId = dys.get(0).getLong("entries.account.accounttable.id");

        for (DynamicObject dynamicObject : dys) {
            accountIds.add(dynamicObject.getLong("entries.account.id"));
        }
        // The same isarchivebyacctfullname flag is passed to AccountUtil for the ledger name and
        // used to pick acctNameField for the detail name. Both names in an entry therefore follow
        // one setting.
        boolean useFullName = SysParamConfig.getBoolean("isarchivebyacctfullname", false);
        Map<Long, String> glAccountNames = AccountUtil.getGlAccountNumberBySubledger(accountIds, accountTableId, useFullName);
        String acctNameField = useFullName ? "entries.account.fullname" : "entries.account.name";

        Map<Long, List<Map<String,Object>>> voucherentityJson = new HashMap<>(16);

            dataSet = QueryServiceHelper.queryDataSet(ArchiveUtil.class.getSimpleName()+".getVoucherJson", "gl_voucher",
                    "id, entries.id, " + acctNameField +", entries.account.id," +
                            " entries.account.accounttable.id, entries.entrydc," +
                            "entries.currency.name, entries.debitori, entries.creditori, entries.debitlocal, entries.creditlocal",
                    new QFilter[]{voucherFilter}, null);
        try {
            for (Row row : dataSet) {

                Long id = row.getLong("id");
                // The dataset has one row per voucher entry, so each voucher's list grows in
                // dataset order. LinkedHashMap keeps the keys in the order they are put, which
                // fixes the key order of each entry.
                List<Map<String,Object>> eneityList = voucherentityJson.computeIfAbsent(id, value -> new ArrayList<>());
                Map<String,Object> eneityMap = new LinkedHashMap<>(16);


                //借贷方向
                eneityMap.put("DebitOrCredit",
                        "1".equals(row.getString("entries.entrydc")) ?
                                ResManager.loadKDString("借", "FPYXmlUtils_5", "fi-aef-common") :
                                ResManager.loadKDString("贷", "FPYXmlUtils_6", "fi-aef-common"));
                //总账科目名称
                eneityMap.put("NameOfGeneralLedgerSubject",
                        glAccountNames.get(row.getLong("entries.account.id")));
                //明细科目名称   如果前置配置中配置了启用科目全路径则取科目全路径，不勾选全路径则明细科目名称取科目名称
                eneityMap.put("NameOfSubsidiaryLedgerSubject", row.getString(acctNameField));
                //记账金额  根据借贷方向取相应的本币金额字段，借方取“借方记账本位币金额”，贷方取“贷方记账本位币金额”
                if ("1".equals(row.getString("entries.entrydc"))) {
                    // entrydc "1" means debit and reads debitlocal. Any other value, including
                    // null, is treated as credit and reads creditlocal. Example: entrydc "1",
                    // debitlocal 500 and creditlocal 0 records 500.
                    eneityMap.put("RecordedAmount",
                            row.getBigDecimal("entries.debitlocal"));
                } else {
                    eneityMap.put("RecordedAmount",
                            row.getBigDecimal("entries.creditlocal"));
                }

                eneityList.add(eneityMap);
            }
        } finally {
            // Closing in finally releases the dataset even if reading a row throws. The variable
            // is reassigned for the header query, so this close has to happen before that.
            if (dataSet != null) {
                dataSet.close();
            }
        }

        //装凭证单据头对应的数据
        Map<Long, JSONObject> voucherJson = new HashMap<>(16);
        dataSet = QueryServiceHelper.queryDataSet(ArchiveUtil.class.getSimpleName()+".getVoucherJson", "gl_voucher",
                "id,org.id org,org.uniformsocialcreditcode,org.name,org.city.name," +
                        "billno,bookeddate,period.number periodnumber,vdescription", new QFilter[]{voucherFilter}, null);
        try {
            for (Row row : dataSet) {
                Long id = row.getLong("id");

                // Both JSON objects wrap a LinkedHashMap, so their keys keep insertion order when
                // serialized.
                JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
                JSONObject mainJson = new JSONObject(new LinkedHashMap<>());

                jsonObject.put("UnifiedSocialCreditCodeOfAccountingEntity",
                        row.getString("org.uniformsocialcreditcode"));
                jsonObject.put("NameOfAccountingEntity",
                        row.getString("org.name"));
                // One header row per voucher is expected here. A repeated id would overwrite the
                // earlier entry in both voucherHeadJson and the returned map.
                voucherHeadJson.put(id, jsonObject);
                //凭证id
                mainJson.put("id", id);
                //组织
                mainJson.put("org", row.getLong("org"));
                //记账凭证号码
                mainJson.put("NumberOfAccountingDocuments", row.getString("billno"));
                //过账日期
                mainJson.put("PostingDate",
                        DateUtil.getTimeStr(row.getDate("bookeddate")));
                //会计期间
                mainJson.put("AccountingPeriod", CreateXmlUtil.dealPeriodNumber(row.getString("periodnumber")));
                //记账凭证摘要
                mainJson.put("SummaryOfAccountingDocuments", row.getString("vdescription"));
                //分录元组信息
                mainJson.put("InformationOfDebitAndCreditEntryTuple", voucherentityJson.get(id));

                voucherJson.put(id, mainJson);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return voucherJson;
    }


    /**
     * 凭证单据体信息，存入到map中，key为凭证id
     */
    public static Map<Long, JSONObject> getVoucherJson(Set<Long> buildXbrlVoucherIds) {
        // 查询凭证单据体信息
        QFilter voucherFilter = new QFilter("id", "in", buildXbrlVoucherIds);

        // Runs the same three queries and builds entries the same way as the two-argument
        // overload, but collects no head JSON. It carries the same expectation of a single account
        // table and a non-empty first query.
        DynamicObjectCollection dys;
        DataSet dataSet;
        Set<Long> accountIds = new HashSet<>(16);
        //获取科目及科目表
        dys = QueryServiceHelper.query("gl_voucher",
                "id, entries.id, entries.account.id, entries.account.accounttable.id", new QFilter[]{voucherFilter});
        Long accountTableId = dys.get(0).getLong("entries.account.accounttable.id");

        for (DynamicObject dynamicObject : dys) {
            accountIds.add(dynamicObject.getLong("entries.account.id"));
        }
        boolean useFullName = SysParamConfig.getBoolean("isarchivebyacctfullname", false);
        Map<Long, String> glAccountNames = AccountUtil.getGlAccountNumberBySubledger(accountIds, accountTableId, useFullName);
        String acctNameField = useFullName ? "entries.account.fullname" : "entries.account.name";

        Map<Long, List<Map<String,Object>>> voucherentityJson = new HashMap<>(16);

        dataSet = QueryServiceHelper.queryDataSet(ArchiveUtil.class.getSimpleName()+".getVoucherJson", "gl_voucher",
                    "id, entries.id, " +acctNameField+", entries.account.id," +
                            " entries.account.accounttable.id, entries.entrydc," +
                            "entries.currency.name, entries.debitori, entries.creditori, entries.debitlocal, entries.creditlocal",
                    new QFilter[]{voucherFilter}, null);
        try {
            for (Row row : dataSet) {

                Long id = row.getLong("id");
                List<Map<String,Object>> eneityList = voucherentityJson.computeIfAbsent(id, value -> new ArrayList<>());
                Map<String,Object> eneityMap = new LinkedHashMap<>(16);

                //借贷方向
                eneityMap.put("DebitOrCredit",
                        "1".equals(row.getString("entries.entrydc")) ?
                                ResManager.loadKDString("借", "FPYXmlUtils_5", "fi-aef-common") :
                                ResManager.loadKDString("贷", "FPYXmlUtils_6", "fi-aef-common"));
                //总账科目名称
                eneityMap.put("NameOfGeneralLedgerSubject",
                       glAccountNames.get( row.getLong("entries.account.id")));
                //明细科目名称   如果前置配置中配置了启用科目全路径则取科目全路径，不勾选全路径则明细科目名称取科目名称
                eneityMap.put("NameOfSubsidiaryLedgerSubject",  row.getString(acctNameField));
                //记账金额  根据借贷方向取相应的本币金额字段，借方取“借方记账本位币金额”，贷方取“贷方记账本位币金额”
                if ("1".equals(row.getString("entries.entrydc"))) {
                    // The debit/credit choice matches the other overload: entrydc "1" reads
                    // debitlocal, and anything else reads creditlocal.
                    eneityMap.put("RecordedAmount",
                            row.getBigDecimal("entries.debitlocal"));
                } else {
                    eneityMap.put("RecordedAmount",
                            row.getBigDecimal("entries.creditlocal"));
                }

                eneityList.add(eneityMap);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        //装凭证单据头对应的数据
        Map<Long, JSONObject> voucherJson = new HashMap<>(16);
        dataSet = QueryServiceHelper.queryDataSet(ArchiveUtil.class.getSimpleName()+".getVoucherJson", "gl_voucher",
                    "id,org.id org,org.uniformsocialcreditcode,org.name,org.city.name," +
                            "billno,bookeddate,period.number periodnumber,vdescription", new QFilter[]{voucherFilter}, null);
        try {
            for (Row row : dataSet) {
                Long id = row.getLong("id");

                // Only mainJson is built here. The credit code and entity name that the other
                // overload puts in voucherHeadJson are not read out.
                JSONObject mainJson = new JSONObject(new LinkedHashMap<>());
                //凭证id
                mainJson.put("id", id);
                //组织
                mainJson.put("org", row.getLong("org"));
                //记账凭证号码
                mainJson.put("NumberOfAccountingDocuments", row.getString("billno"));
                //过账日期
                mainJson.put("PostingDate",
                        DateUtil.getTimeStr(row.getDate("bookeddate")));
                //会计期间
                mainJson.put("AccountingPeriod", CreateXmlUtil.dealPeriodNumber(row.getString("periodnumber")));
                //记账凭证摘要
                mainJson.put("SummaryOfAccountingDocuments", row.getString("vdescription"));
                //分录元组信息
                mainJson.put("InformationOfDebitAndCreditEntryTuple", voucherentityJson.get(id));
                voucherJson.put(id, mainJson);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return voucherJson;
    }

    /**
     * 获取单据编号，map：单据类型：key-单据id-单据编号
     */
    public static Map<String, Map<Long, String>> getBillNos(Map<String, Set<Long>> refBilltypeAndIds) {
        // Runs one query per bill type for the id and the type's bill number field (aliased
        // billno), using the type key as the entity name, and maps id to billno under that type.
        // A type whose ids match no rows gets no key, so a lookup for it returns null.
        // try-with-resources closes each DataSet before the next type is queried.
        Map<String, Map<Long, String>> map = new HashMap<>(16);
        String algoKey = ArchiveUtil.class.getSimpleName() + ".getBillNos";
        for (Map.Entry<String, Set<Long>> refBilltype : refBilltypeAndIds.entrySet()) {
            String billType = refBilltype.getKey();
            try (DataSet set = QueryServiceHelper.queryDataSet(algoKey, billType,
                    "id," + QueryFinanceBillHelper.getBillNo(billType) + " billno",
                    new QFilter("id", "in", refBilltype.getValue()).toArray(), null)) {
                if (set != null) {
                    for (Row row : set) {
                        map.computeIfAbsent(billType, value -> new HashMap<>())
                                .put(row.getLong("id"), row.getString("billno"));
                    }
                }
            }
        }
        return map;
    }


    /**
     * 获取已归档单据的内码串
     */
    public static Set<Long> getHasArchivedIds(String uploadWay,long orgid,String billtype) {
        // Collects billid from aef_acelre_tax rows whose type is "1" and that match the upload
        // way, org and bill type. All four filters apply together, so an id archived under another
        // upload way or org is not returned. The set is empty when nothing matches.
        Set<Long> ids = new HashSet<>(16);
        QFilter qFilter = new QFilter("uploadWay", "=", uploadWay);
        QFilter qFilter1 = new QFilter("type", "=","1");
        QFilter qFilter2 = new QFilter("org", "=", orgid);
        QFilter qFilter3 = new QFilter("billtype", "=", billtype);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ArchiveTaxByFpyLogicUnit",
                "aef_acelre_tax", "billid", new QFilter[]{qFilter, qFilter1,qFilter2,qFilter3}, null)) {
            for (Row row : dataSet) {
                ids.add(row.getLong("billid"));
            }
        }
        return ids;
    }

    /**
     * 获取凭证的分录信息，key凭证id
     */
    public static Map<Long,List<Map<String,String>>> getVoucherentry(Set<Long> voucherIds) {
        // Builds one string map per voucher entry, a text-only counterpart to the entry JSON of
        // getVoucherJson. Like that method, it takes the account table from the first row and
        // resolves ledger names with the full-name flag read here.
        QFilter voucherFilter = new QFilter("id", "in", voucherIds);
        boolean useFullName = SysParamConfig.getBoolean("isarchivebyacctfullname", false);
        String acctNameField = useFullName ? "entries.account.fullname" : "entries.account.name";
        DynamicObjectCollection dys;
        DataSet dataSet;

        Set<Long> accountIds = new HashSet<>(16);
        //获取科目及科目表
        dys = QueryServiceHelper.query("gl_voucher",
                "id, entries.id, entries.account.id, entries.account.accounttable.id", new QFilter[]{voucherFilter});
        Long accountTableId = dys.get(0).getLong("entries.account.accounttable.id");

        for (DynamicObject dynamicObject : dys) {
            accountIds.add(dynamicObject.getLong("entries.account.id"));
        }
        Map<Long, String> glAccountNames = AccountUtil.getGlAccountNumberBySubledger(accountIds, accountTableId, useFullName);

        Map<Long,List<Map<String,String>>> voucherentity = new HashMap<>(16);

        dataSet = QueryServiceHelper.queryDataSet(ArchiveUtil.class.getSimpleName()+".getVoucherentry", "gl_voucher",
                "id, entries.id, entries.edescription, " + acctNameField +", entries.account.number, entries.account.id," +
                        "entries.currency.name, entries.debitlocal, entries.creditlocal, entries.entrydc",
                new QFilter[]{voucherFilter}, null);
        try {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                List<Map<String,String>> eneityList = voucherentity.computeIfAbsent(id, value -> new ArrayList<>());
                Map<String,String> eneityMap = new LinkedHashMap<>(16);
                eneityMap.put("summary", row.getString("entries.edescription"));
                // accountsubjects holds the account number, while ledgername and detailname below
                // hold names.
                eneityMap.put("accountsubjects", row.getString("entries.account.number"));
                eneityMap.put("cur", row.getString("entries.currency.name"));
                // Amounts become text through BigDecimal.toString. recordedamount repeats the
                // debit value when entrydc is "1" and the credit value otherwise.
                eneityMap.put("debit", row.getBigDecimal("entries.debitlocal").toString());
                eneityMap.put("credit", row.getBigDecimal("entries.creditlocal").toString());
                if ("1".equals(row.getString("entries.entrydc"))) {
                    eneityMap.put("recordedamount", row.getBigDecimal("entries.debitlocal").toString());
                } else {
                    eneityMap.put("recordedamount", row.getBigDecimal("entries.creditlocal").toString());
                }
                // The direction label uses resource keys different from those in getVoucherJson,
                // so its text can differ from the label in the JSON.
                eneityMap.put("debitorcredit", "1".equals(row.getString("entries.entrydc")) ?
                        ResManager.loadKDString("借方", "ArchiveUtil_2", "fi-aef-common") :
                        ResManager.loadKDString("贷方", "ArchiveUtil_3", "fi-aef-common"));//借贷方向
                eneityMap.put("ledgername", glAccountNames.get(row.getLong("entries.account.id")));//总账科目名称
                //明细科目名称   如果前置配置中配置了启用科目全路径则取科目全路径，不勾选全路径则明细科目名称取科目名称
                eneityMap.put("detailname", row.getString(acctNameField));
                eneityList.add(eneityMap);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return voucherentity;
    }


    /**
     * 获取归档服务器配置，赋值到操作参数的variable中
     * @return 错误信息，无错误时为空串
     */
    public static String getServerConfig(OperateOption  option){
        // queryOne has no filter, so only one aef_serviceconfig record is read. A non-empty return
        // means failure, and in both failure cases the method returns before any variable is set
        // on option.
        DynamicObject imageConfig = QueryServiceHelper.queryOne("aef_serviceconfig",
                "id,serviceip,serviceport,username,password,uploadway,requestway", null);
        String message = "";
        if (imageConfig == null) {
            message = ResManager.loadKDString("请先配置归档服务器。", "ArchiveOpService_4", "fi-aef-opplugin");
            return message;
        }else {
            String uploadway = imageConfig.getString("uploadway");
            String serviceip = imageConfig.getString("serviceip");
            String serviceport = imageConfig.getString("serviceport");
            if ("1".equals(uploadway)) {
                // For upload way "1", the service URL is built from ip and port only to check that
                // it is not empty. The URL itself is not stored in option.
                String uploadUrl = DowJonesVideoImp.getServiceUrl("/services/UploadAttachment.ashx", serviceip, serviceport);
                if(StringUtils.isEmpty(uploadUrl)){
                    message = ResManager.loadKDString("道可维斯服务器路径为空。", "ArchiveOpService_5", "fi-aef-opplugin");
                    return message;
                }
            }

            // For upload ways "3", "5" and "6", the three fpy URL variables are set to empty and
            // batchCode gets a new random UUID, so every call starts a new batch. Other upload
            // ways leave these variables as they already were on option.
            if("3".equals(uploadway) || "5".equals(uploadway) || "6".equals(uploadway)) {
                option.setVariableValue("fpyUploadUrl", "");
                option.setVariableValue("fpyNoticeUrl", "");
                option.setVariableValue("fpyDeleteUrl", "");
                option.setVariableValue("batchCode", UUID.randomUUID().toString());
            }
            // These variables are set for every upload way once the checks pass. archivesCode is
            // taken from the username column.
            option.setVariableValue("uploadway", uploadway);
            option.setVariableValue("archivesCode", imageConfig.getString("username"));
            option.setVariableValue("password", imageConfig.getString("password"));
            option.setVariableValue("serviceip", serviceip);
            option.setVariableValue("serviceport", serviceport);
        }
        return message;
    }


    /**
     * 根据单据类型获取要查询的字段
     * @param billtype 单据类型
     * @param datefiled 日期字段
     * @return fields
     */
    public static String getSelectFields(String billtype,String datefiled) {

        // 归档时组织维度取值字段，可通过配置指定
        Map<String, String> billType2ArchiveOrgCfgFieldMap = BizParamUtils.getBillType2ArchiveOrgCfgFieldMap(Collections.singleton(billtype));

        //获取期间字段
        String periodFiledByBill = FieldMappingUtil.getPeriodFiledByBill(billtype);
        // Has two paths. With an enabled field mapping, columns come from its entries (each
        // aliased to its xmlfiled by getField) plus fixed keys per type, and supplementFields then
        // adds missing org, period and book columns. Without a mapping, a built-in list is
        // returned. The aliases (org, periodid, xinghanperiod, orgnumber and so on) become the
        // column names of the query result.
        QFilter qFilter = new QFilter("billtype", "=", billtype);
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(AEF_FIELDMAPPING, qFilter.toArray());
        List<String> fieldList = new ArrayList<>(16);
        if (dynamicObject != null) {
            DynamicObjectCollection entrys =dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry: entrys) {
                String fieldtype =entry.getString("fieldtype");
                String fieldnumber = entry.getString("fieldnumber");
                String xmlfiled = entry.getString("xmlfiled");
                String displayprop = entry.getString("displayprop");
                String field =getField(fieldnumber,fieldtype,displayprop,xmlfiled);
                fieldList.add(field);
            }

            // fa_card_fin and gl_voucher get fixed org and period columns, so datefiled and the
            // mapped period field are not used for them.
            if("fa_card_fin".equals(billtype)) {
                //固定资产
                fieldList.add("org.id org");
                fieldList.add("assetbook.depreuse.id depreuseid");
                fieldList.add("period.id periodid");
            } else if("gl_voucher".equals(billtype)) {
                //凭证
                fieldList.add("org.id org");
                fieldList.add("booktype.id booktypeid");
                fieldList.add("period.id periodid");
            } else {
                MainEntityType type = EntityMetadataCache.getDataEntityType(billtype);
                // An org field configured through BizParamUtils for the bill type overrides the
                // entity's main org. Only when neither gives a value is a KDBizException raised,
                // naming the bill by its display name.
                String mainOrg = billType2ArchiveOrgCfgFieldMap.get(billtype) == null ? type.getMainOrg() :
                        billType2ArchiveOrgCfgFieldMap.get(billtype);
                if (StringUtils.isNotBlank(mainOrg)) {
                    fieldList.add(mainOrg + ".id org");

                } else {
                    String localeValue = type.getDisplayName().getLocaleValue();
                    String error = String.format(ResManager.loadKDString("单据：%1$s，获取不到主业务组织。", "ArchiveUtil_0", "fi-aef-common"), localeValue);
                    throw new KDBizException(error);
                }
                if(StringUtils.isNotBlank(datefiled)) {
                    // datefiled is aliased xinghanperiod. The period field from FieldMappingUtil
                    // adds its id and number as xinghanperiodid and xinghanperiodnumber. A blank
                    // datefiled or an empty period field adds nothing.
                    fieldList.add(datefiled + " xinghanperiod");
                }
                if (StringUtils.isNotEmpty(periodFiledByBill)) {
                    fieldList.add(periodFiledByBill + ".id xinghanperiodid");
                    fieldList.add(periodFiledByBill + ".number xinghanperiodnumber");
                }
            }

            // Example: a mapping with one base data entry, customer with display "1" and xmlfiled
            // cust, for an entity whose main org is org, with datefiled bizdate and no period
            // field. This gives "customer.number cust,org.id org,bizdate xinghanperiod".
            // supplementFields then appends ",org.number orgnumber,org.name orgname".
            return supplementFields(String.join(",", fieldList), billtype);
        } else {
            //无配置，取默认字段
            if ("fa_card_fin".equals(billtype)) {
                //固定资产
                return "id,billno,period.id periodid,period.name periodname,period.number periodnumber,"
                        + "org.id org,org.name orgname,org.number orgnumber,assetbook.depreuse.name depreusename,"
                        + "assetbook.depreuse.number depreusenumber,assetbook.depreuse.id depreuseid, realcard.number assetcode, "
                        + "realcard.assetname assetname, realcard.assetcat.name assettype, "
                        + "realcard.headusedept.name usedept, realcard.usedate usestarttime, "
                        + "depremethod.name depreciation, originalval originalvalue, basecurrency.number currency";
            } else if ("gl_voucher".equals(billtype)) {
                //凭证
                return "id,billno,org.id org,org.number orgnumber,org.name orgname,"
                        + "period.id periodid,period.number periodnumber,period.name periodname,"
                        + "attachment,vouchertype.name vouchertypename,localcur.number localcurnumber,"
                        + "vdescription,booktype.id booktypeid, "
                        + "booktype.number booktypenumber,booktype.name booktypename,creator.name creatorname,"
                        + "auditor.name auditorname,debitlocamount,creditlocamount,"
                        + "bookeddate accountdate,posttime posting_date";
            } else {

                // The default list for other types always starts with id. It reads the bill number
                // through the field name QueryFinanceBillHelper gives for the type, aliased
                // billno, and carries the org id, number and name.
                MainEntityType type = EntityMetadataCache.getDataEntityType(billtype);
                String mainOrg = billType2ArchiveOrgCfgFieldMap.get(billtype) == null ? type.getMainOrg() :
                        billType2ArchiveOrgCfgFieldMap.get(billtype);
                if (StringUtils.isEmpty(mainOrg)) {
                    String localeValue = type.getDisplayName().getLocaleValue();
                    String error = String.format(ResManager.loadKDString("单据：%1$s，获取不到主业务组织。", "ArchiveUtil_0", "fi-aef-common"),
                            localeValue);
                    throw new KDBizException(error);
                }

                String billNo = QueryFinanceBillHelper.getBillNo(billtype);
                String selectFields = "";
                if(StringUtils.isNotBlank(datefiled)) {
                    selectFields += "id,"+datefiled+" xinghanperiod," + mainOrg + ".id org," + mainOrg + ".number orgnumber,"
                            + mainOrg + ".name orgname," + billNo + " billno";
                }else{
                    selectFields += "id," + mainOrg + ".id org," + mainOrg + ".number orgnumber,"
                            + mainOrg + ".name orgname," + billNo + " billno";
                }

                // Only cas_balanceadjust and cas_bankstatement add bizdate as biz_date. They also
                // add the period number and id under the xinghanperiodnumber and xinghanperiodid
                // aliases.
                if ("cas_balanceadjust".equals(billtype)) {
                    selectFields += ",bankaccount.bank.name openingBank, bankaccount.bankaccountnumber bankAccount,bizdate biz_date, "
                            + "period.number xinghanperiodnumber,period.id xinghanperiodid";
                } else if ("cas_bankstatement".equals(billtype)) {
                    selectFields += ",bizdate biz_date, "
                            + "period.number xinghanperiodnumber,period.id xinghanperiodid";
                }

                return selectFields;
            }
        }
    }

    /**
     * 补充查询字段
     * @param selectFields selectFields
     * @return java.lang.String
     */
    private static String supplementFields(String selectFields, String billType) {

        // Appends a column only when its alias is not already in the string. The check is a plain
        // substring test with a leading space, which matches aliases written after a space, as
        // getField and getSelectFields produce. Example: for gl_voucher, "id,org.id org" has no "
        // orgnumber", so ",org.number orgnumber" is added.
        if ("fa_card_fin".equals(billType)) {
            if(!selectFields.contains(" orgnumber")) {
                selectFields += ",org.number orgnumber";
            }
            if(!selectFields.contains(" orgname")) {
                selectFields += ",org.name orgname";
            }
            if(!selectFields.contains(" depreusenumber")) {
                selectFields += ",assetbook.depreuse.number depreusenumber";
            }
            if(!selectFields.contains(" depreusename")) {
                selectFields += ",assetbook.depreuse.name depreusename";
            }
            if(!selectFields.contains(" periodnumber")) {
                selectFields += ",period.number periodnumber";
            }

            if(!selectFields.contains(" periodname")) {
                selectFields += ",period.name periodname";
            }
            // This check has no leading space, so any text containing billno, whether a field path
            // or an alias, stops the extra column from being added.
            if(!selectFields.contains("billno")) {
                selectFields += ",billno";
            }
        } else if ("gl_voucher".equals(billType)) {
            if(!selectFields.contains(" orgnumber")) {
                selectFields += ",org.number orgnumber";
            }
            if(!selectFields.contains(" orgname")) {
                selectFields += ",org.name orgname";
            }
            if(!selectFields.contains(" booktypenumber")) {
                selectFields += ",booktype.number booktypenumber";
            }
            if(!selectFields.contains(" booktypename")) {
                selectFields += ",booktype.name booktypename";
            }
            if(!selectFields.contains(" periodnumber")) {
                selectFields += ",period.number periodnumber";
            }
        } else {
            // For other types the org field is resolved the same way as in getSelectFields. The
            // added orgnumber and orgname therefore come from the same org field as the org alias.
            Map<String, String> billType2ArchiveOrgCfgFieldMap = BizParamUtils.getBillType2ArchiveOrgCfgFieldMap(Collections.singleton(billType));
            MainEntityType type = EntityMetadataCache.getDataEntityType(billType);
            String mainOrg = billType2ArchiveOrgCfgFieldMap.get(billType) == null ? type.getMainOrg() :
                    billType2ArchiveOrgCfgFieldMap.get(billType);
            if (!selectFields.contains(" orgnumber")) {
                selectFields += ("," + mainOrg + ".number orgnumber");
            }
            if (!selectFields.contains(" orgname")) {
                selectFields += (","  + mainOrg + ".name orgname");
            }
        }
        return selectFields;
    }

    /**
     * 根据业务属性id,查询字段名称
     */
    public static String getFieldName(String billtype, String field) {
        // Looks up the xmlfiled alias configured for a field number. With no entry for that field
        // in an enabled mapping, the field number itself is returned. With no enabled mapping, the
        // default select list names its columns: the bill number field by its alias billno, the
        // others by the field number, for example "id".
        QFilter qFilter = new QFilter("billtype", "=", billtype);
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(AEF_FIELDMAPPING, qFilter.toArray());
        if (dynamicObject != null) {
            DynamicObjectCollection dyns = (DynamicObjectCollection)dynamicObject.get("entryentity");
            for (DynamicObject dyn : dyns) {
               if (dyn.getString("fieldnumber").equals(field)) {
                   return dyn.getString("xmlfiled");
               }
            }
            return field;
        }
        return field.equals(QueryFinanceBillHelper.getBillNo(billtype)) ? "billno" : field;
    }

    /**
     * 获取xml配置
     */
    public static DynamicObjectCollection getXmlfileds(String billtype){
        // Returns an empty collection rather than null when no enabled mapping exists, so callers
        // can loop over the result directly.
        DynamicObjectCollection fieldList = new DynamicObjectCollection();
        QFilter qFilter = new QFilter("billtype", "=", billtype);
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(AEF_FIELDMAPPING, qFilter.toArray());
        if (dynamicObject != null) {
            fieldList = dynamicObject.getDynamicObjectCollection("entryentity");
        }
        return fieldList;
    }

    /**
     * 根据字段类型取字段对应的值
     */
    public static String getFieldValue(Row row,DynamicObject fieldAttr){
        // Reads the column by its xmlfiled alias, the same alias getField gives every mapped
        // field. For text, amount, base data and date types, a null becomes an empty string. BOOL
        // prints "true" or "false", and an unknown type gives an empty string. DATETIME uses the
        // pattern yyyy-MM-dd HH:mm:ss, while DATE goes through DateUtil.getTimeStr.
        String xmlfiled =fieldAttr.getString("xmlfiled");//字段属性
        String value = "";
        switch (fieldAttr.getString("fieldtype")) {//字段类型
            case TEXT:
            case AMOUNT:
                value = row.getString(xmlfiled)== null ? value : row.getString(xmlfiled);
                break;
            case BASEDATA:
                value = row.getString(xmlfiled) == null ? value : row.getString(xmlfiled);
                break;
            case BOOL:
                value = row.getBoolean(xmlfiled).toString();
                break;
            case DATETIME:
                value = row.getDate(xmlfiled)== null ? value : DateUtil.getDateString(row.getDate(xmlfiled),"yyyy-MM-dd HH:mm:ss");
                break;
            case DATE:
                value = row.getDate(xmlfiled)== null ? value :DateUtil.getTimeStr(row.getDate(xmlfiled));
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * 根据字段类型取字段对应的值
     */
    public static String getFieldValue(DynamicObject receipt,DynamicObject fieldAttr){
        // Converts values the same way as the Row overload but reads from a loaded DynamicObject.
        // Here getBoolean returns a primitive, which is boxed before toString.
        String xmlfiled =fieldAttr.getString("xmlfiled");//字段属性
        String value = "";
        switch (fieldAttr.getString("fieldtype")) {//字段类型
            case TEXT:
            case AMOUNT:
                value = receipt.getString(xmlfiled)== null ? value : receipt.getString(xmlfiled);
                break;
            case BASEDATA:
                value = receipt.getString(xmlfiled) == null ? value : receipt.getString(xmlfiled);
                break;
            case BOOL:
                value = Boolean.valueOf(receipt.getBoolean(xmlfiled)).toString();
                break;
            case DATETIME:
                value = receipt.getDate(xmlfiled)== null ? value : DateUtil.getDateString(receipt.getDate(xmlfiled),"yyyy-MM-dd HH:mm:ss");
                break;
            case DATE:
                value = receipt.getDate(xmlfiled)== null ? value : DateUtil.getTimeStr(receipt.getDate(xmlfiled));
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * 获取查询字段
     */
    public static String getField(String fieldnumber,String fieldtype,String displayprop,String xmlfiled){
        // A non-base-data field is selected as itself under its alias. Example for fieldnumber
        // customer and xmlfiled cust: a text type gives "customer cust". A base data type gives
        // "customer.number cust" for display "1" and "customer.name cust" for display "2".
        String field =fieldnumber +" "+xmlfiled ;
        if(BASEDATA.equals(fieldtype)){
            field = fieldnumber + ".name " + xmlfiled;
            switch (displayprop) {
                case NUMBER:
                    field = fieldnumber + ".number " + xmlfiled;
                    break;
                case NUMBERANDNAME:
                    // With display "3" the column is an expression, name then number, and uses the
                    // as form for the alias. Example: customer and cust give
                    // "concat(customer.name,customer.number) as cust".
                    field = String.format("%s as %s", String.format("concat(%s,%s)",
                            fieldnumber + ".name", fieldnumber + ".number" ), xmlfiled);
                    break;
                default:
                    break;
            }
        }
        return  field;
    }

    /**
     * 获取上游单据实体
     * 以单据类型分类
     */
    public static Map<String, List<BillInfo>> getLinkUpBillInfos(Map<String, Set<Long>> refBilltypeAndIds) {
        // For each bill type, the columns come from getSelectFields with no date field. The id and
        // bill number are read by the names getFieldName maps them to, so they line up with the
        // aliases in that select list. Each row becomes a BillInfo whose field map holds every
        // mapped xmlfiled as text from getFieldValue. Types with no returned rows get no key.
        Map<String,List<BillInfo>> map = new HashMap<>();
        String algoKey = ArchiveUtil.class.getSimpleName() + ".getLinkUpBillInfos";
        for (Map.Entry<String,Set<Long>> refBilltype:refBilltypeAndIds.entrySet()) {
            String billType = refBilltype.getKey();
            String selectFields = getSelectFields(billType,null);
            DynamicObjectCollection dyns = getXmlfileds(billType);//字段配置
            String idField=getFieldName(billType,"id");
            // The bill number field differs per type, so it is taken from QueryFinanceBillHelper
            // before being mapped to its alias.
            String billnoField = getFieldName(billType,QueryFinanceBillHelper.getBillNo(billType));

            try (DataSet set = QueryServiceHelper.queryDataSet(algoKey, billType,
                    selectFields, new QFilter("id", "in", refBilltype.getValue()).toArray(),
                    null)) {
                if (set != null) {
                    for (Row row : set) {
                        BillInfo billInfo = new BillInfo();
                        billInfo.setBillId(row.getLong(idField));
                        billInfo.setBillNo(row.getString(billnoField));
                        Map<String,String> fieldMap = new HashMap<>(16);
                        for (DynamicObject dyn: dyns) {
                           fieldMap.put(dyn.getString("xmlfiled"),getFieldValue(row,dyn));
                        }
                        billInfo.setFieldMap(fieldMap);
                        map.computeIfAbsent(billType, value -> new ArrayList<>()).add(billInfo);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 合并附加的上游单据到凭证关联关系中
     */
    public static void mergeRefBills(Map<Long, Map<String, Set<Long>>> linkUpBills,
                                   List<Map<Long, Map<String, Set<Long>>>> additionalResults,
                                   Set<Long> validVoucherIds) {
        // Unions extra source bills into linkUpBills in place, keeping only vouchers in
        // validVoucherIds and skipping null or empty parts. Example: {100: {ap_invoice: {7}}}
        // merged with {100: {ap_invoice: {8}}, 200: {ap_invoice: {9}}}, with valid ids {100},
        // becomes {100: {ap_invoice: {7,8}}}. validVoucherIds is read for every key, so it has to
        // be non-null whenever there is data to merge.
        if (additionalResults == null || additionalResults.isEmpty()) {
            return;
        }

        for (Map<Long, Map<String, Set<Long>>> additional : additionalResults) {
            if (additional == null || additional.isEmpty()) {
                continue;
            }

            for (Map.Entry<Long, Map<String, Set<Long>>> entry : additional.entrySet()) {
                Long voucherId = entry.getKey();

                if (!validVoucherIds.contains(voucherId)) {
                    continue;
                }

                Map<String, Set<Long>> billTypeMap = entry.getValue();
                if (billTypeMap == null || billTypeMap.isEmpty()) {
                    continue;
                }

                for (Map.Entry<String, Set<Long>> billEntry : billTypeMap.entrySet()) {
                    linkUpBills.computeIfAbsent(voucherId, k -> new HashMap<>())
                            .computeIfAbsent(billEntry.getKey(), k -> new HashSet<>())
                            .addAll(billEntry.getValue());
                }
            }
        }
    }

    /**
     * 将dirtSourceBills（Map<Long, List<BFRow>>格式）转换为Map<Long, Map<String, Set<Long>>>格式
     * 外层key为凭证id，内层key为源单据类型，值为源单据id集合
     */
    public static Map<Long, Map<String, Set<Long>>> convertDirtSourceBillsToMap(Map<Long, List<BFRow>> dirtSourceBills) {
        // Regroups each voucher's BFRow list by source: the row's main table id is turned into an
        // entity number through the table definition, and the bill id is added under it. Entity
        // numbers are cached by table id for one call, so each table is resolved once. A voucher
        // whose list is null still gets an empty map. A null or empty input returns a new empty
        // map.
        if (dirtSourceBills == null || dirtSourceBills.isEmpty()) {
            return new HashMap<>(4);
        }

        Map<Long, String> entityNumberCache = new HashMap<>();
        Map<Long, Map<String, Set<Long>>> result = new HashMap<>(dirtSourceBills.size());

        for (Map.Entry<Long, List<BFRow>> entry : dirtSourceBills.entrySet()) {
            Long voucherId = entry.getKey();
            List<BFRow> bfRows = entry.getValue();
            Map<String, Set<Long>> billTypeMap = new HashMap<>(4);

            if (bfRows != null) {
                for (BFRow bfRow : bfRows) {
                    BFRowId sourceRowId = bfRow.getSId();
                    // Only getSId is read, so other parts of the row are dropped, and a source
                    // bill repeated across rows is kept once in the set.
                    String entityNumber = entityNumberCache.computeIfAbsent(sourceRowId.getMainTableId(),
                            tableId -> EntityMetadataCache.loadTableDefine(tableId).getEntityNumber());
                    billTypeMap.computeIfAbsent(entityNumber, k -> new HashSet<>()).add(sourceRowId.getBillId());
                }
            }
            result.put(voucherId, billTypeMap);
        }

        return result;
    }

    /**
     * 合并dirtSourceBills附加数据
     * 将附加的源单据合并到对应单据的dirtSourceBills中
     */
    public static void mergeDirtSourceBills(Map<Long, List<BFRow>> dirtSourceBills,
                                          List<Map<Long, Map<String, Set<Long>>>> additionalResults,
                                          Set<Long> validBillIds) {
        // Works in the opposite direction to convertDirtSourceBillsToMap. Each extra source bill
        // becomes a BFRow whose source id carries only the main table id and bill id, and it is
        // appended to the list of a bill in validBillIds. The list is created when missing and is
        // not deduplicated, so a source bill already present is appended again.
        if (additionalResults == null || additionalResults.isEmpty()) {
            return;
        }

        Map<String, Long> tableIdCache = new HashMap<>(8);

        for (Map<Long, Map<String, Set<Long>>> additional : additionalResults) {
            if (additional == null || additional.isEmpty()) {
                continue;
            }

            for (Map.Entry<Long, Map<String, Set<Long>>> entry : additional.entrySet()) {
                Long billId = entry.getKey();

                if (!validBillIds.contains(billId)) {
                    continue;
                }

                Map<String, Set<Long>> billTypeMap = entry.getValue();
                if (billTypeMap == null || billTypeMap.isEmpty()) {
                    continue;
                }

                List<BFRow> bfRows = dirtSourceBills.computeIfAbsent(billId, k -> new ArrayList<>());

                for (Map.Entry<String, Set<Long>> billTypeEntry : billTypeMap.entrySet()) {
                    String entityNumber = billTypeEntry.getKey();
                    // loadTableDefine receives the entity number as both arguments, and its table
                    // id is cached per entity number, so each type is looked up once per call.
                    long mainTableId = tableIdCache.computeIfAbsent(entityNumber,
                            en -> EntityMetadataCache.loadTableDefine(en, en).getTableId());

                    for (Long srcBillId : billTypeEntry.getValue()) {
                        BFRowId rowId = new BFRowId();
                        rowId.setMainTableId(mainTableId);
                        rowId.setBillId(srcBillId);
                        BFRow bfRow = new BFRow();
                        bfRow.setSId(rowId);
                        bfRows.add(bfRow);
                    }
                }
            }
        }
    }

}
