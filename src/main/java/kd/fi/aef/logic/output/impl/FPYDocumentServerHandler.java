/*
 * Turns one archive batch into a Base64 XML description and uploads, announces or withdraws it at
 * remote endpoints. initServer loads the upload, notice and delete addresses into instance fields,
 * so it must run before uploadFile, sendNotice or reverse. generateDescriptFile picks a builder by
 * DescriptType. Each builder reads prepared data from ContextData, gets the XML from FPYXmlUtils
 * or CreateXmlUtil, and fills the FileUploadItem already held by that data: content, batch code,
 * file name, business type, MD5 of the decoded bytes, and a billidsMap from paired IDs to display
 * names. Any XML failure is logged and rethrown as KDBizException with the stack trace text.
 */
package kd.fi.aef.logic.output.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.BusinessTypeUtils;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FpyOperateUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.entity.BillInfo;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logic.ContextData;
import kd.fi.aef.logic.common.FPYUtils;
import kd.fi.aef.logic.common.FPYXmlUtils;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.datainput.DataProviderFactory;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.output.Result;
import kd.fi.aef.logic.output.model.CommonBillOutputData;
import kd.fi.aef.logic.output.model.FinRptOutputData;
import kd.fi.aef.logic.output.model.ReportFormOutputData;

/**
 * 归档服务，用于将归档状态且满足条件的单据生成相应类型的xml文档，再调用服务接口上传到服务端
 */
public class FPYDocumentServerHandler implements IDocumentServerHandler {

    private static final Log logger = LogFactory.getLog(FPYDocumentServerHandler.class);

    /**
     * 上传地址
     */
    String uploadUrl = "";

    /**
     * 归档通知地址
     */
    String noticeUrl = "";

    /**
     * 撤销地址
     */
    String deleteUrl = "";

    /**
     * Tagged onto items by reverse and sendNotice. uploadFile does not set it, so uploaded items
     * keep whatever data source they already had.
     */
    private static final String DATASOURCE = "cangqiong";

    @Override
    public void initServer() {
        // The tuple's three items are assigned in a fixed order: item1 to upload, item2 to notice,
        // item3 to delete. Swapping them would send each request to the wrong endpoint.
        ThreeTuple<String, String, String> urls = FPYUtils.initialURL3();
        this.uploadUrl = urls.item1;
        this.noticeUrl = urls.item2;
        this.deleteUrl = urls.item3;
    }

    @Override
    public boolean isXbrlPoint(ArchiveContext context) {
        // Passes the context's flag through unchanged; this handler adds no logic of its own.
        return context.getIsxbrlpilot();
    }

    @Override
    public Result reverse(FileUploadItem uploadData) {
        // Mutates the caller's item, overwriting any archivist already set with the current
        // request user's name before the delete call.
        uploadData.setArchivist(RequestContext.get().getUserName());
        uploadData.setDataSource(DATASOURCE);
        // deleteUrl stays at its initial value until initServer has run, so calling this first
        // sends the request with no configured address.
        return FPYUtils.reverse(deleteUrl, uploadData);
    }

    /**
     * 发送通知
     *
     * @param uploadData 归档信息
     * @return 调用结果
     */
    @Override
    public Result sendNotice(FileUploadItem uploadData) {
        // Same stamping as reverse: the current user becomes the archivist and the fixed data
        // source is set before the notice goes to noticeUrl.
        uploadData.setArchivist(RequestContext.get().getUserName());
        uploadData.setDataSource(DATASOURCE);
        return FPYUtils.noticeArchive(noticeUrl, uploadData);
    }

    /**
     * 上传文件到云文档
     *
     * @param uploadData 归档信息
     * @return 调用结果
     */
    @Override
    public Result uploadFile(FileUploadItem uploadData) {
        // Sends the item exactly as the builders left it. No archivist or data source is added
        // here, unlike reverse and sendNotice.
        return FPYUtils.upload(uploadUrl, uploadData);
    }

    /**
     * 生成归档xml文件
     *
     * @param context      归档信息
     * @param data         附加数据
     * @param descriptType 归档业务类型
     * @return
     */
    @Override
    public FileUploadItem generateDescriptFile(ArchiveContext context, ContextData data, DescriptType descriptType) {
        // Each case hands off to one builder. Both cash and bank journal reports share
        // generateCasRptXMLFile. Any type not listed returns null, so callers must check for null
        // before uploading.
        switch (descriptType) {
            case COMMON_BILL:
                return generateCommonBillXMLFile(context, data);
            case VOUCHER:
                return generateVoucherXMLFile(context, data);
            case VOUCHER_REF:
                // 凭证关联附件归档
                return generateVoucherRefXMLFile(context, data);
            case RECEIPT_TYPE:
                return generateReceiptXMLFile(context, data);
            case FA_CARD:
                return generateFacardXMLFile(context, data);
            case GENERAL_LEDGER:
                return generateGeneralXMLFile(context, data);
            case SUBSIDIARY_LEDGER:
                return generateSubsidiaryXMLFile(context, data);
            case CAS_CASHJOURNALFORMRPT:
            case CAS_BANKJOURNALFORMRPT:
                return generateCasRptXMLFile(context, data);
            case FA_RPT_CARD:
                return generateFaRptCardRptXMLFile(context, data);
            case REPORT_FORM:
                return generateMRptXMLFile(context, data);
            case TAX_DATA:
                return generateTaxXMLFile(context, data);
            case ELEC_DATA:
                return generateElecXMLFile(context, data);
            default:
                return null;
        }
    }

    /**
     * 生成现金日记账、银行日记账报表XML
     *
     * @param context
     * @param contextData
     * @return
     */
    private FileUploadItem generateCasRptXMLFile(ArchiveContext context, ContextData contextData) {
        // Financial report path: the description text, the row maps (xmlInfos) and the reversal
        // flag all come ready-made from FinRptOutputData. This method only wraps XML creation and
        // fills the item.
        FinRptOutputData outputData = contextData.getFinRptOutputData();
        String billName = LogicUtils.getBillName(context.getBillType());
        String xmlStr;
        try {
            // Any exception from XML creation is caught below, logged with its stack trace, and
            // rethrown as KDBizException. No partly filled item is returned.
            xmlStr = FPYXmlUtils.createCasRptXml(outputData.getDesc(), outputData.getXmlInfos(), outputData.getFlag());
        } catch (Exception e) {
            logger.error(
                String.format("创建%1$s的xml描述失败{%2$s}", context.getBillType(), ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
                ResManager.loadKDString("创建%1$s的xml描述失败，原因为“%2$s”。", "FPYDocumentServerHandler_2", "fi-aef-common"),
                context.getBillType(), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // The item belongs to outputData and is changed in place; the same object is returned, so
        // callers and the output data see the same fields.
        FileUploadItem fileUploadItem = outputData.getFileUploadItem();
        // 设置上传文件对应的base64文件
        fileUploadItem.setFilebase64(xmlStr);
        // 设置批次号
        fileUploadItem.setBatchCode(context.getBatchcode());
        // File name is the report description plus ".xml", with no batch code. This differs from
        // the subsidiary ledger builder, which adds "_" and the batch code.
        fileUploadItem.setFileName(outputData.getDesc() + ".xml");
        // 文件md5
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlStr)));
        // billidsMap
        fileUploadItem.setBillidsMap(getGeneralBillidsMap(outputData.getXmlInfos(), billName));
        return fileUploadItem;
    }

    /**
     * 生成固定资产卡片报表XML文档
     *
     * @param context
     * @param contextData
     * @return
     */
    private FileUploadItem generateFaRptCardRptXMLFile(ArchiveContext context, ContextData contextData) {
        // Same flow as the cash journal builder, plus a depreciation-use number looked up from the
        // context at the end.
        FinRptOutputData outputData = contextData.getFinRptOutputData();
        String billName = LogicUtils.getBillName(context.getBillType());
        String xmlStr;
        try {
            // Row maps here go through getGeneralBillidsMap too, so each row needs "billid",
            // "voucherorgname" and "periodname" entries to give meaningful names.
            xmlStr = FPYXmlUtils.createFaRptCardRptXml(outputData.getDesc(), outputData.getXmlInfos(), outputData.getFlag());
        } catch (Exception e) {
            logger.error(
                String.format("创建%1$s的xml描述失败{%2$s}", context.getBillType(), ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
                ResManager.loadKDString("创建%1$s的xml描述失败，原因为“%2$s”。", "FPYDocumentServerHandler_2", "fi-aef-common"),
                context.getBillType(), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // As in the other report builders, this item comes from the output data and is returned
        // after in-place changes.
        FileUploadItem fileUploadItem = outputData.getFileUploadItem();
        // 设置上传文件对应的base64文件
        fileUploadItem.setFilebase64(xmlStr);
        // 设置批次号
        fileUploadItem.setBatchCode(context.getBatchcode());
        fileUploadItem.setFileName(outputData.getDesc() + ".xml");
        // 文件md5
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlStr)));
        // billidsMap
        fileUploadItem.setBillidsMap(getGeneralBillidsMap(outputData.getXmlInfos(), billName));
        // 设置折旧用途
        DynamicObject depreuseObject = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(context.getFadepreuse()), "fa_depreuse");
        // The depreciation-use number is set only when the cached record exists. If it is missing,
        // the item's depreuse field keeps its earlier value and no error is raised.
        if (depreuseObject != null) {
            fileUploadItem.setDepreuse(depreuseObject.getString("number"));
        }
        return fileUploadItem;
    }

    /**
     * 财务单据 云文档xml组装 （含尾差）
     *
     * @return
     */
    private FileUploadItem generateCommonBillXMLFile(ArchiveContext context, ContextData contextData) {
        // Finance bill path: every input (attachments, source-bill rows, extra bill data, custom
        // business types, bills, bill files, image settings) comes from CommonBillOutputData and
        // is passed straight on to createCommonBillXml.
        Map<?, List<Attach>> attachMap = contextData.getCommonBillOutputData().getAttachMap();
        Map<Long, List<BFRow>> dirtSourceBills = contextData.getCommonBillOutputData().getDirtSourceBills();
        Map<Long, Map<String, Object>> billMoreDataMap = contextData.getCommonBillOutputData().getBillMoreDataMap();
        Map<String, Integer> customBusinessTypeMap = contextData.getCommonBillOutputData().getCustomBusinessTypeMap();
        List<Bill> billList = contextData.getCommonBillOutputData().getBillList();
        Map<Object, FileDesc> billFileMap = contextData.getCommonBillOutputData().getBillFileMap();
        Map<String, Object> imageMap = contextData.getCommonBillOutputData().getImageMap();
        // 是否是红冲
        String flag = LogicUtils.getFlag(context.getIsReverse());
        // The display name for the context's bill type is used both in the XML and as the prefix
        // of every billidsMap value.
        String billName = LogicUtils.getBillName(context.getBillType());
        // The item held by the common-bill output data is filled and returned; no new item is
        // created.
        FileUploadItem fileUploadItem = contextData.getCommonBillOutputData().getFileUploadItem();
        //尾差单据处理
        Set billidsList = DataProviderFactory.getCurrentDataProvider().getFilingIds(context.getBillType(), context.getIds());
        // The first bill supplies the organization name and date for the file description. The
        // list must hold at least one bill, because get(0) throws on an empty list.
        Bill bill = billList.get(0);
        String orgName = bill.getOrgName();
        // Date becomes a short string via DateUtil and is joined directly to the org name, with no
        // separator, in the description below.
        String dateStr = DateUtil.getShortStr(bill.getDate());
        String xmlstr = "";
        try {
            // The filing IDs from the current data provider (the rounding-difference bills per the
            // comment above) are passed with the bills so the XML builder can take them into
            // account.
            xmlstr = FPYXmlUtils.createCommonBillXml(context, billList, billFileMap, billName, attachMap,
                    imageMap, context.getBillType(), flag, billidsList, dirtSourceBills, billMoreDataMap);
        } catch (Exception e) {
            logger.error(
                String.format("创建%1$s的xml描述失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
                ResManager.loadKDString("创建%1$s的xml描述失败，原因为“%2$s”。", "FPYDocumentServerHandler_0", "fi-aef-common"),
                billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // Example: org name "OrgA" and date string "D1" fill the localized "%s单据" template with
        // "OrgAD1". The file name below then appends batch code "B7" and ".xml".
        String desc = String
                .format(ResManager.loadKDString("%s单据", "FPYDocumentServerHandler_1", "fi-aef-common"), orgName + dateStr);
        fileUploadItem.setBatchCode(context.getBatchcode());
        fileUploadItem.setFilebase64(xmlstr);
        // Business type comes from BusinessTypeUtils using the bill type and the custom business
        // type map, not from a fixed code as in most other builders.
        fileUploadItem.setBusinessType(BusinessTypeUtils.getBusinessTypeIfCustom(context.getBillType(), customBusinessTypeMap));
        fileUploadItem.setFileName(desc + context.getBatchcode() + ".xml");
        // 文件md5
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        // billidsMap
        fileUploadItem.setBillidsMap(getCommonBillidsMap(billList, context.getBillType(), billName));
        return fileUploadItem;
    }

    /**
     * Key is "id.type_id", e.g. bill 42 of "ap_finapbill" gives "42.ap_invoice_42", and value is
     * billName plus bill number. Collectors.toMap throws IllegalStateException on a repeated bill
     * ID and NullPointerException on a null value.
     */
    private Map<String, String> getCommonBillidsMap(List<Bill> billList, String billType, String billName) {
        return billList.stream().collect(Collectors.toMap(bill -> bill.getBillId() + "."
            + ("ap_finapbill".equals(billType) ? "ap_invoice" : billType) + "_" + bill.getBillId().toString(),
            bill -> billName + bill.getBillNo()));
    }

    /**
     * 分录辅助账-辅助账簿归档
     *
     * @return
     */
    private FileUploadItem generateSubsidiaryXMLFile(ArchiveContext context, ContextData contextData) {
        // Subsidiary ledger path. The boolean passed to createSubledgerXml is true only when the
        // bill type is "gl_rpt_subledger", which lets one builder serve both ledger forms.
        FinRptOutputData outputData = contextData.getFinRptOutputData();
        String billName = LogicUtils.getBillName(context.getBillType());
        String xmlstr = "";
        try {
            // On failure the error names the bill display name rather than the raw bill type used
            // by the cash journal and general ledger builders.
            xmlstr = FPYXmlUtils.createSubledgerXml(outputData.getDesc(), outputData.getXmlInfos(), outputData.getFlag(),
                "gl_rpt_subledger".equals(context.getBillType()));
        } catch (Exception e) {
            logger.error(
                String.format("创建%1$s的xml描述失败{%2$s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
                ResManager.loadKDString("创建%1$s的xml描述失败，原因为“%2$s”。", "FPYDocumentServerHandler_2", "fi-aef-common"),
                billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // The item comes from the financial report output data, as in the other ledger builders.
        FileUploadItem fileUploadItem = outputData.getFileUploadItem();
        fileUploadItem.setFilebase64(xmlstr);
        fileUploadItem.setBatchCode(context.getBatchcode());
        // Example: description "Sub1" and batch "B7" give "Sub1_B7.xml".
        fileUploadItem.setFileName(outputData.getDesc() + "_" + context.getBatchcode() + ".xml");
        // 文件md5
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        // billidsMap
        fileUploadItem.setBillidsMap(getSubsidiaryBillidsMap(outputData.getXmlInfos(), billName));
        return fileUploadItem;
    }

    /**
     * One entry per row. Key repeats the row's billid, e.g. "9" gives "9.9". Value joins org name,
     * period name, bill name and subject number. A repeated billid overwrites the earlier row, and
     * a missing field shows as the text "null".
     */
    private Map<String, String> getSubsidiaryBillidsMap(List<Map<String, String>> xmlList, String billName) {
        Map<String, String> billidsMap = new HashMap<>(xmlList.size());
        for (Map<String, String> map : xmlList) {
            billidsMap.put(map.get("billid") + "." + map.get("billid"),
                map.get("voucherorgname") + map.get("periodname") + billName + map.get("subjno"));
        }
        return billidsMap;
    }

    /**
     * 分录辅助账-总账归档
     *
     * @return
     */
    private FileUploadItem generateGeneralXMLFile(ArchiveContext context, ContextData datas) {
        // General ledger path. Unlike the cash journal and fixed-asset report builders, it also
        // stores the decoded XML bytes on the item.
        FinRptOutputData generalledgerOutputData = datas.getFinRptOutputData();
        FileUploadItem fileUploadItem = generalledgerOutputData.getFileUploadItem();
        String billName = LogicUtils.getBillName(context.getBillType());
        String xmlstr = "";
        try {
            // Uses the same three FinRptOutputData inputs as the other ledger builders:
            // description, row maps and reversal flag.
            xmlstr = FPYXmlUtils.createGeneralledgerXml(generalledgerOutputData.getDesc(),
                generalledgerOutputData.getXmlInfos(), generalledgerOutputData.getFlag());
        } catch (Exception e) {
            // Log and exception both name the raw bill type here, not its display name.
            logger.error(String.format("创建%1$sxml描述失败{%2$s}。", context.getBillType(),
                ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
                ResManager.loadKDString("创建%1$s的xml描述失败，原因为“%2$s”。", "FPYDocumentServerHandler_2", "fi-aef-common"),
                context.getBillType(), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // The Base64 text is decoded twice below, once for the bytes and once for the MD5. Both
        // therefore require the builder to return valid Base64.
        fileUploadItem.setFilebase64(xmlstr);
        fileUploadItem.setBatchCode(context.getBatchcode());
        // File name is the description plus ".xml", with no batch code.
        fileUploadItem.setFileName(generalledgerOutputData.getDesc() + ".xml");
        fileUploadItem.setFileBytes(Base64.getDecoder().decode(xmlstr));
        // 文件md5
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        // billidsMap
        fileUploadItem.setBillidsMap(getGeneralBillidsMap(generalledgerOutputData.getXmlInfos(), billName));
        return fileUploadItem;
    }

    /**
     * Shared by the general ledger, cash journal and fixed-asset report builders. Same keys as
     * getSubsidiaryBillidsMap, but the value ends at the bill name with no subject number. A
     * repeated billid overwrites the earlier entry.
     */
    private Map<String, String> getGeneralBillidsMap(List<Map<String, String>> xmlList, String billName) {
        Map<String, String> billidsMap = new HashMap<>(xmlList.size());
        for (Map<String, String> map : xmlList) {
            billidsMap.put(map.get("billid") + "." + map.get("billid"),
                map.get("voucherorgname") + map.get("periodname") + billName);
        }
        return billidsMap;
    }

    /**
     * 资产卡片归档
     *
     * @return
     */
    private FileUploadItem generateFacardXMLFile(ArchiveContext context, ContextData contextData) {
        // Fixed-asset card path. The bill name, description, XML file name and error IDs all come
        // from the card output data, not from the context's bill type.
        Map<Object, List<Attach>> attachMap = contextData.getFacardOutputData().getAttachMap();
        List<Bill> billList = contextData.getFacardOutputData().getBillList();
        Map<Object, FileDesc> billFileMap = contextData.getFacardOutputData().getBillFileMap();
        Set<Object> errIds = contextData.getFacardOutputData().getErrIds();
        String billName = contextData.getFacardOutputData().getBillName();
        // 是否是红冲
        String flag = LogicUtils.getFlag(context.getIsReverse());
        String description = contextData.getFacardOutputData().getDescription();
        String xmlFileName = contextData.getFacardOutputData().getXmlFileName();
        Map<Long, Map<String, Object>> billMoreDataMap = contextData.getFacardOutputData().getBillMoreDataMap();
        String xmlstr = "";
        try {
            // errIds is handed to the XML builder so it can treat those cards separately; the
            // billidsMap below still covers every card in billList.
            xmlstr = FPYXmlUtils.createFacardfinXml(context, billList, description, billFileMap, attachMap, flag, errIds, billMoreDataMap);
        } catch (Exception e) {
            logger.error(
                String.format("创建%1$s的关联单据xml描述失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
                ResManager.loadKDString("创建%1$s的关联单据xml描述失败，原因为“%2$s”。", "FPYDocumentServerHandler_3", "fi-aef-common"),
                billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // Item owned by the card output data, filled in place.
        FileUploadItem fileUploadItem = contextData.getFacardOutputData().getFileUploadItem();
        fileUploadItem.setFilebase64(xmlstr);
        // Business type is fixed at 7 for every card batch, whatever the context's bill type.
        fileUploadItem.setBusinessType(7);
        fileUploadItem.setBatchCode(context.getBatchcode());
        // Example: XML file name "Card" and batch "B7" give "CardB7.xml", with no separator.
        fileUploadItem.setFileName(xmlFileName + context.getBatchcode() + ".xml");
        fileUploadItem.setFileBytes(Base64.getDecoder().decode(xmlstr));
        // 文件md5
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        // billidsMap
        fileUploadItem.setBillidsMap(getFacardBillidsMap(billList, billName));
        return fileUploadItem;
    }

    /**
     * Key repeats the card ID, e.g. 15 gives "15.15"; value is card name plus bill number. toMap
     * throws on a repeated ID, so each card must appear once.
     */
    private Map<String, String> getFacardBillidsMap(List<Bill> billList, String billName) {
        return billList.stream().collect(Collectors.toMap(
            bill -> bill.getBillId() + "." + bill.getBillId().toString(), bill -> billName + bill.getBillNo()));
    }

    /**
     * 电子回单归档
     *
     * @return
     */
    private FileUploadItem generateReceiptXMLFile(ArchiveContext context, ContextData datas) {
        // Electronic receipt path. Every input is read from otherData by string key with an
        // unchecked cast, so a missing key arrives as null. The item comes from the voucher output
        // data.
        Map<String, Object> otherData = datas.getOtherData();
        FileUploadItem fileUploadItem = datas.getVoucherOutputData().getFileUploadItem();
        // <id, 电子回单>
        Map<Long, DynamicObject> receiptDys = (Map<Long, DynamicObject>)otherData.get("receiptDys");
        // <电子回单业务类型, <单据id>>
        Map<String, Set<Long>> isreceiptBilltypeAndIds = (Map<String, Set<Long>>)otherData.get("isreceiptBilltypeAndIds");
        // <回单档案业务类型, <业务单据id,电子回单id>>
        Map<String, Map<Long, Set<Long>>> receiptIdMap = (Map<String, Map<Long, Set<Long>>>)otherData.get("receiptIdMap");
        // 归档方式
        Map<String, Object> imageMap = (Map<String, Object>)otherData.get("imageMap");
        // <回单档案业务类型, <回单档案id,凭证id>>
        Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = (Map<String, Map<Long, Set<Long>>>)otherData.get("billAndRefvoucherIds");
        // 是否为红冲协议
        String flag = (String)otherData.get("flag");
        // 电子回单及电子回单上传地址
        Map<Long, String> recIdUrlMap = (Map<Long, String>)otherData.get("recIdUrlMap");
        // 期间
        String period = (String)otherData.get("period");
        // 核算账簿
        String accountBookNo = (String)otherData.get("accountBookNo");
        // 单据名称
        String billName = LogicUtils.getBillName("bei_elecreceipt");
        // 凭证数据
        Map<Long, BillInfo> voucherInfoMap = (Map<Long, BillInfo>)otherData.get("voucherInfoMap");
        // 全电发票xml信息 Map<回单id,List<发票json结构体>>
        Map<String, List<JSONObject>> invoiceJsonMap = (Map<String, List<JSONObject>>)otherData.get("invoiceJsonMap");
        // The try covers both XML creation and filling the item, so a failure in decoding, MD5 or
        // building billidsMap is also reported as an XML creation failure.
        try {
            String xmlstr = "";
            // Receipt objects, bill-to-receipt links, voucher links, upload URLs, voucher info and
            // invoice JSON all go to one createElecreceiptXml call.
            xmlstr = FPYXmlUtils.createElecreceiptXml(receiptDys, isreceiptBilltypeAndIds, receiptIdMap, imageMap,
                    billAndRefvoucherIds, flag, recIdUrlMap, voucherInfoMap, invoiceJsonMap);
            // Example: book "BK1", period "P3", batch "B7" give "bankReturn_BK1_P3_B7.xml".
            String desc = "bankReturn_" + accountBookNo + "_" + period + "_" + context.getBatchcode() + ".xml";
            fileUploadItem.setFilebase64(xmlstr);
            // Fixed business type 13 for receipt batches.
            fileUploadItem.setBusinessType(13);
            fileUploadItem.setFileName(desc);
            fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
            fileUploadItem.setFileBytes(Base64.getDecoder().decode(xmlstr));
            fileUploadItem.setBatchCode(context.getBatchcode());
            // billidsMap
            fileUploadItem.setBillidsMap(getReceiptBillidsMap(receiptDys, isreceiptBilltypeAndIds, receiptIdMap, billName));
            return fileUploadItem;
        } catch (Exception e) {
            logger.error(String.format("创建电子回单的xml描述失败{%1$s}",
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
                    ResManager.loadKDString("创建电子回单的xml描述失败,%1$s。", "FPYDocumentServerHandler_5", "fi-aef-common"),
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
    }

    /**
     * For each bill type and each of its bill IDs, the receipt IDs come from
     * receiptIdMap[type][billId]. Each receipt object found adds key "billid.billid" with value
     * billName plus receipt number. Missing types, bills or receipts are skipped. A receipt linked
     * to several bills just rewrites the same key.
     */
    private Map<String, String> getReceiptBillidsMap(Map<Long, DynamicObject> receiptDys, Map<String, Set<Long>> refBilltypeAndIds, Map<String, Map<Long, Set<Long>>> receiptIdMap, String billName) {
        Map<String, String> billidsMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> billReceipt : refBilltypeAndIds.entrySet()) {
            String billType = billReceipt.getKey();
            Set<Long> billIds = billReceipt.getValue();
            for (Long billId : billIds) {
                Set<Long> receiptIds = new HashSet<>();
                if (receiptIdMap.containsKey(billType)) {
                    // Can return null when the type is known but the bill is not. The null check
                    // below covers that, and an unknown type leaves the empty set.
                    receiptIds = receiptIdMap.get(billType).get(billId);
                }
                if (receiptIds != null && receiptIds.size() > 0) {
                    for (Long receiptId : receiptIds) {
                        DynamicObject dyo = receiptDys.get(receiptId);
                        if (dyo != null) {
                            // Both halves of the key come from the receipt's own "billid" field,
                            // not from the business bill being walked.
                            billidsMap.put(dyo.get("billid") + "." + dyo.get("billid").toString(), billName + dyo.getString("receiptno"));
                        }
                    }
                }
            }
        }
        return billidsMap;
    }

    /**
     * 凭证关联源单归档
     */
    private FileUploadItem generateVoucherRefXMLFile(ArchiveContext context, ContextData datas) {
        // Voucher-linked source bill path. As with receipts, inputs come from otherData by key
        // with unchecked casts, and the item comes from the voucher output data.
        FileUploadItem fileUploadItem = datas.getVoucherOutputData().getFileUploadItem();
        Map<String, Object> otherData = datas.getOtherData();
        // 单据id和业务类型
        Map<String, List<BillInfo>> linkUpBillInfos = (Map<String, List<BillInfo>>)otherData.get("linkUpBillInfos");
        // 业务单据和回单id(凭证id和回单id的凭证档案id)
        Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = (Map<String, Map<Long, Set<Long>>>)otherData.get("billAndRefvoucherIds");
        // 关联单据附件信息
        Map<Long, List<Attach>> refAttachMap = (Map<Long, List<Attach>>)otherData.get("refAttachMap");
        // 归档方式
        Map<String, Object> imageMap = (Map<String, Object>)otherData.get("imageMap");
        // 核算账簿
        String accountBookNo = (String)otherData.get("accountBookNo");
        // 核算账簿名称
        String accountBookName = (String)otherData.get("accountBookName");
        // 期间
        String period = (String)otherData.get("period");
        // 红冲协议
        String flag = (String)otherData.get("flag");
        // 存储因为单据编号重复导致出错的单据id
        Map<String, Set<Object>> errRefBills = (Map<String, Set<Object>>)otherData.get("errRefBills");
        // Resolves each linked bill type's display name once, so getVoucherRefBillidsMap does not
        // look it up for every bill. Key-set entries are already unique, so toMap cannot meet a
        // duplicate key.
        Map<String, String> billTypeAndNameMap = linkUpBillInfos.keySet().stream().distinct()
                .collect(Collectors.toMap(billType -> billType, LogicUtils::getBillName));
        // 凭证数据
        Map<Long, BillInfo> voucherInfoMap = (Map<Long, BillInfo>)otherData.get("voucherInfoMap");

        // Extra per-bill data for the linked bills, keyed by bill ID, passed through unchanged to
        // the XML builder.
        Map<Long, Map<String, Object>> refBillMoreDataMap = (Map<Long, Map<String, Object>>)otherData.get("refBillMoreDataMap");

        String xmlstr = "";
        try {
            // errRefBills goes to the XML builder and to the billidsMap below, so bills marked
            // there are handled the same way in both.
            xmlstr = FPYXmlUtils.createVoucherRefBillXml(linkUpBillInfos, billAndRefvoucherIds, refAttachMap,
                    imageMap, accountBookNo, accountBookName, period, flag, errRefBills, voucherInfoMap, refBillMoreDataMap);
        } catch (Exception e) {
            logger.error(String.format("创建%1$s的关联单据xml描述失败{%2$s}。", context.getBillType(),
                ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
                ResManager.loadKDString("创建%1$s的关联单据xml描述失败，原因为“%2$s”。", "FPYDocumentServerHandler_3", "fi-aef-common"),
                context.getBillType(), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }

        // Example: book "BK1", period "P3", batch "B7" give "refbill_BK1_P3_B7.xml".
        String desc = "refbill_" + accountBookNo + "_" + period + "_" + context.getBatchcode() + ".xml";
        // 设置上传文件对应的base64文件
        fileUploadItem.setFilebase64(xmlstr);
        // Fixed business type 4 for linked source bill batches.
        fileUploadItem.setBusinessType(4);
        fileUploadItem.setFileName(desc);
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        fileUploadItem.setFileBytes(Base64.getDecoder().decode(xmlstr));
        fileUploadItem.setBatchCode(context.getBatchcode());
        // billidsMap
        fileUploadItem.setBillidsMap(getVoucherRefBillidsMap(linkUpBillInfos, errRefBills, billTypeAndNameMap));
        return fileUploadItem;
    }

    /**
     * Builds "id.type_id" keys for linked bills, skipping any whose ID appears in errRefBills
     * under its type. Example: bill 5 of "ap_finapbill" gives "5.ap_invoice_5"; other types keep
     * their own name. Value is the type's display name plus bill number.
     */
    private Map<String, String> getVoucherRefBillidsMap(Map<String, List<BillInfo>> linkUpBillInfos,
        Map<String, Set<Object>> errRefBills, Map<String, String> billTypeAndNameMap) {
        Map<String, String> billidsMap = new HashMap<>(16);
        for (Map.Entry<String, List<BillInfo>> linkUpBillInfo : linkUpBillInfos.entrySet()) {
            String billType = linkUpBillInfo.getKey();
            String billName = billTypeAndNameMap.get(billType);
            List<BillInfo> list = linkUpBillInfo.getValue();
            for (BillInfo billInfo : list) {
                // The null and size checks allow errRefBills to be absent or to lack an entry for
                // this type; then no bill is skipped.
                if (errRefBills != null && errRefBills.get(billType) != null && errRefBills.get(billType).size() > 0
                    && errRefBills.get(billType).contains(billInfo.getBillId())) {
                    continue;
                }
                // Payable finance bills are keyed under "ap_invoice" rather than their own type,
                // matching getCommonBillidsMap.
                if ("ap_finapbill".equals(billType)) {
                    billidsMap.put(billInfo.getBillId() + ".ap_invoice_" + billInfo.getBillId().toString(),
                        billName + billInfo.getBillNo());
                    continue;
                }
                billidsMap.put(billInfo.getBillId() + "." + billType + "_" + billInfo.getBillId().toString(),
                    billName + billInfo.getBillNo());
            }
        }
        return billidsMap;
    }

    /**
     * 凭证归档
     */
    private FileUploadItem generateVoucherXMLFile(ArchiveContext context, ContextData datas) {
        // Voucher path. Two outcomes: an empty description for one reversal mode, or a full batch
        // XML for the vouchers in needArchiveIds.
        FileUploadItem fileUploadItem = datas.getVoucherOutputData().getFileUploadItem();
        List<Bill> billList = datas.getVoucherOutputData().getBillList();
        String billName = LogicUtils.getBillName(context.getBillType());
        // 该上传方式下红冲标识为2时，上传空的描述文件
        if (isFpyEafc(context) && String.valueOf(2).equals(context.getIsReverse())) {
            // Reached when upload way is 5 or 6 and the reversal flag is "2". Content and file
            // name are set empty, and the early return skips the needArchiveIds filter, so
            // billidsMap covers every bill in the list.
            String xmlstr = "";
            fileUploadItem.setFilebase64(xmlstr);
            fileUploadItem.setBusinessType(1);
            fileUploadItem.setFileName("");
            fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
            fileUploadItem.setFileBytes(Base64.getDecoder().decode(xmlstr));
            fileUploadItem.setBatchCode(context.getBatchcode());
            fileUploadItem.setBillidsMap(getVoucherBillIdsMap(billList, billName));
            return fileUploadItem;
        }
        // The context must supply this set. Vouchers not in it are dropped from the XML and from
        // billidsMap.
        Set<Long> needArchiveIds = context.getNeedArchiveIds();
        billList = billList.stream().filter(bill -> needArchiveIds.contains(bill.getBillId())).collect(Collectors.toList());
        // <凭证id,凭证附件>
        Map<Long, List<Attach>> attachMap = datas.getVoucherOutputData().getAttachMap();
        // xml描述
        Map<String, Object> otherData = datas.getOtherData();
        String xmlDesc = (String)otherData.get("xmlDesc");
        // The "xbrlFileMap" entry must be present, since isEmpty is called on it. Its entries are
        // merged into the voucher output data's own attachment map, replacing a voucher's
        // attachments when both hold the same ID.
        Map<Long, List<Attach>> xbrlMap = (Map<Long, List<Attach>>)otherData.get("xbrlFileMap");
        if (!xbrlMap.isEmpty()) {
            attachMap.putAll(xbrlMap);
        }
        // Map<Object, Map<FIN, Set<EBOX>>
        Map<Long, Map<String, Set<Long>>> linkUpBills = (Map<Long, Map<String, Set<Long>>>)otherData.get("linkUpBills");
        // 凭证文件
        Map<Object, FileDesc> voucherFileMap = datas.getVoucherOutputData().getBillFileMap();
        Set<String> refBillTypes = (Set<String>)otherData.get("refBillTypes");
        // 是否为红冲标识
        String flag = (String)otherData.get("flag");
        Map<Long, Set<String>> voucherInvoiceMap = (Map<Long, Set<String>>)otherData.get("voucherInvoiceMap");
        Map<Long, List<JSONObject>> voucherInvoiceJsonMap = (Map<Long, List<JSONObject>>)otherData.get("voucherInvoiceJsonMap");
        // Extra voucher data from the output data, passed through to the batch XML builder.
        Map<Long, Map<String, Object>> billMoreDataMap = datas.getVoucherOutputData().getBillMoreDataMap();
        String xmlstr = "";
        try {
            // External invoice JSON is fetched for all IDs in needArchiveIds. Because this sits
            // inside the try, a failure here is also reported as an XML creation failure.
            HashMap<Long, JSONArray> extInvoiceMap = ElecreceiptUtils.findExtInvoiceJson(new ArrayList<>(needArchiveIds));
            xmlstr = FPYXmlUtils.createBatchVoucherXml(xmlDesc, billList, attachMap, linkUpBills, voucherFileMap, refBillTypes, flag, voucherInvoiceMap, voucherInvoiceJsonMap, extInvoiceMap, billMoreDataMap);
        } catch (Exception e) {
            logger.error(String.format("创建%1$s的xml描述失败{%2$s}。", context.getBillType(),
                ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
                ResManager.loadKDString("创建%1$s的xml描述失败，原因为“%2$s”。", "FPYDocumentServerHandler_2", "fi-aef-common"),
                context.getBillType(), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }

        // Unlike the reversal branch, the file name comes from otherData's "desc" entry; the batch
        // code is not appended here.
        fileUploadItem.setFilebase64(xmlstr);
        // Fixed business type 1 for voucher batches, used in both branches.
        fileUploadItem.setBusinessType(1);
        fileUploadItem.setFileName((String)otherData.get("desc"));
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        fileUploadItem.setFileBytes(Base64.getDecoder().decode(xmlstr));
        fileUploadItem.setBatchCode(context.getBatchcode());
        // billidsMap
        fileUploadItem.setBillidsMap(getVoucherBillIdsMap(billList, billName));
        return fileUploadItem;
    }

    /**
     * Each voucher ID must be a Long. When field2ValueMap holds a non-null "billid", the key is
     * "id.billid"; otherwise it is "id.gl_voucher" plus the ID with no separator, e.g. 8 gives
     * "8.gl_voucher8". The value is bill name plus number.
     */
    private Map<String, String> getVoucherBillIdsMap(List<Bill> billList, String billName) {
        Map<String, String> billIdsMap = new HashMap<>(16);
        for (Bill bill : billList) {
            Long id = (Long)bill.getBillId();
            Map<String, Object> field2ValueMap = bill.getField2ValueMap();
            if (field2ValueMap != null && !field2ValueMap.isEmpty() && field2ValueMap.get("billid") != null) {
                billIdsMap.put(id + "." + field2ValueMap.get("billid"), billName + bill.getBillNo());
            } else {
                billIdsMap.put(id + "." + "gl_voucher" + id.toString(), billName+bill.getBillNo());
            }
        }
        return billIdsMap;
    }

    /**
     * 财务报告归档
     */
    private FileUploadItem generateMRptXMLFile(ArchiveContext context, ContextData datas) {
        // Financial report path. Report URLs, names, org strings, periods and file types all come
        // from ReportFormOutputData keyed by report key or by period.
        ReportFormOutputData outputData = datas.getReportFormOutputData();
        Map<String, String> rptGetOrgMap = outputData.getRptGetOrgMap();
        Map<String, String> rptGetNameMap = outputData.getRptGetNameMap();
        Map<String, String> rptUrlMap = outputData.getRptUrlMap();
        FileUploadItem fileUploadItem = outputData.getFileUploadItem();
        // Reversal flag derived from the context, as in the common bill builder.
        String flag = LogicUtils.getFlag(context.getIsReverse());
        String bcmperiodJson = context.getBcmperiodJson();
        // key:期间 value：期间名称
        Map<Long, String> bcmPeriodMap = SerializationUtils.deSerializeFromBase64(bcmperiodJson);
        // Both the report period text and the period name are looked up with the output data's
        // bcmperiod. A missing entry yields null, which ends up in file names and billidsMap
        // values.
        Map<Long, String> rptPeriodMap = outputData.getRptPeriodMap();
        String rptPeriod = rptPeriodMap.get(outputData.getBcmperiod());
        String bcmperiodName = bcmPeriodMap.get(outputData.getBcmperiod());

        // The first key of rptUrlMap stands for the whole batch in the file name and account book
        // fields. An empty map throws NoSuchElementException.
        String uniqueKey = rptUrlMap.keySet().iterator().next();
        String base64 = "";
        String bcmsceneType = context.getBcmsceneType();
        String bcmfyName = context.getBcmfyName();
        // Stays 0, and base64 keeps its initial value, when the scene type matches none of the
        // cases below.
        int fpyBusinessType = 0;
        // key:期间 value：文件后缀
        Map<Long, String> rptTypeMap = outputData.getRptTypeMap();
        // A period with no recorded file type is treated as ".pdf".
        String type = rptTypeMap.getOrDefault(outputData.getBcmperiod(), ".pdf");
        Map<String, List<Attach>> attachMap = outputData.getReportFormAttachMap();
        // Switching on a String throws NullPointerException if the context has no scene type. The
        // three cases differ only in business type and the CreateXmlUtil method called.
        switch (bcmsceneType) {
            case "MRpt":
                fpyBusinessType = 10;
                base64 = CreateXmlUtil.createMRptXml(rptUrlMap, rptGetNameMap, rptGetOrgMap, flag, bcmfyName, rptPeriod, type, attachMap);
                break;
            case "QRpt":
                fpyBusinessType = 11;
                base64 = CreateXmlUtil.createQRptXml(rptUrlMap, rptGetNameMap, rptGetOrgMap, flag, bcmfyName, rptPeriod, type, attachMap);
                break;
            case "ARpt":
                fpyBusinessType = 12;
                base64 = CreateXmlUtil.createARptXml(rptUrlMap, rptGetNameMap, rptGetOrgMap, flag, bcmfyName, rptPeriod, type, attachMap);
                break;
            default:
                break;
        }
        LogUtil.printLog(logger, ResManager.loadKDString("rptGetOrgMap {} rptGetNameMap {}  rptUrlMap {}",
                "FPYDocumentServerHandler_8", "fi-aef-common"), rptGetOrgMap, rptGetNameMap, rptUrlMap);
        // The org string is split on "_": part 1 is the account book number, part 0 its name. For
        // example "OrgA_BK1" gives number "BK1" and name "OrgA". A value without "_" throws
        // ArrayIndexOutOfBoundsException.
        fileUploadItem.setAccountBookNo(rptGetOrgMap.get(uniqueKey).split("_")[1]);
        fileUploadItem.setAccountBookName(rptGetOrgMap.get(uniqueKey).split("_")[0]);
        fileUploadItem.setPeriod(rptPeriod);
        fileUploadItem.setFilebase64(base64);
        fileUploadItem.setBusinessType(fpyBusinessType);
        fileUploadItem.setBatchCode(context.getBatchcode());
        fileUploadItem.setFileBytes(Base64.getDecoder().decode(base64));
        // 文件md5
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(base64)));
        // Example: key "K1" and batch "B7" fill the template with "K1_B7" and ".xml".
        fileUploadItem
                .setFileName(String.format(ResManager.loadKDString("%1$s合并报表%2$s", "FPYDocumentServerHandler_9", "fi-aef-common"),
                        uniqueKey + "_" + context.getBatchcode(), ".xml"));
        // billidsMap
        fileUploadItem.setBillidsMap(getMRptBillidsMap(rptUrlMap, rptGetNameMap, rptGetOrgMap, bcmfyName, bcmperiodName));
        return fileUploadItem;
    }

    /**
     * Skips reports with a blank URL. For the rest, the billid is the third "_"-separated part of
     * the key, e.g. "x_y_77" gives "77.77", so keys need at least three parts. Missing org or name
     * entries become the text "null" in the value.
     */
    private Map<String, String> getMRptBillidsMap(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap,
                                                  Map<String, String> rptGetOrgMap, String bcmfyName, String bcmperiodName) {
        Map<String, String> billidsMap = new HashMap<>(16);
        for (Map.Entry<String, String> rptUrlEntry : rptUrlMap.entrySet()) {
            String rptAllUrlKey = rptUrlEntry.getKey();
            String allUrl = rptUrlEntry.getValue();
            if (StringUtils.isBlank(allUrl)) {
                continue;
            }
            String billid = rptAllUrlKey.split("_")[2];
            String voucherorgname = rptGetOrgMap.get(rptAllUrlKey) == null ? "null" : rptGetOrgMap.get(rptAllUrlKey).split("_")[0];
            String reporttype = rptGetNameMap.get(rptAllUrlKey) == null ? "null" : rptGetNameMap.get(rptAllUrlKey);
            // 报表id+报表id，组织+方案+期间+报表名称
            billidsMap.put(billid + "." + billid, voucherorgname + bcmfyName + bcmperiodName + reporttype);
        }
        return billidsMap;
    }

    /**
     * 税务云文档归档
     */
    private FileUploadItem generateTaxXMLFile(ArchiveContext context, ContextData data) {
        // Tax path. extMap from otherData drives both the description and the billidsMap mode, so
        // it must be present.
        Map<String, Object> otherData = data.getOtherData();
        FileUploadItem fileUploadItem = data.getTaxBillOutputData().getFileUploadItem();
        List<Bill> billList = data.getTaxBillOutputData().getBillList();
        Map<String, Object> extMap = (Map<String, Object>)otherData.get("extMap");
        String billName = LogicUtils.getBillName(context.getBillType());
        String xmlstr = "";
        try {
            // Bills, bill files, attachments and extMap from the tax output data are passed as
            // they are to the tax XML builder.
            xmlstr = FPYXmlUtils.createTaxBillXml(billList, data.getTaxBillOutputData().getBillFileMap(), data.getTaxBillOutputData().getAttachMap(), extMap);
        } catch (Exception e) {
            logger.error(String.format("创建%1$s税务单据xml描述失败{%2$s}。", extMap.get("billname"),
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
                    ResManager.loadKDString("创建%1$s的xml描述失败，原因为“%2$s”。", "FPYDocumentServerHandler_2", "fi-aef-common"),
                    extMap.get("billname"), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // By default the description uses the item's existing period. Example: org "OrgA", period
        // "P3" fill the template with "OrgA_P3_", and the batch code and ".xml" are appended
        // later.
        String desc = String
                .format(ResManager.loadKDString("%s税务单据", "FPYDocumentServerHandler_11", "fi-aef-common"),
                        extMap.get("orgName") + "_" + fileUploadItem.getPeriod() + "_");
        // For the "tccit" mode the period comes from extMap instead and also overwrites the item's
        // period, so the file name and the uploaded period stay consistent.
        if ("tccit".equals(extMap.get("taxarchivedata"))) {
            desc = String
                    .format(ResManager.loadKDString("%s税务单据", "FPYDocumentServerHandler_11", "fi-aef-common"),
                            extMap.get("orgName") + "_" + extMap.get("period") + "_");
            fileUploadItem.setPeriod(extMap.get("period") + "");
        }
        // 设置上传文件对应的base64文件
        fileUploadItem.setFilebase64(xmlstr);
        // Fixed business type 16 for tax batches.
        fileUploadItem.setBusinessType(16);
        fileUploadItem.setFileName(desc + context.getBatchcode() + ".xml");
        fileUploadItem.setBatchCode(context.getBatchcode());
        fileUploadItem.setFileBytes(Base64.getDecoder().decode(xmlstr));
        // 文件md5
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        fileUploadItem.setBillidsMap(getTaxBillidsMap(billList, extMap, billName));
        return fileUploadItem;
    }

    /**
     * Two modes. "bill" keys each bill as "id.billtype_id", skipping IDs outside needArchiveIds
     * unless that set is null or empty. "tccit" keys each entry of declareList the same way. Any
     * other mode returns an empty map.
     */
    private Map<String, String> getTaxBillidsMap(List<Bill> list, Map<String, Object> extMap, String billName) {
        Map<String, String> billidsMap = new HashMap<>(16);
        if ("bill".equals(extMap.get("taxarchivedata"))) {
            Set<Long> needArchiveIds = (Set<Long>)extMap.get("needArchiveIds");
            for (Bill bill : list) {
                if (needArchiveIds != null && needArchiveIds.size() > 0 && !needArchiveIds.contains(bill.getBillId())) {
                    continue;
                }
                billidsMap.put(bill.getBillId() + "." + extMap.get("billtype") + "_" + bill.getBillId(), billName + bill.getBillNo());
            }
        }
        if ("tccit".equals((String)extMap.get("taxarchivedata"))) {
            // declareList must be present in tccit mode, and each entry's "id" must be a Long, or
            // the cast fails.
            List<Map<String, Object>> declareList = (List<Map<String, Object>>)extMap.get("declareList");
            for (Map<String, Object> map : declareList) {
                Long billId = (Long)map.get("id");
                billidsMap.put(billId + "." + extMap.get("billtype") + "_" + billId, billName + (String) map.get("billno"));
            }
        }
        return billidsMap;
    }

    /**
     * 出纳对账单云文档组装
     *
     * @return
     */
    private FileUploadItem generateElecXMLFile(ArchiveContext context, ContextData data) {
        // Cashier statement path. Header rows and entry rows are queried here for the bills in the
        // output data; only file names and attachments come prepared.
        CommonBillOutputData commonBillOutputData = data.getCommonBillOutputData();
        // 出纳对账单
        List<Bill> billList = commonBillOutputData.getBillList();
        // 出纳对账单文件
        Map<Object, FileDesc> billFileMap = commonBillOutputData.getBillFileMap();
        // Reduces each bill file to its name, keyed by bill ID. Keys must be Longs, and toMap
        // throws NullPointerException if a file has no name.
        Map<Long, String> billFileNameMap = billFileMap.entrySet().stream().collect(Collectors.toMap(e -> (Long)e.getKey(), e -> e.getValue().getName()));
        // 出纳对账单附件
        Map<Long, List<Attach>> attachMap = (Map<Long, List<Attach>>)commonBillOutputData.getAttachMap();
        FileUploadItem fileUploadItem = commonBillOutputData.getFileUploadItem();
        Map<String, Object> otherData = data.getOtherData();
        // 是否是红冲
        String flag = (String)otherData.get("flag");
        // 出纳数据作为主档的数据
        Map<Object, List<FileDesc>> mainFileMap = (Map<Object, List<FileDesc>>)otherData.get("mainFileMap");
        // Left empty when otherData has no "mainFileMap", so the XML builder always receives a
        // map.
        Map<Long, List<String>> mainFileNameMap = new HashMap<>(16);
        if (mainFileMap != null) {
            for (Map.Entry<Object, List<FileDesc>> entry : mainFileMap.entrySet()) {
                mainFileNameMap.put((Long)entry.getKey(), entry.getValue().stream().map(FileDesc::getName).collect(Collectors.toList()));
            }
        }
        String billType = context.getBillType();
        String billName = LogicUtils.getBillName(context.getBillType());
        // The metadata is cast to BillEntityType to read the main organization field used in the
        // header query.
        BillEntityType bet = (BillEntityType)EntityMetadataCache.getDataEntityType(billType);
        String dateField = context.getDateField();
        // One IN filter over every bill ID drives both queries, so headers and entries cover
        // exactly the bills in the list.
        QFilter idFilter = new QFilter("id", "in", billList.stream().map(Bill::getBillId).collect(Collectors.toList()));
        String mainOrg = bet.getMainOrg();
        String billnoField = QueryFinanceBillHelper.getBillNo(billType);
        // Aliases such as datefield, orgname, billno and accountno name the columns that
        // createElecXml reads from the DataSet; changing an alias means changing that reader too.
        String selectFileds =
                "id," + dateField + " datefield," + mainOrg + ".id org," + mainOrg + ".number orgnumber," + mainOrg
                        + ".name orgname," + billnoField + " billno,period, currency.number currency, accountbankname accountname, "
                        + "accountbank.number accountno";
        // The DataSet is passed to createElecXml rather than read here.
        DataSet set = QueryServiceHelper.queryDataSet("ArchiveOpService.excute", billType, selectFileds, new QFilter[] {idFilter},
                null);

        Map<Long, List<DynamicObject>> entryRows = new HashMap<>(16);
        // The query returns one row per statement entry, repeating the header ID on each row.
        DynamicObjectCollection dyns = QueryServiceHelper.query(billType,
                "id, entryentity.e_bookdate accounttime, entryentity.e_balancedirection tradetype, entryentity.e_debitamount debitamount,"
                        + " entryentity.e_creditamount creditamount, entryentity.e_acctamount accountbalance,"
                        + "entryentity.e_oppositeacct oppositeaccount, entryentity.e_oppositeacctname oppositename,"
                        + " entryentity.e_remark abstract, entryentity.e_sourcedocumentno voucherNum, entryentity.e_bookjournal tradeid",
                new QFilter[] {idFilter});
        // Groups entry rows by header ID. computeIfAbsent creates the list on a bill's first row,
        // so the XML builder gets each bill's entries together.
        for (DynamicObject dynamicObject : dyns) {
            // 出纳对账单分录
            Long pkId = dynamicObject.getLong("id");
            entryRows.computeIfAbsent(pkId, Value -> new ArrayList<>()).add(dynamicObject);
        }

        String xmlstr = "";
        try {
            xmlstr = FPYXmlUtils.createElecXml(set, billFileNameMap, mainFileNameMap, billName, attachMap, billType, entryRows,
                    flag);
        } catch (Exception e) {
            logger.error(
                    String.format("创建%1$s的xml描述失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
                    ResManager.loadKDString("创建%1$s的xml描述失败，原因为“%2$s”。", "FPYDocumentServerHandler_2", "fi-aef-common"),
                    billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // The description uses the item's existing account book name and period, not data from the
        // queried bills.
        String desc = String
                .format(ResManager.loadKDString("%s单据", "FPYDocumentServerHandler_1", "fi-aef-common"),
                        fileUploadItem.getAccountBookName() + fileUploadItem.getPeriod());
        fileUploadItem.setFilebase64(xmlstr);
        // Fixed business type 20.
        fileUploadItem.setBusinessType(20);
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        fileUploadItem.setFileName(desc + context.getBatchcode() + ".xml");
        // billidsMap
        fileUploadItem.setBillidsMap(getElecBillidsMap(billList, billName));
        return fileUploadItem;
    }

    /**
     * Key repeats the bill ID, e.g. 3 gives "3.3"; value is bill name plus number. A repeated ID
     * overwrites the earlier entry.
     */
    private Map<String, String> getElecBillidsMap(List<Bill> billList, String billName) {
        Map<String, String> billIdsMap = new HashMap<>(16);
        for (Bill bill : billList) {
            Long id = (Long)bill.getBillId();
            billIdsMap.put(id + "." + id.toString(), billName + bill.getBillNo());
        }
        return billIdsMap;
    }

    @Override
    public OperationResult executeReveral(List<Long> idList, OperationResult result, MainEntityType billEntityType,
            OperateOption option, ThreadPool threadPool) {
        // Delegates the whole reversal, including the thread pool, to FPYUtils; this handler adds
        // nothing.
        return FPYUtils.reversalByFPY(idList, result, billEntityType, option, threadPool);
    }

    private boolean isFpyEafc(ArchiveContext context) {
        // Compares the context's upload way with the text "5" or "6". Only the voucher builder
        // uses this, to choose the empty-description reversal branch.
        return String.valueOf(5).equals(context.getUploadWay()) || String.valueOf(6).equals(context.getUploadWay());
    }

}
