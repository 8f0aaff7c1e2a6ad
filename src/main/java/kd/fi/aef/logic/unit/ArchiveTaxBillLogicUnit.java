/*
 * Archives tax documents in one of two modes, chosen by the "taxarchivedata" value in the scheme's
 * range report: "bill" rows are Bill objects that are printed to PDF and uploaded one by one, and
 * "tccit" rows are maps that describe declaration files. prepareListData runs first and fills the
 * shared extMap, archiveLogInfo and fileUploadItem, plus the context's set of ids to archive.
 * handleEachRowForList then handles each row: it uploads files, records errors and removes failed
 * ids from that set. saveArchiveRecords runs last and writes the error logs, builds and uploads
 * description files, then saves or updates records according to isReverse. The attachment methods
 * fill attachMap lazily and share it with the later steps.
 */
package kd.fi.aef.logic.unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.entity.ArchiveErrorLogInfo;
import kd.fi.aef.entity.ArchiveLogInfo;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.datainput.DataProviderFactory;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

/**
 * 税务单据归档逻辑单元
 */
public class ArchiveTaxBillLogicUnit extends AbstractArchiveLogicUnit {
    private static final Log logger = LogFactory.getLog(ArchiveTaxBillLogicUnit.class);

    /**
     * Mode read in prepareListData. The code acts only on "bill" and "tccit"; any other value
     * leaves the row list null and produces no description file.
     */
    private String taxarchivedata;

    /**
     * Extension attributes for description files: group and org are set in prepareListData, the
     * rest in saveArchiveRecords, and the map is handed over through contextData under "extMap".
     */
    private Map<String, Object> extMap = new HashMap<>(16);

    /**
     * One instance is reused for every row, and its per-row fields are overwritten before each
     * archive object is built from it.
     */
    private ArchiveLogInfo archiveLogInfo;

    // 已归档的单据id
    Set<Long> hasArchivedSet = new HashSet<>(12);

    /**
     * Set only on the tccit path where isReverse is "1", and copied into each processed row map as
     * "taxticcttype".
     */
    private String ticcttypeId;

    /**
     * In tccit mode this is the same list that prepareListData returns; saveArchiveRecords groups
     * it by period.
     */
    private List<Map<String, Object>> declareList = new ArrayList<>(16);

    /**
     * Maps a period to its rows; filled only in saveArchiveRecords.
     */
    private Map<String, List<Map<String, Object>>> periodDacList = new HashMap<>(16);


    /**
     * Parses the range report JSON, loads the scheme's group and the org's number and name,
     * creates the shared log and upload objects, then loads the rows for the mode; the list is
     * also stored in taxBillOutputData.
     */
    @Override
    protected List<?> prepareListData() {
        Map<String, Object> rangeMap = (Map<String, Object>) SerializationUtils.fromJsonString(context.getArchiveRangeReport(), Map.class);
        this.taxarchivedata = (String) rangeMap.get("taxarchivedata");
        // 获取归档组
        DynamicObject scheme = QueryServiceHelper.queryOne("aef_archivescheme", "group, group.name groupname", new QFilter("id", "=", context.getSchemeId()).toArray());
        // The group id goes into archiveLogInfo and the group name into extMap.
        Long groupId = scheme.getLong("group");
        String groupname = scheme.getString("groupname");
        // 描述文件所需扩展属性
        this.extMap = new HashMap<>(16);
        extMap.put("groupname", groupname);
        // 准备日志数据
        this.archiveLogInfo = new ArchiveLogInfo(context.getOrgId(), context.getApplicationId(), context.getSchemeId(), userId, context.getUploadWay(),
                new Date(), context.getIsReverse(), context.getBatchcode(), context.getBillType(), null, null, null, context.getReverseReason(), null,
                null, null, null, groupId, taxarchivedata, " ");
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "number,name", new QFilter("id", "=", context.getOrgId()).toArray());
        String orgNo = org.getString("number");
        String orgName = org.getString("name");
        extMap.put("orgNo", orgNo);
        extMap.put("orgName", orgName);
        // A single upload item is created here and reused for every row, so each row must set its
        // period, file name and bill id before uploading.
        this.fileUploadItem = new FileUploadItem(context.getArchivesCode(), orgNo, orgName, null, context.getBatchcode(), 16, null, null);
        fileUploadItem.setBillType(context.getBillType());
        List list = null;
        if ("bill".equals(taxarchivedata)) {
            // 需要归档的单据id
            context.setNeedArchiveIds(new HashSet<>(context.getIds()));
            list = DataProviderFactory.getCurrentDataProvider().getBillData(context);
        }
        if ("tccit".equals(taxarchivedata)) {
            // In tccit mode the set starts empty; on the "1" path ids are added one by one in
            // handleEachRowForList, and only for rows not already archived.
            context.setNeedArchiveIds(new HashSet<>(2));
            if ("1".equals(context.getIsReverse())) {
                // Ids already archived for this upload way, org and bill type, used to skip rows.
                this.hasArchivedSet = ArchiveUtil.getHasArchivedIds(context.getUploadWay(), context.getOrgId(), context.getBillType());
                this.ticcttypeId = (String) rangeMap.get("taxticcttype");
                String startDate = (String) rangeMap.get("startdate");
                String endDate = (String) rangeMap.get("enddate");
                String nxxfilter = (String) rangeMap.get("nxxfilter");
                // Rows come from the temp declaration files that match the range's start and end
                // dates, type id and nxxfilter.
                list = ElecreceiptUtils.findTaxcDeclareTempFile(context.getOrgId(), startDate, endDate, ticcttypeId, nxxfilter);
            } else {
                // On any other isReverse value, every context id is taken as needed and the rows
                // are deserialized from the archiverange JSON.
                context.getNeedArchiveIds().addAll(context.getIds());
                list = SerializationUtils.fromJsonString(context.getArchiverange(), List.class);
            }
            declareList = list;
        }
        contextData.getTaxBillOutputData().setBillList(list);
        return list;
    }

    @Override
    protected RowResult handleEachRowForMap(Object key, Object value) {
        return null;
    }

    @Override
    protected Map<String, Object> prePareMapData() {
        return new HashMap<>();
    }

    /**
     * Handles two row shapes: Bill objects in bill mode and maps otherwise. The result's
     * currentKey is the id later used for attachment lookup, and setNeedHandle(false) marks a row
     * that failed.
     */
    @Override
    protected RowResult handleEachRowForList(Object row) {
        RowResult result = new RowResult();
        if (row instanceof Bill) {
            Bill bill = (Bill) row;
            Object billId = bill.getBillId();
            result.setCurrenKey(billId);
            String orgNo = bill.getOrgNo();
            bill.getOrgName();
            String dateStr = DateUtil.getShortStr(bill.getDate());
            // 打印文件（套打版式、pdf版式）
            fileUploadItem.setPeriod(dateStr);
            // Upload name is billType_billId.pdf, for example type "T" and id 10 give "T_10.pdf".
            String fileName = context.getBillType() + "_" + billId + ".pdf";
            FileDesc fileDesc = new FileDesc(fileName, null, null, null);
            // 设置归档文件名称
            String fileSrcName = billId + "_" + billName + "_" + orgNo + "_" + bill.getBillNo() + ".pdf";
            FileDesc fileSrcDesc = new FileDesc(fileSrcName, null, "pdf", null);
            // 存放文件名称信息，上传文件后回填路径时再取出使用
            billFileMap.put(fileName, fileSrcDesc);
            billFileMap.put(billId, fileDesc);
            // 反归档直接设置归档文件名称
            if ("2".equals(context.getIsReverse())) {
                //反归档只需要归档文件名称
                fileUploadItem.setFileName(fileName);
                // When isReverse is "2", only the file name is set; nothing is printed or uploaded
                // and no archive object is attached.
                return result;
            }
            // 开启套打模板后 printId存在，否则按单据获取对应的打印模板
            List<Object> pks = new ArrayList<>(2);
            pks.add(bill.getBillId());
            try {
                String pdfUrl = null;
                // A non-blank printId is used for every bill together with the context print type;
                // otherwise each bill needs its own entry in billIdAndPrintIdMap.
                if (StringUtils.isNotBlank(printId)) {
                    // 套打逻辑
                    pdfUrl = DataProviderFactory.getCurrentDataProvider().getPrintUrl(
                            context.getPageId(), context.getBillType(), printId, pks, "billForm", context.getPrintType());
                } else {
                    //pdf版式
                    if (!StringUtils.isNotBlank(billIdAndPrintIdMap.get(billId))) {
                        // 在所有需要归档的集合中，去除该billid
                        context.getNeedArchiveIds().remove(billId);
                        // With no template the id leaves needArchiveIds, so it is skipped by the
                        // attachment query and the final save; the error is queued in errDyns and
                        // saved in saveArchiveRecords.
                        String errorMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s 找不到适用的打印模板。",
                                "ArchiveTaxBillLogicUnit_0", "fi-aef-common"
                                , new Object[0]), context.getBillType(), bill.getBillId());
                        // 记录错误信息
                        this.errDyns.add(LogUtil.generateArchiveErrorLog(context.getBillType(), Long.valueOf(billId.toString()),
                                Long.valueOf(context.getSchemeId()), context.getIsReverse(), TraceIdUtil.getCurrentTraceIdString(), errorMsg));
                        logger.error(errorMsg);
                        result.setNeedHandle(false);
                        return result;
                    }
                    PrintIdandType printIdandType = billIdAndPrintIdMap.get(billId);
                    pdfUrl = DataProviderFactory.getCurrentDataProvider().getPrintUrl(
                            context.getPageId(), context.getBillType(), printIdandType.getPrintId(), pks, "billForm", printIdandType.getPrintType());
                }
                // The shared upload item is filled for this bill just before the upload.
                fileUploadItem.setFileName(fileName);
                fileDesc.setExt("pdf");
                fileUploadItem.setBillId((Long) billId);
                this.setPrintFileRelatedInfo(fileUploadItem, pdfUrl, fileDesc);
                // The FALSE flag is used for data files, and description files in
                // saveArchiveRecords pass TRUE.
                uploadFile(fileUploadItem, this.billName, this.getClass().getName(), Boolean.FALSE);
            } catch (Exception e) {
                // 在所有需要归档的集合中，去除该billid
                context.getNeedArchiveIds().remove(billId);
                // Any failure while printing or uploading takes the same route: the id is removed,
                // an error record with the trace id is queued, and the row is marked not handled.
                String errorMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s套打文件上传失败，异常原因为“%3$s”。",
                        "ArchiveTaxBillLogicUnit_1", "fi-aef-common"
                        , new Object[0]), context.getBillType(), billId, e.getMessage());
                // 记录归档异常日志信息
                ArchiveErrorLogInfo errorLogInfo = new ArchiveErrorLogInfo();
                errorLogInfo.setBillType(context.getBillType()).setBillNo(bill.getBillNo()).setBillId(Long.parseLong(billId.toString())).setSchemeId(context.getSchemeId())
                        .setOrgId(bill.getOrgId()).setType(context.getIsReverse()).setTraceid(RequestContext.get().getTraceId()).setErrorInfo(errorMsg).setBatchCode(context.getBatchcode());
                this.errDyns.add(errorLogInfo.toDynamicObject());
                // 记录常规日志
                logger.error(this.billName, ExceptionUtils.getExceptionStackTraceMessage(e));
                result.setNeedHandle(false);
                return result;
            }
            // 增量文件
            this.archiveLogInfo.setPeriod(dateStr);
            // The shared log info is overwritten with this bill's fields; period, biz date, skssqq
            // and skssqz all come from the bill date.
            this.archiveLogInfo.setBillid((Long) billId);
            this.archiveLogInfo.setBillno(bill.getBillNo());
            this.archiveLogInfo.setBillbizdate(bill.getDate());
            this.archiveLogInfo.setSkssqq(bill.getDate());
            this.archiveLogInfo.setSkssqz(bill.getDate());
            // The record object is built from the current log info and carried on the result.
            result.setArchiveObject(ArchiveRecordUtils.getArhieveDynamicObject(this.archiveLogInfo));
        } else {
            // Map rows are read through the keys id, period, url, filename, billno, startdate and
            // enddate.
            Map<String, Object> objMap = (Map<String, Object>) row;
            // On this path each row's temp file is fetched and uploaded, and an archive record is
            // built.
            if ("1".equals(context.getIsReverse())) {
                fileUploadItem.setPeriod((String) objMap.get("period"));
                Long billId = (Long) objMap.get("id");

                // Rows whose id is already archived are skipped entirely: no key, no upload and no
                // archive object on the returned result.
                if (!this.hasArchivedSet.contains(billId)) {
                    context.getNeedArchiveIds().add(billId);
                    result.setCurrenKey(billId);
                    // 设置临时表产生的文件
                    FileDesc fileDesc = new FileDesc();
                    try {
                        // Loads the file behind the row's url into the upload item and fileDesc; a
                        // failure removes the id just added.
                        setTempFileRelatedInfo(fileUploadItem, (String) objMap.get("url"), fileDesc);
                    } catch (Exception e) {
                        // 在所有需要归档的集合中，去除该billid
                        context.getNeedArchiveIds().remove(billId);
                        String errorMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s套打文件上传失败，异常原因为“%3$s”。",
                                "ArchiveTaxBillLogicUnit_1", "fi-aef-common"
                                , new Object[0]), context.getBillType(), billId, e.getMessage());
                        // 记录归档异常日志信息
                        ArchiveErrorLogInfo errorLogInfo = new ArchiveErrorLogInfo();
                        errorLogInfo.setBillType(context.getBillType()).setBillNo((String) objMap.get("billno")).setBillId(Long.parseLong(billId.toString())).setSchemeId(context.getSchemeId())
                                .setOrgId(context.getOrgId()).setType(context.getIsReverse()).setTraceid(RequestContext.get().getTraceId()).setErrorInfo(errorMsg).setBatchCode(context.getBatchcode());
                        this.errDyns.add(errorLogInfo.toDynamicObject());
                        // 记录常规日志
                        logger.error(this.billName, ExceptionUtils.getExceptionStackTraceMessage(e));
                        result.setNeedHandle(false);
                        return result;
                    }
                    String filename = (String) objMap.get("filename");
                    fileUploadItem.setFileName(filename);
                    fileUploadItem.setBillId(billId);
                    fileUploadItem.setPeriod((String) objMap.get("period"));
                    fileDesc.setName(filename);
                    // The extension is the text after the last dot, so "a.b.pdf" gives "pdf"; a
                    // name with no dot is used whole.
                    fileDesc.setExt(filename.split("\\.")[filename.split("\\.").length - 1]);
                    this.billFileMap.put(billId, fileDesc);
                    //上传文件
                    uploadFile(fileUploadItem, billName, this.getClass().getName(), Boolean.FALSE);
                    // The row map is changed in place before it is serialized as otherdata.
                    objMap.put("taxticcttype", ticcttypeId);
                    this.archiveLogInfo.setOtherdata(SerializationUtils.toJsonString(objMap));
                    //增量日志
                    this.archiveLogInfo.setBillid(billId);
                    this.archiveLogInfo.setPeriod((String) objMap.get("period"));
                    this.archiveLogInfo.setBillno((String) objMap.get("billno"));
                    // Period is parsed as yyyy-MM, and startdate and enddate as yyyy-MM-dd.
                    this.archiveLogInfo.setBillbizdate(DateUtil.stringToDate((String) objMap.get("period"), "yyyy-MM"));
                    this.archiveLogInfo.setSkssqq(DateUtil.stringToDate((String) objMap.get("startdate"), "yyyy-MM-dd"));
                    this.archiveLogInfo.setSkssqz(DateUtil.stringToDate((String) objMap.get("enddate"), "yyyy-MM-dd"));
                    // Tax rows build their record with SingleArchiveUtil, while bill rows use
                    // ArchiveRecordUtils.
                    result.setArchiveObject(SingleArchiveUtil.getTaxArhieveDynamicObject(this.archiveLogInfo));
                }
            } else {
                // On other isReverse values nothing is uploaded; only a descriptor with the row's
                // file name and size 0 is recorded under the id.
                Long billId = (Long) objMap.get("id");
                result.setCurrenKey(billId);
                //反归档时设置文件名称
                fileUploadItem.setPeriod((String) objMap.get("period"));
                String filename = (String) objMap.get("filename");
                FileDesc fileDesc = new FileDesc(filename, " ", null, 0);
                fileDesc.setExt(filename.split("\\.")[filename.split("\\.").length - 1]);
                this.billFileMap.put(billId, fileDesc);
            }
        }
        return result;
    }

    /**
     * 保存归档记录
     */
    @Override
    protected void saveArchiveRecords(ArchiveContext context) {
        // 保存归档异常日志
        if (!this.errDyns.isEmpty()) {
            // Error logs are saved first, so they are kept even when nothing remains to archive.
            LogUtil.saveErrorLog(this.errDyns);
        }
        // 判断是否有需要归档的数据，若无提前结束流程
        if (context.getNeedArchiveIds().size() == 0) {
            // With no ids left the method stops here, with no description file, notice or record
            // save.
            context.setNeedArchiveIds(new HashSet<>());
            return;
        }
        KDBizException kdBizException = null;
        try {
            // 记录上传文件的状态
            contextData.getTaxBillOutputData().setBillFileNameMap(this.billFileMap);
            contextData.getTaxBillOutputData().setFileUploadItem(fileUploadItem);
            // 获取附件信息. What the rows already loaded, with the process attachments merged into
            // it, is kept; only when no row loaded it is it queried here.
            if (attachMap == null) {
                attachMap = DataProviderFactory.getCurrentDataProvider().getIdAndAttacheFiles(context.getBillType(), context.getNeedArchiveIds(), context.getAttachtabJson());
            }
            contextData.getTaxBillOutputData().setAttachMap(attachMap);
            // 填充描述文件拓展信息
            this.extMap.put("flag", LogicUtils.getFlag(context.getIsReverse()));
            this.extMap.put("taxarchivedata", taxarchivedata);
            this.extMap.put("billname", billName);
            this.extMap.put("billtype", context.getBillType());
            // The set itself is stored, not a copy made here, so later removals from it are
            // visible through extMap.
            this.extMap.put("needArchiveIds", context.getNeedArchiveIds());
            contextData.getOtherData().put("extMap", extMap);
            // 生成描述文件
            if ("bill".equals(taxarchivedata)) {
                // Bill mode makes one description file for the whole batch; a null result means no
                // upload.
                this.fileUploadItem = this.getDocumentServerHandler().generateDescriptFile(context, this.contextData, DescriptType.TAX_DATA);
                if (this.fileUploadItem != null) {
                    uploadFile(this.fileUploadItem, this.billName, this.getClass().getName(), Boolean.TRUE);
                }
            }
            if ("tccit".equals(taxarchivedata)) {
                //按期间分组，每个期间生成一个描述文件
                for (Map<String, Object> map : declareList) {
                    // Rows are grouped by period, so periods A, B, A give two groups, with A
                    // holding two rows. Rows skipped or failed above are not in needArchiveIds.
                    if (context.getNeedArchiveIds().contains(map.get("id"))) {
                        this.periodDacList.computeIfAbsent((String) map.get("period"), value -> new ArrayList<>()).add(map);
                    }
                }
                for (Map.Entry<String, List<Map<String, Object>>> entry : periodDacList.entrySet()) {
                    List<Map<String, Object>> perioddeclare = entry.getValue();
                    String period = entry.getKey();
                    // extMap is overwritten for each period; since the same map sits in
                    // contextData, each generation sees the current period and its rows.
                    this.extMap.put("period", period);
                    this.extMap.put("declareList", perioddeclare);
                    // fileUploadItem ends up as the last generated description file, and
                    // noticeArchive uses that item.
                    this.fileUploadItem = this.getDocumentServerHandler().generateDescriptFile(context, this.contextData, DescriptType.TAX_DATA);
                    if (this.fileUploadItem != null) {
                        uploadFile(this.fileUploadItem, this.billName, this.getClass().getName(), Boolean.TRUE);
                    }
                }
            }
        } catch (KDBizException e) {
            // A KDBizException with no args is rethrown at once, skipping notice and save.
            this.failSubTaskEntry();
            if (e.getArgs().length <= 0) {
                throw e;
            }
            // Each arg is a map with errorId and errorBillidOrUniquekey; the failed ids are
            // removed from needArchiveIds and their keys from reverseBillidOrUniquekeys, and the
            // exception is kept for later.
            kdBizException = e;
            //通过异常获取信息
            Object[] errorMaps = e.getArgs();
            //获取不需要保存归档的id信息
            Set<Long> errorIds = Arrays.stream(errorMaps).map(errorMap -> Long.valueOf(((Map<String, Object>) errorMap).get("errorId").toString())).collect(Collectors.toSet());
            //在所有需要归档的集合中，去除所有需要删除的该billid
            context.getNeedArchiveIds().removeAll(errorIds);
            //获取不需要保存归档的单据id或uniquekey
            Set<String> errorBillidOrUniquekeys = Arrays.stream(errorMaps).map(errorMap -> ((Map<String, Object>) errorMap).get("errorBillidOrUniquekey").toString())
                    .collect(Collectors.toSet());
            //排除出错的billid或uniquekey
            Map<String, Long> billidOrUniquekeys = context.getReverseBillidOrUniquekeys().entrySet().stream()
                    .filter(entry -> !errorBillidOrUniquekeys.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            //更新需要归档的单据
            context.setReverseBillidOrUniquekeys(billidOrUniquekeys);
        } catch (Exception e) {
            // Any other exception marks the sub task failed and is rethrown before anything is
            // saved.
            this.failSubTaskEntry();
            logger.error(e);
            throw e;
        }
        String className = this.getClass().getName();
        noticeArchive(fileUploadItem);
        if ("1".equals(context.getIsReverse())) {
            // When isReverse is "1", archive objects are saved to aef_acelre_tax for the remaining
            // ids, then the file paths are saved.
            SaveArchiveUtils.saveDynamicObjects(className, this.contextData.getArchiveObjects(), this.billName, context.getNeedArchiveIds(), context.getBillType(), "aef_acelre_tax");
            //保存原表与归档表合表关联数据
            this.saveFilePath();
        } else {
            // Otherwise the existing records for the remaining ids are updated through
            // ReversalUtils with the reverse reason and batch code.
            ReversalUtils.updateRecordToReserve(className, context.getNeedArchiveIds(), context.getBillType(), this.context.getReverseReason(), context.getBatchcode(), "aef_acelre_tax");
        }
        // 若有异常信息，异常信息抛出
        if (kdBizException != null) {
            // A kept business exception is rethrown only after the successful ids have been saved
            // or updated.
            throw kdBizException;
        }
    }

    /**
     * On the first call, loads attachments for all context ids (not only needArchiveIds), stores
     * them in commonBillOutputData, then returns this row's list.
     */
    @Override
    protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
        // 获取单据附件，若是首次查询，先查下附件
        if (this.attachMap == null) {
            this.attachMap = DataProviderFactory.getCurrentDataProvider().getIdAndAttacheFiles(context.getBillType(), context.getIds(), context.getAttachtabJson());
            contextData.getCommonBillOutputData().setAttachMap(attachMap);
        }
        if (result != null && attachMap != null) {
            // Returns null when the key has no entry in the map.
            return this.attachMap.get(result.getCurrenKey());
        }
        return new ArrayList<>();
    }

    /**
     * Queries process attachments per row and returns them; they are also merged into attachMap
     * under the row key, which must be a Long.
     */
    @Override
    protected List<Attach> getProcessAttachments(RowResult result, ArchiveContext context) {
        if (result != null && result.getCurrenKey() != null) {
            // 按需查询流程附件信息
            List<Attach> processAttaches = DataProviderFactory.getCurrentDataProvider().
                    getIdAndProcessAttacheFiles(context.getBillType(), (Long) result.getCurrenKey());
            if (processAttaches != null && processAttaches.size() > 0) {
                if (attachMap == null) {
                    attachMap = DataProviderFactory.getCurrentDataProvider().getIdAndAttacheFiles(context.getBillType(), context.getIds(), context.getAttachtabJson());
                }
                // Appending keeps any attachments already stored for the key; when no earlier
                // lookup made the map, the bills' attachments are loaded first, as the
                // description lists them too.
                attachMap.computeIfAbsent((Long) result.getCurrenKey(), value -> new ArrayList<>()).addAll(processAttaches);
                return processAttaches;
            }
        }
        return new ArrayList<>();
    }
}
