/*
 * Turns archive scheme entries into batches of work items (SchemeEntry) for archiving runs, and
 * rebuilds such items from existing archive records so they can be reversed. splitData dispatches
 * on the option's archivetype to the finance, bill or tax splitter. Each splitter queries source
 * bills by org and by date or period, drops those already recorded as archived in aef_acelre or
 * aef_acelre_tax, and cuts the rest into batches of the batchnum system parameter, cloning the
 * template entry through bulidNewEntry. The splitReverse methods read archive record rows by id,
 * group them by keys built from their fields, and build one entry per group whose reverse map
 * links each bill id or unique key to its record id. Most inputs come from OperateOption variables
 * such as org, booktype, startdate and enddate, which must hold parseable values.
 */
package kd.fi.aef.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.entity.Printsample;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.task.TaskPeriodUtils;
import kd.fi.bd.util.AccountUtils;

/**
 * All members are static and the only field is the logger, so each call runs its own queries and
 * builds fresh result lists. Several helpers do change the SchemeEntry objects passed to them,
 * such as setting period or booktype on the template.
 */
public class SplitDataUtil {

    private static final Log logger = LogFactory.getLog(SplitDataUtil.class);


    /**
     * Picks the splitter from the archivetype variable. Any value other than the three cases
     * returns the input list unchanged. If getVariableValue yields null, the switch throws
     * NullPointerException, as any Java switch on a null String does.
     */
    public static List<SchemeEntry> splitData(List<SchemeEntry> schemeEntrys, OperateOption option) {
        String archivetype = option.getVariableValue("archivetype");
        switch (archivetype) {
            case "finance":
                schemeEntrys = getFinanceSchemeEntrys(schemeEntrys, option);
                break;
            case "bill":
                schemeEntrys = getCommonBillSchemeEntrys(schemeEntrys, option);
                break;
            case "tax":
                schemeEntrys = getTaxSchemeEntrys(schemeEntrys, option);
                break;
        }
        return schemeEntrys;
    }


    /**
     * Rebuilds work items for reversing filed records. Each aef_acelre row whose id is in ids is
     * routed by its bill type into one of several collectors, and those collectors become
     * SchemeEntry objects once the query is closed. Vouchers and asset cards are regrouped by
     * booktype in buildFinaceBillEntrys. Other bills are grouped by org, type, scheme and batch.
     * Ledger reports are grouped by the first three parts of their unique key. Every resulting
     * entry's reverseBillidOrUniquekeys maps a bill id or unique key back to its archive record
     * id.
     */
    public static List<SchemeEntry> splitReverseFilingData(List<Long> ids, OperateOption option) {

        List<SchemeEntry> schemeEntrys = new ArrayList<>();

        // The aliases orgid, schemeid and periodid are the names the row reads below. Renaming one
        // here means changing the matching row.getLong call.
        String selectFields = "billtype.id billtype,uniquekey,billid,org.id orgid,wayid.id schemeid,filingperiod.id periodid,batchcode,id";
        // voucher records joined with "&": billtype, org, period, scheme, billid, batchcode, record id
        Set<String> voucherInfos = new HashSet<>();
        Set<Long> voucherIds = new HashSet<>();
        Set<Long> cardfinIds = new HashSet<>();
        // fixed asset card records, same layout as voucherInfos
        Set<String> cardfinInfos = new HashSet<>();
        // other bills grouped by org, billtype, scheme and batchcode
        Map<String, Set<Long>> commonBillIdMap = new HashMap<>();
        // For each group, maps bill id text to the archive record id. It shares its keys with
        // commonBillIdMap, and buildComBillEntrys hands it to the group's entry as the reverse
        // map.
        Map<String, Map<String, Long>> commonBillInfoMap = new HashMap<>();

        // Filled for every row whatever its type, so that getBillEntryInfoById can load all
        // schemes in one cache call.
        Set<Long> schemeIds = new HashSet<>(16);
        // Keyed by org-booktype-period taken from the unique key. Records of the same period but
        // different accounts therefore merge into one entry further down.
        Map<String, List<SchemeEntry>> subledgerMap = new HashMap<>(5);
        Map<String, List<SchemeEntry>> generalledgerMap = new HashMap<>(5);
        DataSet dataset = QueryServiceHelper.queryDataSet(SplitDataUtil.class.getName() + ".splitReverseFilingData", "aef_acelre", selectFields, new QFilter("id", QCP.in, ids).toArray(), "billtype.id");
        try {
            for (Row row : dataset) {
                String billType = row.getString("billtype");
                Long schemeId = row.getLong("schemeid");
                String batchCode = row.getString("batchcode");
                schemeIds.add(schemeId);
                Long id = row.getLong("id");
                switch (billType) {
                    case "gl_voucher":
                        Long billId = row.getLong("billid");
                        voucherIds.add(billId);
                        // This layout fixes the positions that buildFinaceBillEntrys and
                        // getFinaceReserveSchemeinfo read after splitting on '&': 1 is org, 2
                        // period, 3 scheme, 4 bill id, 5 batch code and 6 record id. For example,
                        // gl_voucher&10&20&30&40&B1&50 gives org 10, period 20, scheme 30, bill
                        // 40, batch B1 and record 50.
                        String info = billType + "&" + row.getLong("orgid") + "&" + row.getLong("periodid") + "&" + schemeId + "&" + billId + "&" + batchCode + "&" + id;
                        voucherInfos.add(info);
                        break;
                    case "fa_card_fin":
                        Long cardfinId = row.getLong("billid");
                        cardfinIds.add(cardfinId);
                        String cardfinInfo = billType + "&" + row.getLong("orgid") + "&" + row.getLong("periodid") + "&" + schemeId + "&" + cardfinId + "&" + batchCode + "&" + id;
                        cardfinInfos.add(cardfinInfo);
                        break;
                    case "gl_rpt_generalledger":
                        // The flag decides whether general ledger records are merged by period
                        // like subledgers or kept as one entry per record. A missing variable
                        // counts as false.
                        boolean isSupportGeneralledgerNew = option.containsVariable("support_gl_rpt_generalledger_new")
                                && Boolean.parseBoolean(option.getVariableValue("support_gl_rpt_generalledger_new"));
                        if (isSupportGeneralledgerNew) {
                            SchemeEntry scheme = createRptReverseSchemeEntry(row);
                            // The unique key is read as org-booktype-period with an optional
                            // fourth account part. A key with fewer than three parts throws
                            // ArrayIndexOutOfBoundsException here.
                            String[] unikey = row.getString("uniquekey").split("-");
                            generalledgerMap.computeIfAbsent(unikey[0] + "-" + unikey[1] + "-" + unikey[2], value -> new ArrayList<>()).add(scheme);
                        } else {
                            SchemeEntry schemeEntry = createRptReverseSchemeEntry(row);
                            schemeEntrys.add(schemeEntry);
                        }
                        break;
                    case "gl_rpt_subledger":
                        // Subledger records are always merged by period, with no option flag
                        // involved.
                        SchemeEntry scheme = createRptReverseSchemeEntry(row);
                        String[] unikey = row.getString("uniquekey").split("-");
                        subledgerMap.computeIfAbsent(unikey[0] + "-" + unikey[1] + "-" + unikey[2], value -> new ArrayList<>()).add(scheme);
                        break;
                    case "cas_bankjournalformrpt":
                    case "cas_cashjournalformrpt":
                        // Bank and cash journal reports stay as one entry per record, with org and
                        // period taken from the first two parts of the key.
                        SchemeEntry casRptReverseSchemeEntry = createCasRptReverseSchemeEntry(row);
                        schemeEntrys.add(casRptReverseSchemeEntry);
                        break;
                    case "fa_rpt_card":
                        SchemeEntry faRptCardReverseSchemeEntry = createFarRptCardReverseSchemeEntry(row);
                        schemeEntrys.add(faRptCardReverseSchemeEntry);
                        break;
                    default:
                        // Every other bill type is grouped by org, type, scheme and batch code.
                        // The id set and the billid-to-record map use the same key, so
                        // buildComBillEntrys can pair them.
                        Long orgId = row.getLong("orgid");
                        String key = orgId + "&" + billType + "&" + schemeId + "&" + batchCode;
                        Set<Long> billids = commonBillIdMap.computeIfAbsent(key, k -> new HashSet<>(8));
                        billids.add(row.getLong("billid"));

                        Map<String, Long> billinfos = commonBillInfoMap.computeIfAbsent(key, k -> new HashMap<>(8));
                        // If one bill id appears in two records of the same group, the record id
                        // read later replaces the earlier one.
                        billinfos.put(row.getLong("billid").toString(), id);
                        break;
                }
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        // This runs after the scan because it needs the full set of scheme ids. The builders below
        // look up attachment flags, date fields and print samples in it by scheme-billtype.
        Map<String, Map<String, String>> billEntryInfo = getBillEntryInfoById(schemeIds);
        List<SchemeEntry> commonBillSchemeEntrys = buildComBillEntrys(commonBillIdMap, commonBillInfoMap, billEntryInfo);
        schemeEntrys.addAll(commonBillSchemeEntrys);
        // The builder is skipped when no record of that type was read, so no query is run with an
        // empty id set.
        if (!voucherIds.isEmpty()) {
            List<SchemeEntry> voucherSchemeEntrys = buildFinaceBillEntrys(voucherInfos, voucherIds, billEntryInfo, "gl_voucher");
            schemeEntrys.addAll(voucherSchemeEntrys);
        }
        if (!cardfinIds.isEmpty()) {
            List<SchemeEntry> cardfinSchemeEntrys = buildFinaceBillEntrys(cardfinInfos, cardfinIds, billEntryInfo, "fa_card_fin");
            schemeEntrys.addAll(cardfinSchemeEntrys);
        }

        // Each group keeps only its first entry. If that entry has an account part, its
        // archiverange becomes a Base64-serialized list of every member's account id, and its
        // reverse map becomes the union of all members' maps. For example, records 1-2-3-100 and
        // 1-2-3-200 yield one entry whose range lists 100 and 200 and whose map holds both unique
        // keys.
        if (!subledgerMap.isEmpty()) {
            for (Entry<String, List<SchemeEntry>> entry : subledgerMap.entrySet()) {
                SchemeEntry schemeEntry = entry.getValue().get(0);
                if (StringUtils.isNotBlank(schemeEntry.getArchiverange())) {
                    List<String> accountIds = entry.getValue().stream().map(SchemeEntry::getArchiverange).collect(Collectors.toList());
                    schemeEntry.setArchiverange(SerializationUtils.serializeToBase64(accountIds));
                }
                // The first entry's map was built with Collections.singletonMap, which cannot be
                // modified. A new HashMap is therefore filled and set in its place.
                if (!schemeEntry.getReverseBillidOrUniquekeys().isEmpty()) {
                    Map<String, Long> reverseBillidOrUniquekeys = new HashMap<>(5);
                    entry.getValue().forEach(value -> reverseBillidOrUniquekeys.putAll(value.getReverseBillidOrUniquekeys()));
                    schemeEntry.setReverseBillidOrUniquekeys(reverseBillidOrUniquekeys);
                }
                schemeEntrys.add(schemeEntry);
            }
        }

        // Applies the same merge as for subledgers. This map only has content when the new general
        // ledger mode was on for the records read.
        if (!generalledgerMap.isEmpty()) {
            for (Entry<String, List<SchemeEntry>> entry : generalledgerMap.entrySet()) {
                SchemeEntry schemeEntry = entry.getValue().get(0);
                if (StringUtils.isNotBlank(schemeEntry.getArchiverange())) {
                    List<String> accountIds = entry.getValue().stream().map(SchemeEntry::getArchiverange).collect(Collectors.toList());
                    schemeEntry.setArchiverange(SerializationUtils.serializeToBase64(accountIds));
                }
                if (!schemeEntry.getReverseBillidOrUniquekeys().isEmpty()) {
                    Map<String, Long> reverseBillidOrUniquekeys = new HashMap<>(5);
                    entry.getValue().forEach(value -> reverseBillidOrUniquekeys.putAll(value.getReverseBillidOrUniquekeys()));
                    schemeEntry.setReverseBillidOrUniquekeys(reverseBillidOrUniquekeys);
                }
                schemeEntrys.add(schemeEntry);
            }
        }

        return schemeEntrys;
    }


    /**
     * Groups voucher or asset card records into entries keyed by org, booktype, period, scheme and
     * batch code. It first reads each bill's booktype (vouchers) or depreuse (asset cards) from
     * the bill table. It then splits each info string and either creates an entry for a new key or
     * adds the bill id and record id to the existing one. A bill missing from the bill table gets
     * booktype 0 and forms its own group.
     */
    private static List<SchemeEntry> buildFinaceBillEntrys(Set<String> infos, Set<Long> billIds, Map<String, Map<String, String>> billEntryInfo, String billType) {
        List<SchemeEntry> schemeEntrys = new ArrayList<>();
        Map<String, SchemeEntry> schemeMap = new HashMap<>(100);
        Map<Long, Long> idAndBookType = new HashMap<>(100);
        String algoKey = "kd.fi.aef.common.util.SplitDataUtil.buildFinaceBillEntrys";
        // For fa_card_fin the depreuse field is aliased as booktype, so the same row reader works
        // for both types.
        String selectFields = billType.equalsIgnoreCase("gl_voucher") ? "id,booktype.id booktype" : "id,depreuse.id booktype";
        DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, billType, selectFields, new QFilter("id", QCP.in, billIds).toArray(), null);
        try {
            for (Row row : dataset) {
                idAndBookType.put(row.getLong("id"), row.getLong("booktype"));
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        // archiveconfig
        Map<String, Map<String, String>> schemeInfo = getFinaceReserveSchemeinfo(infos, billType);

        for (String info : infos) {
            String[] strInfos = info.split("&");
            Long billId = Long.parseLong(strInfos[4]);
            Long orgId = Long.parseLong(strInfos[1]);
            Long periodId = Long.parseLong(strInfos[2]);
            Long schemeId = Long.parseLong(strInfos[3]);
            Long bookTypeId = idAndBookType.getOrDefault(billId, 0L);
            String batchCode = "";
            // An info string with six or fewer fields gets an empty batch code or record id 0. The
            // strings built in splitReverseFilingData always have seven fields.
            if (strInfos.length > 5) {
                batchCode = strInfos[5];
            }
            Long id = 0L;
            if (strInfos.length > 6) {
                id = Long.parseLong(strInfos[6]);
            }
            // Example: org 10, booktype 5, period 20, scheme 30 and batch B1 give the key
            // 10-5-20-30-B1. Two vouchers sharing all five values end up in one entry.
            String key = orgId + "-" + bookTypeId + "-" + periodId + "-" + schemeId + "-" + batchCode;
            if (schemeMap.get(key) == null) {
                SchemeEntry schemeEntry = new SchemeEntry();
                // Precondition: billEntryInfo holds the scheme-billtype key. getBillEntryInfoById
                // adds it for asset cards in any scheme and for vouchers. A missing key makes get
                // return null, and this line then throws NullPointerException.
                String isArchieveAttach = billEntryInfo.get(schemeId + "-" + billType).get("isneedattachfile");
                if (StringUtils.isNotEmpty(batchCode) && schemeInfo.containsKey(batchCode)) {
                    isArchieveAttach = schemeInfo.get(batchCode).get("isneedattachfile");
                }
                schemeEntry.setIsArchieveAttach(isArchieveAttach);
                String isArchieveProcessAttach = billEntryInfo.get(schemeId + "-" + billType).get("isneedprocessattachfile");
                if (StringUtils.isNotEmpty(batchCode) && schemeInfo.containsKey(batchCode)) {
                    isArchieveProcessAttach = schemeInfo.get(batchCode).get("isneedprocessattachfile");
                }
                schemeEntry.setIsArchieveProcessAttach(isArchieveProcessAttach);
                schemeEntry.setOrgId(orgId);
                schemeEntry.setPeriodId(periodId);
                schemeEntry.setBookTypeId(bookTypeId);
                schemeEntry.setSchemeId(schemeId);
                schemeEntry.getIds().add(billId);
                schemeEntry.getReverseBillidOrUniquekeys().put(billId.toString(), id);
                schemeEntry.setBillType(billType);
                schemeEntry.setBatchcode(batchCode);
                if ("gl_voucher".equalsIgnoreCase(billType)) {
                    // For vouchers, the scheme's print sample JSON lists a Printsample per
                    // reference bill type. The sample ids go to refBillTempInfo and the full
                    // objects are kept for refBillAllInfo.
                    String largesamplejson_tag = billEntryInfo.get(schemeId + "-" + billType).get("largesamplejson_tag");
                    if (!StringUtils.isEmpty(largesamplejson_tag)) {
                        Map<String, String> map = new HashMap<>(16);
                        Map<String, Printsample> refBillInfoMap = new HashMap<>(16);
                        List<Printsample> list = SerializationUtils.fromJsonStringToList(largesamplejson_tag, Printsample.class);
                        for (Printsample printsample : list) {
                            map.put(printsample.getBillType(), printsample.getRefbillsampleid());
                            refBillInfoMap.put(printsample.getBillType(), printsample);
                        }
                        schemeEntry.setRefBillTempInfo(map);
                        // When a batch config exists, its archiverange JSON replaces the scheme's
                        // samples as refBillAllInfo. A blank range gives an empty map rather than
                        // falling back to the scheme's samples.
                        if (StringUtils.isNotEmpty(batchCode) && schemeInfo.containsKey(batchCode)) {
                            String archiveRange = schemeInfo.get(batchCode).get("archiverange");

                            if (StringUtils.isNotBlank(archiveRange)) {
                                schemeEntry.setRefBillAllInfo(SerializationUtils.fromJsonString(archiveRange, Map.class));
                            } else {
                                schemeEntry.setRefBillAllInfo(new HashMap<>(1));
                            }

                        } else {
                            schemeEntry.setRefBillAllInfo(refBillInfoMap);
                        }
                    }
                }
                schemeMap.put(key, schemeEntry);
            } else {
                schemeMap.get(key).getIds().add(billId);
                schemeMap.get(key).getReverseBillidOrUniquekeys().put(billId.toString(), id);
            }
        }
        schemeEntrys.addAll(schemeMap.values());
        return schemeEntrys;
    }

    /**
     * Loads per-batch archive settings for one bill type, keyed by batch code. When several config
     * rows share a batch code, the last row read wins. archiverange is kept only for vouchers, the
     * one type whose builder reads it.
     */
    private static Map<String, Map<String, String>> getFinaceReserveSchemeinfo(Set<String> infos, String billType) {
        Map<String, Map<String, String>> schemeInfo = new HashMap<>(infos.size());
        Set<String> batchcodes = new HashSet<>(infos.size());
        for (String info : infos) {
            String[] split = info.split("&");
            if (split.length > 5) {
                batchcodes.add(split[5]);
            }
        }
        // Info strings without a sixth field add no batch code. If none has one, the query runs
        // with an empty IN list and returns no settings.
        QFilter filter = new QFilter("batchcode", QCP.in, batchcodes).and(new QFilter("billType", QCP.equals, billType));
        String algoKey = "kd.fi.aef.common.util.SplitDataUtil.getFinaceReserveSchemeinfo";
        String selectFields = "billtype,batchcode,archiverange_tag,isneedattachfile,isneedprocessattachfile";
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "aef_archieveconfig", selectFields, filter.toArray(), null);
        try {
            for (Row row : dataSet) {
                Map<String, String> map = new HashMap<>(3);
                map.put("isneedattachfile", row.getString("isneedattachfile"));
                map.put("isneedprocessattachfile", row.getString("isneedprocessattachfile"));
                if ("gl_voucher".equals(billType)) {
                    map.put("archiverange", row.getString("archiverange_tag"));
                }
                schemeInfo.put(row.getString("batchcode"), map);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return schemeInfo;
    }

    /**
     * Builds one entry per org-billtype-scheme-batch group collected from non-financial records,
     * decoding the '&' key back into its parts. Attachment flags come from the batch config when
     * the batch code is found there, and otherwise from the scheme entry. The date field always
     * comes from the scheme entry, so billEntryInfo must hold every group's scheme-billtype key.
     */
    private static List<SchemeEntry> buildComBillEntrys(Map<String, Set<Long>> commonBillIdMap, Map<String, Map<String, Long>> commonBillInfoMap, Map<String, Map<String, String>> billEntryInfo) {
        List<SchemeEntry> schemeEntrys = new ArrayList<>(commonBillIdMap.size());
        Map<String, Map<String, String>> billSchemeInfo = getBillSchemeInfo(commonBillIdMap);
        for (Entry<String, Set<Long>> entry : commonBillIdMap.entrySet()) {
            SchemeEntry schemeEntry = new SchemeEntry();
            String key = entry.getKey();
            String[] infos = key.split("&");
            Long orgId = Long.parseLong(infos[0]);
            String billType = infos[1];
            Long schemeId = Long.parseLong(infos[2]);
            String batchCode = "";
            if (infos.length > 3) {
                batchCode = infos[3];
            }
            // key is reused in the billEntryInfo format scheme-billtype. For example, scheme 30
            // with bill type X gives 30-X.
            key = schemeId + "-" + billType;
            if (StringUtils.isNotEmpty(batchCode) && billSchemeInfo.containsKey(batchCode)) {
                schemeEntry.setArchieveAttach(billSchemeInfo.get(batchCode).get("isneedattachfile"));
            } else {
                schemeEntry.setArchieveAttach(billEntryInfo.get(key).get("isneedattachfile"));
            }
            if (StringUtils.isNotEmpty(batchCode) && billSchemeInfo.containsKey(batchCode)) {
                schemeEntry.setArchieveProcessAttach(billSchemeInfo.get(batchCode).get("isneedprocessattachfile"));
            } else {
                schemeEntry.setArchieveProcessAttach(billEntryInfo.get(key).get("isneedprocessattachfile"));
            }
            schemeEntry.setBillType(billType);
            schemeEntry.setDateField(billEntryInfo.get(key).get("datefield"));
            schemeEntry.setOrgId(orgId);
            schemeEntry.setSchemeId(schemeId);
            // The group's id set and reverse map are set on the entry as they are, so the entry
            // shares them with the maps passed in.
            schemeEntry.setIds(entry.getValue());
            schemeEntry.setReverseBillidOrUniquekeys(commonBillInfoMap.get(entry.getKey()));
            schemeEntry.setBatchcode(batchCode);
            schemeEntrys.add(schemeEntry);
        }
        return schemeEntrys;

    }

    /**
     * Works like getFinaceReserveSchemeinfo but has no bill type filter. A batch code is therefore
     * matched across all bill types, and the last row read for a code wins.
     */
    private static Map<String, Map<String, String>> getBillSchemeInfo(Map<String, Set<Long>> commonBillIdMap) {
        Map<String, Map<String, String>> schemeInfo = new HashMap<>(commonBillIdMap.size());
        Set<String> batchcodes = new HashSet<>(commonBillIdMap.size());
        for (String info : commonBillIdMap.keySet()) {
            String[] split = info.split("&");
            if (split.length > 3) {
                batchcodes.add(info.split("&")[3]);
            }
        }
        QFilter filter = new QFilter("batchcode", QCP.in, batchcodes);
        String algoKey = "kd.fi.aef.common.util.SplitDataUtil.getBillSchemeInfo";
        String selectFields = "billtype,batchcode,archiverange_tag,isneedattachfile,isneedprocessattachfile";
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "aef_archieveconfig", selectFields, filter.toArray(), null);
        try {
            for (Row row : dataSet) {
                Map<String, String> map = new HashMap<>(2);
                map.put("isneedattachfile", row.getString("isneedattachfile"));
                map.put("isneedprocessattachfile", row.getString("isneedprocessattachfile"));
                schemeInfo.put(row.getString("batchcode"), map);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return schemeInfo;
    }

    /**
     * Loads the schemes from cache and flattens each scheme's entry rows into a map keyed
     * scheme-billtype. Bill and tax schemes, and asset card rows in any scheme, get the attachment
     * flags as booleans turned into "true" or "false", plus the date field except for asset cards.
     * Voucher rows in other schemes keep the raw flag strings and add the print sample JSON. Rows
     * matching neither case, such as ledger reports, get no entry.
     */
    private static Map<String, Map<String, String>> getBillEntryInfoById(Set<Long> schemeIds) {
        Map<String, Map<String, String>> map = new HashMap<>(16);
        Map<Object, DynamicObject> schemeMap = BusinessDataServiceHelper.loadFromCache(schemeIds.toArray(new Long[0]), "aef_archivescheme");
        for (DynamicObject dyn : schemeMap.values()) {
            Long schemeId = dyn.getLong("id");
            String archivetype = dyn.getString("archivetype");
            DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                String billType = entry.getString("billtype.id");
                String key = schemeId + "-" + billType;
                Map<String, String> entryInfos = new HashMap<>(10);
                if ("bill".equalsIgnoreCase(archivetype) || "fa_card_fin".equalsIgnoreCase(billType) || "tax".equalsIgnoreCase(archivetype)) {
                    entryInfos.put("isneedattachfile", entry.getBoolean("isneedattachfile") + "");
                    entryInfos.put("isneedprocessattachfile", entry.getBoolean("isneedprocessattachfile") + "");
                    if (!"fa_card_fin".equalsIgnoreCase(billType)) {
                        entryInfos.put("datefield", entry.getString("datefield"));
                    }
                    map.put(key, entryInfos);
                } else if ("gl_voucher".equalsIgnoreCase(billType)) {
                    entryInfos.put("isneedattachfile", entry.getString("isneedattachfile"));
                    entryInfos.put("isneedprocessattachfile", entry.getString("isneedprocessattachfile"));
                    entryInfos.put("largesamplejson_tag", entry.getString("largesamplejson_tag"));
                    map.put(key, entryInfos);
                }

            }
        }

        return map;
    }

    /**
     * Cash and bank journal keys are read as org-period, and the reverse map key is rebuilt from
     * those two parts only. For example, 10-20 gives org 10, period 20 and the map {10-20: record
     * id}.
     */
    private static SchemeEntry createCasRptReverseSchemeEntry(Row row) {
        SchemeEntry schemeEntry = new SchemeEntry();
        String uniqueKey = row.getString("uniquekey");
        String[] uniqueKeys = uniqueKey.split("-");
        long orgId = Long.parseLong(uniqueKeys[0]);
        long periodId = Long.parseLong(uniqueKeys[1]);
        schemeEntry.setOrgId(orgId);
        schemeEntry.setPeriodId(periodId);
        schemeEntry.setBillType(row.getString("billtype"));
        Long id = row.getLong("id");
        schemeEntry.setReverseBillidOrUniquekeys(Collections.singletonMap(uniqueKeys[0] + "-" + uniqueKeys[1], id));

        return schemeEntry;
    }

    /**
     * Asset card report keys are org-depreuse-period. The middle part becomes fadepreuse and the
     * third part the period, so 10-5-20 gives org 10, depreuse 5 and period 20.
     */
    private static SchemeEntry createFarRptCardReverseSchemeEntry(Row row) {
        SchemeEntry schemeEntry = new SchemeEntry();
        String uniqueKey = row.getString("uniquekey");
        String[] uniqueKeys = uniqueKey.split("-");
        long orgId = Long.parseLong(uniqueKeys[0]);
        long periodId = Long.parseLong(uniqueKeys[2]);
        schemeEntry.setOrgId(orgId);
        schemeEntry.setPeriodId(periodId);
        schemeEntry.setBillType(row.getString("billtype"));
        schemeEntry.setFadepreuse(Long.parseLong(uniqueKeys[1]));
        Long id = row.getLong("id");
        schemeEntry.setReverseBillidOrUniquekeys(Collections.singletonMap(uniqueKeys[0] + "-" + uniqueKeys[1] + "-" + uniqueKeys[2], id));
        return schemeEntry;
    }

    /**
     * Ledger report keys are org-booktype-period with an optional fourth account part. That part
     * becomes archiverange so the merge in splitReverseFilingData can collect account ids. A key
     * of any other length leaves the reverse map unset here.
     */
    private static SchemeEntry createRptReverseSchemeEntry(Row row) {
        SchemeEntry schemeEntry = new SchemeEntry();
        String uniqueKey = row.getString("uniquekey");
        String[] uniqueKeys = uniqueKey.split("-");
        Long orgId = Long.parseLong(uniqueKeys[0]);
        Long periodId = Long.parseLong(uniqueKeys[2]);
        schemeEntry.setOrgId(orgId);
        schemeEntry.setBookTypeId(Long.parseLong(uniqueKeys[1]));
        schemeEntry.setPeriodId(periodId);
        if (uniqueKeys.length == 4) {
            schemeEntry.setArchiverange(uniqueKeys[3]);
        }
        Long id = row.getLong("id");

        if (uniqueKeys.length == 4) {
            schemeEntry.setReverseBillidOrUniquekeys(Collections.singletonMap(uniqueKeys[0] + "-" + uniqueKeys[1] + "-" + uniqueKeys[2] + "-" + uniqueKeys[3], id));
        } else if (uniqueKeys.length == 3) {
            schemeEntry.setReverseBillidOrUniquekeys(Collections.singletonMap(uniqueKeys[0] + "-" + uniqueKeys[1] + "-" + uniqueKeys[2], id));
        }

        schemeEntry.setBillType(row.getString("billtype"));
        return schemeEntry;
    }

    /**
     * Splits bill-type scheme entries into batches of bill ids. The range from startdate to
     * enddate is cut into monthly intervals. For each entry and month the method queries the org's
     * bills whose date field falls in [start, end), removes those already archived, and chunks the
     * rest by batchnum. Bill types that have a period field go through
     * getCommonBillSchemeEntryByPeriod instead.
     */
    private static List<SchemeEntry> getCommonBillSchemeEntrys(List<SchemeEntry> schemeEntrys, OperateOption option) {
        //get batchnum and split months
        int batchNum = SysParamConfig.getInt("batchnum", 200);
        String startDateString = option.getVariableValue("startdate");
        String endDateString = option.getVariableValue("enddate");
        Date startDate = DateUtil.stringToDate(startDateString, "yyyy-MM-dd");
        Date endDate = DateUtil.stringToDate(endDateString, "yyyy-MM-dd");
        // Moving the upper bound to the next day lets the less_than filter below still include
        // bills dated on enddate.
        endDate = DateUtil.getNextDate(endDate);
        Map<Date, Date> map = DateUtil.getIntervalTimeByMonth(startDate, endDate);
        //split data
        List<SchemeEntry> schemes = new ArrayList<>();
        List<QFilter> qFilters = new ArrayList<>();
        // org must parse as a long. A missing or non-numeric value throws here before any query
        // runs.
        Long orgId = Long.parseLong(option.getVariableValue("org"));

        Set<String> billTypeSet = new HashSet<>(schemeEntrys.size());
        for (SchemeEntry schemeEntry : schemeEntrys) {
            String billType = schemeEntry.getBillType();
            billTypeSet.add(billType);
        }
        // Loaded once for all bill types. A configured field, when present, replaces the entity's
        // main org field as the org filter.
        Map<String, String> billType2ArchiveOrgCfgFieldMap = BizParamUtils.getBillType2ArchiveOrgCfgFieldMap(billTypeSet);
        for (SchemeEntry schemeEntry : schemeEntrys) {
            String billType = schemeEntry.getBillType();

            MainEntityType bet = EntityMetadataCache.getDataEntityType(billType);

            String mainOrgField = billType2ArchiveOrgCfgFieldMap.get(billType) == null ? bet.getMainOrg() : billType2ArchiveOrgCfgFieldMap.get(billType);
            String dateField = schemeEntry.getDateField();
            //判断是否需要自定义过滤条件
            String archiveRangeJson = schemeEntry.getArchiverange();
            // Built once per entry and added to every month's filter list.
            QFilter rangeFilter = null;
            if (StringUtils.isNotBlank(archiveRangeJson)) {
                rangeFilter = ArchiveSchemeHelper.getCustomQFilter(billType, archiveRangeJson);
            }
            String periodFiledByBill = FieldMappingUtil.getPeriodFiledByBill(billType);
            if (StringUtils.isNotEmpty(periodFiledByBill)) {
                // Period-based bill types skip the monthly loop entirely; the same interval map
                // only supplies their overall date span.
                schemes.addAll(getCommonBillSchemeEntryByPeriod(map, mainOrgField, option, batchNum, schemeEntry, periodFiledByBill));
                continue;
            }
            for (Entry<Date, Date> entry : map.entrySet()) {
                startDate = entry.getKey();
                endDate = entry.getValue();
                // qFilters is shared by every month and entry, so it is cleared before each query
                // is built.
                qFilters.clear();
                qFilters.add(new QFilter(mainOrgField, QCP.equals, orgId));
                //每个月执行先过滤数据
                qFilters.add(new QFilter("billstatus", QCP.large_equals, Character.valueOf('C')));
                qFilters.add(new QFilter(dateField, QCP.large_equals, startDate));
                qFilters.add(new QFilter(dateField, QCP.less_than, endDate));
                if (StringUtils.isNotBlank(archiveRangeJson)) {
                    qFilters.add(rangeFilter);
                }
                // bei_elecstatement rows are also narrowed by their own billtype column, a
                // separate thing from the entity name used for the query.
                if ("bei_elecstatement".equals(billType)) {
                    qFilters.add(new QFilter("billtype", "=", "bei_elecstatement"));
                }

                Set<Long> billIds = new HashSet<>(200);
                DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getCommonBillSchemeEntrys", billType, "id", qFilters.toArray(new QFilter[0]), "id");
                try {
                    for (Row row : dataset) {
                        billIds.add(row.getLong("id"));
                    }
                } finally {
                    if (dataset != null) {
                        dataset.close();
                    }
                }

                // Only bills without a type '1' record for this org and bill type in aef_acelre
                // remain after the subtraction.
                Set<Long> hasArchieveBillIds = getHasArchieveCommonBillIds(option, billType, billIds);
                billIds.removeAll(hasArchieveBillIds);
                Set<Long> needIds = new HashSet<>(batchNum);
                // An entry is emitted each time the set reaches batchNum, and a fresh set is
                // started. The leftover set is emitted after the loop. With batchNum 200 and 450
                // ids, this gives batches of 200, 200 and 50. Batches never span months.
                for (Long id : billIds) {
                    needIds.add(id);
                    if (needIds.size() % batchNum != 0) {
                        continue;
                    }
                    // Only the clone gets the batch set; the template entry's own ids are not
                    // replaced.
                    SchemeEntry sEntry = bulidNewEntry(schemeEntry);
                    sEntry.setIds(needIds);
                    schemes.add(sEntry);
                    needIds = new HashSet<>(batchNum);
                }
                if (needIds.size() > 0) {
                    SchemeEntry sEntry = bulidNewEntry(schemeEntry);
                    sEntry.setIds(needIds);
                    schemes.add(sEntry);

                }
            }
        }
        return schemes;
    }

    /**
     * Handles bill types that have a period field. Instead of one query per month, it runs a
     * single query from the earliest interval start to the latest interval end. It then splits the
     * rows by the period field's value and chunks each period's unarchived ids by batchNum. An
     * empty or null interval map returns an empty list.
     */
    private static List<SchemeEntry> getCommonBillSchemeEntryByPeriod(Map<Date, Date> dateMap, String mainOrgField, OperateOption option, int batchNum, SchemeEntry schemeEntry, String periodFiledByBill) {
        if (Objects.isNull(dateMap) || dateMap.isEmpty()) {
            return new ArrayList<>(0);
        }
        Date minDate = null;
        Date maxDate = null;
        for (Entry<Date, Date> entry : dateMap.entrySet()) {
            Date key = entry.getKey();
            Date value = entry.getValue();
            if (Objects.isNull(minDate) || key.compareTo(minDate) < 0) {
                minDate = key;
            }
            if (Objects.isNull(maxDate) || value.compareTo(maxDate) > 0) {
                maxDate = value;
            }
        }
        List<SchemeEntry> schemes = new ArrayList<>();
        if (Objects.isNull(minDate) && Objects.isNull(maxDate)) {
            return schemes;
        }
        long orgId = Long.parseLong(option.getVariableValue("org"));
        String dateField = schemeEntry.getDateField();
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter(mainOrgField, QCP.equals, orgId));
        qFilters.add(new QFilter("billstatus", QCP.large_equals, Character.valueOf('C')));
        qFilters.add(new QFilter(dateField, QCP.large_equals, minDate));
        qFilters.add(new QFilter(dateField, QCP.less_than, maxDate));

        String archiveRangeJson = schemeEntry.getArchiverange();
        String billType = schemeEntry.getBillType();
        if (StringUtils.isNotBlank(archiveRangeJson)) {
            QFilter rangeFilter = ArchiveSchemeHelper.getCustomQFilter(billType, archiveRangeJson);
            qFilters.add(rangeFilter);
        }
        if ("bei_elecstatement".equals(billType)) {
            qFilters.add(new QFilter("billtype", "=", "bei_elecstatement"));
        }
        // The period field is selected next to id because splitByGroup below groups on it.
        DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getCommonBillSchemeEntrys", billType, "id," + periodFiledByBill, qFilters.toArray(new QFilter[0]), "id");
        try {
            Set<Long> billIdSet = new HashSet<>(16);
            // The copy is read to collect every id for a single archive lookup, leaving the
            // original still unread when splitByGroup consumes it.
            try (DataSet copyDataSet = dataset.copy()) {
                for (Row row : copyDataSet) {
                    Long id = row.getLong("id");
                    billIdSet.add(id);
                }
            }
            Set<Long> hasArchiveBillIds = getHasArchieveCommonBillIds(option, billType, billIdSet);
            // Each group holds the rows of one period value, so no batch mixes periods and the
            // batch count restarts for each group.
            DataSet[] splitByPeriod = dataset.splitByGroup(new String[]{periodFiledByBill});
            for (DataSet dataSet : splitByPeriod) {
                Set<Long> needArchiveIds = new HashSet<>(16);
                for (Row row : dataSet) {
                    Long billId = row.getLong("id");
                    if (hasArchiveBillIds.contains(billId)) {
                        continue;
                    }
                    needArchiveIds.add(billId);
                    // Uses the same chunking rule as the monthly path: an entry every batchNum
                    // ids, then the leftover after the group.
                    if (needArchiveIds.size() % batchNum != 0) {
                        continue;
                    }
                    SchemeEntry sEntry = bulidNewEntry(schemeEntry);
                    sEntry.setIds(needArchiveIds);
                    schemes.add(sEntry);
                    needArchiveIds = new HashSet<>(batchNum);
                }
                if (needArchiveIds.size() > 0) {
                    SchemeEntry sEntry = bulidNewEntry(schemeEntry);
                    sEntry.setIds(needArchiveIds);
                    schemes.add(sEntry);
                }
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        return schemes;
    }

    /**
     * Handles tax scheme entries according to the taxarchivedata value in their report range JSON.
     * tccit entries pass through once, with the dates and the range filter JSON added to that
     * JSON. bill entries are split like common bills, by month and batch. Any other value produces
     * no entry. Archived ids are looked up in aef_acelre_tax rather than aef_acelre.
     */
    private static List<SchemeEntry> getTaxSchemeEntrys(List<SchemeEntry> schemeEntrys, OperateOption option) {
        //get batchnum and split months
        int batchNum = SysParamConfig.getInt("batchnum", 200);
        String startDateString = option.getVariableValue("startdate");
        String endDateString = option.getVariableValue("enddate");

        Date startDate = DateUtil.stringToDate(startDateString, "yyyy-MM-dd");
        Date endDate = DateUtil.stringToDate(endDateString, "yyyy-MM-dd");
        endDate = DateUtil.getNextDate(endDate);
        Map<Date, Date> map = DateUtil.getIntervalTimeByMonth(startDate, endDate);
        //split data
        List<SchemeEntry> schemes = new ArrayList<>();
        List<QFilter> qFilters = new ArrayList<>();
        Long orgId = Long.parseLong(option.getVariableValue("org"));

        for (SchemeEntry schemeEntry : schemeEntrys) {
            QFilter rangeFilter = null;
            String archiveRangeJson = schemeEntry.getArchiverange();
            String billType = schemeEntry.getBillType();
            MainEntityType bet = EntityMetadataCache.getDataEntityType(billType);
            if (StringUtils.isNotBlank(archiveRangeJson)) {
                rangeFilter = ArchiveSchemeHelper.getCustomQFilter(billType, archiveRangeJson);
            }
            // getArchiverangeReport must hold a JSON object containing taxarchivedata, because the
            // parsed map is read on the next line.
            Map<String, Object> rangeMap = SerializationUtils.fromJsonString(schemeEntry.getArchiverangeReport(), Map.class);
            String taxarchivedata = (String) rangeMap.get("taxarchivedata");
            if ("tccit".equals(taxarchivedata)) {//      企业所得税汇算
                rangeMap.put("startdate", startDateString);
                rangeMap.put("enddate", endDateString);
                // The raw range JSON is stored under nxxfilter rather than a QFilter, since the
                // range map is serialized back to JSON text.
                rangeMap.put("nxxfilter", archiveRangeJson);
                schemeEntry.setArchiverangeReport(SerializationUtils.toJsonString(rangeMap));
                schemes.add(schemeEntry);
            } else if ("bill".equals(taxarchivedata)) {//   纳税申报单据

                // Unlike the common bill path, the org field here is always the entity's main org,
                // with no configured override.
                String mainOrgField = bet.getMainOrg();
                String dateField = schemeEntry.getDateField();

                for (Entry<Date, Date> entry : map.entrySet()) {
                    startDate = entry.getKey();
                    endDate = entry.getValue();
                    qFilters.clear();
                    qFilters.add(new QFilter(mainOrgField, QCP.equals, orgId));
                    qFilters.add(new QFilter("billstatus", QCP.large_equals, Character.valueOf('C')));
                    qFilters.add(new QFilter(dateField, QCP.large_equals, startDate));
                    qFilters.add(new QFilter(dateField, QCP.less_than, endDate));
                    if (StringUtils.isNotBlank(archiveRangeJson)) {
                        qFilters.add(rangeFilter);
                    }
                    Set<Long> billIds = new HashSet<>(200);
                    DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getTaxSchemeEntrys", billType, "id", qFilters.toArray(new QFilter[0]), "id");
                    try {
                        for (Row row : dataset) {
                            billIds.add(row.getLong("id"));
                        }
                    } finally {
                        if (dataset != null) {
                            dataset.close();
                        }
                    }
                    // Matches aef_acelre_tax records of this bill type and org against the month's
                    // ids, before the same batchNum chunking as the other paths.
                    Set<Long> hasArchieveBillIds = getHasArchieveTaxBillIds(option, billType, billIds);
                    billIds.removeAll(hasArchieveBillIds);
                    Set<Long> needIds = new HashSet<>(batchNum);
                    for (Long id : billIds) {
                        needIds.add(id);
                        if (needIds.size() % batchNum != 0) {
                            continue;
                        }
                        SchemeEntry sEntry = bulidNewEntry(schemeEntry);
                        sEntry.setIds(needIds);
                        schemes.add(sEntry);
                        needIds = new HashSet<>(batchNum);
                    }
                    if (needIds.size() > 0) {
                        SchemeEntry sEntry = bulidNewEntry(schemeEntry);
                        sEntry.setIds(needIds);
                        schemes.add(sEntry);

                    }

                }
            }
        }
        return schemes;
    }

    /**
     * Clones a template entry field by field through the positional constructor. Callers then
     * replace ids, period or range on the clone. Because the arguments are positional, a new
     * SchemeEntry field needs this list and the constructor kept in the same order. Whether ids
     * and the reverse map are copied or shared depends on the constructor.
     */
    private static SchemeEntry bulidNewEntry(SchemeEntry schemeEntry) {
        return new SchemeEntry(schemeEntry.getOrgId(), schemeEntry.getSchemeId(), schemeEntry.getBillType(),
                schemeEntry.getBookTypeId(), schemeEntry.getArchieveType(), schemeEntry.getIsArchieveAttach(), schemeEntry.getIsArchieveProcessAttach(), schemeEntry.getAttachtabJson(), schemeEntry.getPrintsampleId(), schemeEntry.getPrintTemplatetag(), schemeEntry.getPrintType(),
                schemeEntry.getPeriodId(), schemeEntry.getBatchcode(), schemeEntry.getArchiverange(),
                schemeEntry.getUploadWay(), schemeEntry.getApplicationId(), schemeEntry.getPageId(),
                schemeEntry.getRefBillTempInfo(), schemeEntry.getRefBillAllInfo(),
                schemeEntry.getDateField(), schemeEntry.getIds(),
                schemeEntry.getBcmscene(), schemeEntry.getBcmsceneType(), schemeEntry.getBcmfy(),
                schemeEntry.getBcmfyName(), schemeEntry.getBcmperiod(), schemeEntry.getIsxbrlpilot(), schemeEntry.getIntelldateJson(), schemeEntry.getArchiverangeReport(),
                schemeEntry.getReverseBillidOrUniquekeys());

    }

    /**
     * Returns the ids among billIds that already have a type '1' record in aef_acelre for this
     * bill type and org. Callers subtract the result. The bill type is matched by number.
     */
    private static Set<Long> getHasArchieveCommonBillIds(OperateOption option, String billType, Set<Long> billIds) {
        List<QFilter> qFilters = new ArrayList<>();
        Set<Long> archivedIds = new HashSet<>(100);
        qFilters.add(new QFilter("billtype.number", QCP.equals, billType));
        qFilters.add(new QFilter("type", QCP.equals, '1'));
        qFilters.add(new QFilter("billid", QCP.in, billIds));
        qFilters.add(new QFilter("org.id", QCP.equals, Long.parseLong(option.getVariableValue("org"))));
        DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getHasArchieveBillIds", "aef_acelre", "billid", qFilters.toArray(new QFilter[0]), null);
        try {
            for (Row row : dataset) {
                archivedIds.add(row.getLong("billid"));
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        return archivedIds;
    }

    /**
     * Performs the same lookup against aef_acelre_tax, for the tax path.
     */
    private static Set<Long> getHasArchieveTaxBillIds(OperateOption option, String billType, Set<Long> billIds) {
        List<QFilter> qFilters = new ArrayList<>();
        Set<Long> archivedIds = new HashSet<>(100);
        qFilters.add(new QFilter("billtype.number", QCP.equals, billType));
        qFilters.add(new QFilter("type", QCP.equals, '1'));
        qFilters.add(new QFilter("billid", QCP.in, billIds));
        qFilters.add(new QFilter("org.id", QCP.equals, Long.parseLong(option.getVariableValue("org"))));
        DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getHasArchieveBillIds", "aef_acelre_tax", "billid", qFilters.toArray(new QFilter[0]), null);
        try {
            for (Row row : dataset) {
                archivedIds.add(row.getLong("billid"));
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        return archivedIds;
    }

    /**
     * get the billid of Finance
     *
     * @param schemeEntrys billType schemeids
     */
    private static List<SchemeEntry> getFinanceSchemeEntrys(List<SchemeEntry> schemeEntrys, OperateOption option) {
        // Builds finance work items per accounting period. Period ids come from a Base64 list in
        // periodIds when that variable is given. Otherwise they come from bd_period between
        // startperiod and endperiod for the book's period type, and for assets period 0 is added
        // when the enable period is in range and archivefainitfincard is on. Asset entries then go
        // to the card report or bill splitter, and ledger entries to the voucher or report
        // splitter.
        boolean isFa = Boolean.parseBoolean(option.getVariableValue("isFa"));
        Long startPeriodId = Long.parseLong(option.getVariableValue("startperiod"));
        Long endPeriod = Long.parseLong(option.getVariableValue("endperiod"));
        String appId = option.getVariableValue("app_id");
        List<Long> periodIds = new ArrayList<>(16);
        if (option.containsVariable("periodIds")) {
            String periodIdsStr = option.getVariableValue("periodIds");
            periodIds.addAll(SerializationUtils.deSerializeFromBase64(periodIdsStr));
        } else {
            // getPeriodTypeId must run before the enableperiod check below, because for the fa app
            // it writes enableperiod into the option.
            Long periodTypeId = getPeriodTypeId(option, isFa);
            periodIds.addAll(getPeriodIds(appId, startPeriodId, endPeriod, periodTypeId));
            if (isFa && option.containsVariable("enableperiod") && periodIds.contains(Long.parseLong(option.getVariableValue("enableperiod"))) && SysParamConfig.getBoolean("archivefainitfincard", false)) {
                // Period 0 is later queried as bizperiod 0. getFinaceBillSchemeEntrys labels the
                // entries for it with the smallest positive period.
                periodIds.add(0L);
            }
        }
        List<SchemeEntry> schemes = new ArrayList<>();
        if (isFa) {//固定资产单据
            for (SchemeEntry entry : schemeEntrys) {
                String billType = entry.getBillType();
                if ("fa_rpt_card".equals(billType)) {
                    // Reassigning the parameter does not affect the loop, which keeps iterating
                    // over the list it started with.
                    schemeEntrys = getFaRptCardSchemeEntrys(entry, periodIds, option);
                    schemes.addAll(schemeEntrys);
                } else {
                    schemeEntrys = getFinaceBillSchemeEntrys(entry, periodIds, option, isFa, new HashSet<>());
                    schemes.addAll(schemeEntrys);
                }
            }
        } else {//会计单据
            // Shared by all voucher entries, so a voucher matched by several scheme entries is
            // batched only once, under the first entry that reaches it.
            Set<Long> assignedVoucherIds = new HashSet<>();
            for (SchemeEntry schemeEntry : schemeEntrys) {
                String billType = schemeEntry.getBillType();
                if ("gl_voucher".equals(billType)) {
                    schemeEntrys = getFinaceBillSchemeEntrys(schemeEntry, periodIds, option, isFa, assignedVoucherIds);
                    schemes.addAll(schemeEntrys);
                } else {
                    schemeEntrys = getRptSchemeEntrys(schemeEntry, periodIds, option);
                    schemes.addAll(schemeEntrys);

                }
            }
        }
        return schemes;
    }

    /**
     * 会计报表按会计期间拆分
     */
    private static List<SchemeEntry> getRptSchemeEntrys(SchemeEntry schemeEntry, List<Long> periodIds, OperateOption option) {
        // Emits one report entry for each period not yet archived, checked against unique keys
        // from aef_acelre. Keys are org-period, or org-booktype-period for the gl app. Subledger
        // and general ledger reports are narrowed further to the range items with no record yet,
        // stored as a Base64 list in archiverange. A period with no items left is skipped.
        List<SchemeEntry> schemes = new ArrayList<>();
        String appId = option.getVariableValue("app_id");
        String bookType = null;
        if ("gl".equals(appId)) {
            bookType = option.getVariableValue("booktype");
            // Setting booktype on the template makes every clone below carry it.
            schemeEntry.setBookTypeId(Long.parseLong(bookType));
        }
        String org = option.getVariableValue("org");
        Set<String> uniKeys = getUniKeys(Long.parseLong(org), schemeEntry.getBillType());
        String uniKey;
        for (Long periodId : periodIds) {
            if (Objects.isNull(bookType)) {
                uniKey = org + "-" + periodId;
            } else {
                uniKey = org + "-" + bookType + "-" + periodId;
            }
            SchemeEntry sEntry = bulidNewEntry(schemeEntry);
            if ("gl_rpt_subledger".equals(schemeEntry.getBillType()) || "gl_rpt_generalledger".equals(schemeEntry.getBillType())) {

                //科目余额表按有余额科目拆分
                Map<String, Object> map = new HashMap<>();
                map.put("org",Long.parseLong(org));
                map.put("startperiod",periodId);
                map.put("endperiod",periodId);
                // Ledger reports need the gl app's booktype, since Long.parseLong on a null
                // bookType throws NumberFormatException.
                map.put("bookType",Long.parseLong(bookType));

                boolean isSupportGeneralledgerNew = option.containsVariable("support_gl_rpt_generalledger_new")
                        && Boolean.parseBoolean(option.getVariableValue("support_gl_rpt_generalledger_new"));

                List<String> accountIdList;
                if ("gl_rpt_generalledger".equals(schemeEntry.getBillType())) {
                    if (isSupportGeneralledgerNew) {
                        // A level parameter of 1 passes 1 to getAccountIdsByBalance; any other
                        // value passes null.
                        int glAccountLevel = SysParamConfig.getInt("generalledger_account_level", 1);
                        accountIdList = getAccountIdsByBalance(map, glAccountLevel == 1 ? 1 : null);
                    }else{
                        accountIdList = new ArrayList<>(1);
                        // In the old mode the single range item is the period id, so the key
                        // checked below is org-booktype-period-period.
                        accountIdList.add(String.valueOf(periodId));
                    }

                } else {
                    accountIdList = getAccountIdsByBalance(map, null);
                }

                List<String> needArchive = new ArrayList<>(4);
                for (String accountId : accountIdList) {
                    String unikeySub = uniKey + "-" + accountId;
                    //判断科目是否有归档记录
                    if (uniKeys.contains(unikeySub) || uniKeys.contains(uniKey)) {
                        continue;
                    }
                    needArchive.add(accountId);
                }
                if (needArchive.size() == 0) {
                    continue;
                }
                sEntry.setArchiverange(SerializationUtils.serializeToBase64(needArchive));
                sEntry.setPeriodId(periodId);
                schemes.add(sEntry);
            } else if (!uniKeys.contains(uniKey)) {
                sEntry.setPeriodId(periodId);
                schemes.add(sEntry);
            }
        }
        return schemes;
    }

    /**
     * Loads, in one query, the unique keys of every type '1' record for this org and bill type, so
     * each per-period check becomes a set lookup.
     */
    private static Set<String> getUniKeys(long orgId, String billType) {
        Set<String> uniKeys = new HashSet<>(100);
        QFilter[] filters = new QFilter[3];
        filters[0] = new QFilter("org", QCP.equals, orgId);
        filters[1] = new QFilter("billtype", QCP.equals, billType);
        filters[2] = new QFilter("type", QCP.equals, "1");
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getUniKeys", "aef_acelre", "uniquekey", filters, null);
        try {
            for (Row row : dataSet) {
                uniKeys.add(row.getString("uniquekey"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return uniKeys;
    }

    /**
     * Batches vouchers or asset bills one period at a time. Each period's query filters by org and
     * period, plus booktype for ledgers or depreuse and bizperiod for assets. It drops bills
     * already recorded for that filing period and cuts the rest into batchNum chunks. The
     * template's period is set before that period's clones are made, so each clone carries its own
     * period and the template ends with the last one.
     */
    private static List<SchemeEntry> getFinaceBillSchemeEntrys(SchemeEntry schemeEntry, List<Long> periodIds, OperateOption option, boolean isFa, Set<Long> assignedVoucherIds) {
        int batchNum = SysParamConfig.getInt("batchnum", 200);
        List<SchemeEntry> schemes = new ArrayList<>();
        String billType = schemeEntry.getBillType();
        List<QFilter> qFilters = new ArrayList<>(3);
        Long orgId = Long.parseLong(option.getVariableValue("org"));
        logger.info("orgId :{}, periodIds: {}", orgId, periodIds);
        String archiveRangeJson = schemeEntry.getArchiverange();
        QFilter rangeFilter = null;
        // Only vouchers use the custom range. A range that fails to parse is logged, and the
        // vouchers are then queried without it.
        if ("gl_voucher".equals(billType) && StringUtils.isNotBlank(archiveRangeJson)) {
            try {
                rangeFilter = ArchiveSchemeHelper.getCustomQFilter(billType, archiveRangeJson);
            } catch (Exception e) {
                logger.error("凭证归档过滤条件解析失败，跳过过滤条件。archiveRangeJson=" + archiveRangeJson, e);
            }
        }

        for (Long periodId : periodIds) {
            qFilters.clear();
            qFilters.add(new QFilter("billstatus", QCP.large_equals, Character.valueOf('C')));
            if ("gl_voucher".equals(billType)) {
                // Vouchers also exclude status D and require ispost 1, in addition to the status
                // filter above.
                qFilters.add(new QFilter("billstatus", "!=", "D"));
                qFilters.add(new QFilter("ispost", "=", "1"));
            }
            qFilters.add(new QFilter("org", QCP.equals, orgId));
            qFilters.add(new QFilter("period", QCP.equals, periodId));
            schemeEntry.setPeriodId(periodId);
            if (isFa) {
                // The smallest positive period is recomputed on each pass, and period 0 is
                // labelled with it. For example, periods [0, 7, 8] give 7 for the period-0
                // batches.
                long enablePeriodId = periodIds.stream().filter(v -> v > 0).min(Comparator.comparing(v -> v)).orElse(0L);
                schemeEntry.setPeriodId(periodId == 0 ? enablePeriodId : periodId);
                qFilters.add(new QFilter("depreuse", QCP.equals, Long.parseLong(option.getVariableValue("fadepreuse"))));
                qFilters.add(new QFilter("bizperiod", QCP.equals, periodId));
            } else {
                qFilters.add(new QFilter("booktype", QCP.equals, Long.parseLong(option.getVariableValue("booktype"))));
            }
            if (rangeFilter != null) {
                qFilters.add(rangeFilter);
            }

            // Archived bills are found by filing period, with one query per period.
            Set<Long> hasArchieveBillIds = getHasArchieveFianiceBillIds(option, billType, periodId);
            try (DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getFinaceBillSchemeEntrys", billType, "id", qFilters.toArray(new QFilter[0]), "id")) {
                Set<Long> billIds = new HashSet<>(200);
                for (Row row : dataset) {
                    Long id = row.getLong("id");
                    if (hasArchieveBillIds.contains(id)) {
                        continue;
                    }
                    // Set.add returns false for a voucher already batched in this run, so that
                    // voucher is skipped. Asset callers pass a fresh set for each entry.
                    if (assignedVoucherIds.add(id)) { // 分派过的单据不再重复分派
                        billIds.add(id);
                        // Chunks at every batchNum ids. The leftover is emitted after the rows are
                        // read, so each period yields full batches plus at most one partial batch.
                        if (billIds.size() % batchNum == 0) {
                            SchemeEntry sEntry = bulidNewEntry(schemeEntry);
                            sEntry.setIds(billIds);
                            schemes.add(sEntry);
                            billIds = new HashSet<>(batchNum);
                        }
                    }
                }
                if (billIds.size() > 0) {
                    SchemeEntry sEntry = bulidNewEntry(schemeEntry);
                    sEntry.setIds(billIds);
                    schemes.add(sEntry);
                }
            }
        }
        return schemes;
    }

    /**
     * Emits one asset card report entry for each period whose org-depreuse-period key has no
     * record yet. The depreuse from the option is set as the template's booktype so the clones
     * carry it. fadepreuse must parse as a long.
     */
    private static List<SchemeEntry> getFaRptCardSchemeEntrys(SchemeEntry schemeEntry, List<Long> periodIds, OperateOption option) {
        List<SchemeEntry> schemes = new ArrayList<>();
        option.getVariableValue("app_id");
        String org = option.getVariableValue("org");
        String depreuse = option.getVariableValue("fadepreuse");
        schemeEntry.setBookTypeId(Long.parseLong(depreuse));
        Set<String> uniKeys = getUniKeys(Long.parseLong(org), schemeEntry.getBillType());
        String uniKey;
        for (Long periodId : periodIds) {
            if (Objects.isNull(depreuse)) {
                uniKey = org + "-" + periodId;
            } else {
                uniKey = org + "-" + depreuse + "-" + periodId;
            }
            SchemeEntry sEntry = bulidNewEntry(schemeEntry);
            if (!uniKeys.contains(uniKey)) {
                sEntry.setPeriodId(periodId);
                schemes.add(sEntry);
            }
        }
        return schemes;
    }

    /**
     * Looks up by filing period rather than by bill ids, returning every archived bill id for this
     * type, org and period. The bill type is matched by id here, not by number.
     */
    private static Set<Long> getHasArchieveFianiceBillIds(OperateOption option, String billType, Long periodId) {
        List<QFilter> qFilters = new ArrayList<>();
        Set<Long> archivedIds = new HashSet<>(100);
        qFilters.add(new QFilter("billtype.id", QCP.equals, billType));
        qFilters.add(new QFilter("type", QCP.equals, '1'));
        qFilters.add(new QFilter("filingperiod.id", QCP.equals, periodId));
        qFilters.add(new QFilter("org.id", QCP.equals, Long.parseLong(option.getVariableValue("org"))));
        DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getHasArchieveBillIds", "aef_acelre", "billid", qFilters.toArray(new QFilter[0]), null);
        try {
            for (Row row : dataset) {
                archivedIds.add(row.getLong("billid"));
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        return archivedIds;
    }

    /**
     * 过滤归档过的报表
     */
    public static Set<Long> getHasArchieveReportFormIds(Set<Long> ids) {
        // Returns the ids among ids that have a type '1' record in aef_acelre with the bill type
        // literal used here. Unlike the other lookups, it has no org filter.
        List<QFilter> qFilters = new ArrayList<>();
        Set<Long> archivedIds = new HashSet<>(100);
        qFilters.add(new QFilter("billtype", QCP.equals, " "));
        qFilters.add(new QFilter("type", QCP.equals, '1'));
        qFilters.add(new QFilter("billid", QCP.in, ids));
        DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getHasArchieveBillIds", "aef_acelre", "billid", qFilters.toArray(new QFilter[0]), null);
        try {
            for (Row row : dataset) {
                archivedIds.add(row.getLong("billid"));
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        return archivedIds;
    }


    /**
     * Returns period ids between the start and end ids for the given period type, in id order. The
     * range compares ids, not dates. Outside the gl app, adjustment periods are left out.
     */
    private static List<Long> getPeriodIds(String appId, Long startPeriodId, Long endPeriod, Long periodTypeId) {
        List<Long> periodIds = new ArrayList<>();
        String algoKey = "kd.fi.aef.common.util.SplitDataUtil.getPeriodIds";
        QFilter[] filters = new QFilter[4];
        filters[0] = new QFilter("id", QCP.large_equals, startPeriodId);
        filters[1] = new QFilter("id", QCP.less_equals, endPeriod);
        filters[2] = new QFilter("periodtype", QCP.equals, periodTypeId);
        if (!"gl".equals(appId)) {
            filters[3] = new QFilter("isadjustperiod", QCP.equals, false);
        }
        DataSet set = QueryServiceHelper.queryDataSet(algoKey, "bd_period", "id", filters, "id");
        try {
            for (Row row : set) {
                periodIds.add(row.getLong("id"));
            }
        } finally {
            if (set != null) {
                set.close();
            }
        }
        return periodIds;
    }

    /**
     * Finds the period type from the org's book: fa_assetbook by depreuse, gl_accountbook by
     * booktype, or cas_cashmgtinit by org only. For fa it also stores the book's start period in
     * the option as enableperiod, which getFinanceSchemeEntrys reads right afterwards. Returns 0
     * when no book row matches.
     */
    private static Long getPeriodTypeId(OperateOption option, boolean isFa) {
        List<QFilter> filters = new ArrayList<>(2);
        String selectField = "periodtype.id periodtypeid";
        String appId = option.getVariableValue("app_id");
        String entityName = "";
        if ("fa".equals(appId)) {
            entityName = "fa_assetbook";
            selectField = selectField + ",startperiod.id startperiodid";
        } else if ("gl".equals(appId)) {
            entityName = "gl_accountbook";
        } else if ("cas".equals(appId)) {
            entityName = "cas_cashmgtinit";
        }
        filters.add(new QFilter("org", QCP.equals, Long.parseLong(option.getVariableValue("org"))));
        if (isFa) {
            filters.add(new QFilter("depreuse", QCP.equals, Long.parseLong(option.getVariableValue("fadepreuse"))));
        } else if ("gl".equals(appId)) {
            filters.add(new QFilter("bookstype", QCP.equals, Long.parseLong(option.getVariableValue("booktype"))));
        }
        DynamicObject periodType = QueryServiceHelper.queryOne(entityName, selectField, filters.toArray(new QFilter[2]));
        if (Objects.nonNull(periodType)) {
            if ("fa".equals(appId)) {
                option.setVariableValue("enableperiod", String.valueOf(periodType.getLong("startperiodid")));
            }
            return periodType.getLong("periodtypeid");
        }
        return 0L;
    }

    /**
     * Rebuilds report reversal entries from aef_acelre_rpt. Records are grouped by scheme, scene,
     * fiscal year and period, and each group becomes one aef_rpt entry. Its reverse map links bill
     * ids to record ids, and its archiverange maps report groups to their PDF file names.
     */
    public static List<SchemeEntry> splitReverseRpt(List<Long> ids) {
        String selectFields = "bcmscene.id bcmscene, bcmscene.number bcmsceneType ,bcmscene.name  bcmsceneName, "
                + "bcmfy.id  bcmfy, bcmfy.name  bcmfyName, bcmperiod.id bcmperiod, bcmperiod.name bcmperiodName,"
                + "uniquekey uniquekey, billid,org.id orgid, wayid.id schemeid, rpturl, id, filingperiod";
        Map<String, List<DynamicObject>> dynMap = new HashMap<>(16);
        Map<String, Map<String, Long>> reverseBillidOrUniquekeysMap = new HashMap<>(16);
        DynamicObjectCollection alldyns = QueryServiceHelper.query("aef_acelre_rpt", selectFields, new QFilter("id", QCP.in, ids).toArray());
        for (DynamicObject dyn : alldyns) {
            long schemeid = dyn.getLong("schemeid");
            long bcmscene = dyn.getLong("bcmscene");
            long bcmfy = dyn.getLong("bcmfy");
            long bcmperiod = dyn.getLong("bcmperiod");
            // The group key is the four ids joined as text. Both maps use the same key, so the
            // record lists and reverse maps stay paired.
            List<DynamicObject> dyns = dynMap.computeIfAbsent("" + schemeid + bcmscene + bcmfy + bcmperiod, value -> new ArrayList<>());
            dyns.add(dyn);

            long billid = dyn.getLong("billid");
            long id = dyn.getLong("id");
            Map<String, Long> reverseBillidOrUniquekeys = reverseBillidOrUniquekeysMap.computeIfAbsent("" + schemeid + bcmscene + bcmfy + bcmperiod, value -> new HashMap<>());
            reverseBillidOrUniquekeys.put(String.valueOf(billid), id);
        }
        List<SchemeEntry> schemes = new ArrayList<>();
        dynMap.forEach((key, dyns) -> {
            DynamicObject temprow = dyns.get(0);
            SchemeEntry schemeEntry = new SchemeEntry();
            schemeEntry.setSchemeId(temprow.getLong("schemeid"));
            schemeEntry.setBcmscene(temprow.getLong("bcmscene"));
            String bcmsceneType = temprow.getString("bcmsceneType");
            // The scene number is translated through the configured table when it is listed there;
            // otherwise the raw number is kept.
            Map<String, String> bcmsceneTypes = RptArchiveUtil.getSysParamConfigBcmsceneType();
            if (bcmsceneType != null && bcmsceneTypes.containsKey(bcmsceneType)) {
                bcmsceneType = bcmsceneTypes.get(bcmsceneType);
            }
            schemeEntry.setBcmsceneType(bcmsceneType);
            schemeEntry.setBcmfy(temprow.getLong("bcmfy"));
            schemeEntry.setBcmfyName(temprow.getString("bcmfyName"));
            Map<Long, String> bcmPeriodMap = new HashMap<>(1);
            bcmPeriodMap.put(temprow.getLong("bcmperiod"), temprow.getString("bcmperiodName"));
            schemeEntry.setBcmperiod(SerializationUtils.serializeToBase64(bcmPeriodMap));
            String filingPeriod = temprow.getString("filingperiod");
            // When no filing period is stored, one is built from the fiscal year name and the
            // period name.
            if (filingPeriod == null || StringUtils.isEmpty(filingPeriod)) {
                String bcmfyName = temprow.getString("bcmfyName");
                long bcmPeriod = temprow.getLong("bcmperiod");
                filingPeriod = CreateXmlUtil.bulidRptPeriod(bcmfyName, bcmPeriodMap.get(bcmPeriod));
            }
            schemeEntry.setFilingPeriod(filingPeriod);
            schemeEntry.setReverseBillidOrUniquekeys(reverseBillidOrUniquekeysMap.get(key));
            Map<String, Map<String, String>> allRptUrlMap = new HashMap<>(16);
            for (DynamicObject row : dyns) {
                // File names are grouped under the unique key's text before its first underscore
                // plus the group's period id. For example, key A_B with period 9 goes into group
                // A_9 as A_B mapped to A_B.pdf.
                Map<String, String> tempMap = allRptUrlMap.computeIfAbsent(row.getString("uniquekey").split("_")[0] + "_" + temprow.getLong("bcmperiod"), value -> new HashMap<>());
                tempMap.put(row.getString("uniquekey"), row.getString("uniquekey") + ".pdf");
            }
            String json = SerializationUtils.toJsonString(allRptUrlMap);
            schemeEntry.setArchiverange(json);
            schemeEntry.setBillType("aef_rpt");
            schemes.add(schemeEntry);
        });

        return schemes;
    }


    /**
     * Rebuilds tax reversal entries from aef_acelre_tax, grouping records by taxarchivedata, batch
     * code, filing period, bill type and scheme. Each group carries the scheme's attachment flags,
     * its bill ids, the reverse map, and a report range JSON holding only taxarchivedata. tccit
     * groups collect each record's otherdata JSON into archiverange. Other groups take the
     * scheme's date field and get an empty list there.
     */
    public static List<SchemeEntry> splitReverseTax(List<Long> ids) {
        String selectFields = "taxarchivedata, billtype, billid,org.id orgid, wayid.id schemeid, "
                + "otherdata_tag otherdata, batchcode, filingperiod period, id";
        Map<String, List<DynamicObject>> dynMap = new HashMap<>(16);
        Map<String, Map<String, Long>> reverseBillidOrUniquekeysMap = new HashMap<>(16);
        DynamicObjectCollection alldyns = QueryServiceHelper.query("aef_acelre_tax", selectFields, new QFilter("id", QCP.in, ids).toArray());
        Set<Long> schemeidIds = alldyns.stream().map(e -> e.getLong("schemeid")).collect(Collectors.toSet());
        // Loaded before grouping, because every group reads its scheme-billtype entry below. That
        // entry must exist, or the get calls throw NullPointerException.
        Map<String, Map<String, String>> schemeEntryData = getBillEntryInfoById(schemeidIds);
        for (DynamicObject dyn : alldyns) {
            String batchcode = dyn.getString("batchcode");
            String taxarchivedata = dyn.getString("taxarchivedata");

            String period = dyn.getString("period");
            String billtype = dyn.getString("billtype");
            Long schemeid = dyn.getLong("schemeid");
            List<DynamicObject> dyns = dynMap.computeIfAbsent(taxarchivedata + batchcode + period + billtype + schemeid, value -> new ArrayList<>());
            dyns.add(dyn);
            Long billid = dyn.getLong("billid");
            Long id = dyn.getLong("id");
            Map<String, Long> reverseBillidOrUniquekeys = reverseBillidOrUniquekeysMap.computeIfAbsent(taxarchivedata + batchcode + period + billtype + schemeid, value -> new HashMap<>());
            reverseBillidOrUniquekeys.put(String.valueOf(billid), id);
        }
        List<SchemeEntry> schemes = new ArrayList<>();
        dynMap.forEach((key, dyns) -> {
            SchemeEntry schemeEntry = new SchemeEntry();
            schemeEntry.setOrgId(dyns.get(0).getLong("orgid"));
            schemeEntry.setBillType(dyns.get(0).getString("billtype"));
            schemeEntry.setSchemeId(dyns.get(0).getLong("schemeid"));

            schemeEntry.setBatchcode(dyns.get(0).getString("batchcode"));
            // 从方案获取附件信息
            String entryKey = dyns.get(0).getLong("schemeid") + "-" + dyns.get(0).getString("billtype");
            schemeEntry.setArchieveAttach(schemeEntryData.get(entryKey).get("isneedattachfile"));
            schemeEntry.setArchieveProcessAttach(schemeEntryData.get(entryKey).get("isneedprocessattachfile"));
            Set<Long> billIds = dyns.stream().map(e -> e.getLong("billid")).collect(Collectors.toSet());
            schemeEntry.setIds(billIds);
            schemeEntry.setReverseBillidOrUniquekeys(reverseBillidOrUniquekeysMap.get(key));
            Map<String, Object> rangeMap = new HashMap<>(16);
            rangeMap.put("taxarchivedata", dyns.get(0).getString("taxarchivedata"));
            schemeEntry.setArchiverangeReport(SerializationUtils.toJsonString(rangeMap));
            List<Map<String, Object>> declareList = new ArrayList<>(16);
            // taxarchivedata must be non-null for the first record of each group, since equals is
            // called on it.
            if (dyns.get(0).getString("taxarchivedata").equals("tccit")) {
                for (DynamicObject row : dyns) {
                    declareList.add(SerializationUtils.fromJsonString(row.getString("otherdata"), Map.class));
                }
            } else {
                schemeEntry.setDateField(schemeEntryData.get(entryKey).get("datefield"));
            }
            schemeEntry.setArchiverange(SerializationUtils.toJsonString(declareList));
            schemes.add(schemeEntry);
        });
        return schemes;
    }

    /**
     * 根据科目余额表取有余额的科目id
     */
    private static List<String> getAccountIdsByBalance(Map<String, Object> map,Integer accountLevel){
        // Reads org, period and booktype from the map built in getRptSchemeEntrys; endperiod is
        // not read. These values must be Long, since the casts unbox them. Returns the account ids
        // from SingleArchiveUtil as strings, ready for the unique key checks.
        long orgId = (Long)map.get("org");
        long periodId = (Long)map.get("startperiod");
        long bookTypeId = (Long)map.get("bookType");

        Set<Long>  balanceAccountIds = SingleArchiveUtil.getAccountIdsByBalance(orgId, bookTypeId, periodId, true, true,accountLevel);

        return balanceAccountIds.stream().map(Object::toString).collect(Collectors.toList());
    }


    /**
     * Returns the leaf account ids of the account table in force for the org, booktype and period,
     * as of the period's end date, with duplicates removed through a set.
     */
    private static List<String> getAllDetailAccountId(Map<String, Object> map) {
        long startperiod = (Long)map.get("startperiod");
        long org = (Long)map.get("org");
        long booktype = (Long)map.get("bookType");
        Long acctTableId = AccountRefUtils.getCurPeriodAccountTableId(org, booktype, startperiod);
        DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter("id", QCP.equals, startperiod).toArray());
        Date date = curPeriodDyn.getDate("enddate");
        List<Long> accountIds = AccountUtils.getLeafAccountIds(org, acctTableId, date);
        Set<Long> idSet = new HashSet<>(accountIds);
        return idSet.stream().map(e->e.toString()).collect(Collectors.toList());
    }
    /**
     * Works like the method above but selects level-1 accounts instead of leaf accounts.
     */
    private static List<String> getAllFirstLevelAccountId(Map<String, Object> map) {
        long startperiod = (Long)map.get("startperiod");
        long org = (Long)map.get("org");
        long booktype = (Long)map.get("bookType");
        long acctTableId = AccountRefUtils.getCurPeriodAccountTableId(org, booktype, startperiod);
        DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter("id", QCP.equals, startperiod).toArray());
        Date date = curPeriodDyn.getDate("enddate");
        List<Long> accountIds = AccountUtils.getAccountIds(org, acctTableId, date, new QFilter("level", QCP.equals, 1));
        Set<Long> idSet = new HashSet<>(accountIds);
        return idSet.stream().map(Object::toString).collect(Collectors.toList());
    }

    /**
     * Delegates to TaskPeriodUtils and keeps only the second item of its tuple, a map from a long
     * key to a list of period ids.
     */
    public static Map<Long, List<Long>> getPeriodIds(OperateOption option) {
        Tuple<List<Long>, Map<Long, List<Long>>> result = TaskPeriodUtils.getPeriodIds(option);
        return result.item2;
    }

}
