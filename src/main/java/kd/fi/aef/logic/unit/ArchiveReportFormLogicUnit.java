/*
 * Archives consolidated report files for one or more periods. prePareMapData asks the print
 * service for report URLs per period, or on reversal reads them from the archive range. It drops
 * reports already archived and groups the rest by organisation and period. handleEachRowForMap
 * then takes one group, opens a task entry under a fresh batch code, uploads a descriptor file
 * and, when archiving, each report and its attachments, queuing one archive record per report.
 * saveArchiveRecords runs last: it sends an archive notice for each collected upload item, then
 * saves or reverses the records, sharing state through the ReportFormOutputData in contextData and
 * the mutable context.
 */
package kd.fi.aef.logic.unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.RptArchiveUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.entity.ArchiveRangeInfo;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.model.ReportFormOutputData;
import kd.fi.aef.task.TaskDao;

/**
 * 报表附件归档
 */
public class ArchiveReportFormLogicUnit extends AbstractArchiveLogicUnit {
    /**
     * Logger for progress and failure messages; several messages carry the batch code and the
     * total/ok/fail counters.
     */
    private final static Log logger = LogFactory.getLog(ArchiveReportFormLogicUnit.class);
    /**
     * Label passed to the record save and reversal helpers in saveArchiveRecords.
     */
    private final static String CLASS_NAME = "ArchiveReportFormLogicUnit";


    /**
     * This unit produces its rows only through prePareMapData and handleEachRowForMap, so this
     * attachment hook returns null.
     */
    @Override
    protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
        return null;
    }

    /**
     * Returns null for the same reason: attachments are gathered in prePareMapData and uploaded
     * inside handleEachRowForMap.
     */
    @Override
    protected List<Attach> getProcessAttachments(RowResult result, ArchiveContext context) {
        return null;
    }

    /**
     * Not used by this unit's map-based flow, so it returns null.
     */
    @Override
    protected RowResult handleEachRowForList(Object row) {
        return null;
    }

    /**
     * Returns null because the rows come from prePareMapData instead.
     */
    @Override
    protected List<?> prepareListData() {
        return null;
    }

    /**
     * Builds a map whose keys are "orgId_periodId" and whose values map each report key to its
     * URL. On the way it fills the output data's model, org, name, type, period, attachment and
     * unique-key maps for handleEachRowForMap. If a period fails to print, or nothing is left to
     * archive, it closes the task entry here.
     */
    @Override
    protected Map<String, ?> prePareMapData() {
        // The same ReportFormOutputData instance is read back in handleEachRowForMap and
        // saveArchiveRecords, so every put below is visible to them.
        ReportFormOutputData outputData = contextData.getReportFormOutputData();

        String bcmPeriodJson = context.getBcmperiodJson();
        // Period id to period name; its key set drives both the archived-key lookup and the loop
        // below.
        Map<Long, String> bcmPeriodMap = SerializationUtils.deSerializeFromBase64(bcmPeriodJson);

       //查询版本是否归档过
        Set<String> hasArchivedKeys = RptArchiveUtil.getHasArchivedKeys(context.getUploadWay(), context.getBcmscene(), context.getBcmfy(), bcmPeriodMap.keySet());

        // Result map; in the archive branch it accumulates across periods, in the reversal branch
        // it is replaced from the archive range.
        Map<String, Map<String, String>> allRptUrlMap = new HashMap<>(16);
        Map<Long, String> rptTypeMap = new HashMap<>(16);
        Map<Long, String> rptPeriodMap = new HashMap<>(16);
        // Period name to print-service error message; any entry makes the task fail after the
        // loop.
        Map<String, String> bcmPrintErrorMsg = new HashMap<>();
        for (Map.Entry<Long, String> periodEntry : bcmPeriodMap.entrySet()) {
            Long bcmPeriod = periodEntry.getKey();
            // The print service call reads the current period from the context, so it must be set
            // before each call.
            context.setBcmperiod(bcmPeriod);
            // "1" selects archiving; every other value takes the reversal branch below.
            if ("1".equals(context.getIsReverse())) {
                Map<String, String> rptUrlMap = SingleArchiveUtil.invokeBcmPrintService(context);
                // A "msg_0" entry means printing failed for this period; the period is recorded by
                // name and skipped, but the other periods still run.
                String msg = rptUrlMap.get("msg_0");
                if (msg != null) {
                    String bcmperiodName = bcmPeriodMap.get(bcmPeriod);
                    bcmPrintErrorMsg.put(bcmperiodName, msg);
                    logger.error(msg);
                    continue;
                }
                // "type_0", "date_0" and "attach_0" are metadata rather than reports, so they are
                // removed from the map before its remaining entries are treated as report URLs.
                // For example, a type of "xlsx" becomes ".xlsx", and ".pdf" is the default.
                String type = rptUrlMap.containsKey("type_0") ? ("." + rptUrlMap.remove("type_0")) : ".pdf";
                rptTypeMap.put(bcmPeriod, type);
                String dateValue = rptUrlMap.containsKey("date_0") ? rptUrlMap.remove("date_0") : null;
                // Without a usable date from the service, the period label is built from the
                // fiscal-year name and this period's name.
                if (dateValue == null || StringUtils.isEmpty(dateValue)) {
                    String bcmfyName = context.getBcmfyName();
                    rptPeriodMap.put(bcmPeriod, CreateXmlUtil.bulidRptPeriod(bcmfyName, bcmPeriodMap.get(bcmPeriod)));
                } else {
                    rptPeriodMap.put(bcmPeriod, dateValue);
                }
                // Only the currency id is used here; it is appended to every report key so keys
                // stay distinct per currency.
                ArchiveRangeInfo info = SerializationUtils.fromJsonString(context.getArchiverange(), ArchiveRangeInfo.class);
                long currencyId = info.getCurrencyId();
                String attachJson = rptUrlMap.remove("attach_0");
                if (attachJson != null) {
                    // The attachment JSON maps a report key to a list of {type, name, url}
                    // entries; empty lists are skipped.
                    Map<String, List<Map<String, String>>> reportKey2attachs = JsonUtils.parseJson(attachJson, Map.class);
                    if (reportKey2attachs!=null&&reportKey2attachs.size() > 0) {
                        for (Map.Entry<String, List<Map<String, String>>> entry : reportKey2attachs.entrySet()) {
                            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                                continue;
                            }
                            for (Map<String, String> attachMap : entry.getValue()) {
                                Attach attach = new Attach();
                                attach.setBillId(entry.getKey());
                                attach.setBillType(type);
                                attach.setExtName(attachMap.get("type"));
                                attach.setFileName(attachMap.get("name"));
                                attach.setUrl(attachMap.get("url"));
                                outputData.getReportFormAttachMap().computeIfAbsent(entry.getKey() + "_" + currencyId, value -> new ArrayList<>()).add(attach);
                            }
                        }
                    }

                }
                // 过滤已归档的报表
                for (String hasKey : hasArchivedKeys) {
                    // An archived key may match either the raw report key or the key with the
                    // currency suffix, so both forms are removed.
                    rptUrlMap.remove(hasKey);
                    if (!rptUrlMap.isEmpty())
                        rptUrlMap.entrySet().removeIf(entry -> hasKey.equals(entry.getKey() + "_" + currencyId));
                }
                if (!rptUrlMap.isEmpty()) {
                    for (Map.Entry<String, String> entry : rptUrlMap.entrySet()) {
                        // Remembers the raw key behind each suffixed key.
                        outputData.getUniquekeyMap().put(entry.getKey() + "_" + currencyId, entry.getKey());
                    }
                    // Rekeys the URLs with the currency suffix. With key "100_200_300" and
                    // currency 5, the new key is "100_200_300_5".
                    rptUrlMap = rptUrlMap.entrySet().stream().collect(Collectors.toMap(entry -> entry.getKey() + "_" + currencyId, entry -> entry.getValue()));
                    for (Map.Entry<String, String> entry : rptUrlMap.entrySet()) {
                        // Key segments are read by position: segment 0 is the org id and segment 1
                        // the model id. For "100_200_300_5" that gives org 100 and model 200,
                        // grouped under "100_<period>".
                        String[] keyArr = entry.getKey().split("_");
                        outputData.getRptModelMap().put(entry.getKey(), Long.parseLong(keyArr[1]));
                        outputData.getRptOrgMap().put(entry.getKey(), Long.parseLong(keyArr[0]));
                        Map<String, String> tempMap = allRptUrlMap.computeIfAbsent(Long.parseLong(keyArr[0]) + "_" + bcmPeriod, value -> new HashMap<>());
                        outputData.getAllKeys().add(entry.getKey());
                        tempMap.put(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                // 反归档：直接使用归档范围中的报表
                allRptUrlMap = SerializationUtils.fromJsonString(context.getArchiverange(), Map.class);
                allRptUrlMap.forEach((key, rptMap) -> {
                    for (Map.Entry<String, String> entry : rptMap.entrySet()) {
                        String[] keyArr = entry.getKey().split("_");
                        // Three-segment keys carry no currency suffix and are their own unique
                        // key. Four-segment keys drop the last segment, so "100_200_300_5" maps to
                        // "100_200_300".
                        if (keyArr.length == 3) {
                            outputData.getUniquekeyMap().put(entry.getKey(), entry.getKey());
                        } else if (keyArr.length == 4) {
                            outputData.getUniquekeyMap().put(entry.getKey(), entry.getKey().substring(0, entry.getKey().lastIndexOf("_")));
                        }
                        outputData.getRptModelMap().put(entry.getKey(), Long.parseLong(keyArr[1]));
                        outputData.getRptOrgMap().put(entry.getKey(), Long.parseLong(keyArr[0]));
                        outputData.getAllKeys().add(entry.getKey());
                    }
                });
                String filingPeriod = context.getFilingPeriod();
                // A filing period stored on the context takes priority over one derived from the
                // fiscal-year and period names.
                if (StringUtils.isNotEmpty(filingPeriod)) {
                    rptPeriodMap.put(bcmPeriod, filingPeriod);
                } else {
                    String bcmfyName = context.getBcmfyName();
                    rptPeriodMap.put(bcmPeriod, CreateXmlUtil.bulidRptPeriod(bcmfyName, bcmPeriodMap.get(bcmPeriod)));
                }
            }
            // Recomputed after every period from all models and orgs gathered so far; type and
            // period maps are the shared instances filled above.
            outputData.setRptGetNameMap(RptArchiveUtil.getRptGetNameMap(outputData.getRptModelMap()));
            outputData.setRptGetOrgMap(RptArchiveUtil.getRptGetOrgMap(outputData.getRptOrgMap()));
            outputData.setRptTypeMap(rptTypeMap);
            outputData.setRptPeriodMap(rptPeriodMap);
        }
        // Print errors take priority. The task entry fails with the period-to-message JSON even if
        // other periods produced reports.
        if (!bcmPrintErrorMsg.isEmpty()) {
            TaskDao.failTaskEntry(context, SerializationUtils.toJsonString(bcmPrintErrorMsg));
            TaskDao.completeTaskEntryMap(context);
        } else if (allRptUrlMap.size() == 0) {
            TaskDao.finishTaskEntry(context);
            TaskDao.completeTaskEntryMap(context);
        }
        return allRptUrlMap;
    }

    @Override
    protected RowResult handleEachRowForMap(Object key, Object value) {
        RowResult result = new RowResult();
        if (!(value instanceof Map)) {
            throw new KDBizException(ResManager.loadKDString("不匹配的调用", "ArchiveCommonBillLogicUnit_0", "fi-aef-common", new Object[0]));
        }
        String hasCountkey = context.getPageId() + "hasarchievecount";
        String keyStr = (String) key;
        Map<String, String> rptUrlMap = (Map<String, String>) value;
        // The period id is the second segment of the group key, e.g. "100_7" gives period 7.
        Long bcmperiod = Long.valueOf(keyStr.split("_")[1]);
        //归档返回的文件,取第一个的机构Id 作为 目标
        int fpyBusinessType = 0;
        // Maps the scene type to the upload business type; MRpt gives 10, QRpt 11, ARpt 12, and
        // any other type keeps 0.
        switch (context.getBcmsceneType()) {
            case "MRpt":
                fpyBusinessType = 10;
                break;
            case "QRpt":
                fpyBusinessType = 11;
                break;
            case "ARpt":
                fpyBusinessType = 12;
                break;
            default:
                break;
        }
        // A fresh batch code per group; the task entry, upload items and archive records of this
        // group all carry it.
        context.setBatchcode(UUID.randomUUID().toString());
        TaskDao.buildTaskEntry(context);
        fileUploadItem = new FileUploadItem(context.getArchivesCode(), null, null, null, context.getBatchcode(), fpyBusinessType, null, null);
        ReportFormOutputData outputData = contextData.getReportFormOutputData();
        outputData.setRptUrlMap(rptUrlMap);
        outputData.setBcmperiod(bcmperiod);
        contextData.getReportFormOutputData().setFileUploadItem(fileUploadItem);
        outputData.getFileUploadItemList().add(fileUploadItem);
        // The descriptor generator reads the URL map, period and upload item just stored on the
        // output data, so those setters must come first.
        FileUploadItem fileUploadItemDesc = getDocumentServerHandler().generateDescriptFile(context, contextData, DescriptType.REPORT_FORM);
        KDBizException kdBizException = null;

        if (null != fileUploadItemDesc) {
            try {
                this.uploadFile(fileUploadItemDesc, this.billName, this.getClass().getName(), Boolean.TRUE);
            } catch (KDBizException e) {
                TaskDao.failTaskEntry(context, e.getMessage());
                // Only on reversal with isNotNeedUploadFile set is a descriptor upload failure
                // held back. Otherwise it fails the task entry and is rethrown.
                if ("2".equals(this.context.getIsReverse()) && this.isNotNeedUploadFile) {
                    kdBizException = e;
                } else {
                    throw e;
                }
            }
            this.fileUploadItem = fileUploadItemDesc;
        }

        if (kdBizException != null) {
            outputData.getKdBizExceptions().add(kdBizException);
            // A held-back failure removes the keys of the failed reports (bill id = third key
            // segment; all of the group's keys when none is named) from allKeys so their records
            // are not updated, and returns an empty result. The exception's arguments are reported
            // later by saveArchiveRecords.
            Set<String> errorIds = Arrays.stream(kdBizException.getArgs())
                    .map(errorMap -> String.valueOf(((Map<?, ?>) errorMap).get("errorId"))).collect(Collectors.toSet());
            outputData.getAllKeys().removeIf(rptKey -> rptUrlMap.containsKey(rptKey)
                    && (errorIds.isEmpty() || errorIds.contains(rptKey.split("_")[2])));
            return result;
        }
        int count = 0;
        int rptcount = 0;
        int rptokcount = 0;
        int rptfailcount = 0;
        int rptattachcount = 0;
        int rptattachokcount = 0;
        int rptattachfailcount = 0;
        String bcmperiodjson = context.getBcmperiodJson();
        Map<Long, String> rptPeriodMap = outputData.getRptPeriodMap();
        // The first report key of the group; its org entry supplies the account book number and
        // name for every upload in this group.
        String uniqueKey = rptUrlMap.keySet().iterator().next();
        String bcmsceneType = context.getBcmsceneType();
        String filingPeriod = context.getBcmfyName();

        String type = outputData.getRptTypeMap().getOrDefault(bcmperiod, ".pdf");
        Map<String, String> uniquekeyMap = outputData.getUniquekeyMap();
        rptcount += rptUrlMap.entrySet().stream().filter(entry -> StringUtils.isNotBlank(entry.getValue())).count();
        for (Map.Entry<String, String> entry : rptUrlMap.entrySet()) {
            String keyRpt = entry.getKey();
            String url = entry.getValue();
            logger.info("archivereport {}  url {} ", outputData.getRptGetOrgMap(), url);
            if (StringUtils.isBlank(url)) {
                continue;
            }
            String[] keyArr = keyRpt.split("_");
            // One archive record per report, queued in contextData and saved later in
            // saveArchiveRecords. The bill id and bill number come from the third key segment;
            // e.g. "100_200_300_5" gives 300.
            DynamicObject temp = SingleArchiveUtil.getRptArhieveRecordDynamicObject(context.getSchemeId() + "", userId, new Date(), context.getUploadWay(), "1", null, null, keyRpt, context.getBcmscene(), context.getBcmfy(), bcmperiod, context.getBatchcode());
            temp.set("billid", Long.parseLong(keyArr[2]));
            temp.set("billno", Long.parseLong(keyArr[2]));
            ArchiveRangeInfo info = SerializationUtils.fromJsonString(context.getArchiverange(), ArchiveRangeInfo.class);
            temp.set("currency", info.getCurrencyId());
            temp.set("model", info.getModelId());
            temp.set("amountunit", info.getAmountUnit());
            temp.set("filingperiod", rptPeriodMap.get(bcmperiod));
            contextData.getArchiveObjects().add(temp);
            // The set is created on first use and collects the bill ids of every report handled.
            if (context.getNeedArchiveIds() == null) {
                context.setNeedArchiveIds(new HashSet<>());
            }
            context.getNeedArchiveIds().add(Long.parseLong(keyArr[2]));
            Map<String, List<Attach>> reportFormAttachMap = outputData.getReportFormAttachMap();
            int tempfilecount = 0;
            try {
                // Files are uploaded only when archiving; on reversal each report just gets its
                // record and bill id.
                if ("1".equals(context.getIsReverse())) {
                    // The print service returns a relative path, so it is prefixed with the domain
                    // context URL.
                    url = UrlService.getDomainContextUrl() + "/" + url;
                    LogUtil.printLog(logger, ResManager.loadKDString("开始生成合并报表{}的主文件......url为:{}", "ArchiveReportFormLogicUnit_0", "fi-aef-common", new Object[0]), outputData.getRptGetOrgMap().get(key), url);
                    // The org entry is split on "_", with segment 1 as the account book number and
                    // segment 0 as its name.
                    fileUploadItem.setAccountBookNo(outputData.getRptGetOrgMap().get(uniqueKey).split("_")[1]);
                    fileUploadItem.setAccountBookName(outputData.getRptGetOrgMap().get(uniqueKey).split("_")[0]);
                    fileUploadItem.setPeriod(rptPeriodMap.get(bcmperiod));
                    // The file is named after the suffixed report key plus the type chosen for
                    // this period, e.g. "100_200_300_5.pdf".
                    fileUploadItem.setFileName(keyRpt + type);
                    fileUploadItem.setBusinessType(fpyBusinessType);
                    fileUploadItem.setBillId(Long.parseLong(keyArr[2]));
                    fileUploadItem.setBillType(context.getBillType());
                    setTempFileRelatedInfo(fileUploadItem, url, null);
                    uploadFile(fileUploadItem, bcmsceneType, "ArchiveReportFormLogicUnit", Boolean.FALSE);
                    rptokcount++;
                    tempfilecount++;
                    // Attachments are keyed by the same suffixed report key built in
                    // prePareMapData.
                    List<Attach> attaches = reportFormAttachMap.get(keyRpt);
                    if (attaches != null && attaches.size() > 0) {
                        rptattachcount += attaches.size();
                        for (Attach attach : attaches) {
                            // The same upload item is reused for each attachment, with the file
                            // name prefixed by the report key.
                            fileUploadItem.setFileName(keyRpt + "_" + attach.getFileName());
                            fileUploadItem.setBillType(attach.getBillType());
                            fileUploadItem.setBusinessType(fpyBusinessType);
                            fileUploadItem.setBatchCode(context.getBatchcode());
                            setAttachmentsRelatedInfo(fileUploadItem, attach.getUrl(), null);
                            uploadFile(fileUploadItem, bcmsceneType, "ArchiveReportFormLogicUnit", Boolean.FALSE);
                            rptattachokcount++;
                        }
                    }
                }
            } catch (IOException e) {
                logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。", bcmsceneType, ExceptionUtils.getExceptionStackTraceMessage(e)));
                // tempfilecount is still 0 only if the main file itself failed; otherwise an
                // attachment failed.
                if (tempfilecount == 0) {
                    rptfailcount++;
                } else {
                    rptattachfailcount++;
                }
                LogUtil.printLog(logger, "FileClassification.ref, " + "batchcode :" + context.getBatchcode() + ",count :" + rptcount + "/" + rptokcount + "/" + rptfailcount);
                LogUtil.printLog(logger, "FileClassification.refattach, " + "batchcode :" + context.getBatchcode() + ",count :" + rptattachcount + "/" + rptattachokcount + "/" + rptattachfailcount);
                // Stats are written and the task entries are closed before the exception leaves.
                // Reports not yet reached are counted neither as ok nor as failed.
                TaskDao.addSubTaskEntry("main", rptcount, rptokcount, rptfailcount, context);
                TaskDao.addSubTaskEntry("mainattach", rptattachcount, rptattachokcount, rptattachfailcount, context);
                TaskDao.failTaskEntry(context, e.getMessage());
                TaskDao.completeTaskEntryMap(context);
                TaskDao.completeSubTaskEntryMap(context);
                throw new KDBizException(String.format(ResManager.loadKDString("IOException%1$s上传至文件服务器失败，原因为“%2$s”。", "ArchiveReportFormLogicUnit_1", "fi-aef-common", new Object[0]), bcmsceneType, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
            ++count;
        }
        if ("1".equals(context.getIsReverse())) {
            logger.info("获取归档成功的key：{}", hasCountkey);
            logger.info("获取到的已归档的数量：{}", count);
        }
        LogUtil.printLog(logger, "FileClassification.ref, " + "batchcode :" + context.getBatchcode() + ",count :" + rptcount + "/" + rptokcount + "/" + rptfailcount);
        LogUtil.printLog(logger, "FileClassification.refattach, " + "batchcode :" + context.getBatchcode() + ",count :" + rptattachcount + "/" + rptattachokcount + "/" + rptattachfailcount);
        TaskDao.addSubTaskEntry("main", rptcount, rptokcount, rptfailcount, context);
        TaskDao.addSubTaskEntry("mainattach", rptattachcount, rptattachokcount, rptattachfailcount, context);
        // Normal end for the group: sub-task totals for main files and attachments, then the task
        // entry is finished.
        TaskDao.finishTaskEntry(context);
        TaskDao.completeTaskEntryMap(context);
        TaskDao.completeSubTaskEntryMap(context);
        return result;
    }

    @Override
    protected void saveArchiveRecords(ArchiveContext context) {
        ReportFormOutputData outputData = super.contextData.getReportFormOutputData();
        List<DynamicObject> objects = contextData.getArchiveObjects();
        List<KDBizException> kdBizExceptions = outputData.getKdBizExceptions();
        if (objects.isEmpty() && kdBizExceptions.size() == 0) {
            return;
        }
        List<FileUploadItem> fileUploadItemList = outputData.getFileUploadItemList();
        if (fileUploadItemList.size() > 0) {
            logger.info("一共：{} 个组织归档合并报表", fileUploadItemList.size());
            // One archive notice per group's upload item, sent before the records are saved.
            for (FileUploadItem uploadItem : fileUploadItemList) {
                noticeArchive(uploadItem);
            }
        }
        //保存归档记录
        try {
            if ("1".equals(context.getIsReverse())) {
                // Archiving saves the new records and file paths; reversal updates the existing
                // records with the reversal reason. allKeys no longer holds the keys of groups
                // whose descriptor upload failed.
                RptArchiveUtil.saveRptrecords(CLASS_NAME, objects, outputData.getAllKeys());
                saveFilePath();
            } else {
                //反归档更新
                ReversalUtils.updateRptrecords(CLASS_NAME, objects, outputData.getAllKeys(), this.context.getReverseReason());
            }
        } catch (Exception e) {
            // A save failure fails the sub-task entry and is rethrown with the stack trace
            // message.
            failSubTaskEntry();
            logger.error(String.format("归档记录保存失败{%s}", ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(ResManager.loadKDString("归档记录保存失败，原因为“%s”。", "ArchiveReportFormLogicUnit_2", "fi-aef-common", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        List<Object> errorMapList = new ArrayList<>(16);
        // Records are saved first. Then the arguments of every held-back descriptor failure are
        // merged into one "reversal failed" exception, so the successful groups stay saved while
        // the caller still sees the failures.
        for (KDBizException kdBizException : kdBizExceptions) {
            if (kdBizException.getArgs().length > 0) {
                Object[] errorMaps = kdBizException.getArgs();
                errorMapList.addAll(Arrays.stream(errorMaps).collect(Collectors.toList()));
            }
        }
        if (errorMapList.size() > 0) {
            throw new KDBizException(new ErrorCode("ArchiveReportFormLogicUnit_reverse_fail", ResManager.loadKDString("反归档失败", "ArchiveReportFormLogicUnit_3", "fi-aef-common", new Object[0])), errorMapList.toArray(new Object[0]));
        }
    }

}
