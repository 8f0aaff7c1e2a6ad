/*
 * Archives one financial report per organisation and period: it builds PDF files, a descriptor
 * entry and an archive record for each bill id, then uploads the descriptor and saves or updates
 * the records. prepareListData must run first, because it fills the account book, institution and
 * period fields that every later method reads. handleEachRowForList then runs once per id, sets
 * billId, and adds to contextData's xmlInfos and archiveObjects. saveArchiveRecords consumes those
 * shared lists at the end. Subclasses supply the report files by overriding getRequestRptParamMap
 * and getRptDataFileUrls; the base getRptDataFileUrls returns no files.
 */
package kd.fi.aef.logic.unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.api.PrintContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.constant.BillType;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.enums.BillTypeEnums;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;

/**
 * 业务描述: 通用财务报表归档
 * 财务报表归档
 */
public class ArchiveCommonFinReportLogicUnit extends AbstractArchiveLogicUnit {
    private static final Log logger = LogFactory.getLog(ArchiveCommonFinReportLogicUnit.class);

    private String orgName;
    private String orgNumber;
    private String booktypeName;
    private String booktypeNumber;
    protected String periodNumber;
    protected String periodName;
    /**
     * Id of the row being handled, set by handleEachRowForList; the file-name builders and
     * descriptor look up per-bill numbers and names by it.
     */
    protected Long billId;
    /**
     * Starts as the organisation number, and in split-book AWS mode gets the institution or book
     * type appended; it is used in file names, the upload item and the descriptor.
     */
    protected String accountBookNo;
    protected String accountBookName;
    /**
     * Prefixed "fa_" or "gl_" plus the loaded number, so that the two dimension sources stay
     * apart; it stays empty when neither a depreciation use nor a book type is set.
     */
    private String institutionIssuesNo = "";
    private String institutionIssuesName = "";
    protected String desc;
    /**
     * Hyphen-joined key of the current row, stored on its archive record and later matched against
     * the context's reverse keys.
     */
    protected String uniqueKey;

    /**
     * 准备数据
     */
    @Override
    protected List<?> prepareListData() {
        // The organisation is loaded without a null check, so the org id in the context must
        // exist.
        long orgId = context.getOrgId();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
        orgName = org.getString("name");
        orgNumber = org.getString("number");
        accountBookNo = orgNumber;
        accountBookName = orgName;

        long booktypeId = context.getBooktypeId();
        long fadepreuse = context.getFadepreuse();
        // Depreciation use takes priority over book type: when both ids are positive, only
        // fa_depreuse is read.
        if (fadepreuse > 0) {
            DynamicObject depreuseObject = BusinessDataServiceHelper.loadSingleFromCache(context.getFadepreuse(), "fa_depreuse");
            if (depreuseObject != null) {
                institutionIssuesNo = "fa_" + depreuseObject.getString("number");
                institutionIssuesName = depreuseObject.getString("name");

                // This suffix has no separator of its own, so org "A1" with depreciation number
                // "D" gives "A1fa_D", while the book-type branch below gives "A1_B".
                if (context.isSplitBook() && context.isAws()) {
                    accountBookNo = accountBookNo + institutionIssuesNo;
                    accountBookName = accountBookName + institutionIssuesName;
                }
            }
        } else if (booktypeId > 0) {
            DynamicObject booktype = BusinessDataServiceHelper.loadSingleFromCache(booktypeId, "bd_accountbookstype", "number,name");
            if (booktype != null) {
                booktypeNumber = booktype.getString("number");
                booktypeName = booktype.getString("name");
                institutionIssuesNo = "gl_" + booktypeNumber;
                institutionIssuesName = booktypeName;

                if (context.isSplitBook() && context.isAws()) {
                    accountBookNo = accountBookNo + "_" + booktypeNumber;
                    accountBookName = accountBookName + "_" + booktypeName;
                }
            }
        }

        Long periodId = context.getPeriodId();
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "number,name");
        periodName = period.getString("name");
        // AWS and non-AWS uploads normalise the period number through different helpers, and the
        // result feeds every file name and descriptor.
        if (context.isAws()) {
            periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
        } else {
            periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(period.getString("number"));
        }

        // Joins the bill name, the account book number and the period number, and stores the
        // result on the shared report output so the descriptor generator can read it.
        desc = billName + "_" + accountBookNo + "_" + periodNumber;
        contextData.getFinRptOutputData().setDesc(desc);

        List<Long> archiveBillIdList = getArchiveBillIdList();

        // For isReverse "2", every listed id is marked for archiving; otherwise only the period id
        // is, which matches what getArchiveBillIdList returns by default.
        if ("2".equals(context.getIsReverse())) {
            context.setNeedArchiveIds(new HashSet<>(archiveBillIdList));
        } else {
            // 通用报表归档单据id为归档期间id
            context.setNeedArchiveIds(new HashSet<>(Collections.singleton(periodId)));
        }

        return archiveBillIdList;
    }

    /**
     * Returns just the context's period id, so by default exactly one row is processed per run;
     * subclasses may return more ids.
     */
    protected List<Long> getArchiveBillIdList() {
        List<Long> billIdList = new ArrayList<>();
        Long periodId = context.getPeriodId();
        billIdList.add(periodId);
        return billIdList;
    }

    @Override
    protected RowResult handleEachRowForList(Object billId) {
        RowResult result = new RowResult();
        this.billId = (Long) billId;
        // uniqueId is the arithmetic sum of the ids, for example org 100 plus bill 7 gives 107,
        // while uniqueKey keeps them apart as "100-7".
        Long uniqueId = context.getOrgId() + (Long) billId;
        uniqueKey = context.getOrgId() + "-" + billId;

        long booktypeId = context.getBooktypeId();
        long fadepreuse = context.getFadepreuse();
        // The key is widened with the depreciation use or the book type; for a book type, the
        // period is also added when the row id is not the period itself.
        if (fadepreuse > 0) {
            DynamicObject depreuseObject = BusinessDataServiceHelper.loadSingleFromCache(context.getFadepreuse(), "fa_depreuse");
            if (depreuseObject != null) {
                uniqueId = context.getOrgId() + context.getFadepreuse() + (Long) billId;
                uniqueKey = context.getOrgId() + "-" + context.getFadepreuse() + "-" + billId;
            }
        } else if (booktypeId > 0) {
            DynamicObject booktype = BusinessDataServiceHelper.loadSingleFromCache(booktypeId, "bd_accountbookstype", "number,name");
            if (booktype != null) {
                if (context.getPeriodId() == ((Long) billId).longValue()) {
                    uniqueId = context.getOrgId() + context.getBooktypeId() + (Long) billId;
                    uniqueKey = context.getOrgId() + "-" + context.getBooktypeId() + "-" + billId;
                } else {
                    uniqueId = context.getOrgId() + context.getBooktypeId() + context.getPeriodId() + (Long) billId;
                    uniqueKey = context.getOrgId() + "-" + context.getBooktypeId() + "-" + context.getPeriodId() + "-" + billId;
                }
            }
        }

        String fileName = null;
        String fileSrcName = null;

        List<String> fileNames = new ArrayList<>(10);
        List<String> fileSrcNames = new ArrayList<>(10);

        List<String> rptDataFileUrls = null;
        Map<String, Object> requestRptParamMap = new HashMap<>();
        // With isReverse "2", no report is printed; a single upload item is built with a null file
        // source and file index 0, only to carry the names and ids.
        if ("2".equals(context.getIsReverse())) {
            fileName = getArchiveFileNme(0);
            fileSrcName = getArchiveFileSrcNme(0);
            fileNames.add(fileName);
            fileSrcNames.add(fileSrcName);

            String billType = context.getBillType();
            int businessType = BillTypeEnums.getBillTypeEnums(billType).getBusinessType();
            fileUploadItem = new FileUploadItem(context.getArchivesCode(), accountBookNo, accountBookName,
                    periodNumber, context.getBatchcode(), businessType, fileName, null, institutionIssuesNo, institutionIssuesName);
            fileUploadItem.setBillId(uniqueId);
            fileUploadItem.setBillType(context.getBillType());
        } else {
            // 获取打印参数
            requestRptParamMap = getRequestRptParamMap(billId);
            logger.info("billName: {}, requestRptParamMap: {}", billName, requestRptParamMap);

            // 获取日记账报表数据文件绝对路径
            rptDataFileUrls = getRptDataFileUrls(requestRptParamMap);
            logger.info("billName: {}, journalRptDataFileUrl: {}", billName, rptDataFileUrls);
            // Each report file gets the next index, so the archive name and the source name share
            // the same "000", "001" suffixes; fileUploadItem is overwritten each pass and keeps
            // the last file's item.
            for (int i = 0; i < rptDataFileUrls.size(); i++) {
                String rptDataFileUrl = rptDataFileUrls.get(i);
                fileName = getArchiveFileNme(i);
                fileSrcName = getArchiveFileSrcNme(i);

                try {
                    String billType = context.getBillType();
                    int businessType = BillTypeEnums.getBillTypeEnums(billType).getBusinessType();
                    fileUploadItem = buildPrintFileUploadItem(context.getArchivesCode(), accountBookNo, accountBookName,
                            periodNumber, context.getBatchcode(), businessType, fileName, rptDataFileUrl, null, institutionIssuesNo, institutionIssuesName);
                    fileUploadItem.setBillId(uniqueId);
                    fileUploadItem.setBillType(context.getBillType());
                    // Each file is uploaded with the final flag FALSE; the descriptor upload in
                    // saveArchiveRecords uses TRUE.
                    uploadFile(fileUploadItem, billName, this.getClass().getSimpleName(), Boolean.FALSE);
                    fileNames.add(fileName);
                    fileSrcNames.add(fileSrcName);
                } catch (IOException e) {
                    logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("IOException%1$s上传至文件服务器失败，原因为“%2$s”。", "ArchiveSubledgerLogicUnit_0", "fi-aef-common", new Object[0]), billName,
                            ExceptionUtils.getExceptionStackTraceMessage(e)));
                }
            }
        }

        // A row adds neither a descriptor entry nor an archive record unless report files were
        // produced or isReverse is "2", so an empty file list silently skips it.
        if (CollectionUtils.isNotEmpty(rptDataFileUrls) || "2".equals(context.getIsReverse())) {
            // 生成描述文件
            Map<String, String> xmlInfo = new HashMap<>();
            xmlInfo.put("billid", this.billId + "");
            xmlInfo.put("period", periodNumber);
            xmlInfo.put("periodname", periodName);
            xmlInfo.put("voucherorgname", accountBookName);
            xmlInfo.put("voucherorgnumber", accountBookNo);

            xmlInfo.put("file", SerializationUtils.toJsonString(fileNames));
            xmlInfo.put("filesrc", SerializationUtils.toJsonString(fileSrcNames));
            // "subjno" and "subj" default to "0" and are replaced only in the book-type branch,
            // and only when per-bill numbers exist.
            xmlInfo.put("subjno", "0");
            xmlInfo.put("subj", "0");

            if (context.getFadepreuse() > 0) {
                DynamicObject depreuseObject = BusinessDataServiceHelper.loadSingleFromCache(context.getFadepreuse(), "fa_depreuse");
                // Here "depreuse" is set from the loaded fa_depreuse number.
                xmlInfo.put("depreuse", depreuseObject.getString("number"));
            } else if (context.getBooktypeId() > 0) {
                // "subj" prefers the full name map and falls back to the plain name map.
                Map<Long, String> accountIdAndNumber = contextData.getFinRptOutputData().getBillIdAndNumber();
                if (accountIdAndNumber != null && !accountIdAndNumber.isEmpty()) {
                    String accountNumber = accountIdAndNumber.get(this.billId);
                    xmlInfo.put("subjno", accountNumber);

                    Map<Long, String> acctFullNameMap = contextData.getFinRptOutputData().getBillIdAndFullName();
                    if (acctFullNameMap != null && !acctFullNameMap.isEmpty()) {
                        xmlInfo.put("subj", acctFullNameMap.get(this.billId));
                    } else {
                        xmlInfo.put("subj", contextData.getFinRptOutputData().getBillIdAndName().get(this.billId));
                    }
                }
            }

            contextData.getFinRptOutputData().getXmlInfos().add(xmlInfo);

            // 生成日志对象
            String billType = context.getBillType();
            // Builds the archive log object, keyed by uniqueId and uniqueKey and carrying the
            // print parameters; it is saved later in saveArchiveRecords.
            DynamicObject temp = ArchiveRecordUtils.getGlRptDynamicObject(billType,
                    BillType.getBillTypeDesc(billType), context.getApplicationId(), context.getSchemeId() + "",
                    requestRptParamMap, new Date(), context.getUploadWay(), uniqueId, userId, "1", null, null, uniqueKey, context.getBatchcode(), context.getBooktypeId());

            if (context.getFadepreuse() > 0) {
                // The record's "booktypedim" names the source entity of the dimension, following
                // the same depreciation-use-first priority as above.
                temp.set("booktypedim", "fa_depreuse");
            } else if (context.getBooktypeId() > 0) {
                temp.set("booktypedim", "bd_accountbookstype");

                Map<Long, String> accountIdAndNumber = contextData.getFinRptOutputData().getBillIdAndNumber();
                if (accountIdAndNumber != null && !accountIdAndNumber.isEmpty()) {
                    String accountNumber = accountIdAndNumber.get(this.billId);
                    temp.set("billno", accountNumber);
                }
            }

            // The book type id is always written, even when it is zero or a depreciation use
            // applies.
            temp.set("bookstype", context.getBooktypeId());
            contextData.getArchiveObjects().add(temp);
        }

        return result;
    }

    // 获取财务报表归档文件名
    protected String getArchiveFileNme(int index) {
        // Builds billType_accountBookNo_periodNumber[_billNumber]_NNN.pdf. For example, type "T",
        // book "ORG1", period "P1", no bill numbers and index 1 give "T_ORG1_P1_001.pdf".
        StringBuilder fileNameSb = new StringBuilder();
        fileNameSb.append(context.getBillType());
        fileNameSb.append("_").append(accountBookNo);
        fileNameSb.append("_").append(periodNumber);

        Map<Long, String> billIdAndNumber = contextData.getFinRptOutputData().getBillIdAndNumber();
        if (billIdAndNumber != null && !billIdAndNumber.isEmpty()) {
            // When the map exists but has no entry for billId, the text "null" is appended.
            fileNameSb.append("_").append(billIdAndNumber.get(this.billId));
        }
        // "%03d" pads to three digits; indexes of 1000 or more become longer, not truncated.
        fileNameSb.append("_").append(String.format("%03d", index)).append(".pdf");
        return fileNameSb.toString();
    }

    // 获取财务报表归档源文件名
    protected String getArchiveFileSrcNme(int index) {
        // Builds the readable source name periodNumber_billName_accountBookNo[_billName]_NNN.pdf,
        // using the name map instead of the number map.
        StringBuilder fileNameSb = new StringBuilder();
        fileNameSb.append(periodNumber);
        fileNameSb.append("_").append(billName);
        fileNameSb.append("_").append(accountBookNo);

        Map<Long, String> billIdAndName = contextData.getFinRptOutputData().getBillIdAndName();
        if (billIdAndName != null && !billIdAndName.isEmpty()) {
            fileNameSb.append("_").append(billIdAndName.get(this.billId));
        }
        fileNameSb.append("_").append(String.format("%03d", index)).append(".pdf");

        return fileNameSb.toString();
    }

    protected Map<String, Object> getRequestRptParamMap(Object billId) {
        Map<String, Object> paramMap = new HashMap<>();
        // Without a template tag, the map stays empty; otherwise only the first template in the
        // JSON list is used to look up the print id, and the language is taken from the current
        // print context.
        if (StringUtils.isNotBlank(context.getPrintTemplatetag())) {
            List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(context.getPrintTemplatetag(),
                    PrintTemplate.class);
            String templateId = ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(),
                    templateList.get(0).getPrintType());
            paramMap.put("templateId", templateId);
            paramMap.put("printlang", PrintContext.get().getLang());
        }
        return paramMap;
    }

    /**
     * The base version returns an empty list, so in the non-reverse path this class alone uploads
     * nothing and records nothing.
     */
    protected List<String> getRptDataFileUrls(Map<String, Object> requestRptParamMap) {
        List<String> rptDataFileUrls = new ArrayList<>(10);
        return rptDataFileUrls;
    }

    @Override
    protected void saveArchiveRecords(ArchiveContext context) {
        // For isReverse "1" with no descriptor entries collected, the ids to archive are cleared
        // and nothing is uploaded or saved.
        if ("1".equals(context.getIsReverse()) && contextData.getFinRptOutputData().getXmlInfos().isEmpty()) {
            context.setNeedArchiveIds(new HashSet<>());
            return;
        }

        KDBizException kdBizException = null;
        try {
            // The last row's upload item and the flag are handed to the descriptor generator
            // together with the collected xmlInfos.
            contextData.getFinRptOutputData().setFileUploadItem(fileUploadItem);
            contextData.getFinRptOutputData().setFlag(flag);
            fileUploadItem = this.getDocumentServerHandler().generateDescriptFile(context, contextData,
                    BillTypeEnums.getBillTypeEnums(context.getBillType()).getDescriptType());
            // 增加描述文件内容不为空才进行上传
            if (fileUploadItem != null) {
                this.uploadFile(this.fileUploadItem, this.billName, this.getClass().getName(), Boolean.TRUE);
            }
        } catch (KDBizException e) {
            failSubTaskEntry();
            // 记录下报错的billId
            if (e.getArgs().length <= 0) {
                throw e;
            }
            kdBizException = e;
            Object[] errorMaps = e.getArgs();
            // Each argument is cast to a map whose "errorId" is parsed as a Long, so a non-numeric
            // value throws NumberFormatException here.
            Set<Long> errorIds = Arrays.stream(errorMaps).map(errorMap -> Long.valueOf(((Map<String, String>) errorMap).get("errorId").toString()))
                    .collect(Collectors.toSet());
            // 需要归档的id剔除有异常的
            context.getNeedArchiveIds().removeAll(errorIds);
            Set<String> errorBillidOrUniquekeys = Arrays.stream(errorMaps).map(errorMap -> ((Map<String, String>) errorMap).get("errorBillidOrUniquekey").toString())
                    .collect(Collectors.toSet());
            // 需要归档的id剔除有异常的
            Map<String, Long> billidOrUniquekeys = context.getReverseBillidOrUniquekeys().entrySet().stream()
                    .filter(entry -> !errorBillidOrUniquekeys.contains(entry.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            context.setReverseBillidOrUniquekeys(billidOrUniquekeys);
        } catch (Exception e) {
            failSubTaskEntry();
            logger.error(e);
            throw e;
        }
        // The upload item passed on is whatever the descriptor generator returned, possibly null.
        List<DynamicObject> objects = contextData.getArchiveObjects();
        // 发送请求到归档服务平台
        this.noticeArchive(fileUploadItem);
        // 生成日志
        if (!objects.isEmpty()) {
            List<String> uniqueKeys = objects.stream().map(archiveObject -> archiveObject.getString("uniquekey")).collect(Collectors.toList());
            // For isReverse "1", all collected records are batch-saved; in any other mode, only
            // records whose unique key is still in the reverse key map are updated with the
            // reverse reason and batch code.
            if ("1".equals(context.getIsReverse())) {
                SaveArchiveUtils.batchSaveReportObjects(getClass().getSimpleName(), contextData.getArchiveObjects(),
                        context.getBillType(), billName, uniqueKeys);
                saveFilePath();
            } else {
                uniqueKeys.removeIf(uniqueKey -> !context.getReverseBillidOrUniquekeys().containsKey(uniqueKey));
                ReversalUtils.updateRptRecordToReserve(getClass().getSimpleName(), uniqueKeys,
                        context.getBillType(), this.context.getReverseReason(), context.getBatchcode());
            }
        }
        // The deferred business exception is rethrown only after notification and record saving,
        // so the caller still sees the partial failure.
        if (null != kdBizException) {
            throw kdBizException;
        }

    }

    @Override
    protected Map<String, ?> prePareMapData() {
        return null;
    }

    @Override
    protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
        return null;
    }

    @Override
    protected List<Attach> getProcessAttachments(RowResult result, ArchiveContext context) {
        return null;
    }

    @Override
    protected RowResult handleEachRowForMap(Object key, Object value) {
        return null;
    }

    /**
     * Gives "orgId-billId", the same form as the default uniqueKey before the depreciation-use or
     * book-type parts are added.
     */
    @Override
    protected String getBillidOrUniquekey(Object billId) {
        return context.getOrgId() + "-" + billId;
    }
}
