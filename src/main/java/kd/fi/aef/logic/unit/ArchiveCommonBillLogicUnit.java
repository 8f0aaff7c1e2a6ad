/*
 * Archives ordinary bills in three stages that share this object's state and must run in order.
 * prepareListData loads the bills, their attachments, optional dirty source-bill links, extra bill
 * data and custom business types into the shared output data, and marks every requested bill as
 * needing archiving. handleEachRowForList then, per bill, finds a print template, uploads the
 * printed PDF and builds an archive record; a bill that fails is removed from the need-archive set
 * and an error log is queued. saveArchiveRecords finally saves the queued logs, builds and uploads
 * the description file, sends a notice and either saves the records or marks them reversed.
 */
package kd.fi.aef.logic.unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.BusinessTypeUtils;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.entity.ArchiveErrorLogInfo;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.IDUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.datainput.DataProviderFactory;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

/**
 * 普通单据归档插件
 */
public class ArchiveCommonBillLogicUnit extends AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveCommonBillLogicUnit.class);
    
    /**
     * Filled in prepareListData and read when each upload item is built to pick the business type,
     * so rows must not be handled before the list is prepared.
     */
    private Map<String, Integer> customBusinessTypeMap;

    /**
     * Bills are handled only as a list, so no map entries are ever produced and
     * handleEachRowForMap has nothing to do.
     */
    @Override
    protected Map<String, Object> prePareMapData() {
        // 普通单据没有Map形式的数据
        return new HashMap<>();
    }

    @Override
    protected List<?> prepareListData() {
        // 普通单据以单据列表处理
        List<Bill> list = DataProviderFactory.getCurrentDataProvider()
                .getBillData(context);
        // The bill list is kept in the shared output data so the description file built in
        // saveArchiveRecords can read it.
        contextData.getCommonBillOutputData().setBillList(list);
        // 初始所有单据都归档成功，实际最终归档的单据Id在流程结束时调整
        context.setNeedArchiveIds(new HashSet<>(context.getIds()));
        // 附件也放到父类
        attachMap = DataProviderFactory.getCurrentDataProvider().getIdAndAttacheFiles(context.getBillType(),
                context.getIds(),
                context.getAttachtabJson());
        // The same attachment map serves getAttachments and is also handed to the description file
        // generation.
        contextData.getCommonBillOutputData().setAttachMap(attachMap);
        // 查找脏单
        if (context.isFindDirtSourceBills()) {
            // Ids are parsed from each bill id's string form, so a non-numeric id throws
            // NumberFormatException; duplicates collapse in the set.
            Set<Long> actualBillIds = list.stream()
                .map(bill -> Long.parseLong(bill.getBillId().toString()))
                .collect(Collectors.toSet());
            
            Map<Long, List<BFRow>> dirtSourceBills = BFTrackerServiceHelper
                .findDirtSourceBills(context.getBillType(), actualBillIds.toArray(new Long[] {}));
            
            Map<Long, Map<String, Set<Long>>> existingMap = ArchiveUtil.convertDirtSourceBillsToMap(dirtSourceBills);
            List<Map<Long, Map<String, Set<Long>>>> additionalDirtSourceBills = ElecreceiptUtils
                .getAdditionalDirtSourceBills(existingMap, actualBillIds, context);
            // dirtSourceBills is passed to the merge and then stored as it stands, so the stored
            // map is whatever the merge leaves in it.
            ArchiveUtil.mergeDirtSourceBills(dirtSourceBills, additionalDirtSourceBills, actualBillIds);
            
            contextData.getCommonBillOutputData().setDirtSourceBills(dirtSourceBills);
        }
        // Extra data is looked up for the current bill type with the ids of the bills actually
        // loaded, not the requested ids.
        Map<Long, Map<String, Object>> billMoreDataMap = ElecreceiptUtils.findBillMoreData(Collections
            .singletonMap(context.getBillType(),
                list.stream().mapToLong(bill -> Long.parseLong(bill.getBillId().toString())).boxed().collect(Collectors.toSet())));
        contextData.getCommonBillOutputData().setBillMoreDataMap(billMoreDataMap);
        customBusinessTypeMap = ElecreceiptUtils.findCustomBusinessTypes();
        contextData.getCommonBillOutputData().setCustomBusinessTypeMap(customBusinessTypeMap);
        return list;
    }

    @Override
    protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
        // Loads attachments lazily when this is called before prepareListData has filled the map.
        if (attachMap == null) {
            attachMap = DataProviderFactory.getCurrentDataProvider().getIdAndAttacheFiles(context.getBillType(),
                    context.getIds(),
                    context.getAttachtabJson());
        }
        if (result != null && attachMap != null) {
            // Map.get gives null, not an empty list, for a bill that has no attachment entry.
            return attachMap.get(result.getCurrenKey());
        }
        return new ArrayList<>();
    }

    @Override
    protected List<Attach> getProcessAttachments(RowResult result, ArchiveContext context) {
        // The current key is cast to Long, so a row whose key is another type fails here with
        // ClassCastException.
        if (result != null && result.getCurrenKey() != null) {
            List<Attach> processAttaches =
                    DataProviderFactory.getCurrentDataProvider().getIdAndProcessAttacheFiles(context.getBillType(),
                            (Long)result.getCurrenKey());
            if (processAttaches != null && processAttaches.size() > 0) {
                if (attachMap == null) {
                    attachMap = new HashMap<>();
                }
                // Process attachments are added under the bill id in the shared map, so the
                // description file sees them with the ordinary attachments.
                attachMap.computeIfAbsent((Long)result.getCurrenKey(), value -> new ArrayList()).addAll(processAttaches);
                return processAttaches;
            }
        }
        return new ArrayList<>();
    }

    @Override
    protected RowResult handleEachRowForMap(Object key, Object value) {
        return null;
    }

    @Override
    protected RowResult handleEachRowForList(Object row) {
        // ---------1 初始化所需参数---------
        RowResult result = new RowResult();

        // Only Bill rows are accepted, since prepareListData produces only Bill objects.
        if (!(row instanceof Bill)) {
            throw new KDBizException(ResManager.loadKDString("不匹配的调用", "ArchiveCommonBillLogicUnit_0",
                    "fi-aef-common", new Object[0]));
        }
        Bill bill = (Bill)row;
        Object billId = bill.getBillId();
        result.setCurrenKey(billId);
        String orgNo = bill.getOrgNo();
        String orgName = bill.getOrgName();
        String dateStr;
        String billType = context.getBillType();
        // 银行对账单和余额调节表日期字段为期间
        if ("cas_bankstatement".equals(billType) || "cas_balanceadjust".equals(billType)) {
            dateStr = bill.getPeriodNumber();
        } else {
            dateStr = DateUtil.getShortStr(bill.getDate());
        }

        // ---------2 文件参数初始化操作---------
        // 套打文件名
        String fileName = context.getBillType() + "_" + billId + ".pdf";
        // 套打文件信息
        FileDesc fileDesc = new FileDesc(fileName, null, "pdf", null);
        // 原始Pdf文件名称
        String fileSrcName = billId + "_" + billName + "_" + orgNo + "_" + bill.getBillNo() + ".pdf";
        // For bill type cas_bankstatement and id 123 the print file is cas_bankstatement_123.pdf
        // and the source name is 123_, then billName, orgNo and billNo, joined by underscores,
        // with .pdf; billFileMap maps the print name to the source desc here and the bill id to
        // the print desc below.
        FileDesc fileSrcDesc = new FileDesc(fileSrcName, null, "pdf", null);
        billFileMap.put(fileName, fileSrcDesc);

        // ---------3 参数封装操作---------
        billFileMap.put(billId, fileDesc);
        // 反归档的没附件等数据 直接返回了
        if ("2".equals(context.getIsReverse())) {
            // In the reverse case the item gets no URL and the method returns before any upload,
            // error log or archive record, with needHandle left at its default.
            fileUploadItem = new FileUploadItem(context.getArchivesCode(),
                    orgNo,
                    orgName,
                    dateStr,
                    context.getBatchcode(),
                    BusinessTypeUtils.getBusinessTypeIfCustom(context.getBillType(), customBusinessTypeMap),
                    fileName,
                    null);
            return result;
        }

        // ---------4 上传套打文件---------
        List<Object> pks = new ArrayList<>(2);
        pks.add(bill.getBillId());
        byte[] pdfData = null;
        String pdfUrl = null;
        try {
            // Template choice runs in order: a printId set for the whole run wins, else a per-bill
            // template from billIdAndPrintIdMap, else the bill is rejected.
            if (StringUtils.isNotBlank(printId)) {
                pdfUrl = DataProviderFactory.getCurrentDataProvider().getPrintUrl(context.getPageId(),
                        context.getBillType(),
                        printId,
                        pks,
                        "billForm",
                        context.getPrintType());
            } else if (StringUtils.isNotBlank(billIdAndPrintIdMap.get(billId))) {
                PrintIdandType printIdandType = billIdAndPrintIdMap.get(billId);
                // The per-bill template brings its own print type instead of the context's print
                // type.
                pdfUrl = DataProviderFactory.getCurrentDataProvider().getPrintUrl(context.getPageId(),
                        context.getBillType(),
                        printIdandType.getPrintId(),
                        pks,
                        "billForm",
                        printIdandType.getPrintType());
            } else {
                // 1.不归档
                context.getNeedArchiveIds().remove(billId);
                // 2.插入错误需要理由
                String errMsg = String.format(
                        ResManager.loadKDString("单据：%1$s，%2$s 找不到适用的打印模板。",
                                "ArchiveCommonBillLogicUnit_1",
                                "fi-aef-common",
                                new Object[0]),
                        context.getBillType(),
                        bill.getBillId());
                // A bill without a period id is logged with filing period 0.
                ArchiveErrorLogInfo errorLogInfo = new ArchiveErrorLogInfo();
                errorLogInfo.setBillType(context.getBillType())
                        .setBillNo(bill.getBillNo())
                        .setBillId(Long.parseLong(billId.toString()))
                        .setSchemeId(context.getSchemeId())
                        .setFilingPeriod(bill.getPeriodId() == null ? 0L : bill.getPeriodId().longValue())
                        .setOrgId(bill.getOrgId())
                        .setType(context.getIsReverse())
                        .setTraceid(RequestContext.get().getTraceId())
                        .setErrorInfo(errMsg)
                        .setBatchCode(context.getBatchcode());
                // Error logs are only queued here and are written in saveArchiveRecords.
                errDyns.add(errorLogInfo.toDynamicObject());
                logger.error(errMsg);
                // 不处理，跳过后续步骤
                result.setNeedHandle(false);
                return result;
            }
            // Reached only when a print URL was found; any exception from the URL lookup or this
            // build lands in the catch below with its message in the log.
            fileUploadItem = buildPrintFileUploadItem(context.getArchivesCode(),
                    orgNo,
                    orgName,
                    dateStr,
                    context.getBatchcode(),
                    BusinessTypeUtils.getBusinessTypeIfCustom(context.getBillType(), customBusinessTypeMap),
                    fileName,
                    pdfUrl,
                    fileDesc);
        } catch (Exception e) {
            // 1.不归档
            context.getNeedArchiveIds().remove(billId);
            // 2.插入错误需要理由
            String errMsg = String.format(
                    ResManager.loadKDString("单据：%1$s，%2$s套打文件上传失败，异常原因为“%3$s”。",
                            "ArchiveCommonBillLogicUnit_2",
                            "fi-aef-common",
                            new Object[0]),
                    context.getBillType(),
                    billId,
                    e.getMessage());
            ArchiveErrorLogInfo errorLogInfo = new ArchiveErrorLogInfo();
            errorLogInfo.setBillType(context.getBillType())
                    .setBillNo(bill.getBillNo())
                    .setBillId(Long.parseLong(billId.toString()))
                    .setSchemeId(context.getSchemeId())
                    .setFilingPeriod(bill.getPeriodId() == null ? 0L : bill.getPeriodId().longValue())
                    .setOrgId(bill.getOrgId())
                    .setType(context.getIsReverse())
                    .setTraceid(RequestContext.get().getTraceId())
                    .setErrorInfo(errMsg)
                    .setBatchCode(context.getBatchcode());

            errDyns.add(errorLogInfo.toDynamicObject());
            logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
            // 不处理，跳过后续步骤
            result.setNeedHandle(false);
            return result;
        }

        // 上传套打文件
        fileUploadItem.setBillType(context.getBillType());
        // This cast and the upload sit outside the try, so a failure here propagates instead of
        // becoming a queued error log for this bill.
        fileUploadItem.setBillId(Long.class.cast(billId));
        // The description file upload in saveArchiveRecords passes TRUE for this last flag
        // instead.
        uploadFile(fileUploadItem, billName, getClass().getName(), Boolean.FALSE);

        // ---------5 归档档案处理---------
        // 档案对象
        DynamicObject temp =
                ArchiveRecordUtils.getArhieveRecordDynamicObject(context.getBillType(),
                        context.getApplicationId(),
                        context.getSchemeId(),
                        bill,
                        userId,
                        currentDate,
                        context.getUploadWay(),
                        "1",
                        null,
                        bill.getDate(),
                        null,
                        context.getBatchcode());
        // The record rides on the result; the need-archive set, not this object, decides later
        // which bills are saved.
        result.setArchiveObject(temp);
        return result;
    }

    @Override
    protected void saveArchiveRecords(ArchiveContext context) {
        // 保存错误日志
        if (!errDyns.isEmpty()) {
            // Error logs are saved first so they persist even when every bill failed or a later
            // step throws.
            LogUtil.saveErrorLog(errDyns);
        }

        // When every bill failed, no description file, notice or record save happens.
        if (context.getNeedArchiveIds().size() == 0) {
            context.setNeedArchiveIds(new HashSet<>());
            return;
        }

        // Holds a partial failure so the bills that did succeed are still saved before it is
        // rethrown at the end.
        KDBizException kdBizException = null;

        try {
            // 描述文件生成及上传操作
            contextData.getCommonBillOutputData().setBillFileMap(billFileMap);

            // 获取单据影像
            Map<String, Object> imageMap = DataProviderFactory.getCurrentDataProvider().getImageNumberMap(
                    context.getBillType(),
                    IDUtils.convertIDFromLong(
                            context.getIds()));
            contextData.getCommonBillOutputData().setImageMap(imageMap);
            // fileUploadItem is the field last set by row handling, and the description file
            // generation replaces it with the description file's own upload item.
            contextData.getCommonBillOutputData().setFileUploadItem(fileUploadItem);
            fileUploadItem = getDocumentServerHandler().generateDescriptFile(context,
                    contextData, DescriptType.COMMON_BILL);
            // 上传描述文件
            if (fileUploadItem != null) {
                uploadFile(fileUploadItem, billName, getClass().getName(), Boolean.TRUE);
            }
        } catch (KDBizException e) {
            // Both catch paths fail the sub-task entry before deciding whether to rethrow.
            failSubTaskEntry();
            // A KDBizException without arguments means total failure and is rethrown at once;
            // arguments mean only some bills failed.
            if (e.getArgs().length <= 0) {
                throw e;
            }
            kdBizException = e;
            // 部分异常的话，需要剔除归档失败的单据
            Object[] errorMaps = e.getArgs();
            // 1.归档失败的剔除
            Set<Long> errorIds = Arrays.stream(errorMaps)
                    .map(errorMap -> Long.valueOf(((Map)errorMap).get("errorId").toString()))
                    .collect(Collectors.toSet());
            context.getNeedArchiveIds().removeAll(errorIds);

            // 2.反归档记录中剔除失败的
            Set<String> errorBillidOrUniquekeys = Arrays.stream(errorMaps)
                    .map(errorMap -> ((Map)errorMap).get("errorBillidOrUniquekey").toString())
                    .collect(Collectors.toSet());
            // Reverse keys named in errorBillidOrUniquekey are dropped, so a failed key such as
            // "100-7" is not recorded as reversed.
            Map<String, Long> billidOrUniquekeys = context.getReverseBillidOrUniquekeys().entrySet().stream()
                    .filter(entry -> !errorBillidOrUniquekeys.contains(entry.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            context.setReverseBillidOrUniquekeys(billidOrUniquekeys);
        } catch (Exception e) {
            failSubTaskEntry();
            logger.error(e);
            // 其他异常统一抛出
            throw e;
        }

        // 将结果插入档案表
        String className = this.getClass().getName();
        // 发送通知
        noticeArchive(fileUploadItem);
        // Only "1" saves new records and file paths; any other value updates the existing records
        // to reversed.
        if ("1".equals(context.getIsReverse())) {
            SaveArchiveUtils.saveDynamicObjects(className,
                    contextData.getArchiveObjects(),
                    billName,
                    context.getNeedArchiveIds(),
                    context.getBillType(),
                    "aef_acelre");
            // 更新存储路径
            saveFilePath();
        } else {
            // 反归档
            ReversalUtils.updateRecordToReserve(className,
                    context.getNeedArchiveIds(),
                    context.getBillType(),
                    this.context.getReverseReason(),
                    context.getBatchcode(),
                    "aef_acelre");
        }

        // The partial failure surfaces only after the successful bills were saved or reversed.
        if (kdBizException != null) {
            throw kdBizException;
        }
    }
}
