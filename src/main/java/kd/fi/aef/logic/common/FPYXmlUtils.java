/*
 * Builds the XML manifests used to archive financial data and returns each one as Base64 text.
 * Every public create method assembles a dom4j document with a docinfo root, a header (doctype,
 * creator, creation time, re-archive flag, description) and a data-list holding one data element
 * per bill, voucher, receipt, report or statement. Each data element follows a shared pattern:
 * identifier and business fields, optional reference lists, a file-list naming the main PDF and
 * its attachments, and optional image, invoice and extra-data blocks, with most child-building
 * delegated to JDomB9Utils. Short overloads fill in empty maps or null and forward to the fullest
 * variant. Callers must key their lookup maps by the same ids as the rows, because most lookups
 * assume the entries are present.
 */
package kd.fi.aef.logic.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.AefUtil;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.JDomB9Utils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.BillInfo;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.sdk.fi.gl.voucher.VoucherQuerySDK;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * @Description 单据归档xml处理类
 */
public class FPYXmlUtils {
    /**
     * Shared logger: createTaxBillXml passes the finished document to it, and toBase64Str reports
     * failures to close its streams through it.
     */
    private static final Log logger = LogFactory.getLog(FPYXmlUtils.class);

    /**
     * Shortest entry point for ordinary bill archives. It passes null for the source-bill trace,
     * so no data element gets a refbill-list, then reaches the full variant through the next
     * overload, which adds an empty extra-data map.
     */
    public static String createCommonBillXml(ArchiveContext context, List<Bill> list, Map<Object, FileDesc> billFileMap,
                                             String billName, Map<?, List<Attach>> attachMap,
                                             Map<String, Object> imageMap, String billType, String flag,
                                             Set<?> fillingIds) {
        return createCommonBillXml(context, list, billFileMap, billName, attachMap, imageMap,
                billType, flag, fillingIds, null);
    }

    /**
     * Adds an empty extra-data map before delegating. With an empty map every billMoreData lookup
     * yields null, and the output for that case is whatever
     * JDomB9Utils.addChildAndNameForBillMoreData writes for null.
     */
    public static String createCommonBillXml(ArchiveContext context, List<Bill> list, Map<Object, FileDesc> billFileMap,
                                             String billName, Map<?, List<Attach>> attachMap,
                                             Map<String, Object> imageMap, String billType, String flag,
                                             Set<?> fillingIds, Map<Long, List<BFRow>> dirtSourceBills) {
        return createCommonBillXml(context, list, billFileMap, billName, attachMap, imageMap,
                billType, flag, fillingIds, dirtSourceBills, new HashMap());
    }

    /**
     * Builds a srcVoucher manifest with one data element per selected bill, in list order. A bill
     * is selected when the context's needArchiveIds is null or empty, or when the set contains the
     * bill's id. The counter only advances for selected bills, so the id children run 1, 2, 3
     * without gaps even when bills are filtered out. The billFileMap lookups and value.toString()
     * assume their entries exist and are non-null.
     */
    public static String createCommonBillXml(ArchiveContext context, List<Bill> list, Map<Object, FileDesc> billFileMap,
                                             String billName, Map<?, List<Attach>> attachMap,
                                             Map<String, Object> imageMap, String billType, String flag,
                                             Set<?> fillingIds, Map<Long, List<BFRow>> dirtSourceBills, Map<Long, Map<String, Object>> billMoreDataMap) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "srcVoucher");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", billName);
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        int i = 0;
        // The hasinvoicebill parameter extends the fixed list of bill types that receive an
        // isFPYBill flag. It is split on commas without trimming, so "a,b" yields a and b, but "a,
        // b" yields a and " b", and " b" will not match type b. When the parameter is empty the
        // list stays empty and only the fixed types qualify.
        String invoiceStr = SysParamConfig.get("hasinvoicebill");
        List<String> sysList = new ArrayList(3);
        if (StringUtils.isNotEmpty(invoiceStr)) {
            sysList = Arrays.asList(invoiceStr.split(","));
        }
        // The field name that ArchiveUtil reports for id on this bill type. The field loop below
        // leaves out the field-map entry whose key equals it, so that value is not written as an
        // ordinary child.
        String idField = ArchiveUtil.getFieldName(billType, "id");
        for (Bill bill : list) {
            // An empty needArchiveIds set is treated like null and means every bill is archived.
            // contains compares against the bill id object, so the set must hold ids of the same
            // boxed type that getBillId returns.
            if ((context.getNeedArchiveIds() == null || context.getNeedArchiveIds().size() <= 0) || context.getNeedArchiveIds().contains(bill.getBillId())) {
                i++;
                Element data = JDomB9Utils.addChildAndName(datalist, "data");
                JDomB9Utils.addChildAndName(data, "id", i + "");

                // isFPYBill is written only for these types. Its value depends solely on whether
                // the image map's enable entry equals "A"; any other value, including a missing
                // one, gives false.
                if ("er_tripreimbursebill".equals(billType) || "er_dailyreimbursebill".equals(billType) ||
                        "ap_finapbill".equals(billType) || "er_publicreimbursebill".equals(billType) ||
                        "ap_invoice".equals(billType) || "sim_original_bill".equals(billType) || "ar_finarbill".equals(billType) || sysList.contains(billType)) {
                    if ("A".equals(imageMap.get("enable"))) {
                        JDomB9Utils.addChildAndName(data, "isFPYBill", "true");
                    } else {
                        JDomB9Utils.addChildAndName(data, "isFPYBill", "false");
                    }
                }
                if ("sim_original_bill".equals(billType) || "ar_finarbill".equals(billType)) {
                    JDomB9Utils.addChildAndName(data, "isFPYSIM", "true");
                }
                // Payable finance bills are identified with the ap_invoice prefix instead of their
                // own type: bill 7 of type ap_finapbill is written as ap_invoice_7. Other types
                // use their own code, e.g. ar_finarbill_7.
                if ("ap_finapbill".equals(billType)) {
                    JDomB9Utils.addChildAndName(data, "billid", "ap_invoice" + "_" + bill.getBillId());
                } else {
                    JDomB9Utils.addChildAndName(data, "billid", billType + "_" + bill.getBillId());
                }
                Map<String, Object> field2ValueMap = bill.getField2ValueMap();
                if (field2ValueMap.size() > 0) {
                    // Each mapped field becomes a child named by its key, in the map's own
                    // iteration order. A null value would fail on toString, so the bill's field
                    // map must hold non-null values.
                    field2ValueMap.forEach(
                            (xmlFiled, value) -> {
                                // 去除原始单据的期初单据id元数据信息
                                if (!xmlFiled.equals(idField)) {
                                    JDomB9Utils.addChildAndName(data, xmlFiled, value.toString());
                                }
                            }
                    );
                }
                JDomB9Utils.addChildAndName(data, "billtype", billName);
                // fillingIds lists the bills that have entries. existEntity is written as the text
                // true or false from a plain membership test.
                boolean existEntity = fillingIds.contains(bill.getBillId());
                JDomB9Utils.addChildAndName(data, "existEntity", String.valueOf(existEntity)); //是否存在分录

                // 追单类单据转单数据追溯
                Object billId = bill.getBillId();
                // A refbill-list is written only when a trace map is supplied. A bill absent from
                // the map passes null rows to addChildAndNameForRefbills.
                if(dirtSourceBills != null) {
                    List<BFRow> bfRows = dirtSourceBills.get(billId);
                    Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
                    JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", bfRows);
                }
                Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
                Element file = JDomB9Utils.addChildAndName(filelist, "file");
                // billFileMap holds two kinds of entry. The bill id maps to a descriptor whose
                // name is the stored file name, and that name maps to a second descriptor whose
                // name is the source file name. Both lookups must hit, otherwise getName throws a
                // NullPointerException.
                String name = billFileMap.get(billId).getName();
                String srcName = billFileMap.get(name).getName();
                JDomB9Utils.addChildAndName(file, "name", name);
                JDomB9Utils.addChildAndName(file, "srcname", srcName);
                // Attachments follow the main file in the same file-list. Each stored name is
                // billId_attachId.extension, e.g. bill 7 with attachment 3 of extension pdf
                // becomes 7_3.pdf, while srcname keeps the attachment's original file name.
                List<Attach> attaches = attachMap.get(billId);
                if (attaches != null) {
                    for (Attach attachfile : attaches) {
                        Element attach = filelist.addElement("file");
                        JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getId() + "." + attachfile.getExtName());
                        JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
                    }
                }
                // numbermap is keyed first by bill type and then by bill id. The imagesys and
                // image-list blocks are written only when the list for this exact bill is
                // non-empty. Missing image-system settings are written as the literal text null,
                // not as empty elements.
                Map<String, Map<Long, List<String>>> numbermap = (Map) imageMap.get("numbermap");
                if (numbermap != null && numbermap.size() > 0 && numbermap.get(billType) != null && numbermap.get(billType).get(billId) != null &&
                        numbermap.get(billType).get(billId).size() > 0) {
                    Element imagesys = JDomB9Utils.addChildAndName(data, "imagesys");
                    JDomB9Utils.addChildAndName(imagesys, "imagesystype", imageMap.get("imagesystype") == null ? "null" : (String) imageMap.get("imagesystype"));
                    JDomB9Utils.addChildAndName(imagesys, "imagesysip", imageMap.get("imagesysip") == null ? "null" : (String) imageMap.get("imagesysip"));
                    JDomB9Utils.addChildAndName(imagesys, "imagesysport", imageMap.get("imagesysport") == null ? "null" : (String) imageMap.get("imagesysport"));
                    Element imagelist = JDomB9Utils.addChildAndName(data, "image-list");
                    List<String> imagenumbers = numbermap.get(billType).get(billId);
                    for (String imagenumber : imagenumbers) {
                        Element image = JDomB9Utils.addChildAndName(imagelist, "image");
                        JDomB9Utils.addChildAndName(image, "imagenumber", imagenumber);
                    }
                }
                // A null map and a missing id both lead to a null argument, which leaves the
                // extra-data output to addChildAndNameForBillMoreData.
                Map<String, Object> billMoreData = billMoreDataMap == null ? null : billMoreDataMap.get(billId);
                JDomB9Utils.addChildAndNameForBillMoreData(data, billMoreData);
            }
        }
        return toBase64Str(document);
    }

    /**
     * Builds a taxReport manifest from one of two sources, chosen by extMap's taxarchivedata
     * entry: "bill" walks the bill list, and "tccit" walks the declareList of maps. Both branches
     * share one counter. Since the key can equal only one value, at most one branch runs, and any
     * other value yields an empty data-list. extMap also supplies flag, billname, billtype,
     * groupname and needArchiveIds.
     */
    public static String createTaxBillXml(List<Bill> list, Map<Object, FileDesc> billFileMap, Map<Long, List<Attach>> attachMap, Map<String, Object> extMap) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "taxReport");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", (String) extMap.get("flag"));
        JDomB9Utils.addChildAndName(header, "desc", (String) extMap.get("billname"));
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        int i = 0;
        if ("bill".equals(extMap.get("taxarchivedata"))) {
            // The filter works as in createCommonBillXml: null or empty means every bill,
            // otherwise only the listed ids, and the counter advances only for kept bills.
            Set<Long> needArchiveIds = (Set) extMap.get("needArchiveIds");
            for (Bill bill : list) {
                if ((needArchiveIds == null || needArchiveIds.size() <= 0) || needArchiveIds.contains(bill.getBillId())) {
                    i++;
                    Element data = JDomB9Utils.addChildAndName(datalist, "data");
                    JDomB9Utils.addChildAndName(data, "id", i + "");
                    JDomB9Utils.addChildAndName(data, "period", DateUtil.getShortStr(bill.getDate()));
                    JDomB9Utils.addChildAndName(data, "type", (String) extMap.get("billname"));
                    JDomB9Utils.addChildAndName(data, "groupname", (String) extMap.get("groupname"));
                    Map<String, Object> field2ValueMap = bill.getField2ValueMap();
                    // Without configured fields, a default set is written: empty tax code, name
                    // and number, the organisation from the bill, and the bill date as both the
                    // start and the end of the tax time.
                    if (field2ValueMap == null || field2ValueMap.isEmpty()) {
                        JDomB9Utils.addChildAndName(data, "billid", extMap.get("billtype") + "_" + bill.getBillId());
                        JDomB9Utils.addChildAndName(data, "taxcode", "");
                        JDomB9Utils.addChildAndName(data, "taxname", "");
                        JDomB9Utils.addChildAndName(data, "voucherorgnumber", bill.getOrgNo());
                        JDomB9Utils.addChildAndName(data, "voucherorgname", bill.getOrgName());
                        JDomB9Utils.addChildAndName(data, "taxnumber", "");
                        JDomB9Utils.addChildAndName(data, "taxtimestart", DateUtil.getTimeStr(bill.getDate()));
                        JDomB9Utils.addChildAndName(data, "taxtimeend", DateUtil.getTimeStr(bill.getDate()));
                    } else {
                        // A billid value in the field map overrides the bill's own id in the
                        // identifier. For example, billtype t with field billid 99 gives t_99 even
                        // for bill 7.
                        if (field2ValueMap.get("billid") != null) {
                            JDomB9Utils.addChildAndName(data, "billid", extMap.get("billtype") + "_" + field2ValueMap.get("billid"));
                        } else {
                            JDomB9Utils.addChildAndName(data, "billid", extMap.get("billtype") + "_" + bill.getBillId());
                        }
                        // billid, period, type and groupname are skipped because they were already
                        // written above. Every other value is cast to String, so a non-String
                        // value throws a ClassCastException, while null becomes an empty element.
                        for (Map.Entry<String, Object> entry : field2ValueMap.entrySet()) {
                            if (entry.getKey().equals("billid") || entry.getKey().equals("period") || entry.getKey().equals("type") || entry.getKey().equals("groupname")) {
                                continue;
                            }
                            JDomB9Utils.addChildAndName(data, entry.getKey(), entry.getValue() == null ? "" : (String) entry.getValue());
                        }
                    }


                    // The bill id must be a Long here, because it is cast and then used as the key
                    // for billFileMap and the Long-keyed attachMap.
                    Long billId = (Long) bill.getBillId();
                    Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
                    Element file = JDomB9Utils.addChildAndName(filelist, "file");
                    String name = billFileMap.get(billId).getName();
                    String srcName = billFileMap.get(name).getName();
                    JDomB9Utils.addChildAndName(file, "name", name);
                    JDomB9Utils.addChildAndName(file, "srcname", srcName);
                    List<Attach> attaches = attachMap.get(billId);
                    if (attaches != null) {
                        for (Attach attachfile : attaches) {
                            Element attach = filelist.addElement("file");
                            JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getId() + "." + attachfile.getExtName());
                            JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
                        }

                    }
                }
            }
        }
        // Each declaration map must hold a Long under id. Optional audit fields fall back to an
        // empty string, while the required fields are cast directly and may be written as null.
        if ("tccit".equals((String) extMap.get("taxarchivedata"))) {
            List<Map<String, Object>> declareList = (List) extMap.get("declareList");
            for (Map<String, Object> map : declareList) {
                Long billId = (Long) map.get("id");
                i++;
                Element data = JDomB9Utils.addChildAndName(datalist, "data");
                JDomB9Utils.addChildAndName(data, "id", i + "");
                JDomB9Utils.addChildAndName(data, "billid", extMap.get("billtype") + "_" + billId);
                JDomB9Utils.addChildAndName(data, "period", (String) map.get("period"));
                JDomB9Utils.addChildAndName(data, "type", (String) extMap.get("billname"));
                JDomB9Utils.addChildAndName(data, "taxcode", (String) map.get("taxcode"));
                JDomB9Utils.addChildAndName(data, "taxname", (String) map.get("taxname"));
                // The taxpayer number fills both voucherorgnumber and taxnumber, and the taxpayer
                // name fills the organisation name.
                JDomB9Utils.addChildAndName(data, "voucherorgname", (String) map.get("taxpayername"));
                JDomB9Utils.addChildAndName(data, "voucherorgnumber", (String) map.get("taxnumber"));
                JDomB9Utils.addChildAndName(data, "taxnumber", (String) map.get("taxnumber"));
                JDomB9Utils.addChildAndName(data, "taxtimestart", (String) map.get("startdate"));
                JDomB9Utils.addChildAndName(data, "taxtimeend", (String) map.get("enddate"));
                JDomB9Utils.addChildAndName(data, "groupname", (String) extMap.get("groupname"));
                JDomB9Utils.addChildAndName(data, "taxperiod", map.get("ssqarrstr") == null ? "" : (String) map.get("ssqarrstr"));
                JDomB9Utils.addChildAndName(data, "fcreator", map.get("fcreator") == null ? "" : (String) map.get("fcreator"));
                JDomB9Utils.addChildAndName(data, "fcreatetime", map.get("fcreatetime") == null ? "" : (String) map.get("fcreatetime"));
                JDomB9Utils.addChildAndName(data, "fmodifier", map.get("fmodifier") == null ? "" : (String) map.get("fmodifier"));
                JDomB9Utils.addChildAndName(data, "fmodifytime", map.get("fmodifytime") == null ? "" : (String) map.get("fmodifytime"));
                JDomB9Utils.addChildAndName(data, "fauditor", map.get("fauditor") == null ? "" : (String) map.get("fauditor"));
                JDomB9Utils.addChildAndName(data, "fauditdate", map.get("fauditdate") == null ? "" : (String) map.get("fauditdate"));

                Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
                Element file = JDomB9Utils.addChildAndName(filelist, "file");
                // Unlike the bill branch, only the id lookup is made and the stored name is
                // repeated as srcname. So billFileMap needs no name-keyed entry for declarations.
                String name = billFileMap.get(billId).getName();
                JDomB9Utils.addChildAndName(file, "name", name);
                JDomB9Utils.addChildAndName(file, "srcname", name);
                List<Attach> attaches = attachMap.get(billId);
                if (attaches != null) {
                    for (Attach attachfile : attaches) {
                        Element attach = filelist.addElement("file");
                        JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getId() + "." + attachfile.getExtName());
                        JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
                    }
                }
            }
        }
        // The finished document is handed to the logger before it is encoded.
        LogUtil.printLog(logger, "FPYXmlUtils_createTaxBillXml : [{}] ", document);
        return toBase64Str(document);
    }

    /**
     * Voucher-manifest overload without external invoices. It hands an empty extInvoiceMap onward,
     * which keeps the external-invoice invoice-list from being written.
     */
    public static String createBatchVoucherXml(String xmlDesc, List<Bill> billList, Map<Long, List<Attach>> attachMap,
                                               Map<Long, Map<String, Set<Long>>> linkUpBills, Map<Object, FileDesc> voucherFileMap,
                                               Set<String> refBillTypes, String flag, Map<Long, Set<String>> voucherInvoiceMap) {
        return createBatchVoucherXml(xmlDesc, billList, attachMap, linkUpBills, voucherFileMap, refBillTypes, flag, voucherInvoiceMap, new HashMap<Long, JSONArray>());
    }

    /**
     * Fills in an empty JSON invoice map and an empty extra-data map, and replaces a null
     * extInvoiceMap with an empty one. The replacement matters because the full variant calls
     * size() on that map without a null check.
     */
    public static String createBatchVoucherXml(String xmlDesc, List<Bill> billList, Map<Long, List<Attach>> attachMap,
                                               Map<Long, Map<String, Set<Long>>> linkUpBills, Map<Object, FileDesc> voucherFileMap,
                                               Set<String> refBillTypes, String flag, Map<Long, Set<String>> voucherInvoiceMap,
                                               HashMap<Long, JSONArray> extInvoiceMap) {
        return createBatchVoucherXml(xmlDesc, billList, attachMap, linkUpBills, voucherFileMap, refBillTypes, flag,
                voucherInvoiceMap, new HashMap<Long, List<JSONObject>>(),
                extInvoiceMap == null ? new HashMap<Long, JSONArray>() : extInvoiceMap, new HashMap<>());
    }

    /**
     * Builds a voucher manifest from pre-built bills, numbering every bill from 1 with no
     * filtering. Each bill id must be a Long, both for the cast and for the Long-keyed link,
     * attachment, invoice and extra-data maps. For each voucher it writes the field children from
     * the bill's field map, then journal lines, reference bills, files and invoice blocks.
     */
    public static String createBatchVoucherXml(String xmlDesc, List<Bill> billList, Map<Long, List<Attach>> attachMap,
                                               Map<Long, Map<String, Set<Long>>> linkUpBills, Map<Object, FileDesc> voucherFileMap,
                                               Set<String> refBillTypes, String flag, Map<Long, Set<String>> voucherInvoiceMap,
                                               Map<Long, List<JSONObject>> voucherInvoiceJsonMap, HashMap<Long, JSONArray> extInvoiceMap, Map<Long, Map<String, Object>> billMoreDataMap) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "voucher");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", xmlDesc);

        // Collects journal lines per voucher id so each data element can look up its own lines. It
        // stays empty unless the archiveentry parameter is on.
        Map<Long, List<Map<String, String>>> entryMap = new HashMap<>(16);

        boolean isArchiveEntry = SysParamConfig.getBoolean("archiveentry", false);
        if (isArchiveEntry) {
            boolean isArchiveByAcctFullName = SysParamConfig.getBoolean("isarchivebyacctfullname", false);
            // The isarchivebyacctfullname parameter chooses between the account's full name and
            // its short name. Either way the column is aliased to accountname, so the row-reading
            // code below does not change.
            String acctNameField = isArchiveByAcctFullName ? "entries.account.fullname accountname" : "entries.account.name accountname";
            // One query fetches the entry rows of all vouchers. Bill ids are converted to long
            // through their string form, so any id whose text is a number works.
            // try-with-resources closes the DataSet even if reading a row fails.
            try (DataSet dataSet = VoucherQuerySDK.queryByIds(
                    billList.stream().map(bill -> Long.parseLong(bill.getBillId().toString())).collect(Collectors.toSet()),
                    null,
                    "id, entries.account.number accountcode," + acctNameField +
                            ", entries.edescription desc, entries.debitlocal dr, entries.creditlocal cr, entries.assgrp.display accountdimensions",
                    null)) {
                for (Row row : dataSet) {
                    // Rows are appended per voucher id in the order the query returns them, and
                    // that order becomes the order of the jeline elements.
                    List<Map<String, String>> eneityList = entryMap.computeIfAbsent(row.getLong("id"), value -> new ArrayList<>());
                    Map<String, String> eneityMap = new LinkedHashMap<>(16);
                    eneityMap.put("accountcode", row.getString("accountcode"));
                    eneityMap.put("accountname", row.getString("accountname"));
                    eneityMap.put("desc", row.getString("desc"));
                    eneityMap.put("accountdimensions", row.getString("accountdimensions"));
                    eneityMap.put("dr", row.getString("dr"));
                    eneityMap.put("cr", row.getString("cr"));
                    eneityList.add(eneityMap);
                }
            }

        }

        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        int i = 0;
        for (Bill dataRow : billList) {
            i++;

            Long id = (Long) dataRow.getBillId();

            Map<String, Set<Long>> refBillMap = linkUpBills.get(id);

            List<Attach> attaches = attachMap.get(id);

            Element data = JDomB9Utils.addChildAndName(datalist, "data");

            Map<String, Object> field2ValueMap = dataRow.getField2ValueMap();
            JDomB9Utils.addChildAndName(data, "id", i + "");
            //将记账单的每个字段过一下，由于存在值没的情况所以需要双重校验
            for (Map.Entry<String, Object> entry : field2ValueMap.entrySet()) {
                String field = entry.getKey();
                Object value = entry.getValue();
                // A null value becomes an empty element instead of failing on toString.
                JDomB9Utils.addChildAndName(data, field, Objects.isNull(value) ? "" : value.toString());
            }

            Element jelinelist = JDomB9Utils.addChildAndName(data, "jeline-list");
            //支持凭证行信息
            if (entryMap.get(id) != null && entryMap.get(id).size() > 0) {
                List<Map<String, String>> list = entryMap.get(id);
                for (Map<String, String> map : list) {
                    Element jeline = JDomB9Utils.addChildAndName(jelinelist, "jeline");
                    JDomB9Utils.addChildAndName(jeline, "accountcode", map.get("accountcode"));
                    JDomB9Utils.addChildAndName(jeline, "accountname", map.get("accountname"));
                    JDomB9Utils.addChildAndName(jeline, "desc", map.get("desc"));
                    JDomB9Utils.addChildAndName(jeline, "accountdimensions", map.get("accountdimensions"));
                    JDomB9Utils.addChildAndName(jeline, "costcenter");
                    JDomB9Utils.addChildAndName(jeline, "dr", map.get("dr"));
                    JDomB9Utils.addChildAndName(jeline, "cr", map.get("cr"));
                }
            } else {
                Element jeline = JDomB9Utils.addChildAndName(jelinelist, "jeline");
                JDomB9Utils.addChildAndName(jeline, "accountcode");
                JDomB9Utils.addChildAndName(jeline, "accountname");
                JDomB9Utils.addChildAndName(jeline, "desc", dataRow.getDesc());
                JDomB9Utils.addChildAndName(jeline, "costcenter");
                JDomB9Utils.addChildAndName(jeline, "dr");
                JDomB9Utils.addChildAndName(jeline, "cr");
            }
            Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
            // refBillMap is null when the voucher has no links in linkUpBills. It is passed to
            // addChildAndNameForRefbills together with refBillTypes.
            JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", refBillMap, refBillTypes);

            Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
            // addFiles writes the voucher's main PDF first and then its attachments. It needs both
            // the id entry and the name entry in voucherFileMap.
            addFiles(filelist, "file", attaches, id, voucherFileMap);
            // The serial-number map takes priority as a whole: once it has any entry, the JSON map
            // is ignored for every voucher, even vouchers with no serial numbers of their own.
            // Only vouchers with a non-empty set get the invoicesys and invoice-list blocks. In
            // those blocks the invoice number, code and download URL are left empty.
            if (voucherInvoiceMap != null && voucherInvoiceMap.size() > 0) {
                if (voucherInvoiceMap.get(id) != null && voucherInvoiceMap.get(id).size() > 0) {
                    Element invoicesys = JDomB9Utils.addChildAndName(data, "invoicesys");
                    JDomB9Utils.addChildAndName(invoicesys, "invoicesystype", "FPY");
                    JDomB9Utils.addChildAndName(invoicesys, "invoicesysip");
                    JDomB9Utils.addChildAndName(invoicesys, "invoicesysport");
                    Element invoicelist = JDomB9Utils.addChildAndName(data, "invoice-list");
                    Set<String> invoiceSet = voucherInvoiceMap.get(id);
                    for (String seqNo : invoiceSet) {
                        Element invoice = invoicelist.addElement("invoice");
                        JDomB9Utils.addChildAndName(invoice, "serialNo", seqNo);
                        JDomB9Utils.addChildAndName(invoice, "invoiceno");
                        JDomB9Utils.addChildAndName(invoice, "invoicecode");
                        JDomB9Utils.addChildAndName(invoice, "downloadurl");
                    }
                }
            } else if(voucherInvoiceJsonMap != null&& voucherInvoiceJsonMap.size() > 0){
                // Reached only when the serial-number map is null or empty. Here the invoice
                // number, code and URL come from the JSON, with null turned into an empty string.
                if (voucherInvoiceJsonMap.get(id) != null&&voucherInvoiceJsonMap.get(id).size()>0){
                    Element invoicesys = JDomB9Utils.addChildAndName(data, "invoicesys");
                    JDomB9Utils.addChildAndName(invoicesys, "invoicesystype", "FPY");
                    JDomB9Utils.addChildAndName(invoicesys, "invoicesysip");
                    JDomB9Utils.addChildAndName(invoicesys, "invoicesysport");
                    Element invoicelist = JDomB9Utils.addChildAndName(data, "invoice-list");
                    List<JSONObject> invoiceSet = voucherInvoiceJsonMap.get(id);
                    for (JSONObject json : invoiceSet) {
                        Element invoice = invoicelist.addElement("invoice");
                        JDomB9Utils.addChildAndName(invoice, "serialNo", json.getString("serialNo"));
                        JDomB9Utils.addChildAndName(invoice, "invoiceno", json.getString("invoiceno")==null?"":json.getString("invoiceno"));
                        JDomB9Utils.addChildAndName(invoice, "invoicecode", json.getString("invoicecode")==null?"":json.getString("invoicecode"));
                        JDomB9Utils.addChildAndName(invoice, "downloadurl", json.getString("downloadurl")==null?"":json.getString("downloadurl"));
                        // Each invoice JSON must carry a receivexbrls array, because size() is
                        // called on it directly. A non-empty array adds a receivexbrl-list with
                        // one URL-and-name pair per element.
                        JSONArray receivexbrls = json.getJSONArray("receivexbrls");
                        if (receivexbrls.size() > 0) {
                            Element receivexbrllist = JDomB9Utils.addChildAndName(invoice, "receivexbrl-list");

                            for (int j = 0; j < receivexbrls.size(); j++) {
                                JSONObject receivexbrlJson = receivexbrls.getJSONObject(j);
                                Element receivexbrl = receivexbrllist.addElement("receivexbrl");
                                JDomB9Utils.addChildAndName(receivexbrl, "receivexbrlurl", receivexbrlJson.getString("receivexbrlurl"));
                                JDomB9Utils.addChildAndName(receivexbrl, "receivexbrlname", receivexbrlJson.getString("receivexbrlname"));
                            }
                        }
                    }
                }
            }
            // Once extInvoiceMap holds any voucher, every data element gets this invoice-list,
            // empty for vouchers without external invoices, in addition to any invoice-list
            // written above. Each JSON key becomes a child element holding the value's string
            // form, so values must be non-null.
            if (extInvoiceMap.size() > 0) {
                Element invoicelist = JDomB9Utils.addChildAndName(data, "invoice-list");
                if (extInvoiceMap.get(id) != null && extInvoiceMap.get(id).size() > 0) {
                    JSONArray array = extInvoiceMap.get(id);
                    for (Object invoiceJson : array) {
                        JSONObject json = (JSONObject) invoiceJson;
                        Element invoice = invoicelist.addElement("invoice");
                        for (Map.Entry<String, Object> entry : json.entrySet()) {
                            String fieldKey = entry.getKey();
                            String fieldVal = entry.getValue().toString();
                            JDomB9Utils.addChildAndName(invoice, fieldKey, fieldVal);
                        }
                    }
                }
            }
            Map<String, Object> billMoreData = billMoreDataMap == null ? null : billMoreDataMap.get(id);
            // 存储单据附加数据
            JDomB9Utils.addChildAndNameForBillMoreData(data, billMoreData);
        }
        return toBase64Str(document);
    }

    /**
     * 批量凭证信息
     */
    public static String createBatchVoucherXml(String xmlDesc, DataSet xmlSet, Map<Long, List<Attach>> attachMap, Map<Long, Map<String, Set<Long>>> linkUpBills, Map<Object, FileDesc> voucherFileMap, Set<String> refBillTypes, String flag, Map<Long, Set<String>> voucherInvoiceMap) {
        // Builds the voucher manifest directly from query rows. It reads fixed column names such
        // as orgnumber, periodnumber, billno and debitlocamount instead of a configured field map.
        // The DataSet is consumed by iteration and not closed here. Each voucher gets one
        // placeholder journal line holding its description, then reference bills, files and, when
        // present, serial-number invoices.
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "voucher");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", xmlDesc);
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        int i = 0;
        for (Row dataRow : xmlSet) {
            i++;
            Long id = dataRow.getLong("id");
            Map<String, Set<Long>> refBillMap = linkUpBills.get(id);
            List<Attach> attaches = attachMap.get(id);
            Element data = JDomB9Utils.addChildAndName(datalist, "data");
            JDomB9Utils.addChildAndName(data, "id", i + "");
            // The id follows gl_voucher directly with no separator, so voucher 42 becomes
            // gl_voucher42, unlike the type_id form used for bills.
            JDomB9Utils.addChildAndName(data, "billid", "gl_voucher" + id.toString());
            JDomB9Utils.addChildAndName(data, "voucherorgnumber", dataRow.getString("orgnumber"));
            JDomB9Utils.addChildAndName(data, "voucherorgname", dataRow.getString("orgname"));
            // periodnumber is reformatted by dealPeriodNumber, so a six-character value gains a
            // hyphen after its fourth character.
            JDomB9Utils.addChildAndName(data, "period", dealPeriodNumber(dataRow.getString("periodnumber")));
            JDomB9Utils.addChildAndName(data, "vouchernum", dataRow.getString("billno"));
            JDomB9Utils.addChildAndName(data, "attachnum", dataRow.getString("attachment"));
            JDomB9Utils.addChildAndName(data, "vouchertype", dataRow.getString("vouchertypename"));
            JDomB9Utils.addChildAndName(data, "currency", dataRow.getString("localcurnumber"));
            JDomB9Utils.addChildAndName(data, "totaldebitloc", dataRow.getString("debitlocamount"));
            JDomB9Utils.addChildAndName(data, "totalcreditloc", dataRow.getString("creditlocamount"));
            JDomB9Utils.addChildAndName(data, "auditing", dataRow.getString("auditorname"));
            JDomB9Utils.addChildAndName(data, "creater", dataRow.getString("creatorname"));
            // Null dates become empty elements instead of reaching DateUtil.
            JDomB9Utils.addChildAndName(data, "accountdate", dataRow.getDate("accountdate") == null ? "" : DateUtil.getTimeStr(dataRow.getDate("accountdate")));
            JDomB9Utils.addChildAndName(data, "posting_date", dataRow.getDate("posting_date") == null ? "" : DateUtil.getTimeStr(dataRow.getDate("posting_date")));
            Element jelinelist = JDomB9Utils.addChildAndName(data, "jeline-list");
            Element jeline = JDomB9Utils.addChildAndName(jelinelist, "jeline");
            JDomB9Utils.addChildAndName(jeline, "accountcode");
            JDomB9Utils.addChildAndName(jeline, "accountname");
            JDomB9Utils.addChildAndName(jeline, "desc", dataRow.getString("vdescription"));
            JDomB9Utils.addChildAndName(jeline, "costcenter");
            JDomB9Utils.addChildAndName(jeline, "dr");
            JDomB9Utils.addChildAndName(jeline, "cr");
            Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
            JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", refBillMap, refBillTypes);
            Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
            addFiles(filelist, "file", attaches, id, voucherFileMap);
            // Unlike the bill-list variant, this one has no JSON invoice fallback: vouchers
            // without serial numbers simply get no invoice blocks.
            if (voucherInvoiceMap != null && voucherInvoiceMap.size() > 0 &&
                    voucherInvoiceMap.get(id) != null && voucherInvoiceMap.get(id).size() > 0) {
                Element invoicesys = JDomB9Utils.addChildAndName(data, "invoicesys");
                JDomB9Utils.addChildAndName(invoicesys, "invoicesystype", "FPY");
                JDomB9Utils.addChildAndName(invoicesys, "invoicesysip");
                JDomB9Utils.addChildAndName(invoicesys, "invoicesysport");
                Element invoicelist = JDomB9Utils.addChildAndName(data, "invoice-list");
                Set<String> invoiceSet = voucherInvoiceMap.get(id);
                for (String seqNo : invoiceSet) {
                    Element invoice = invoicelist.addElement("invoice");
                    JDomB9Utils.addChildAndName(invoice, "serialNo", seqNo);
                    JDomB9Utils.addChildAndName(invoice, "invoiceno");
                    JDomB9Utils.addChildAndName(invoice, "invoicecode");
                    JDomB9Utils.addChildAndName(invoice, "downloadurl");
                }
            }
        }
        return toBase64Str(document);
    }

    /**
     * 构造凭证关联单据信息
     */
    public static String createVoucherRefBillXml(Map<String, List<BillInfo>> linkUpBillInfos,
                                                 Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds, Map<Long, List<Attach>> refAttachMap,
                                                 Map<String, Object> imageMap, String accountBookNo, String accountBookName, String period, String flag,
                                                 Map<String, Set<Object>> errRefBills, Map<Long, BillInfo> voucherInfoMap) {
        // Delegates with an empty extra-data map, so every extra-data lookup returns null.
        return createVoucherRefBillXml(linkUpBillInfos, billAndRefvoucherIds, refAttachMap, imageMap,
                accountBookNo, accountBookName, period, flag, errRefBills, voucherInfoMap, new HashMap<>());
    }

    /**
     * Builds a srcVoucher manifest for the business bills linked to vouchers, grouped by bill
     * type. For each type it loads the configured XML fields, the display name and the filed-entry
     * ids once, then writes one data element per bill. billAndRefvoucherIds maps bill type to bill
     * id to voucher ids, and errRefBills lists bills to leave out. The period and the account book
     * number and name are shared defaults for every bill.
     */
    public static String createVoucherRefBillXml(Map<String, List<BillInfo>> linkUpBillInfos,
                                                 Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds, Map<Long, List<Attach>> refAttachMap,
                                                 Map<String, Object> imageMap, String accountBookNo, String accountBookName, String period, String flag,
                                                 Map<String, Set<Object>> errRefBills, Map<Long, BillInfo> voucherInfoMap,
                                                 Map<Long, Map<String, Object>> billMoreDataMap) {
        Map<String, String> billTypeAndNameMap = new HashMap<String, String>();
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "srcVoucher");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc");
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        int i = 0;
        String invoiceStr = SysParamConfig.get("hasinvoicebill");
        List<String> sysList = new ArrayList(3);
        if (StringUtils.isNotEmpty(invoiceStr)) {
            sysList = Arrays.asList(invoiceStr.split(","));
        }
        // Gathers every voucher id referenced by any bill of any type, dropping null maps, sets
        // and ids, so that a single AefUtil.getMainBills call can mark main bills for all types.
        // For example, type a with bills {1:{10,11}} and type b with {2:{11}} gives {10,11}.
        Set<Long> needArchiveIds = billAndRefvoucherIds.values().stream()
                .filter(Objects::nonNull)
                .flatMap(entry -> entry.values().stream())
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Map<String, Set<Long>> mainBills = AefUtil.getMainBills(needArchiveIds);
        //linkUpBillInfos key:单据类型 value:关联单据信息
        for (Map.Entry<String, List<BillInfo>> linkUpBillInfo : linkUpBillInfos.entrySet()) {
            //某一业务单据类型
            //某一业务单据类型编码
            String billType = linkUpBillInfo.getKey();
            //某一业务单据主键字段
            String idField = ArchiveUtil.getFieldName(billType, "id");
            String periodField = ArchiveUtil.getFieldName(billType, "period");
            DynamicObjectCollection fileds = ArchiveUtil.getXmlfileds(billType);

            // Display names are fetched from entity metadata once per bill type and reused for the
            // billtype child of each bill of that type.
            if (!billTypeAndNameMap.containsKey(billType)) {
                //某一业务单据类型名称
                String billTypeName = EntityMetadataCache.getDataEntityType(billType).getDisplayName().toString();
                billTypeAndNameMap.put(billType, billTypeName);
            }
            List<BillInfo> list = linkUpBillInfo.getValue();
            Set<Long> billIds = list.stream().map(billInfo -> (Long) billInfo.getBillId()).collect(Collectors.toSet());
            // Filed-entry ids are fetched once per type for all of its bills. The mapping to
            // billIds assumes each BillInfo id is a Long.
            Set<Long> fillingIds = SingleArchiveUtil.getFilingIds(billType, billIds);
            //遍历某一业务单据下的所有单据信息
            for (BillInfo dataRow : list) {
                i++;
                // The counter advances before the skip, so excluded bills leave gaps: if the
                // second of three bills is in errRefBills, the ids written are 1 and 3. The
                // counter also keeps running across bill types instead of restarting.
                if (errRefBills != null && errRefBills.get(billType) != null && errRefBills.get(billType).size() > 0 &&
                        errRefBills.get(billType).contains(dataRow.getBillId())) {
                    continue;
                }
                Element data = JDomB9Utils.addChildAndName(datalist, "data");
                JDomB9Utils.addChildAndName(data, "id", i + "");
                if ("er_tripreimbursebill".equals(billType) || "er_dailyreimbursebill".equals(billType) ||
                        "ap_finapbill".equals(billType) || "er_publicreimbursebill".equals(billType) ||
                        "ap_invoice".equals(billType) || "sim_original_bill".equals(billType) || "ar_finarbill".equals(billType) || sysList.contains(billType)) {
                    if ("A".equals(imageMap.get("enable"))) {
                        JDomB9Utils.addChildAndName(data, "isFPYBill", "true");
                    } else {
                        JDomB9Utils.addChildAndName(data, "isFPYBill", "false");
                    }
                }
                if ("sim_original_bill".equals(billType) || "ar_finarbill".equals(billType)) {
                    JDomB9Utils.addChildAndName(data, "isFPYSIM", "true");
                }
                // As in createCommonBillXml, ap_finapbill bills take the ap_invoice prefix in
                // their identifier.
                if ("ap_finapbill".equals(billType)) {
                    JDomB9Utils.addChildAndName(data, "billid", "ap_invoice" + "_" + dataRow.getBillId().toString());
                } else {
                    JDomB9Utils.addChildAndName(data, "billid", billType + "_" + dataRow.getBillId().toString());
                }
                // Configured fields are written in configuration order, with values taken from the
                // bill's field map. The id and period fields are skipped because the period is
                // written below from the shared argument. A missing value is passed to
                // addChildAndName as null.
                if (fileds.size() > 0) {
                    Map<String, String> fieldMap = dataRow.getFieldMap();
                    for (DynamicObject filed : fileds) {
                        // 去除原始单据的期初单据id元数据信息、期间元数据信息
                        if (!filed.getString("xmlfiled").equals(idField) && !filed.getString("xmlfiled").equals(periodField)) {
                            JDomB9Utils.addChildAndName(data, filed.getString("xmlfiled"), fieldMap.get(filed.getString("xmlfiled")));
                        }
                    }
                    // A fixed-asset card bill still gets a billcode, taken from its bill number,
                    // when the configuration does not include that field.
                    if ("fa_card_fin".equals(billType) && fileds.stream().noneMatch(filed -> "billcode".equals(filed.getString("xmlfiled")))) {
                        JDomB9Utils.addChildAndName(data, "billcode", dataRow.getBillNo());
                    }
                } else {
                    // Without configured fields a default set is written. The organisation number
                    // and name come from the bill when present, otherwise from the account book
                    // arguments.
                    JDomB9Utils.addChildAndName(data, "billcode", dataRow.getBillNo());
                    JDomB9Utils.addChildAndName(data, "voucherorgnumber", dataRow.getFieldMap().getOrDefault("voucherorgnumber", accountBookNo));
                    JDomB9Utils.addChildAndName(data, "voucherorgname", dataRow.getFieldMap().getOrDefault("voucherorgname", accountBookName));
                }
                JDomB9Utils.addChildAndName(data, "billtype", billTypeAndNameMap.get(billType));
                // Every bill gets the same period: the shared argument reformatted by
                // dealPeriodNumber, whatever period the bill itself has.
                JDomB9Utils.addChildAndName(data, "period", dealPeriodNumber(period));
                // 暂存单是否存在分录
                Long billId = Long.valueOf(dataRow.getBillId().toString());
                boolean existEntity = fillingIds.contains(billId);
                JDomB9Utils.addChildAndName(data, "existEntity", String.valueOf(existEntity));

                // 主账单
                boolean ismainbill = mainBills.containsKey(billType) && mainBills.get(billType).contains(billId);
                JDomB9Utils.addChildAndName(data, "ismainbill", String.valueOf(ismainbill));
                Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
                // 关联凭证
                if (billAndRefvoucherIds.get(billType) != null) {
                    Set<Long> ids = billAndRefvoucherIds.get(billType).get(billId);
                    if (ids != null && !ids.isEmpty()) {
                        JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", ids, voucherInfoMap);
                    }
                }
                Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
                Element file = JDomB9Utils.addChildAndName(filelist, "file");
                // These PDF names are built here instead of being looked up. The stored name is
                // billType_billId.pdf. The source name joins, with underscores, the bill id, the
                // name LogicUtils.getBillName gives for the type, the organisation number (or
                // account book number) and the bill number. For example: t_7.pdf and 7_N_O_B.pdf.
                String name = billType + "_" + dataRow.getBillId().toString() + ".pdf";
                String srcName = dataRow.getBillId().toString() + "_" + LogicUtils.getBillName(billType) + "_" + dataRow.getFieldMap().getOrDefault("voucherorgnumber", accountBookNo) + "_" + dataRow.getBillNo() + ".pdf";
                JDomB9Utils.addChildAndName(file, "name", name);
                JDomB9Utils.addChildAndName(file, "srcname", srcName);
                // Attachments are keyed by bill id and named billId_attachId.extension, as
                // elsewhere. A null or empty map adds none.
                if (refAttachMap != null && refAttachMap.size() > 0) {
                    //关联单据附件
                    List<Attach> attaches = refAttachMap.get(billId);
                    if (attaches != null) {
                        for (Attach attachfile : attaches) {
                            Element attach = filelist.addElement("file");
                            JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getId() + "." + attachfile.getExtName());
                            JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
                        }
                    }
                }
                // Image data is keyed by bill type and then bill id. imageMap must be non-null
                // here, unlike in createElecreceiptXml, which checks it.
                Map<String, Map<Long, List<String>>> numbermap = (Map) imageMap.get("numbermap");
                if (numbermap != null && numbermap.size() > 0 && numbermap.get(billType) != null && numbermap.get(billType).get(billId) != null &&
                        numbermap.get(billType).get(billId).size() > 0) {
                    Element imagesys = JDomB9Utils.addChildAndName(data, "imagesys");
                    JDomB9Utils.addChildAndName(imagesys, "imagesystype", imageMap.get("imagesystype") == null ? "null" : (String) imageMap.get("imagesystype"));
                    JDomB9Utils.addChildAndName(imagesys, "imagesysip", imageMap.get("imagesysip") == null ? "null" : (String) imageMap.get("imagesysip"));
                    JDomB9Utils.addChildAndName(imagesys, "imagesysport", imageMap.get("imagesysport") == null ? "null" : (String) imageMap.get("imagesysport"));
                    Element imagelist = JDomB9Utils.addChildAndName(data, "image-list");
                    List<String> imagenumbers = numbermap.get(billType).get(billId);
                    for (String imagenumber : imagenumbers) {
                        Element image = JDomB9Utils.addChildAndName(imagelist, "image");
                        JDomB9Utils.addChildAndName(image, "imagenumber", imagenumber);
                    }
                }
                Map<String, Object> billMoreData = billMoreDataMap == null ? null : billMoreDataMap.get(billId);
                // 存储单据附加数据
                JDomB9Utils.addChildAndNameForBillMoreData(data, billMoreData);
            }
        }
        return toBase64Str(document);
    }

    /**
     * Cash-report manifest with doctype voucher. The data elements are built by
     * JDomB9Utils.addDataMultFiles from the prepared maps, with its flag set to true.
     */
    public static String createCasRptXml(String desc, List<Map<String, String>> xmlList, String flag) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "voucher");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", desc);
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        JDomB9Utils.addDataMultFiles(datalist, xmlList, Boolean.valueOf(true));
        return toBase64Str(document);
    }

    /**
     * Builds an asset-card-list manifest with one data element per prepared map, numbered from 1.
     * Each map supplies billid, period, organisation and subject fields, plus two JSON arrays,
     * file and filesrc, that list stored and source names side by side.
     */
    public static String createFaRptCardRptXml(String desc, List<Map<String, String>> xmlList, String flag) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");

        Element header = JDomB9Utils.addChildAndName(docinfo, "header");


        JDomB9Utils.addChildAndName(header, "doctype", "assetscardList");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", desc);

        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        int i = 0;
        for (Map<String, String> map : xmlList) {
            i++;
            Element data = JDomB9Utils.addChildAndName(datalist, "data");
            JDomB9Utils.addChildAndName(data, "id", i + "");

            JDomB9Utils.addChildAndName(data, "billid", map.get("billid"));
            JDomB9Utils.addChildAndName(data, "period", map.get("period"));
            JDomB9Utils.addChildAndName(data, "voucherorgnumber", map.get("voucherorgnumber"));
            JDomB9Utils.addChildAndName(data, "voucherorgname", map.get("voucherorgname"));
            // Currency is always the localized all-currencies label, not a value from the map.
            JDomB9Utils.addChildAndName(data, "currency", ResManager.loadKDString("所有币别", "JDomB9Utils_1", "fi-aef-common", new Object[0]));
            // depreuse is optional and is omitted when absent or empty, whereas the other fields
            // are written even when null.
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(map.get("depreuse"))) {
                JDomB9Utils.addChildAndName(data, "depreuse", map.get("depreuse"));
            }
            JDomB9Utils.addChildAndName(data, "subjno", map.get("subjno"));
            JDomB9Utils.addChildAndName(data, "subj", map.get("subj"));

            Element filelist = JDomB9Utils.addChildAndName(data, "file-list");

            // The two arrays are paired by index, so filesrc must have at least as many entries as
            // file. For example, file ["a.pdf","b.pdf"] with filesrc ["A","B"] yields files
            // a.pdf/A and b.pdf/B. A missing file array fails on size().
            List<String> fileNames = SerializationUtils.fromJsonString(map.get("file"), List.class);
            List<String> fileSrcNames = SerializationUtils.fromJsonString(map.get("filesrc"), List.class);
            for (int j = 0; j < fileNames.size(); j++) {
                Element file = JDomB9Utils.addChildAndName(filelist, "file");
                JDomB9Utils.addChildAndName(file, "name", fileNames.get(j));
                JDomB9Utils.addChildAndName(file, "srcname", fileSrcNames.get(j));
            }
        }
        return toBase64Str(document);
    }

    /**
     * General-ledger manifest with doctype ledger. The data is built by addDataMultFiles with its
     * flag set to false.
     */
    public static String createGeneralledgerXml(String desc, List<Map<String, String>> xmlList, String flag) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "ledger");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", desc);
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        JDomB9Utils.addDataMultFiles(datalist, xmlList, Boolean.valueOf(false));
        return toBase64Str(document);
    }

    /**
     * Detail-ledger manifest built with JDomB9Utils.addData instead of addDataMultFiles, with the
     * flag set to true.
     */
    public static String createSubledgerXml(String desc, List<Map<String, String>> xmlInfos, String flag) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "detailb");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", desc);
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        JDomB9Utils.addData(datalist, xmlInfos, Boolean.valueOf(true));
        return toBase64Str(document);
    }

    /**
     * The isSub flag picks doctype detailb or ledger and is passed on to addDataMultFiles. So true
     * matches the detail-ledger header and false the general-ledger header.
     */
    public static String createSubledgerXml(String desc, List<Map<String, String>> xmlInfos, String flag, boolean isSub) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", isSub ? "detailb" : "ledger");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", desc);
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        JDomB9Utils.addDataMultFiles(datalist, xmlInfos, Boolean.valueOf(isSub));
        return toBase64Str(document);
    }

    /**
     * 电子回单xml
     */
    public static String createElecreceiptXml(Map<Long, DynamicObject> receiptDys, Map<String, Set<Long>> refBilltypeAndIds, Map<String, Map<Long, Set<Long>>> receiptIdMap, Map<String, Object> imageMap, Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds, String flag, Map<Long, String> recIdUrlMap) {
        // Delegates with an empty voucher-info map, which is passed on to the reference-bill
        // writer for each receipt.
        return createElecreceiptXml(receiptDys, refBilltypeAndIds, receiptIdMap, imageMap, billAndRefvoucherIds, flag, recIdUrlMap, new HashMap());
    }

    public static String createElecreceiptXml(Map<Long, DynamicObject> receiptDys, Map<String, Set<Long>> refBilltypeAndIds, Map<String, Map<Long, Set<Long>>> receiptIdMap, Map<String, Object> imageMap, Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds, String flag, Map<Long, String> recIdUrlMap, Map<Long, BillInfo> voucherInfoMap) {
        // Delegates with an empty JSON invoice map keyed by trade number, so no receivexbrl-list
        // is written.
        return createElecreceiptXml(receiptDys, refBilltypeAndIds, receiptIdMap, imageMap, billAndRefvoucherIds, flag, recIdUrlMap, voucherInfoMap, new HashMap<>());

    }

    /**
     * Builds a bankReturn manifest for electronic bank receipts. It walks bill types, then bills,
     * then the receipts linked to each bill through receiptIdMap, writing one data element per
     * receipt; a bill with no receipts contributes nothing. Each element holds the receipt fields,
     * linked vouchers, the parent bill's images, the receipt file and the xbrl links matched by
     * trade number. There is no id counter.
     */
    public static String createElecreceiptXml(Map<Long, DynamicObject> receiptDys, Map<String, Set<Long>> refBilltypeAndIds, Map<String, Map<Long, Set<Long>>> receiptIdMap, Map<String, Object> imageMap, Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds, String flag, Map<Long, String> recIdUrlMap, Map<Long, BillInfo> voucherInfoMap, Map<String, List<JSONObject>> invoiceJsonMap) {
        Map<String, String> billTypeAndNameMap = new HashMap<String, String>();
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "bankReturn");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", ResManager.loadKDString("CAS电子回单", "FPYXmlUtils_0", "fi-aef-common", new Object[0]));
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        for (Map.Entry<String, Set<Long>> billReceipt : refBilltypeAndIds.entrySet()) {
            String billType = billReceipt.getKey();
            if (!billTypeAndNameMap.containsKey(billType)) {
                String billTypeName = EntityMetadataCache.getDataEntityType(billType).getDisplayName().toString();
                billTypeAndNameMap.put(billType, billTypeName);
            }
            Set<Long> billIds = billReceipt.getValue();
            for (Long billId : billIds) {
                // The empty default covers bill types absent from receiptIdMap. A known type
                // without this bill returns null, which the next check also treats as having no
                // receipts.
                Set<Long> receiptIds = new HashSet<>();
                if (receiptIdMap.containsKey(billType)) {
                    receiptIds = receiptIdMap.get(billType).get(billId);
                }
                if (receiptIds != null && receiptIds.size() > 0) {
                    for (Long receiptId : receiptIds) {
                        Element data = JDomB9Utils.addChildAndName(datalist, "data");
                        DynamicObject dyo = receiptDys.get(receiptId);
                        // When the receipt object is missing, the data element still gets
                        // references, images and files, but no receipt fields.
                        if (dyo != null) {
                            // Configured fields for bei_elecreceipt are reloaded through
                            // ArchiveUtil for every receipt and take precedence. The fixed field
                            // set is written only when none are configured.
                            DynamicObjectCollection filedDynObjColl = ArchiveUtil.getXmlfileds("bei_elecreceipt");
                            if (filedDynObjColl.size() > 0) {
                                for (DynamicObject fieldDynObj : filedDynObjColl) {
                                    String fieldValue = ArchiveUtil.getFieldValue(dyo, fieldDynObj);
                                    JDomB9Utils.addChildAndName(data, fieldDynObj.getString("xmlfiled"), fieldValue);
                                }
                            } else {
                                // billid, tradeid and tradenumber are required in the fixed set,
                                // because toString is called on them directly. The other fields
                                // write the literal text null when missing, and ismainbill is
                                // always true.
                                JDomB9Utils.addChildAndName(data, "billid", dyo.get("billid").toString());
                                JDomB9Utils.addChildAndName(data, "tradeid", dyo.get("tradeid").toString());
                                JDomB9Utils.addChildAndName(data, "tradenumber", dyo.get("tradenumber").toString());
                                JDomB9Utils.addChildAndName(data, "payeeaccount", dyo.get("payeeaccount") == null ? "null" : dyo.get("payeeaccount").toString());
                                JDomB9Utils.addChildAndName(data, "payeename", dyo.get("payeename") == null ? "null" : dyo.get("payeename").toString());
                                JDomB9Utils.addChildAndName(data, "payeebank", dyo.get("payeebank") == null ? "null" : dyo.get("payeebank").toString());
                                JDomB9Utils.addChildAndName(data, "paymentaccount", dyo.get("paymentaccount") == null ? "null" : dyo.get("paymentaccount").toString());
                                JDomB9Utils.addChildAndName(data, "paymentname", dyo.get("paymentname") == null ? "null" : dyo.get("paymentname").toString());
                                JDomB9Utils.addChildAndName(data, "paymentbank", dyo.get("paymentbank") == null ? "null" : dyo.get("paymentbank").toString());
                                JDomB9Utils.addChildAndName(data, "tradedate", dyo.get("tradedate") == null ? "null" : dyo.get("tradedate").toString());
                                JDomB9Utils.addChildAndName(data, "currency", dyo.get("currency") == null ? "null" : dyo.get("currency").toString());
                                JDomB9Utils.addChildAndName(data, "amount", dyo.get("amount") == null ? "null" : dyo.get("amount").toString());
                                JDomB9Utils.addChildAndName(data, "postscript", dyo.get("postscript") == null ? "null" : dyo.get("postscript").toString());
                                JDomB9Utils.addChildAndName(data, "desc", dyo.get("desc") == null ? "null" : dyo.get("desc").toString());
                                JDomB9Utils.addChildAndName(data, "ismainbill", "true");
                            }
                        }
                        Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
                        // billAndRefvoucherIds must contain every bill type in refBilltypeAndIds,
                        // because get(billType) is dereferenced without a check. A bill with no
                        // voucher ids gets an empty refbill-list.
                        Set<Long> ids = billAndRefvoucherIds.get(billType).get(billId);
                        if (ids != null && !ids.isEmpty()) {
                            JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", ids, voucherInfoMap);
                        }
                        if (imageMap != null) {
                            // Images are looked up by the parent bill's id, so every receipt of
                            // one bill repeats the same image list.
                            Map<String, Map<Long, List<String>>> numbermap = (Map) imageMap.get("numbermap");
                            if (numbermap != null && numbermap.size() > 0 && numbermap.get(billType) != null && numbermap.get(billType).get(billId) != null &&
                                    numbermap.get(billType).get(billId).size() > 0) {
                                Element imagesys = JDomB9Utils.addChildAndName(data, "imagesys");
                                JDomB9Utils.addChildAndName(imagesys, "imagesystype", imageMap.get("imagesystype") == null ? "null" : (String) imageMap.get("imagesystype"));
                                JDomB9Utils.addChildAndName(imagesys, "imagesysip", imageMap.get("imagesysip") == null ? "null" : (String) imageMap.get("imagesysip"));
                                JDomB9Utils
                                        .addChildAndName(imagesys, "imagesysport", imageMap.get("imagesysport") == null ? "null" : (String) imageMap.get("imagesysport"));
                                Element imagelist = JDomB9Utils.addChildAndName(data, "image-list");
                                List<String> imagenumbers = numbermap.get(billType).get(billId);
                                for (String imagenumber : imagenumbers) {
                                    Element image = JDomB9Utils.addChildAndName(imagelist, "image");
                                    JDomB9Utils.addChildAndName(image, "imagenumber", imagenumber);
                                }
                            }
                        }

                        Element filelist = JDomB9Utils.addChildAndName(data, "file-list");

                        //电子回单url
                        if (recIdUrlMap != null && recIdUrlMap.size() > 0) {
                            Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");
                            JDomB9Utils.addChildAndName(urlFile, "name", ElecreceiptUtils.getFileName(recIdUrlMap.get(receiptId)));
                            JDomB9Utils.addChildAndName(urlFile, "srcname", ElecreceiptUtils.getFileName(recIdUrlMap.get(receiptId)));
                        }
                        // year is the first four characters of the current yyyy-MM date, which is
                        // the year the archive runs in, not the trade date.
                        JDomB9Utils.addChildAndName(data, "year", getTimeStr().substring(0, 4));
                        if (dyo != null) {
                            // The trade number links a receipt to its xbrl invoices, and a missing
                            // trade number becomes an empty string for the lookup. The
                            // receivexbrl-list element is written whenever the key exists, even if
                            // none of its invoices has receivexbrls.
                            String receiptno = dyo.get("tradenumber") == null ? "" : dyo.get("tradenumber").toString();
                            if (invoiceJsonMap != null && invoiceJsonMap.containsKey(receiptno)) {
                                List<JSONObject> invoiceJsons = invoiceJsonMap.get(receiptno);
                                Element receivexbrllist = JDomB9Utils.addChildAndName(data, "receivexbrl-list");
                                for (JSONObject invoiceJson : invoiceJsons) {
                                    JSONArray receivexbrls = invoiceJson.getJSONArray("receivexbrls");
                                    if (receivexbrls != null && receivexbrls.size() > 0) {
                                        for (int j = 0; j < receivexbrls.size(); j++) {
                                            JSONObject receivexbrlJson = receivexbrls.getJSONObject(j);
                                            Element receivexbrl = receivexbrllist.addElement("receivexbrl");
                                            JDomB9Utils.addChildAndName(receivexbrl, "receivexbrlurl", receivexbrlJson.getString("receivexbrlurl"));
                                            JDomB9Utils.addChildAndName(receivexbrl, "receivexbrlname", receivexbrlJson.getString("receivexbrlname"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return toBase64Str(document);
    }

    /**
     * Monthly-report manifest with one data element per entry of rptUrlMap. Each entry is keyed by
     * a report key whose third underscore-separated part is the report id. The organisation value
     * is split into number and name at underscores, the report type comes from rptGetNameMap, and
     * the period is built by bulidRptPeriod from the shared year and period names.
     */
    public static String createMRptXml(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap, Map<String, String> rptGetOrgMap, String flag, String bcmfyName, String bcmperiodName, Map<String, List<Attach>> attachMap) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "monthReport");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", ResManager.loadKDString("月度财务报告", "FPYXmlUtils_1", "fi-aef-common", new Object[0]));
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        for (Map.Entry<String, String> rptUrlEntry : rptUrlMap.entrySet()) {
            String rptAllUrlKey = rptUrlEntry.getKey();
            String allUrl = rptUrlEntry.getValue();
            Element data = JDomB9Utils.addChildAndName(datalist, "data");

            // The key needs at least three underscore-separated parts. For example, x_y_123_z
            // gives id rpt_123 and billid 123, while x_y throws an ArrayIndexOutOfBoundsException.
            JDomB9Utils.addChildAndName(data, "id", "rpt_" + rptAllUrlKey.split("_")[2]);
            JDomB9Utils.addChildAndName(data, "billid", rptAllUrlKey.split("_")[2]);
            // The organisation value is expected as number_name; for example, 01_HQ gives 01 and
            // HQ. A name containing an underscore keeps only its first piece, and a value with no
            // underscore fails on index 1. A missing value writes the literal null.
            JDomB9Utils.addChildAndName(data, "voucherorgnumber", rptGetOrgMap.get(rptAllUrlKey) == null ? "null" : rptGetOrgMap.get(rptAllUrlKey).split("_")[0]);
            JDomB9Utils.addChildAndName(data, "voucherorgname", rptGetOrgMap.get(rptAllUrlKey) == null ? "null" : rptGetOrgMap.get(rptAllUrlKey).split("_")[1]);
            JDomB9Utils.addChildAndName(data, "reporttype", rptGetNameMap.get(rptAllUrlKey) == null ? "null" : rptGetNameMap.get(rptAllUrlKey));
            JDomB9Utils.addChildAndName(data, "period", bulidRptPeriod(bcmfyName, bcmperiodName));

            Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
            //报表文件
            Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");
            // The report PDF is named after the full key, and attachment names are prefixed with
            // the key; for example, key K and file a.doc give K_a.doc.
            JDomB9Utils.addChildAndName(urlFile, "name", rptAllUrlKey + ".pdf");
            JDomB9Utils.addChildAndName(urlFile, "srcname", rptAllUrlKey + ".pdf");
            //附件
            List<Attach> attaches = attachMap.get(rptAllUrlKey);
            if (attaches != null) {
                for (Attach attachfile : attaches) {
                    Element attach = filelist.addElement("file");
                    JDomB9Utils.addChildAndName(attach, "name", rptAllUrlKey + "_" + attachfile.getFileName());
                    JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
                }
            }
        }
        return toBase64Str(document);
    }

    /**
     * Quarterly counterpart of createMRptXml. The output differs only in the description text; the
     * header doctype stays monthReport.
     */
    public static String createQRptXml(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap, Map<String, String> rptGetOrgMap, String flag, String bcmfyName, String bcmperiodName, Map<String, List<Attach>> attachMap) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "monthReport");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", ResManager.loadKDString("季度财务报告", "FPYXmlUtils_2", "fi-aef-common", new Object[0]));
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        for (Map.Entry<String, String> rptUrlEntry : rptUrlMap.entrySet()) {
            String rptAllUrlKey = rptUrlEntry.getKey();
            String allUrl = rptUrlEntry.getValue();

            Element data = JDomB9Utils.addChildAndName(datalist, "data");
            JDomB9Utils.addChildAndName(data, "id", "rpt_" + rptAllUrlKey.split("_")[2]);
            JDomB9Utils.addChildAndName(data, "billid", rptAllUrlKey.split("_")[2]);
            JDomB9Utils.addChildAndName(data, "voucherorgnumber", rptGetOrgMap.get(rptAllUrlKey) == null ? "null" : rptGetOrgMap.get(rptAllUrlKey).split("_")[0]);
            JDomB9Utils.addChildAndName(data, "voucherorgname", rptGetOrgMap.get(rptAllUrlKey) == null ? "null" : rptGetOrgMap.get(rptAllUrlKey).split("_")[1]);
            JDomB9Utils.addChildAndName(data, "reporttype", rptGetNameMap.get(rptAllUrlKey) == null ? "null" : rptGetNameMap.get(rptAllUrlKey));
            JDomB9Utils.addChildAndName(data, "period", bulidRptPeriod(bcmfyName, bcmperiodName));

            Element filelist = JDomB9Utils.addChildAndName(data, "file-list");

            Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");
            JDomB9Utils.addChildAndName(urlFile, "name", rptAllUrlKey + ".pdf");
            JDomB9Utils.addChildAndName(urlFile, "srcname", rptAllUrlKey + ".pdf");
            List<Attach> attaches = attachMap.get(rptAllUrlKey);
            if (attaches != null) {
                for (Attach attachfile : attaches) {
                    Element attach = filelist.addElement("file");
                    JDomB9Utils.addChildAndName(attach, "name", rptAllUrlKey + "_" + attachfile.getFileName());
                    JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
                }
            }
        }
        return toBase64Str(document);
    }

    /**
     * Annual counterpart of createMRptXml that also adds year and a fixed barcode 001 to each data
     * element; doctype stays monthReport.
     */
    public static String createARptXml(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap, Map<String, String> rptGetOrgMap, String flag, String bcmfyName, String bcmperiodName, Map<String, List<Attach>> attachMap) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "monthReport");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", ResManager.loadKDString("年度财务报告", "FPYXmlUtils_3", "fi-aef-common", new Object[0]));
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        for (Map.Entry<String, String> rptUrlEntry : rptUrlMap.entrySet()) {
            String rptAllUrlKey = rptUrlEntry.getKey();
            String allUrl = rptUrlEntry.getValue();
            Element data = JDomB9Utils.addChildAndName(datalist, "data");

            JDomB9Utils.addChildAndName(data, "id", "rpt_" + rptAllUrlKey.split("_")[2]);
            JDomB9Utils.addChildAndName(data, "billid", rptAllUrlKey.split("_")[2]);
            JDomB9Utils.addChildAndName(data, "voucherorgnumber", rptGetOrgMap.get(rptAllUrlKey) == null ? "null" : rptGetOrgMap.get(rptAllUrlKey).split("_")[0]);
            JDomB9Utils.addChildAndName(data, "voucherorgname", rptGetOrgMap.get(rptAllUrlKey) == null ? "null" : rptGetOrgMap.get(rptAllUrlKey).split("_")[1]);
            JDomB9Utils.addChildAndName(data, "reporttype", rptGetNameMap.get(rptAllUrlKey) == null ? "null" : rptGetNameMap.get(rptAllUrlKey));
            JDomB9Utils.addChildAndName(data, "period", bulidRptPeriod(bcmfyName, bcmperiodName));
            // year is the first four characters of bcmfyName, so the year name must be non-null
            // and at least four characters long, even though bulidRptPeriod tolerates empty input.
            JDomB9Utils.addChildAndName(data, "year", bcmfyName.substring(0, 4));
            JDomB9Utils.addChildAndName(data, "barcode", "001");
            Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
            //报表文件
            Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");
            JDomB9Utils.addChildAndName(urlFile, "name", rptAllUrlKey + ".pdf");
            JDomB9Utils.addChildAndName(urlFile, "srcname", rptAllUrlKey + ".pdf");
            List<Attach> attaches = attachMap.get(rptAllUrlKey);
            if (attaches != null) {
                for (Attach attachfile : attaches) {
                    Element attach = filelist.addElement("file");
                    JDomB9Utils.addChildAndName(attach, "name", rptAllUrlKey + "_" + attachfile.getFileName());
                    JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
                }
            }
        }
        return toBase64Str(document);
    }

    /**
     * Delegates with an empty main-file map, so every statement falls back to its single file name
     * from billFileNameMap.
     */
    public static String createElecXml(DataSet set, Map<Long, String> billFileNameMap, String billName, Map<Long, List<Attach>> attachMap, String billType, Map<Long, List<DynamicObject>> entryRows, String flag) {
        return createElecXml(set, billFileNameMap, new HashMap(), billName, attachMap, billType, entryRows, flag);
    }

    /**
     * Builds an elecstatement manifest from statement rows, one data element per row, with no id
     * counter. For each statement, getDecimalValue summarises its entry rows into debit and credit
     * totals, counts and a trade-type label, and the entries are then listed as jeline elements.
     * Files come from mainFileNameMap, otherwise from billFileNameMap, followed by attachments.
     */
    public static String createElecXml(DataSet set, Map<Long, String> billFileNameMap, Map<Long, List<String>> mainFileNameMap, String billName, Map<Long, List<Attach>> attachMap, String billType, Map<Long, List<DynamicObject>> entryRows, String flag) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "elecstatement");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", billName);

        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        for (Row row : set) {
            Long billId = row.getLong("id");
            // entryRows must hold a list for every row id, because getDecimalValue iterates it and
            // size() is called on it below. An empty list gives zero totals and counts.
            List<DynamicObject> entrys = entryRows.get(billId);
            Set<String> tradetypeSet = new HashSet<String>(2);
            BigDecimal[] amounts = {BigDecimal.ZERO, BigDecimal.ZERO};
            int[] nums = {0, 0};
            getDecimalValue(amounts, nums, entrys, tradetypeSet);
            BigDecimal debitBigDecimal = amounts[0];
            BigDecimal creditBigDecimal = amounts[1];
            int debitnum = nums[0];
            int creditnum = nums[1];
            // The label is the localized all label unless every entry has the same trade type: a
            // single type 0 gives the debit label and any other single value gives the credit
            // label. For example, types {0,1} give all, {0,0} gives debit, and no entries at all
            // gives all.
            String tradetypeString = ResManager.loadKDString("全部", "FPYXmlUtils_4", "fi-aef-common", new Object[0]);
            if (tradetypeSet.size() == 1) {
                if ("0".equals(tradetypeSet.iterator().next())) {
                    tradetypeString = ResManager.loadKDString("借", "FPYXmlUtils_5", "fi-aef-common", new Object[0]);
                } else {
                    tradetypeString = ResManager.loadKDString("贷", "FPYXmlUtils_6", "fi-aef-common", new Object[0]);
                }
            }

            Element data = JDomB9Utils.addChildAndName(datalist, "data");
            JDomB9Utils.addChildAndName(data, "billid", row.getString("id"));
            // The period date is written twice, as accountdate and as period, both through
            // DateUtil.getShortStr.
            JDomB9Utils.addChildAndName(data, "accountdate", DateUtil.getShortStr(row.getDate("period")));
            JDomB9Utils.addChildAndName(data, "tradetype", tradetypeString);
            JDomB9Utils.addChildAndName(data, "period", DateUtil.getShortStr(row.getDate("period")));
            JDomB9Utils.addChildAndName(data, "accountname", row.getString("accountname"));
            JDomB9Utils.addChildAndName(data, "accountno", row.getString("accountno"));
            JDomB9Utils.addChildAndName(data, "currency", row.getString("currency"));
            JDomB9Utils.addChildAndName(data, "debitamount", debitBigDecimal.toString());
            JDomB9Utils.addChildAndName(data, "creditamount", creditBigDecimal.toString());
            JDomB9Utils.addChildAndName(data, "debitnum", debitnum + "");
            JDomB9Utils.addChildAndName(data, "creditnum", creditnum + "");
            Element jlinelist = JDomB9Utils.addChildAndName(data, "jeline-list");
            if (entrys.size() > 0) {
                for (DynamicObject dyn : entrys) {
                    Element jline = jlinelist.addElement("jeline");
                    JDomB9Utils.addChildAndName(jline, "accounttime", dyn.getString("accounttime") == null ? "" : dyn.getString("accounttime"));
                    // The variable is reused for each line's own trade type; the statement-level
                    // label was already written above.
                    tradetypeString = dyn.getString("tradetype");
                    JDomB9Utils.addChildAndName(jline, "tradetype", tradetypeString == null ? "" : tradetypeString);
                    // Trade type 0 takes the debit amount and any other type takes the credit
                    // amount, with a missing amount written as 0. For example, type 0 with debit
                    // 100 gives 100, and type 1 with no credit gives 0.
                    JDomB9Utils.addChildAndName(jline, "amount", "0".equals(tradetypeString) ? dyn.getString("debitamount") == null ? "0" : dyn.getString("debitamount") : dyn.getString("creditamount") == null ? "0" : dyn.getString("creditamount"));
                    JDomB9Utils.addChildAndName(jline, "accountbalance", dyn.getString("accountbalance") == null ? "0" : dyn.getString("accountbalance"));
                    JDomB9Utils.addChildAndName(jline, "oppositeaccount", dyn.getString("oppositeaccount") == null ? "" : dyn.getString("oppositeaccount"));
                    JDomB9Utils.addChildAndName(jline, "oppositename", dyn.getString("oppositename") == null ? "" : dyn.getString("oppositename"));
                    JDomB9Utils.addChildAndName(jline, "abstract", dyn.getString("abstract") == null ? "" : dyn.getString("abstract"));
                    JDomB9Utils.addChildAndName(jline, "voucherNum", dyn.getString("voucherNum") == null ? "" : dyn.getString("voucherNum"));
                    JDomB9Utils.addChildAndName(jline, "tradeid", dyn.getString("tradeid") == null ? "" : dyn.getString("tradeid"));
                }
            }

            Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
            // A non-empty main-file list replaces the single name entirely. Otherwise one file is
            // written, with its name taken from billFileNameMap or left empty, used as both stored
            // and source name.
            List<String> names = mainFileNameMap.get(billId);
            if (names != null && names.size() > 0) {
                for (String name : names) {
                    Element file = JDomB9Utils.addChildAndName(filelist, "file");
                    JDomB9Utils.addChildAndName(file, "name", name == null ? "" : name);
                    JDomB9Utils.addChildAndName(file, "srcname", name == null ? "" : name);
                }
            } else {
                Element file = JDomB9Utils.addChildAndName(filelist, "file");
                String name = billFileNameMap.get(billId);
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(name)) {
                    name = "";
                }
                JDomB9Utils.addChildAndName(file, "name", name);
                JDomB9Utils.addChildAndName(file, "srcname", name);
            }

            List<Attach> attaches = attachMap.get(billId);
            if (attaches != null) {
                for (Attach attachfile : attaches) {
                    Element attach = filelist.addElement("file");
                    JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getId() + "." + attachfile.getExtName());
                    JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
                }
            }
        }
        return toBase64Str(document);
    }

    /**
     * 汇总分录借贷金额及笔数
     *
     * @param amounts 依次为借方金额、贷方金额
     * @param nums    依次为借方笔数、贷方笔数
     */
    private static void getDecimalValue(BigDecimal[] amounts, int[] nums, List<DynamicObject> entrys, Set<String> tradetypeSet) {
        // Results come back through the passed arrays and set. Trade type 0 counts as debit in
        // nums[0]; every other type, null included, counts in nums[1]. Both amount columns are
        // summed for every entry regardless of type, and null amounts count as zero. For example,
        // (0, debit 100) and (1, credit 30) give amounts [100, 30], nums [1, 1] and types {0, 1}.
        for (DynamicObject dynamicObject : entrys) {
            tradetypeSet.add(dynamicObject.getString("tradetype"));
            if ("0".equals(dynamicObject.getString("tradetype"))) {
                nums[0]++;
            } else {
                nums[1]++;
            }
            amounts[0] = amounts[0].add(dynamicObject.getBigDecimal("debitamount") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("debitamount"));
            amounts[1] = amounts[1].add(dynamicObject.getBigDecimal("creditamount") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("creditamount"));
        }
    }

    /**
     * 构造报表期间
     */
    public static String bulidRptPeriod(String bcmfyName, String bcmperiodName) {
        // Returns an empty string unless both names are non-empty. Each name loses its last
        // character, and a two-character period name is zero-padded. For example, year 1234X with
        // period 5X gives 1234-05, and with period 12X gives 1234-12. A one-character period name
        // leaves nothing after the hyphen.
        String period = "";
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(bcmfyName) && !kd.bos.dataentity.utils.StringUtils.isEmpty(bcmperiodName)) {
            String periodString = "";
            if (bcmperiodName.length() == 2) {
                periodString = "0" + bcmperiodName.substring(0, bcmperiodName.length() - 1);
            } else {
                periodString = bcmperiodName.substring(0, bcmperiodName.length() - 1);
            }
            period = bcmfyName.substring(0, bcmfyName.length() - 1) + "-" + periodString;
        }
        return period;
    }

    /**
     * 期间编号格式转换
     */
    public static String dealPeriodNumber(String periodNumber) {
        // Only six-character values are reformatted, as 123456 to 1234-56. Null, empty and other
        // lengths are returned unchanged.
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(periodNumber) && periodNumber.length() == 6) {
            periodNumber = periodNumber.substring(0, 4) + "-" + periodNumber.substring(4, 6);
        }
        return periodNumber;
    }

    /**
     * 构造附件 和 合并联查附件的 file节点
     */
    public static void addFiles(Element filelist, String fileNodeName, List<Attach> attaches, String voucherId, String fileName) {
        //凭证主附件
        Element mainfile = filelist.addElement(fileNodeName);
        // The given file name serves as both the stored and the source name of the main file.
        // Attachments are named voucherId_fileName, with their file name as source. With no
        // attachments, only the main file is written.
        JDomB9Utils.addChildAndName(mainfile, "name", fileName);
        JDomB9Utils.addChildAndName(mainfile, "srcname", fileName);
        //凭证附件
        if (attaches == null || attaches.isEmpty()) {
            return;
        }
        for (Attach attachfile : attaches) {
            String name = attachfile.getFileName();
            Element file = filelist.addElement(fileNodeName);
            JDomB9Utils.addChildAndName(file, "name", voucherId + "_" + name);
            JDomB9Utils.addChildAndName(file, "srcname", name);
        }
    }

    /**
     * Main file names come from the two-step voucherFileMap lookup: id to stored name, then stored
     * name to source name, and both entries must exist. Attachments are named
     * voucherId_attachId.extension, e.g. 42_3.pdf.
     */
    public static void addFiles(Element filelist, String fileNodeName, List<Attach> attaches, Long voucherId, Map<Object, FileDesc> voucherFileMap) {
        //凭证主附件
        Element mainfile = filelist.addElement(fileNodeName);
        String fileName = voucherFileMap.get(voucherId).getName();
        String fileSrcName = voucherFileMap.get(fileName).getName();
        JDomB9Utils.addChildAndName(mainfile, "name", fileName);
        JDomB9Utils.addChildAndName(mainfile, "srcname", fileSrcName);
        //凭证附件
        if (attaches == null || attaches.isEmpty()) {
            return;
        }
        for (Attach attachfile : attaches) {
            String name = attachfile.getFileName();
            Element file = filelist.addElement(fileNodeName);
            JDomB9Utils.addChildAndName(file, "name", voucherId + "_" + attachfile.getId() + "." + attachfile.getExtName());
            JDomB9Utils.addChildAndName(file, "srcname", name);
        }
    }

    /**
     * The creator written in every header is a localized resource string, not a user name.
     */
    private static String getSysName() {
        return ResManager.loadKDString("苍穹", "FPYXmlUtils_7", "fi-aef-common", new Object[0]);
    }

    /**
     * A new SimpleDateFormat is created per call because that class is not thread-safe. Both time
     * helpers format the current time in the JVM's default time zone.
     */
    private static String getTimeStr() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
        return simpleDateFormat.format(date);
    }

    /**
     * Header timestamp on a 24-hour clock, precise to the second.
     */
    private static String getLongTimeStr() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(date);
    }

    /**
     * Serialises the document into memory with a dom4j XMLWriter and returns the bytes as standard
     * Base64 text. A write failure is rethrown as a KDBizException with a localized message.
     * Failures to close either stream in the finally block are only logged, so they never replace
     * the returned result or the exception already being thrown.
     */
    private static String toBase64Str(Document document) {
        ByteArrayOutputStream byteOut = null;
        XMLWriter xmlWriter = null;
        try {
            byteOut = new ByteArrayOutputStream();
            xmlWriter = new XMLWriter(byteOut);
            xmlWriter.write(document);
            return Base64.getEncoder().encodeToString(byteOut.toByteArray());
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("Documen转化为byte[]失败。", "CreateXmlUtil_1", "fi-aef-common", new Object[0]));
        } finally {
            if (byteOut != null) {
                try {
                    byteOut.close();
                } catch (IOException e) {
                    LogUtil.printLog(logger, ResManager.loadKDString("关闭流失败", "FPYXmlUtils_8", "fi-aef-common", new Object[0]));
                }
            }
            if (xmlWriter != null) {
                try {
                    xmlWriter.close();
                } catch (IOException e) {
                    LogUtil.printLog(logger, ResManager.loadKDString("关闭流失败", "FPYXmlUtils_8", "fi-aef-common", new Object[0]));
                }
            }
        }
    }

    /**
     * Delegates with an empty extra-data map.
     */
    public static String createFacardfinXml(ArchiveContext context, List<Bill> list, String desc,
                                            Map<Object, FileDesc> billFileMap, Map<Object, List<Attach>> attachMap,
                                            String flag, Set<Object> errIds) {
        return createFacardfinXml(context, list, desc, billFileMap, attachMap, flag, errIds, new HashMap());
    }

    /**
     * Builds an assetscard manifest, with the rows written by addFaChildAndName. Unlike the other
     * builders, its header writes desc before rearchflag.
     */
    public static String createFacardfinXml(ArchiveContext context, List<Bill> list, String desc,
                                            Map<Object, FileDesc> billFileMap, Map<Object, List<Attach>> attachMap,
                                            String flag, Set<Object> errIds, Map<Long, Map<String, Object>> billMoreDataMap) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "assetscard");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "desc", desc);
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        addFaChildAndName(datalist, list, billFileMap, attachMap, errIds, billMoreDataMap);
        return toBase64Str(document);
    }

    /**
     * Writes one data element per asset card bill. Bills in errIds are skipped, but the counter
     * advances first, so ids keep gaps as in createVoucherRefBillXml. Every field-map entry is
     * written through toString, so values must be non-null. billFileMap needs both the id entry
     * and the name entry, while attachMap may be null.
     */
    private static void addFaChildAndName(Element datalist, List<Bill> list, Map<Object, FileDesc> billFileMap,
                                          Map<Object, List<Attach>> attachMap, Set<Object> errIds,
                                          Map<Long, Map<String, Object>> billMoreDataMap) {
        int i = 0;
        for (Bill bill : list) {
            i++;
            Object billId = bill.getBillId();
            if (errIds != null && errIds.size() > 0 && errIds.contains(billId)) {
                continue;
            }
            Element data = JDomB9Utils.addChildAndName(datalist, "data");
            JDomB9Utils.addChildAndName(data, "id", i + "");

            Map<String, Object> field2ValueMap = bill.getField2ValueMap();
            field2ValueMap.forEach((k, v) -> JDomB9Utils.addChildAndName(data, k, v.toString()));

            //PDF文件
            Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
            Element file = JDomB9Utils.addChildAndName(filelist, "file");
            String fileName = billFileMap.get(billId).getName();
            String fileSrcName = billFileMap.get(fileName).getName();
            JDomB9Utils.addChildAndName(file, "name", fileName);
            JDomB9Utils.addChildAndName(file, "srcname", fileSrcName);

            List<Attach> attaches = null;
            if (attachMap != null) {
                attaches = attachMap.get(billId);
            }
            if (attaches != null) {
                for (Attach attachfile : attaches) {
                    Element attach = filelist.addElement("file");
                    JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getId() + "." + attachfile.getExtName());
                    JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
                }
            }

            Map<String, Object> billMoreData = billMoreDataMap == null ? null : billMoreDataMap.get(billId);
            // 存储单据附加数据
            JDomB9Utils.addChildAndNameForBillMoreData(data, billMoreData);
        }
    }

}
