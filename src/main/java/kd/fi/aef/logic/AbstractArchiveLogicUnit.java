/*
 * Runs one archive step per ArchiveContext through a fixed pipeline. doAction stores the context
 * and derives the print template, flag and upload-mode settings. execute then picks a document
 * server handler by upload way and asks the subclass for rows, taking a list first and a map as
 * fallback. Each row goes to a subclass handler, its attachments are uploaded and its archive
 * object is collected, and then a batch upload and the save hooks run. The upload helpers fill a
 * FileUploadItem with either a path or downloaded bytes, MD5 and Base64. Run state such as
 * contextData, errDyns and fileUploadItem lives on the instance, so an instance should serve one
 * run.
 */
package kd.fi.aef.logic;

import java.io.IOException;
import java.util.ArrayList;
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
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.AefMetricsServiceHelper;
import kd.fi.aef.common.util.BusinessTypeUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.FpyOperateUtil;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.output.Result;
import kd.fi.aef.task.TaskDao;

public abstract class AbstractArchiveLogicUnit {
    protected final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);
    protected IDocumentServerHandler documentServerHandler;
    //线程内共用数据
    protected ContextData contextData = new ContextData();
    //附件数据
    protected Map<Long, List<Attach>> attachMap;
    //2-数据错误集合
    protected List<DynamicObject> errDyns = new ArrayList<>(16);
    //需上传的文件
    protected Map<Object, FileDesc> billFileMap = new HashMap<>(100);
    /**
     * Shared by every internal attachment in uploadAttachments and never assigned in this class,
     * so a subclass must set it before attachments are uploaded.
     */
    protected FileUploadItem fileUploadItem;
    protected Date currentDate = new Date();
    protected String billName;
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    public static final String DATASOURCE = "cangqiong";
    protected ArchiveContext context;
    /**
     * userId, tenantId and accountId are read from the current request when the instance is built,
     * so it must be created on a thread that carries a RequestContext.
     */
    protected Long userId = UserServiceHelper.getCurrentUserId();
    protected String tenantId = RequestContext.get().getTenantId();
    protected String accountId = RequestContext.get().getAccountId();
    //仓库返回的成功代码
    private static String SUCCESSCODE = "0000";

    private static final Log logger = LogFactory.getLog(AbstractArchiveLogicUnit.class);
    /**
     * Stays null unless isReverse is "1", no print sample id is set, and either a template tag is
     * present or a tax archive asks for bill data.
     */
    protected Map<Long, PrintIdandType> billIdAndPrintIdMap;
    /**
     * Set only when the context carries a print sample id.
     */
    protected String printId;
    protected String flag;
    protected boolean multarchive;
    /**
     * Computed in initAbstractArchiveLogicUnit; when true in isReverse "2", XML uploads go to
     * reverse and noticeArchive does nothing.
     */
    protected boolean isNotNeedUploadFile;
    /**
     * When true, the set*RelatedInfo helpers keep the URL as the file path and never download the
     * file.
     */
    protected boolean archiveByFilePath;

    protected boolean enableEvpArchive;

    /**
     * Must run after context is assigned, since every step reads it and isFpyEafc reads it too;
     * doAction keeps that order.
     */
    public void initAbstractArchiveLogicUnit() {
        /************************读取原始单据中的基础数据****************************************************/
        billName = LogicUtils.getBillName(context.getBillType());
        //printsampleId
        if (StringUtils.isNotBlank(context.getPrintsampleId())) {
            printId = ArchiveSchemeHelper.queryPrintId(context.getPrintsampleId(), context.getPrintType());
        } else if ("1".equals(context.getIsReverse())) {
            // Report bills and tax archives take this branch, but only a tax archive whose range
            // JSON has taxarchivedata "bill" gets per-bill templates; other reports leave the map
            // null.
            if (JudgeBillType.isRptFrom(context.getBillType()) || JudgeBillType.isFinaceRpt(context.getBillType()) || "tax".equals(context.getArchieveType())) {
                if ("tax".equals(context.getArchieveType())) {
                    Map<String, Object> rangeMap = (Map<String, Object>) SerializationUtils.fromJsonString(context.getArchiveRangeReport(), Map.class);
                    if ("bill".equals(rangeMap.get("taxarchivedata"))) {
                        List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(context.getPrintTemplatetag(), PrintTemplate.class);
                        // Ids are put into a set first, so duplicates are looked up once.
                        Set<Long> tempIds = new HashSet<>(context.getIds());
                        billIdAndPrintIdMap = ArchiveSchemeHelper.getBillIdAndPrintId(templateList, context.getBillType(), tempIds);
                    }
                }
            } else if (StringUtils.isNotBlank(context.getPrintTemplatetag())) {
                List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(context.getPrintTemplatetag(), PrintTemplate.class);
                Set<Long> tempIds = new HashSet<>(context.getIds());
                billIdAndPrintIdMap = ArchiveSchemeHelper.getBillIdAndPrintId(templateList, context.getBillType(), tempIds);
            }
        }
        //isreverse为2时新生成pageId
        if ("2".equals(context.getIsReverse())) {
            // Overwrites any page id already on the context.
            context.setPageId(DBServiceHelper.genStringId());
        }
        flag = LogicUtils.getFlag(context.getIsReverse());
        multarchive = SysParamConfig.getBoolean("multarchive", true);
        // Upload is skipped only in isReverse "2": with upload way "3" when the archivetoxinghan
        // parameter is true, or with upload way "5" or "6" regardless of parameters. For example,
        // uploadWay "6" with isReverse "2" gives true.
        isNotNeedUploadFile = "3".equals(context.getUploadWay()) && "2".equals(context.getIsReverse()) && SysParamConfig.getBoolean("archivetoxinghan");
        isNotNeedUploadFile = isNotNeedUploadFile || ("5".equals(context.getUploadWay()) && "2".equals(context.getIsReverse()));
        isNotNeedUploadFile = isNotNeedUploadFile || ("6".equals(context.getUploadWay()) && "2".equals(context.getIsReverse()));
        // This depends on the upload way alone, so it applies in every isReverse mode.
        archiveByFilePath = "5".equals(context.getUploadWay()) && SysParamConfig.getBoolean("archivebyfilepath", true);
        String enableEvpArchiveStr = FiBillParamUtil.getStringValue("83bfebc8000002ac", "/T89/HOQNVSV", "enableevparchive", null, false);
        // A non-blank parameter value wins, and Boolean.parseBoolean turns anything but "true"
        // (ignoring case) into false. A blank value falls back to isFpyEafc, so upload ways "5"
        // and "6" enable it.
        enableEvpArchive = StringUtils.isEmpty(enableEvpArchiveStr) ? isFpyEafc() : Boolean.parseBoolean(enableEvpArchiveStr);
    }

    /**
     * Public entry point. Only execute is timed, and if execute throws, no metrics are sent and
     * the exception propagates.
     */
    public void doAction(ArchiveContext ctx) throws Exception {

        context = ctx;
        initAbstractArchiveLogicUnit();
        // Records which concrete unit is running on the shared context.
        context.setCurUnit(this.getClass().getName());
        Map<String, String> labels = new HashMap<>(8);
        long startTime = System.currentTimeMillis();
        this.execute();
        long endTime = System.currentTimeMillis();
        // Any failure while building or sending metrics is logged and swallowed, so a finished
        // archive is never failed by metrics.
        try {
            //metrics数据采集
            labels.put("archiveOrg", String.valueOf(context.getOrgId()));
            labels.put("archiveBookType", String.valueOf(context.getBooktypeId()));
            labels.put("archivePeriod", String.valueOf(context.getPeriodId()));
            labels.put("archiveBatchCode", context.getBatchcode());
            labels.put("archiveScheme", String.valueOf(context.getSchemeId()));
            labels.put("cost", String.valueOf(endTime - startTime));
            labels.put("archiveBill", billName);
            // Counts context ids as given, duplicates included.
            labels.put("dataCount", String.valueOf(context.getIds().size()));
            AefMetricsServiceHelper.bizMetrics("aef_archive_doarchive", new Date(), labels, 1.0);
        } catch (Exception e) {
            logger.error("BizMetrics Error", e);
        }
    }

    /**
     * The order matters: the handler must exist before rows are handled, because row handling and
     * uploadFile call it. The batch upload runs only after every row, and records are saved after
     * the upload. beforeSaveArchiveRecords is not called here.
     */
    private void execute() throws Exception {
        initDocumentServerHandler(context);
        //数据加载并分发
        Object prepareData = this.prePareDataObject();
        //数据处理
        this.handleRowData(prepareData);
        //批量上传
        this.getDocumentServerHandler().handleBatchUpload();
        //保存归档记录
        saveArchiveRecords(context);
        afterSaveArchiveRecords(context);
    }

    protected IDocumentServerHandler getDocumentServerHandler() {
        return documentServerHandler;
    }

    public ContextData getContextData() {
        return contextData;
    }

    private void initDocumentServerHandler(ArchiveContext context) throws Exception {
        //初始化documentServerHandler
        documentServerHandler = LogicUtils.getDocumentServerByUploadWay(context.getUploadWay());
        documentServerHandler.initServer();
    }

    @SuppressWarnings("unchecked")
    private void handleRowData(Object prepareData) {
        int count = 0;
        try {
            RowResult result = null;
            if (prepareData instanceof List) {
                List list = (List) prepareData;
                count = count + list.size();
                for (int i = 0; i < list.size(); i++) {
                    result = handleEachRowForList(list.get(i));
                    handleEachRowResult(result);
                }
            } else if (prepareData instanceof Map) {
                Map<Object, Object> map = (Map<Object, Object>) prepareData;
                count = count + map.size();
                for (Map.Entry<Object, Object> entry : map.entrySet()) {
                    result = handleEachRowForMap(entry.getKey(), entry.getValue());
                    handleEachRowResult(result);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Sub-task entries are written only in isReverse "1" and never for aef_rpt, even when
            // a row throws.
            if ("1".equals(context.getIsReverse()) && !("aef_rpt".equals(context.getBillType()))) {
                if ("gl_voucher".equals(context.getBillType())) {
                    // For gl_voucher the total is the number of distinct context ids rather than
                    // the number of prepared rows.
                    Set<Long> tempIds = new HashSet<>(context.getIds());
                    TaskDao.addSubTaskEntry("main", tempIds.size(), contextData.getArchiveObjects().size(), getErrDynsSize(), context);
                } else {
                    TaskDao.addSubTaskEntry("main", count, contextData.getArchiveObjects().size(), getErrDynsSize(), context);
                }
            }
        }
    }

    /**
     * Rows that need no handling get no attachments and add no archive object, so they lower the
     * success count in handleRowData.
     */
    private void handleEachRowResult(RowResult result) {
        if (!result.isNeedHandle()) {
            return;
        }
        // Attachments are uploaded only in isReverse "1" and only when the handler accepts the
        // context's attachment flag.
        if (this.documentServerHandler.isneedattachfile(context.getIsArchieveAttach()) && "1".equals(context.getIsReverse())) {
            List<Attach> list = this.getAttachments(result, context);
            if (list != null && list.size() > 0) {
                uploadAttachments(result, list, context);
            }
        }
        if (this.documentServerHandler.isneedprocessattachfile(context.getIsArchieveProcessAttach()) && "1".equals(context.getIsReverse())) {
            List<Attach> processList = this.getProcessAttachments(result, context);
            if (processList != null && processList.size() > 0) {
                // The process flag makes these uploads count under a separate sub-task entry.
                uploadAttachments(result, processList, context, true);
            }
        }
        if (result.getArchiveObject() != null) {
            // The size of this list is the success count reported by handleRowData.
            contextData.getArchiveObjects().add(result.getArchiveObject());
        }

    }

    protected void afterSaveArchiveRecords(ArchiveContext context) {
    }

    protected void beforeSaveArchiveRecords(ArchiveContext context) {
    }

    /**
     * 文件上传
     *
     * @param fileUploadItem
     * @param billName
     * @param className
     * @param isXmlFile      是否是单据的xml数据
     */
    public Result uploadFile(FileUploadItem fileUploadItem, String billName, String className, boolean isXmlFile) {
        // Only XML items are diverted to reverse; attachments (isXmlFile false) are still uploaded
        // in this mode.
        if ("2".equals(context.getIsReverse()) && isNotNeedUploadFile && isXmlFile) {
            return reverse(fileUploadItem, billName, className);
        }
        //单据xml不按路径传文件
        if (isXmlFile) {
            // Clearing the path makes the handler send the XML content rather than upload by path.
            fileUploadItem.setFilePath(null);
        }
        Result result = this.documentServerHandler.uploadFile(fileUploadItem);
        if (result != null && !result.isSucceed()) {
            logger.error(String.format("[uploadFile][%s]%s AbstractArchiveLogicUnit uploadFile fail:%s", className, billName, result.getErrorMessage()));
            // A failed upload stops the whole run with the handler's error code and message.
            throw new KDBizException(new ErrorCode(result.getErrorCcode(), result.getErrorMessage()), new Object[0]);
        }
        //获取文件存储路径
        if (result != null && result.isSucceed() && StringUtils.isNotEmpty(result.getUrl()) && getDocumentServerHandler().isNeedSaveArchivePathRecords()) {
            DynamicObject path = SaveArchiveUtils.getBillPathDynamicObject(result.getUrl(),
                    context.getBillType(), 1,
                    fileUploadItem.getBillId(), userId, fileUploadItem.getFileName(), new Date());
            contextData.addFilePath(path);
        }
        return result;
    }


    //can be override
    protected void afterHanle(ArchiveContext context) {
    }

    //can be override
    protected void saveArchiveRecords(ArchiveContext context) {
    }

    //can be override
    protected void uploadAttachments(RowResult result, List<Attach> attaches, ArchiveContext context) {
        // Non-process attachments are counted under the mainattach sub-task.
        uploadAttachments(result, attaches, context, false);
    }

    /**
     * Only internal files are uploaded, yet okcount counts every attachment. With 3 attachments of
     * which 1 is external, there are 2 uploads and okcount is 3.
     */
    protected void uploadAttachments(RowResult result, List<Attach> attaches, ArchiveContext context, boolean isProcess) {
        int count = 0;
        int okcount = 0;
        int failcount = 0;
        try {
            if (attaches != null) {
                count = count + attaches.size();
                for (Attach attach : attaches) {
                    String url = attach.getUrl();
                    if (attach.isInternalFile()) {
                        // The name joins the row key, the attachment id and its extension; for
                        // example key 100, id 7 and extension pdf give "100_7.pdf".
                        fileUploadItem.setFileName(result.getCurrenKey().toString() + "_" + attach.getId() + "." + attach.getExtName());

                        String billtype = context.getBillType();
                        // Vouchers always use business type 2; other bill types are resolved by
                        // BusinessTypeUtils.
                        fileUploadItem.setBusinessType("gl_voucher".equals(billtype) ? 2 : BusinessTypeUtils.getBusinessType(context.getBillType(), true));
                        fileUploadItem.setBatchCode(context.getBatchcode());
                        // A null fileDesc means no size or MD5 is recorded.
                        setAttachmentsRelatedInfo(fileUploadItem, url, null);
                        // Passing false keeps the attachment path and keeps it off the reverse
                        // route.
                        this.uploadFile(fileUploadItem, billName, this.getClass().getName(), Boolean.FALSE);
                    }
                    okcount = okcount + 1;

                }
            }
        } catch (IOException e) {
            failcount = failcount + 1;
            logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(ResManager.loadKDString("IOException%1$s上传至文件服务器失败，原因为“%2$s”。", "ArchiveCommonBillByFpyLogicUnit_5", "fi-aef-common", new Object[0]), billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
        } finally {
            // Written even on failure, but only in isReverse "1" and never for aef_rpt.
            if ("1".equals(this.context.getIsReverse()) && !("aef_rpt".equals(context.getBillType()))) {
                TaskDao.addSubTaskEntry(isProcess ? "mainprocessattach" : "mainattach", count, okcount, failcount, context);

            }
        }

    }

    protected abstract List<Attach> getAttachments(RowResult result, ArchiveContext context);

    protected abstract List<Attach> getProcessAttachments(RowResult result, ArchiveContext context);

    protected abstract RowResult handleEachRowForMap(Object key, Object value);

    protected abstract RowResult handleEachRowForList(Object row);

    private Object prePareDataObject() {
        // The list is preferred; the map is read only when the list is null or empty, and null is
        // returned when both are empty.
        Object returnObj = null;
        List list = prepareListData();
        if (list != null && !(list.isEmpty())) {
            returnObj = list;
        } else {
            Map<String, ?> map = prePareMapData();
            if (map != null && !(map.isEmpty())) {
                returnObj = map;
            }
        }
        return returnObj;
    }

    protected abstract Map<String, ?> prePareMapData();

    protected abstract List<?> prepareListData();

    protected void saveFilePath() {
        // Saves every collected path record in one batch. execute does not call this, so a
        // subclass must.
        if (!contextData.getAllFilePaths().isEmpty() && this.getDocumentServerHandler().isNeedSaveArchivePathRecords()) {
            SaveServiceHelper.save(contextData.getAllFilePaths().toArray(new DynamicObject[0]));
        }
    }

    //发送归档通知
    protected void noticeArchive(FileUploadItem fileUploadItem) {
        // No notice is sent in isReverse "2" when no upload is needed; otherwise a failed notice
        // throws.
        if ("2".equals(context.getIsReverse()) && isNotNeedUploadFile) {
            return;
        }
        Result result = this.getDocumentServerHandler().sendNotice(fileUploadItem);
        if (result != null && !result.isSucceed()) {
            throw new KDBizException(result.getErrorMessage());
        }
    }

    /**
     * Each key in the bill id map must hold at least one dot. idsMap maps the segment after the
     * first dot to the segment before it, so key "123.B1" gives "B1" to "123". An empty or missing
     * map returns success without calling the handler.
     */
    protected Result reverse(FileUploadItem fileUploadItem, String billName, String className) {
        if (fileUploadItem == null || fileUploadItem.getBillidsMap() == null || fileUploadItem.getBillidsMap().size() == 0) {
            Result returnResult = new Result();
            returnResult.setSucceed(true);
            return returnResult;
        }
        long startTime = System.currentTimeMillis();
        Result result = this.getDocumentServerHandler().reverse(fileUploadItem);
        LogUtil.printLog(logger, "AbstractArchiveLogicUnit_reverse_getDocumentServerHandler_usetimes:[{}ms], className[{}],billName[{}]", (System.currentTimeMillis() - startTime), className, billName);
        Map<String, String> billidsMap = fileUploadItem.getBillidsMap();
        // A duplicate second segment makes toMap throw IllegalStateException.
        Map<String, String> idsMap = billidsMap.keySet().stream().collect(Collectors.toMap(key -> key.split("\\.")[1], key -> key.split("\\.")[0]));
        Map<Object, String> billNos = new HashMap<>(16);
        for (Map.Entry<String, String> entry : billidsMap.entrySet()) {
            // The first segment is looked up in the context's reverse map to find the record's
            // primary key; unknown keys are skipped.
            String billidOrUniquekey = getBillidOrUniquekey(idsMap.get(entry.getKey().split("\\.")[1]));
            Object id = context.getReverseBillidOrUniquekeys().get(billidOrUniquekey);
            if (id == null) {
                continue;
            }
            billNos.put(id, entry.getValue());
        }
        // Bill numbers are stored before the result is checked, so they stay on the context even
        // when the reverse fails.
        context.getBillNos().putAll(billNos);
        if (result != null && !result.isSucceed()) {
            List<Object> errorMapList = new ArrayList(billidsMap.size());
            // With per-row data, only rows whose billid matches a second key segment become
            // errors; any other rows are ignored.
            if (result.getData() != null && result.getData() instanceof List) {
                List<Map<String, String>> data = (List<Map<String, String>>) result.getData();
                for (Map<String, String> row : data) {
                    String key = row.get("billid");
                    String value = row.get("message");
                    if (idsMap.containsKey(key)) {
                        logger.error(String.format("[reverse][%s]%s AbstractArchiveLogicUnit reverse fail:%s-%s", className, billName, key, value));
                        Map<String, Object> errorMap = new HashMap<>(2);
                        errorMap.put("errorId", idsMap.get(key));
                        // The message label is the map value, found by rebuilding the original
                        // "first.second" key.
                        errorMap.put("errorMessage", String.format(ResManager.loadKDString("%1$s：%2$s", "AbstractArchiveLogicUnit_17", "fi-aef-common", new Object[0]), billidsMap.get(idsMap.get(key) + "." + key), value));
                        String errorBillidOrUniquekey = getBillidOrUniquekey(idsMap.get(key));
                        errorMap.put("errorBillidOrUniquekey", errorBillidOrUniquekey);
                        errorMap.put("errorPkValue", context.getReverseBillidOrUniquekeys().get(errorBillidOrUniquekey));
                        errorMapList.add(errorMap);
                    }
                }
            } else {
                // Without per-row data, every bill in the item gets the overall error message.
                for (Map.Entry<String, String> entry : billidsMap.entrySet()) {
                    Map<String, Object> errorMap = new HashMap<>(2);
                    errorMap.put("errorId", idsMap.get(entry.getKey().split("\\.")[1]));
                    errorMap.put("errorMessage", String.format(ResManager.loadKDString("%1$s：%2$s", "AbstractArchiveLogicUnit_17", "fi-aef-common", new Object[0]), entry.getValue(), result.getErrorMessage()));
                    String errorBillidOrUniquekey = getBillidOrUniquekey(idsMap.get(entry.getKey().split("\\.")[1]));
                    errorMap.put("errorBillidOrUniquekey", errorBillidOrUniquekey);
                    errorMap.put("errorPkValue", context.getReverseBillidOrUniquekeys().get(errorBillidOrUniquekey));
                    errorMapList.add(errorMap);
                }
            }
            logger.error(String.format("[reverse][%s]%s AbstractArchiveLogicUnit reverse fail:%s-%s", className, billName, result.getErrorCcode(), result.getErrorMessage()));
            // The error maps travel as the exception's arguments so callers can mark each failed
            // record.
            throw new KDBizException(new ErrorCode(result.getErrorCcode(), result.getErrorMessage()), errorMapList.toArray(new Object[0]));
        }
        return result;
    }

    protected String getBillidOrUniquekey(Object id) {
        // A null id becomes an empty string, so map lookups never receive null.
        return id == null ? "" : id.toString();
    }

    protected int getErrDynsSize() {
        return errDyns.size();
    }

    protected boolean isFpyEafc() {
        // True only for upload ways "5" and "6".
        return "5".equals(this.context.getUploadWay()) || "6".equals(this.context.getUploadWay()) ? true : false;
    }

    //任务结束
    protected void failSubTaskEntry() {
        // Marks the sub-task failed only in isReverse "1", matching where sub-task entries are
        // written.
        if ("1".equals(context.getIsReverse())) {
            TaskDao.failSubTaskEntry(context);
        }
    }


    public boolean isEnableEvpArchive() {
        return enableEvpArchive;
    }

    /**
     * 根据fileUploadItem、url、fileDesc组件附件File相关信息
     *
     * @param fileUploadItem 文件上传元数据
     * @param url            文件路径
     * @param fileDesc       归档元数据
     * @throws IOException
     */
    public void setAttachmentsRelatedInfo(FileUploadItem fileUploadItem, String url, FileDesc fileDesc) throws IOException {
        // The item is reused from file to file, so it starts empty: an empty url or an empty
        // download then goes up as an empty file, not as the content of the file before it.
        fileUploadItem.setFilePath(url);
        fileUploadItem.setFilebase64("");
        fileUploadItem.setFileMD5(null);
        fileUploadItem.setFileBytes(new byte[0]);
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // 按路径上传时，只需要设置fileUploadItem的url，不需要去下载文件
        if (!archiveByFilePath) {
            byte[] fileData = FileUtils.downLoadHttpsFile(url);
            if (fileData.length > 0) {
                String md5 = FpyOperateUtil.fileMD5(fileData);
                fileUploadItem.setFilebase64(LogicUtils.toBase64(fileData));
                fileUploadItem.setFileMD5(md5);
                fileUploadItem.setFileBytes(fileData);
                // Once bytes are set, the path is cleared so the handler sends the content.
                fileUploadItem.setFilePath(null);
                if (fileDesc != null) {
                    fileDesc.setFilesize(fileData.length);
                    fileDesc.setMd5(md5);
                }
            }
        }
    }

    /**
     * 根据传入参数生成fileUploadItem，并且补全文件信息。
     *
     * @param archivesCode           档案号码
     * @param accountBookNo          账簿编码
     * @param accountBookName        账簿名称
     * @param period                 会计期间
     * @param batchNumber            批次号码
     * @param businessType           单据类型
     * @param fileName               文件名称
     * @param url                    文件路径
     * @param fileDesc               归档元数据
     * @param institutionIssuesNo    组织编码
     * @param institutionIssuesName  组织名称
     * @throws IOException
     */
    public FileUploadItem buildPrintFileUploadItem(String archivesCode, String accountBookNo, String accountBookName, String period,
                                                   String batchNumber, int businessType, String fileName, String url,
                                                   FileDesc fileDesc, String institutionIssuesNo, String institutionIssuesName) throws IOException {
        // Starts with a null file path; setPrintFileRelatedInfo then supplies either the path or
        // the bytes.
        FileUploadItem fileUploadItem = new FileUploadItem(archivesCode, accountBookNo, accountBookName, period,
                batchNumber, businessType, fileName, null, institutionIssuesNo, institutionIssuesName);
        setPrintFileRelatedInfo(fileUploadItem, url, fileDesc);
        return fileUploadItem;
    }

    /**
     * 根据传入参数生成fileUploadItem，并且补全文件信息。
     *
     * @param archivesCode           档案号码
     * @param accountBookNo          账簿编码
     * @param accountBookName        账簿名称
     * @param period                 会计期间
     * @param batchNumber            批次号码
     * @param businessType           单据类型
     * @param fileName               文件名称
     * @param url                    文件路径
     * @param fileDesc               归档元数据
     * @throws IOException
     */
    public FileUploadItem buildPrintFileUploadItem(String archivesCode, String accountBookNo, String accountBookName, String period,
                                                   String batchNumber, int businessType, String fileName, String url,
                                                   FileDesc fileDesc) throws IOException {
        // Same as the overload above, but without the institution number and name.
        FileUploadItem fileUploadItem = new FileUploadItem(archivesCode, accountBookNo, accountBookName, period,
                batchNumber, businessType, fileName, null);
        setPrintFileRelatedInfo(fileUploadItem, url, fileDesc);
        return fileUploadItem;
    }

    /**
     * 根据fileUploadItem、url、fileDesc组件pdf相关信息。
     *
     * @param fileUploadItem 文件上传元数据
     * @param url            文件路径
     * @param fileDesc       归档元数据
     * @throws IOException
     */
    public void setPrintFileRelatedInfo(FileUploadItem fileUploadItem, String url, FileDesc fileDesc) throws IOException {
        // 打印文件url为configKey时，需要转成可下载的url
        if (StringUtils.isEmpty(url)) {
            return;
        }
        if (url.startsWith("configKey=")) {
            // For example "configKey=abc" becomes "tempfile/download.do?configKey=abc"; the
            // rewritten value is used for both the path and the download.
            url = "tempfile/download.do?" + url;
        }
        fileUploadItem.setFilePath(url);
        if (!archiveByFilePath) {
            byte[] pdfData = FileUtils.downLoadFileFromUrl(url);
            if (pdfData.length > 0) {
                String md5 = FpyOperateUtil.fileMD5(pdfData);
                fileUploadItem.setFileMD5(md5);
                fileUploadItem.setFileBytes(pdfData);
                fileUploadItem.setFilebase64(LogicUtils.toBase64(pdfData));
                // A zero-length download keeps the URL as the path instead.
                fileUploadItem.setFilePath(null);
                if (fileDesc != null) {
                    fileDesc.setFilesize(pdfData.length);
                    fileDesc.setMd5(md5);
                }
            }
        }
    }

    /**
     * 补全任意文件，通过文件的url
     *
     * @param fileUploadItem
     * @param url
     * @throws IOException
     */
    public void setAnyFileRelatedInfo(FileUploadItem fileUploadItem, String url) throws IOException {
        // 打印文件url为configKey时，需要转成可下载的url
        if (StringUtils.isEmpty(url)) {
            return;
        }
        if (url.startsWith("configKey=")) {
            url = "tempfile/download.do?" + url;
        }
        fileUploadItem.setFilePath(url);
        if (!archiveByFilePath) {
            byte[] pdfData = FileUtils.downLoadAnyUrl(url);
            if (pdfData.length > 0) {
                fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(pdfData));
                fileUploadItem.setFileBytes(pdfData);
                fileUploadItem.setFilebase64(LogicUtils.toBase64(pdfData));
                fileUploadItem.setFilePath(null);
            }
        }
    }

    /**
     * 根据fileUploadItem、url、fileDesc组件临时文件相关信息。
     *
     * @param fileUploadItem 文件上传元数据
     * @param url            文件路径
     * @param fileDesc       归档元数据
     * @throws IOException
     */
    protected void setTempFileRelatedInfo(FileUploadItem fileUploadItem, String url, FileDesc fileDesc) throws IOException {
        // Unlike the print variant, there is no configKey rewrite, so the url must already be
        // downloadable.
        if (StringUtils.isEmpty(url)) {
            return;
        }
        fileUploadItem.setFilePath(url);
        if (!archiveByFilePath) {
            byte[] pdfData = FileUtils.downLoadFileFromUrl(url);
            if (pdfData.length > 0) {
                String md5 = FpyOperateUtil.fileMD5(pdfData);
                fileUploadItem.setFileMD5(md5);
                fileUploadItem.setFileBytes(pdfData);
                fileUploadItem.setFilebase64(LogicUtils.toBase64(pdfData));
                // With bytes present, the path is dropped so the content is uploaded; the
                // FileDesc, when given, gets the same MD5 and size.
                fileUploadItem.setFilePath(null);
                if (fileDesc != null) {
                    fileDesc.setMd5(md5);
                    fileDesc.setFilesize(pdfData.length);
                }
            }
        }
    }
}
