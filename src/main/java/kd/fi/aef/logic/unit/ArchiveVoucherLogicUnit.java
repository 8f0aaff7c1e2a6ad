/*
 * Archives accounting vouchers as one logic unit of the archive pipeline. prepareListData loads
 * the vouchers through the current voucher data provider, which also archives referenced bills,
 * XBRL data and receipts, and leaves per-voucher counters and error rows in the other data of
 * contextData. handleEachRowForList then turns each voucher into an uploaded print PDF and an
 * archive record. saveArchiveRecords writes error logs, generates and uploads a description file,
 * then stores or reverses the records in one transaction. context.getNeedArchiveIds shrinks as
 * vouchers fail, so each later step sees only the vouchers that got through the earlier ones.
 */
package kd.fi.aef.logic.unit;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.entity.ArchiveErrorLogInfo;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.GXUtils;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.datainput.DataProvider;
import kd.fi.aef.logic.datainput.DataProviderFactory;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.task.TaskDao;

/**
 * Holds state for a single run: the counter maps, refErrDyns and kdBizExceptions are filled in
 * prepareListData and read by the row and save steps.
 */
public class ArchiveVoucherLogicUnit extends AbstractArchiveLogicUnit {
    private static final Log logger = LogFactory.getLog(ArchiveVoucherLogicUnit.class);
    /**
     * Error rows for referenced bills, taken from the "errDyns" entry of other data; each distinct
     * billId among them marks that voucher's subtask as failed and counts once in getErrDynsSize.
     */
    List<DynamicObject> refErrDyns = new ArrayList<>(16);
    /**
     * Business exceptions gathered from the provider and from description file generation; their
     * args are merged into one exception, thrown at the end of prepareListData when no voucher is
     * left, or at the end of saveArchiveRecords.
     */
    List<KDBizException> kdBizExceptions = new ArrayList<>(16);
    // 引用单据统计用
    private Map<Long, Integer> refcountMap = new HashMap<>(16);
    /**
     * All counter maps are keyed by voucher ID and hold totals, successes and failures;
     * addSubTaskEntry reads them with a default of 0, so a voucher missing from a map counts as
     * having nothing of that kind.
     */
    private Map<Long, Integer> refokcountMap = new HashMap<>(16);
    private Map<Long, Integer> reffailcountMap = new HashMap<>(16);
    // 引用单据的附件统计
    private Map<Long, Integer> refattachcountMap = new HashMap<>(16);
    private Map<Long, Integer> refattachokcountMap = new HashMap<>(16);
    private Map<Long, Integer> refattachfailcountMap = new HashMap<>(16);
    // 引用单据的流程附件统计
    private Map<Long, Integer> refprocessattachcountMap = new HashMap<>(16);
    private Map<Long, Integer> refprocessattachokcountMap = new HashMap<>(16);
    private Map<Long, Integer> refprocessattachfailcountMap = new HashMap<>(16);
    // 电子回单的统计
    private Map<Long, Integer> receiptcountMap = new HashMap<>(16);
    private Map<Long, Integer> receiptokcountMap = new HashMap<>(16);
    private Map<Long, Integer> receiptfailcountMap = new HashMap<>(16);

    /**
     * No map data is produced; vouchers are delivered as a list by prepareListData.
     */
    @Override
    protected Map<String, Object> prePareMapData() {
        return null;
    }

    /**
     *  处理凭证数据
     * @return 凭证列表
     */
    @Override
    protected List<?> prepareListData() {
        // 创建线程缓存
        SingleArchiveUtil.createThreadCache(context.getBillType(),context.getIds());
        // One provider instance serves every step of this method, so state it keeps between
        // initProvider and endProvider stays consistent.
        DataProvider defaultVoucherDataProvider = DataProviderFactory.getCurrentVoucherDataProvider();
        // 启用电子凭证归档且为反向时，检索电子凭证数据
        if(isEnableEvpArchive() && "2".equals(context.getIsReverse())){
            // The org, book type and period IDs go through Long.valueOf, so a non-numeric value
            // throws NumberFormatException before any lookup; the resulting map from voucher ID to
            // JSON list is published under "voucherInvoiceJsonMap".
            Map<Long, List<JSONObject>> voucherInvoiceJsonMap = ElecreceiptUtils.findXbrlJson(Long.valueOf(context.getOrgId()), Long.valueOf(context.getBooktypeId()), Long.valueOf(context.getPeriodId()), context.getIds());
            contextData.getOtherData().put("voucherInvoiceJsonMap", voucherInvoiceJsonMap);
        }
        // 反向时直接获取凭证数据返回
        if(isFpyEafc() && "2".equals(context.getIsReverse())) {
            context.setNeedArchiveIds(new HashSet<>(context.getIds()));
            Map<Long, JSONObject> extVoucherMap = ElecreceiptUtils.findExtVoucherJson(new ArrayList<>(context.getIds()));
            contextData.getOtherData().put("extVoucherMap",extVoucherMap);
            List<Bill> list= defaultVoucherDataProvider.getVoucherData(context, contextData);
            contextData.getVoucherOutputData().setBillList(list);
            return list;
        }
        // The provider is initialised with this unit and the document server handler before any
        // archive call; endProvider closes that sequence before its results are read from other
        // data below.
        defaultVoucherDataProvider.initProvider(context, contextData, this, documentServerHandler);
        if((getDocumentServerHandler().isNeedArchiveRef())){
            // At an XBRL point the need-archive set starts empty, so only IDs the provider puts
            // back reach the voucher steps; with multarchive the full ID set is restored and
            // reference bills are archived before XBRL.
            if (getDocumentServerHandler().isXbrlPoint(context)) {
                context.setNeedArchiveIds(new HashSet<>(2));
                // 多主体归档
                if(multarchive){
                    context.setNeedArchiveIds(new HashSet<>(context.getIds()));
                    defaultVoucherDataProvider.archiveReferenceBills(context);
                }
                defaultVoucherDataProvider.archiveXbrl(context);
            }
            else{
                context.setNeedArchiveIds(new HashSet<>(context.getIds()));
                defaultVoucherDataProvider.archiveReferenceBills(context);
            }
            // Receipts are archived in both branches whenever reference archiving is on.
            defaultVoucherDataProvider.archiveReceipt(context);
        } else {
            // Without reference archiving every requested ID goes on to be archived.
            context.setNeedArchiveIds(new HashSet<>(context.getIds()));
        }

        defaultVoucherDataProvider.endProvider(context, contextData);
        // 收集数据提供者记录的业务异常
        if(contextData.getOtherData().get("kdBizExceptions") != null){
            // The entry is cast without checks, so it must hold KDBizException elements; anything
            // else fails with ClassCastException in the merge loops.
            kdBizExceptions.addAll((List)contextData.getOtherData().get("kdBizExceptions"));
        }
        // 如果所有的单据都异常了，就直接结束,只记录引用单据的状态和异常
        if (context.getNeedArchiveIds().size() == 0) {
            // These casts replace the field maps with the provider's maps; a missing entry makes
            // the field null, so the provider must supply every counter map whenever
            // addSubTaskEntry can run.
            refErrDyns = (List)contextData.getOtherData().get("errDyns");
            refcountMap = (Map)contextData.getOtherData().get("refcountMap");
            refokcountMap = (Map)contextData.getOtherData().get("refokcountMap");
            reffailcountMap = (Map)contextData.getOtherData().get("reffailcountMap");
            // 附件
            refattachcountMap = (Map)contextData.getOtherData().get("refattachcountMap");
            refattachokcountMap =(Map)contextData.getOtherData().get("refattachokcountMap");
            refattachfailcountMap = (Map)contextData.getOtherData().get("refattachfailcountMap");
            // 流程附件
            refprocessattachcountMap = (Map)contextData.getOtherData().get("refprocessattachcountMap");
            refprocessattachokcountMap = (Map)contextData.getOtherData().get("refprocessattachokcountMap");
            refprocessattachfailcountMap = (Map)contextData.getOtherData().get("refprocessattachfailcountMap");

            receiptcountMap = (Map)contextData.getOtherData().get("receiptcountMap");
            receiptokcountMap = (Map)contextData.getOtherData().get("receiptokcountMap");
            receiptfailcountMap = (Map)contextData.getOtherData().get("receiptfailcountMap");
            // 引用单据异常处理
            if (refErrDyns != null && refErrDyns.size() > 0) {
                // Collecting into a set gives one failed subtask per voucher: error rows with
                // billId 7, 7 and 9 produce entries for 7 and 9 only.
                Set<Long> billIds = refErrDyns.stream().map(errDyn -> errDyn.getLong("billId")).collect(Collectors.toSet());
                for (Long billId : billIds) {
                        addSubTaskEntry(billId,false);
                }
            }
            if(kdBizExceptions.size() > 0){
                List<Object> errorMapList = new ArrayList<>(kdBizExceptions.size());
                for(KDBizException e : kdBizExceptions){
                    // Args are concatenated in order and the thrown exception reuses the first
                    // error code; two exceptions with 2 and 1 args become one exception with 3
                    // args.
                    errorMapList.addAll(Arrays.asList(e.getArgs()));
                }
                throw new KDBizException(kdBizExceptions.get(0).getErrorCode(), errorMapList.toArray(new Object[0]));
            }
            return new ArrayList<>();
        }
        // Same loading as in the empty case, for a run that still has vouchers to archive.
        refErrDyns = (List)contextData.getOtherData().get("errDyns");
        refcountMap = (Map)contextData.getOtherData().get("refcountMap");
        refokcountMap = (Map)contextData.getOtherData().get("refokcountMap");
        reffailcountMap = (Map)contextData.getOtherData().get("reffailcountMap");
        // 附件
        refattachcountMap = (Map)contextData.getOtherData().get("refattachcountMap");
        refattachokcountMap =(Map)contextData.getOtherData().get("refattachokcountMap");
        refattachfailcountMap = (Map)contextData.getOtherData().get("refattachfailcountMap");
        // 流程附件
        refprocessattachcountMap = (Map)contextData.getOtherData().get("refprocessattachcountMap");
        refprocessattachokcountMap = (Map)contextData.getOtherData().get("refprocessattachokcountMap");
        refprocessattachfailcountMap = (Map)contextData.getOtherData().get("refprocessattachfailcountMap");

        receiptcountMap = (Map)contextData.getOtherData().get("receiptcountMap");
        receiptokcountMap = (Map)contextData.getOtherData().get("receiptokcountMap");
        receiptfailcountMap = (Map)contextData.getOtherData().get("receiptfailcountMap");
        // 引用单据异常处理
        if (refErrDyns != null && refErrDyns.size() > 0) {
            Set<Long> billIds = refErrDyns.stream().map(errDyn -> errDyn.getLong("billId")).collect(Collectors.toSet());
            for (Long billId : billIds) {
                addSubTaskEntry(billId,false);
            }
        }
        // 收集附件信息
        attachMap = defaultVoucherDataProvider.getIdAndAttacheFiles(context.getBillType(), context.getNeedArchiveIds(), context.getAttachtabJson());
        contextData.getVoucherOutputData().setAttachMap(attachMap);
        List<Bill> list = defaultVoucherDataProvider.getVoucherData(context, contextData);
        // The bill list is published on the voucher output data so that description file
        // generation can use it.
        contextData.getVoucherOutputData().setBillList(list);
        // 设置 ftp 路径
        contextData.getOtherData().put("ftpPath",GXUtils.getFtpPath(context.getBillType()));
        // 封装其他数据
        Map<Long, Map<String, Object>> billMoreDataMap = ElecreceiptUtils.findBillMoreData(Collections.singletonMap(context.getBillType(), list.stream().mapToLong((bill)->Long.parseLong(bill.getBillId().toString())).boxed().collect(Collectors.toSet())));
        contextData.getVoucherOutputData().setBillMoreDataMap(billMoreDataMap);
        return list;
    }

    /**
     * Map rows are not used.
     */
    @Override
    protected RowResult handleEachRowForMap(Object key, Object value) {
        return null;
    }

    /**
     * 单条凭证处理
     *
     * @param row 凭证数据
     * @return 处理结果
     */
    @Override
    protected RowResult handleEachRowForList(Object row) {
        // The result is keyed by the voucher ID so that getAttachments and getProcessAttachments
        // can look up by getCurrenKey.
        RowResult result = new RowResult();
        // Only Bill rows are accepted; any other row aborts with a KDBizException.
        if (!(row instanceof Bill)) {
            throw new KDBizException("ArchiveVoucherLogicUnit not match");
        }
        Bill voucher = (Bill)row;
        Object vid = voucher.getBillId();

        result.setCurrenKey(vid);
        // 业务处理
        String orgNo = voucher.getOrgNo();
        // 区分账簿取凭证 start
        String orgName = voucher.getOrgName();
        // When splitting by book under AWS, book number and name are appended: orgNo "01" with
        // book number "B1" becomes "01B1".
        if (context.isSplitBook() && context.isAws()) {
            orgNo = orgNo + voucher.getBookNumber();
            orgName = orgName + voucher.getBookName();
        }
        // 区分账簿取凭证 end
        String fileName = context.getBillType() +"_" + vid + ".pdf";
        String period;
        // AWS uses dealPeriodNumber, otherwise dealAdjustmentPeriodNumber; the chosen period feeds
        // both the upload item and the source file name.
        if(context.isAws()){
            period = CreateXmlUtil.dealPeriodNumber(voucher.getPeriodNumber());
        }
        else{
            period = CreateXmlUtil.dealAdjustmentPeriodNumber(voucher.getPeriodNumber());
        }
        // The field is overwritten for every row, so after the loop it holds the last voucher's
        // item, which saveArchiveRecords passes to description generation.
        fileUploadItem = new FileUploadItem(context.getArchivesCode(), orgNo, orgName,
                period, context.getBatchcode(), 1, fileName, null,
                voucher.getInstitutionIssuesNo(), voucher.getInstitutionIssuesName());
        fileUploadItem.setBillType(context.getBillType());
        fileUploadItem.setCustomString((String) contextData.getOtherData().get("ftpPath"));
        FileDesc fileDesc = new FileDesc(fileName, null, "pdf", null);

        // 源文件名：{凭证ID}_{期间}_{单据名称}_{组织编码}_{凭证类型}_{凭证号}_{机构问题名称}
        String vouchertypename = voucher.getField2ValueMap() == null || voucher.getField2ValueMap().get("vouchertype") == null? "null" : (String) voucher.getField2ValueMap().get("vouchertype");
        String voucherbillName = ResManager.loadKDString("记账凭证","ArchiveVoucherLogicUnit_1", "fi-aef-common");
        // Unlike the upload item, this uses voucher.getOrgNo() without the book suffix; the parts
        // are joined by underscores in the order given in the comment above.
        String fileSrcName = vid + "_" +period+"_"+ voucherbillName +"_"+ voucher.getOrgNo() +"_"+ vouchertypename +"_"+ voucher.getBillNo()+"_" + voucher.getInstitutionIssuesName() + ".pdf";
        FileDesc fileSrcDesc = new FileDesc(fileSrcName, null, "pdf", null);
        // Two entries per voucher: upload name to source-name descriptor, and voucher ID to
        // upload-name descriptor; both reach description generation through setBillFileMap.
        billFileMap.put(fileName,fileSrcDesc);
        billFileMap.put(vid,fileDesc);
        // 区分正向反向：反向暂时不归档套打文件
        if("2".equals(context.getIsReverse())){
            return result;
        }
        // 归档套打文件
        List<Object> pks = new ArrayList<>(2);
        pks.add(vid);
        String pdfUrl = null;
        try {
            // A unit-wide printId takes precedence; otherwise the voucher's own template and print
            // type come from billIdAndPrintIdMap.
            if(StringUtils.isNotBlank(printId)){
                pdfUrl = DataProviderFactory.getCurrentDataProvider().getPrintUrl(context.getPageId(), context.getBillType(), printId, pks, "billForm",context.getPrintType());
            }
            else{
                // 找不到适用的打印模板
                if(!StringUtils.isNotBlank(billIdAndPrintIdMap.get(vid))){
                    // 从待归档数据中移除
                    context.getNeedArchiveIds().remove(vid);
                    String errorMsg= String.format(ResManager.loadKDString("凭证，单据编号：%1$s, 找不到适用的打印模板。","ArchiveVoucherLogicUnit_3", "fi-aef-common"), voucher.getBillNo());
                    // 凭证 进入到错误日志表
                    ArchiveErrorLogInfo errorLogInfo = new ArchiveErrorLogInfo()
                            .setBillType(context.getBillType())
                            .setBillNo(voucher.getBillNo())
                            .setBillId(Long.valueOf(vid.toString()))
                            .setSchemeId(context.getSchemeId())
                            .setFilingPeriod(voucher.getPeriodId())
                            .setOrgId(voucher.getOrgId())
                            .setType(context.getIsReverse())
                            .setTraceid(RequestContext.get().getTraceId())
                            .setErrorInfo(errorMsg)
                            .setBatchCode(context.getBatchcode());
                    errDyns.add(errorLogInfo.toDynamicObject());
                    logger.error(errorMsg);
                    // 标记无需后续处理，并记录子任务失败
                    result.setNeedHandle(false);
                    addSubTaskEntry((Long) vid,false);
                    return result;
                }
                PrintIdandType printIdandType = billIdAndPrintIdMap.get(vid);
                pdfUrl = DataProviderFactory.getCurrentDataProvider().getPrintUrl(context.getPageId(), context.getBillType(), printIdandType.getPrintId(), pks, "billForm",printIdandType.getPrintType());
            }
            // Any exception from building the print URL or from setPrintFileRelatedInfo is caught
            // below.
            setPrintFileRelatedInfo(fileUploadItem, pdfUrl, fileDesc);
        } catch (Exception e) {
            // 套打文件上传失败
            context.getNeedArchiveIds().remove(vid);
            String errorMsg= String.format(ResManager.loadKDString("凭证：%1$s，套打文件上传失败，异常原因为“%2$s”。","ArchiveVoucherLogicUnit_2", "fi-aef-common"), voucher.getBillNo(), e.getMessage());
            // 凭证 进入到错误日志表
            ArchiveErrorLogInfo errorLogInfo = new ArchiveErrorLogInfo()
                    .setBillType(context.getBillType())
                    .setBillNo(voucher.getBillNo())
                    .setBillId(Long.valueOf(vid.toString()))
                    .setSchemeId(context.getSchemeId())
                    .setFilingPeriod(voucher.getPeriodId())
                    .setOrgId(voucher.getOrgId())
                    .setType(context.getIsReverse())
                    .setTraceid(RequestContext.get().getTraceId())
                    .setErrorInfo(errorMsg)
                    .setBatchCode(context.getBatchcode());
            errDyns.add(errorLogInfo.toDynamicObject());
            // Logged under billName with the full stack trace, while the error row carries only
            // the message.
            logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
            // 标记无需后续处理，并记录子任务失败
            result.setNeedHandle(false);
            addSubTaskEntry((Long) vid,false);
            return result;
        }
        // The (Long) casts need the bill ID to be a Long object; any other type throws
        // ClassCastException here and in the addSubTaskEntry calls.
        fileUploadItem.setBillId((Long) vid);
        // 上传文件
        uploadFile(fileUploadItem, billName, this.getClass().getName(),Boolean.FALSE);

        // 保存
        DynamicObject temp = ArchiveRecordUtils.getArhieveRecordDynamicObject(context.getBillType(),
                context.getApplicationId(), context.getSchemeId(), voucher,
                this.userId, this.currentDate, context.getUploadWay(), "1", null, voucher.getDate(),null,context.getBatchcode());
        // 设置账簿类型
        temp.set("booktypedim","bd_accountbookstype");
        temp.set("bookstype",voucher.getBookTypeId());
        result.setArchiveObject(temp);
        // On success the subtask entries use the provider's real ok and fail counts.
        addSubTaskEntry((Long) vid,true);
        return result;
    }


    /**
     * 获取附件
     *
     * @param result 回调参数
     * @return list
     */
    @Override
    protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
        // When prepareListData never filled attachMap, as on the isFpyEafc reverse path, it is
        // loaded for all requested IDs, not only the surviving ones.
        if (attachMap == null) {
            attachMap = LogicUtils.getIdAndAttacheFiles(context.getBillType(), context.getIds(), context.getAttachtabJson());
        }
        // Returns null both when there is no result and when the voucher has no attachments.
        if (result != null) {
            // 当前凭证的附件如果没有则返回 null
            return attachMap.get(result.getCurrenKey());
        }
        return null;
    }

    @Override
    protected List<Attach> getProcessAttachments(RowResult result, ArchiveContext context) {
        if (result != null && result.getCurrenKey() != null) {
            // Process attachments are queried per voucher on each call; any found are appended to
            // that voucher's list in attachMap, so a voucher with 2 attachments and 1 process
            // attachment then maps to 3.
            List<Attach> processAttaches = LogicUtils.getIdAndProcessAttacheFiles(context.getBillType(), (Long) result.getCurrenKey());
            if (processAttaches.size() > 0) {
                if (attachMap == null) {
                    attachMap = new HashMap<>();
                }
                attachMap.computeIfAbsent((Long) result.getCurrenKey(), v->new ArrayList<>()).addAll(processAttaches);
                return processAttaches;
            }
        }
        // Returns an empty list instead of null when nothing is found.
        return new ArrayList<>();
    }

    /** 保存归档记录.
     * @param context 归档上下文
     */
    @Override
    protected void saveArchiveRecords(ArchiveContext context) {
        // 保存错误日志
        if (!errDyns.isEmpty()) {
            LogUtil.saveErrorLog(errDyns);
        }
        // With nothing left, it returns before the description file, the transaction and the
        // status callback.
        if (context.getNeedArchiveIds().size() == 0) {
            // 没有需要归档的数据，直接返回
            context.setNeedArchiveIds(new HashSet<>());
            return;
        }
        // 生成并上传描述文件
        try {
            // Passes the last row's upload item and billFileMap to the handler; the returned item
            // replaces the field, a null return skips the upload, and the field is later passed to
            // noticeArchive.
            contextData.getVoucherOutputData().setFileUploadItem(fileUploadItem);
            contextData.getVoucherOutputData().setBillFileMap(billFileMap);
            fileUploadItem = getDocumentServerHandler().generateDescriptFile(context, contextData, DescriptType.VOUCHER);
            if (fileUploadItem != null) {
                uploadFile(fileUploadItem, billName, this.getClass().getName(),Boolean.TRUE);
            }
        }
        catch (KDBizException e){
            // Every failure marks the subtask failed before it is handled.
            failSubTaskEntry();
            // 异常不带错误参数时直接抛出
            if(e.getArgs().length <= 0){
                throw e;
            }
            kdBizExceptions.add(e);
            Object[] errorMaps = e.getArgs();
            // 移除出错的数据
            Set<Long> errorIds = Arrays.stream(errorMaps).map(errorMap -> Long.valueOf(((Map) errorMap).get("errorId").toString())).collect(Collectors.toSet());
            context.getNeedArchiveIds().removeAll(errorIds);

            Set<String> errorBillidOrUniquekeys = Arrays.stream(errorMaps).map(errorMap -> ((Map) errorMap).get("errorBillidOrUniquekey").toString()).collect(Collectors.toSet());
            // The reverse key map is rebuilt without the failing keys and replaces the one on the
            // context.
            Map<String, Long> billidOrUniquekeys = context.getReverseBillidOrUniquekeys().entrySet().stream().filter(entry -> !errorBillidOrUniquekeys.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            context.setReverseBillidOrUniquekeys(billidOrUniquekeys);

        }
        catch (Exception e){
            failSubTaskEntry();
            logger.error(e);
            throw e;
        }

        // Calls setNeedArchiveIds: the class name is passed to the save and reversal utilities.
        String className = this.getClass().getName();
        // 保存归档成功记录
        try (TXHandle h = TX.required()) {
            try {
                // 归档信息通知
                noticeArchive(fileUploadItem);
                // "1" inserts new records and file paths; any other value updates the existing
                // records by batch code instead.
                if ("1".equals(context.getIsReverse())) {
                    // 只针对正向生成
                    SaveArchiveUtils.saveDynamicObjects(className, contextData.getArchiveObjects(), billName, context.getNeedArchiveIds(), context.getBillType(),"aef_acelre");
                    saveFilePath();
                } else {
                    // 反向：按批次号更新归档记录
                    ReversalUtils.updateRecordToReserve(className, context.getNeedArchiveIds(), context.getBillType(),this.context.getReverseReason(),context.getBatchcode(),"aef_acelre");
                }
                //  成功状态回传
                callBackStatus(context);
            } catch (Exception ex) {
                failSubTaskEntry();
                logger.error(ex);
                h.markRollback();
                throw ex;
            }
        }
        // 清除凭证缓存
        ThreadCache.remove("glVoucher");
        // 抛出异常
        if(kdBizExceptions.size() > 0){
            List<Object> errorMapList = new ArrayList<>(kdBizExceptions.size());
            for(KDBizException e : kdBizExceptions){
                errorMapList.addAll(Arrays.asList(e.getArgs()));
            }
            throw new KDBizException(kdBizExceptions.get(0).getErrorCode(), errorMapList.toArray(new Object[0]));
        }
    }

    /**
     * Counts the unit's own error rows plus the distinct voucher IDs in refErrDyns: 2 own rows and
     * reference rows for vouchers 7, 7 and 9 give 4.
     */
    @Override
    protected int getErrDynsSize(){
        if (refErrDyns != null && refErrDyns.size() > 0) {
            Set<Long> billIds = refErrDyns.stream().map(errDyn -> errDyn.getLong("billId")).collect(Collectors.toSet());
            return errDyns.size() + billIds.size();
        }
        else{
            return errDyns.size();
        }
    }

    /**
     * Writes four subtask entries for one voucher: ref, refattach, refprocessattach and
     * elecreceipt. On success the provider's counts are used as they are; on failure every counted
     * item is reported failed, so 3 references with 2 ok and 1 failed become 3 total, 0 ok and 3
     * failed.
     */
    private void addSubTaskEntry(Long vid,boolean result) {
        // 引用单据
        int refcount = refcountMap.getOrDefault(vid, 0);
        int refokcount = refokcountMap.getOrDefault(vid, 0);
        int reffailcount = reffailcountMap.getOrDefault(vid, 0);
        // 引用单据附件
        int refattachcount = refattachcountMap.getOrDefault(vid, 0);
        int refattachokcount = refattachokcountMap.getOrDefault(vid, 0);
        int refattachfailcount = refattachfailcountMap.getOrDefault(vid, 0);
        // 引用单据流程附件
        int refprocessattachcount = refprocessattachcountMap.getOrDefault(vid, 0);
        int refprocessattachokcount = refprocessattachokcountMap.getOrDefault(vid, 0);
        int refprocessattachfailcount = refprocessattachfailcountMap.getOrDefault(vid, 0);
        if(result){
            TaskDao.addSubTaskEntry("ref", refcount, refokcount, reffailcount, context);
            TaskDao.addSubTaskEntry("refattach", refattachcount, refattachokcount, refattachfailcount, context);
            TaskDao.addSubTaskEntry("refprocessattach", refprocessattachcount, refprocessattachokcount, refprocessattachfailcount, context);
        }
        else{
            TaskDao.addSubTaskEntry("ref", refcount, 0, refcount, context);
            TaskDao.addSubTaskEntry("refattach", refattachcount, 0, refattachcount, context);
            TaskDao.addSubTaskEntry("refprocessattach", refprocessattachcount, 0, refprocessattachcount, context);
        }
        // Receipt counters follow the same success and failure rule as the reference counters.
        int count = receiptcountMap.getOrDefault(vid, 0);
        int okcount = receiptokcountMap.getOrDefault(vid, 0);
        int failcount = receiptfailcountMap.getOrDefault(vid, 0);
        if(result){
            TaskDao.addSubTaskEntry("elecreceipt", count, okcount, failcount, context);
        }
        else{
            TaskDao.addSubTaskEntry("elecreceipt", count, 0, count, context);
        }
    }

    /** 归档成功后，成功状态需要回传 */
    private void callBackStatus(ArchiveContext context){
        // The forward flag "1" is passed on as isarchive.
        boolean isarchive = "1".equals(context.getIsReverse());
        // Passes a copy of the surviving IDs; an empty set skips the callback entirely.
        Set<Long> voucherIds = new HashSet<>(context.getNeedArchiveIds());
        if(voucherIds.size() > 0){
            ElecreceiptUtils.callBackStatus(Long.valueOf(context.getOrgId()),Long.valueOf(context.getBooktypeId()),Long.valueOf(context.getPeriodId()),voucherIds,isarchive);
        }
    }
}
