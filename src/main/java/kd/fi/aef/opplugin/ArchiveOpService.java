/*
 * The operation plug-in that starts archiving and undoes it. It is registered for "fi_archive" on
 * aef_archive, for "reverse" on the archive record entities (aef_acelre, aef_acelre_rpt,
 * aef_acelre_tax) and for "stop" on the task entities (aef_task, aef_task_tax, aef_task_rpt).
 * fi_archive with a taskId variable (as ArchiveExceTask sends it) runs that task: it reads the
 * archive server settings, builds one SchemeEntry per entry of the task's scheme, splits them into
 * batches with SplitDataUtil, and runs one engine per batch on a thread pool, keeping the task row
 * current through TaskDao. fi_archive without a taskId plans tasks: it builds them from the archive
 * page's variables, or for an automatic run from the orgs' current periods and the range codes in
 * the "airanges" variable, saves them and queues each new one with ArchiveExceTask.dispatch.
 * reverse hands the selected records to the upload way's document handler; stop marks the
 * selected running tasks stopped, which the engines notice between batches.
 */
package kd.fi.aef.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.ExecuteOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchivePageEngin;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.JudgePageUtil;
import kd.fi.aef.common.util.SplitDataUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.ArchiveResult;
import kd.fi.aef.entity.Printsample;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.engine.ArchiveEngineImpl;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.task.ArchiveExceTask;
import kd.fi.aef.task.TaskDao;
import kd.fi.aef.task.TaskPeriodUtils;
import kd.fi.aef.task.TaskStatus;

public class ArchiveOpService extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ArchiveOpService.class);

    public static final String OP_ARCHIVE = "fi_archive";
    public static final String OP_REVERSE = "reverse";
    public static final String OP_STOP = "stop";
    /**
     * Option variable of an automatic plan: the range codes, comma-separated. "3" is the current
     * period (or month), "1" the one before it, "2" the one before that (TaskDao.buildTasks).
     */
    public static final String AI_RANGES = "airanges";

    private static final String FI_AEF_OPPLUGIN = "fi-aef-opplugin";
    /**
     * System parameters the engines and splitters read from the option; each is copied only when
     * it is set.
     */
    private static final String[] OPTION_SYS_PARAMS = {SysParamConfig.ISSPLITBOOK,
            SysParamConfig.SUPPORT_GL_RPT_GENERALLEDGER_NEW, SysParamConfig.FINDDIRTSOURCEBILLS,
            SysParamConfig.IS_MERGE_RPT_ARCHIVE_CHECK_AUTH};

    @Override
    public void executeOperation(ExecuteOperationArgs e) {
        String opKey = getOperationKey();
        if (OP_ARCHIVE.equals(opKey)) {
            // ArchiveExceTask sends msg "noneedtostart" (and no taskId) for a task not in status
            // "0": there is nothing to run and nothing to plan.
            if ("noneedtostart".equals(getOption().getVariableValue("msg", ""))) {
                return;
            }
            if (getOption().containsVariable("taskId")) {
                runTask();
            } else {
                planTasks();
            }
        } else if (OP_REVERSE.equals(opKey)) {
            reverse(e.getPkIds());
        } else if (OP_STOP.equals(opKey)) {
            stop(e.getPkIds());
        }
    }

    /**
     * Runs one task. Every failure ends in TaskDao.failTask with the message, so the task row
     * never stays running.
     */
    private void runTask() {
        OperateOption option = getOption();
        Long taskId = Long.valueOf(option.getVariableValue("taskId"));
        String taskEntityName = option.getVariableValue("taskEntityName");
        Date begin = null;
        try {
            String msg = ArchiveUtil.getServerConfig(option);
            if (StringUtils.isNotEmpty(msg)) {
                TaskDao.failTask(taskId, taskEntityName, msg, null);
                addError(msg);
                return;
            }
            copySysParams(option);
            option.setVariableValue("isReverse", "1");
            setTraceId(option);
            begin = new Date();
            TaskDao.startTask(taskId, taskEntityName, begin);

            List<SchemeEntry> batches = SplitDataUtil.splitData(buildSchemeEntries(option), option);
            if (batches.isEmpty()) {
                msg = ResManager.loadKDString("暂无需要归档的数据。", "ArchiveOpService_22", FI_AEF_OPPLUGIN);
                TaskDao.failTask(taskId, taskEntityName, msg, begin);
                addError(msg);
                return;
            }
            TaskDao.updateTask(taskId, taskEntityName, batches.size());
            option.setVariableValue("batchcount", String.valueOf(batches.size()));

            // ArchivePageEngin alone serves upload ways 1 and 2 and the export; it keeps no task
            // entries, so its failures are put on the task below.
            boolean exportvat = SysParamConfig.getBoolean(SysParamConfig.EXPORTVAT, false);
            String uploadWay = option.getVariableValue("uploadway");
            boolean pageEngine = exportvat || "1".equals(uploadWay) || "2".equals(uploadWay);
            List<Callable<ArchiveResult>> engines = new ArrayList<>(batches.size());
            for (SchemeEntry batch : batches) {
                if (pageEngine) {
                    if (StringUtils.isEmpty(batch.getBatchcode())) {
                        batch.setBatchcode(option.containsVariable("batchCode") ? option.getVariableValue("batchCode") : UUID.randomUUID().toString());
                    }
                    engines.add(new ArchivePageEngin(batch, option));
                } else {
                    engines.add(new ArchiveEngineImpl(batch, option));
                }
            }
            List<ArchiveResult> results = runEngines(engines);

            List<String> errors = new ArrayList<>();
            boolean failed = false;
            for (ArchiveResult result : results) {
                if (result.getSuccessPkIds() != null) {
                    getOperationResult().getSuccessPkIds().addAll(result.getSuccessPkIds());
                }
                if (result.getErrorMessages() != null) {
                    errors.addAll(result.getErrorMessages());
                }
                failed = failed || !Boolean.TRUE.equals(result.getIsSuccess());
            }
            errors.forEach(this::addError);

            if (exportvat) {
                String pageId = option.getVariableValue("pageId");
                Map<String, String> exported = FileUtils.exportNew(option.getVariableValue(pageId + "orgUnionCode"));
                logger.info("taskId {} exported to {}", taskId, exported.get("fileName"));
            }
            TaskDao.finishTask(taskId, taskEntityName, begin);
            if (pageEngine && failed) {
                String error = errors.isEmpty()
                        ? ResManager.loadKDString("归档失败，详见日志。", "ArchiveOpService_23", FI_AEF_OPPLUGIN)
                        : String.join("\n", errors);
                TaskDao.failTask(taskId, taskEntityName, error, begin);
                if (errors.isEmpty()) {
                    addError(error);
                }
            }
        } catch (Exception e) {
            String error = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error(String.format("[%1$s]%2$s归档任务执行异常{%3$s}", taskEntityName, taskId, error));
            TaskDao.failTask(taskId, taskEntityName, error, begin);
            addError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * One SchemeEntry per entry of the scheme (for finance only the entries of the app in app_id),
     * or for a report-form task one from the option's range JSON. Bill ids are left for splitData.
     */
    private List<SchemeEntry> buildSchemeEntries(OperateOption option) {
        String archivetype = option.getVariableValue("archivetype");
        long schemeId = Long.parseLong(option.getVariableValue("archiveplan"));
        List<SchemeEntry> entries = new ArrayList<>(16);
        if ("reportform".equals(archivetype)) {
            SchemeEntry entry = newEntry(option, schemeId, "aef_rpt", archivetype);
            entry.setArchiverange(option.getVariableValue("mergeRptArchiveRangeJsonInfo"));
            entry.setArchieveAttach(option.getVariableValue("isneedattachfile", "0"));
            entry.setBcmscene(Long.parseLong(option.getVariableValue("bcmscene")));
            entry.setBcmsceneType(option.getVariableValue("bcmsceneType"));
            entry.setBcmfy(Long.parseLong(option.getVariableValue("bcmfy")));
            entry.setBcmfyName(option.getVariableValue("bcmfyName"));
            entry.setBcmperiod(option.getVariableValue("bcmperiod"));
            entries.add(entry);
            return entries;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "aef_archivescheme");
        if (scheme == null) {
            return entries;
        }
        String schemeType = scheme.getString("archivetype");
        String appId = option.getVariableValue("app_id");
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            String billType = row.getString("billtype.id");
            if (StringUtils.isEmpty(billType)) {
                continue;
            }
            if ("finance".equals(archivetype) && !isOfApp(billType, appId)) {
                continue;
            }
            SchemeEntry entry = newEntry(option, schemeId, billType, schemeType);
            // The same flag forms SplitDataUtil.getBillEntryInfoById gives the reverse path:
            // "true"/"false" for bill and tax schemes and asset cards, raw for the rest.
            if ("bill".equalsIgnoreCase(schemeType) || "tax".equalsIgnoreCase(schemeType) || "fa_card_fin".equalsIgnoreCase(billType)) {
                entry.setArchieveAttach(row.getBoolean("isneedattachfile") + "");
                entry.setArchieveProcessAttach(row.getBoolean("isneedprocessattachfile") + "");
            } else {
                entry.setArchieveAttach(row.getString("isneedattachfile"));
                entry.setArchieveProcessAttach(row.getString("isneedprocessattachfile"));
            }
            entry.setDateField(row.getString("datefield"));
            entry.setPrintsampleId(row.getString("printsample"));
            entry.setPrintType(row.getInt("printtype"));
            entry.setPrintTemplatetag(row.getString("printtemplate_tag"));
            entry.setAttachtabJson(row.getString("attachtab_tag"));
            entry.setArchiverange(row.getString("archiverange_tag"));
            entry.setArchiverangeReport(row.getString("archiverangereport_tag"));
            entry.setIsxbrlpilot(row.getString("isxbrlpilot"));
            entry.setIntelldateJson(row.getString("intelldate_tag"));
            entry.setApplicationId(row.getString("application"));
            if ("gl_voucher".equals(billType)) {
                setRefBillInfo(entry, row.getString("largesamplejson_tag"));
            }
            entries.add(entry);
        }
        return entries;
    }

    private SchemeEntry newEntry(OperateOption option, long schemeId, String billType, String archieveType) {
        SchemeEntry entry = new SchemeEntry();
        entry.setSchemeId(schemeId);
        entry.setBillType(billType);
        entry.setArchieveType(archieveType);
        if (option.containsVariable("org")) {
            entry.setOrgId(Long.parseLong(option.getVariableValue("org")));
        }
        if (option.containsVariable("booktype")) {
            entry.setBookTypeId(Long.parseLong(option.getVariableValue("booktype")));
        }
        if (option.containsVariable("fadepreuse")) {
            entry.setFadepreuse(Long.parseLong(option.getVariableValue("fadepreuse")));
        }
        entry.setUploadWay(option.getVariableValue("uploadway"));
        entry.setPageId(option.getVariableValue("pageId"));
        return entry;
    }

    /**
     * A finance task covers the bill types of its app: fa_* for "fa", gl_* for "gl", and for any
     * other app those of that prefix, or with no app the types of neither gl nor fa.
     */
    private boolean isOfApp(String billType, String appId) {
        if (StringUtils.isEmpty(appId)) {
            return !billType.startsWith("gl_") && !billType.startsWith("fa_");
        }
        return billType.startsWith(appId + "_");
    }

    /**
     * For vouchers, the scheme's print sample list gives each referenced bill type's sample id
     * and sample, as SplitDataUtil does for the reverse path.
     */
    private void setRefBillInfo(SchemeEntry entry, String largesamplejsonTag) {
        if (StringUtils.isEmpty(largesamplejsonTag)) {
            return;
        }
        Map<String, String> refBillTempInfo = new HashMap<>(16);
        Map<String, Printsample> refBillAllInfo = new HashMap<>(16);
        for (Printsample printsample : SerializationUtils.fromJsonStringToList(largesamplejsonTag, Printsample.class)) {
            refBillTempInfo.put(printsample.getBillType(), printsample.getRefbillsampleid());
            refBillAllInfo.put(printsample.getBillType(), printsample);
        }
        entry.setRefBillTempInfo(refBillTempInfo);
        entry.setRefBillAllInfo(refBillAllInfo);
    }

    /**
     * Runs every engine on one pool whose workers carry a copy of the caller's request context,
     * and waits for all of them; an engine's exception ends the run.
     */
    private List<ArchiveResult> runEngines(List<Callable<ArchiveResult>> engines) throws Exception {
        int size = Math.max(1, Math.min(engines.size(), SysParamConfig.getInt(SysParamConfig.ARCHIVETHREADSIZE, 4)));
        RequestContext ctx = RequestContext.get();
        ExecutorService pool = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, "aef-archive-engine");
            t.setDaemon(true);
            return t;
        });
        try {
            List<Future<ArchiveResult>> futures = new ArrayList<>(engines.size());
            for (Callable<ArchiveResult> engine : engines) {
                futures.add(pool.submit(() -> {
                    RequestContext.set(ctx.copy());
                    try {
                        return engine.call();
                    } finally {
                        RequestContext.set(null);
                    }
                }));
            }
            List<ArchiveResult> results = new ArrayList<>(futures.size());
            for (Future<ArchiveResult> future : futures) {
                results.add(future.get());
            }
            return results;
        } finally {
            pool.shutdown();
        }
    }

    /**
     * Builds tasks, saves them and queues each one in status "0". From the archive page (or the
     * report-form page) the option's own choices give the tasks; otherwise the orgs' current
     * periods and the range codes of AI_RANGES do.
     */
    private void planTasks() {
        OperateOption option = getOption();
        List<DynamicObject> tasks;
        if (JudgePageUtil.isFromArchievePage(option) || option.containsVariable("mergeRptArchivePage")) {
            tasks = TaskDao.buildTasks(option);
        } else {
            Set<String> aiRanges = new LinkedHashSet<>();
            for (String code : option.getVariableValue(AI_RANGES, "").split(",")) {
                if (StringUtils.isNotEmpty(code.trim())) {
                    aiRanges.add(code.trim());
                }
            }
            List<Tuple<DynamicObject, String>> built = TaskDao.buildTasks(option, TaskPeriodUtils.getPeriodIdsAiExecute(option), aiRanges);
            tasks = built.stream().map(tuple -> tuple.item1).collect(Collectors.toList());
        }
        if (tasks.isEmpty()) {
            addError(ResManager.loadKDString("暂无需要归档的数据。", "ArchiveOpService_22", FI_AEF_OPPLUGIN));
            return;
        }
        SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
        String taskEntityName = getTaskEntityName(option);
        String pageId = option.getVariableValue("pageId");
        for (DynamicObject task : tasks) {
            getOperationResult().getSuccessPkIds().add(task.getPkValue());
            if (TaskStatus.NOT_START.equals(task.getString("taskstatus"))) {
                ArchiveExceTask.dispatch(task.getPkValue(), taskEntityName, task.getString("taskno"), pageId);
            }
        }
    }

    /**
     * The task entity TaskDao.buildTasks builds for these variables.
     */
    private String getTaskEntityName(OperateOption option) {
        String archivetype = option.getVariableValue("archivetype");
        if (option.containsVariable("mergeRptArchivePage") || "reportform".equals(archivetype)) {
            return "aef_task_rpt";
        }
        if ("tax".equals(archivetype)) {
            return "aef_task_tax";
        }
        return "aef_task";
    }

    /**
     * Reverses the selected archive records through the upload way's document handler, which
     * fills the operation result.
     */
    private void reverse(List<Object> pkIds) {
        OperateOption option = getOption();
        try {
            String msg = ArchiveUtil.getServerConfig(option);
            if (StringUtils.isNotEmpty(msg)) {
                addError(msg);
                return;
            }
            copySysParams(option);
            // The reason comes with the caller's option variable "reason".
            option.setVariableValue("isReverse", "2");
            setTraceId(option);
            if ("aef_acelre_tax".equals(getEntityName())) {
                option.setVariableValue("archivetype", "tax");
            }
            List<Long> ids = pkIds.stream().map(pk -> Long.valueOf(pk.toString())).collect(Collectors.toList());
            MainEntityType recordType = EntityMetadataCache.getDataEntityType(getEntityName());
            IDocumentServerHandler handler = LogicUtils.getDocumentServerByUploadWay(option.getVariableValue("uploadway"));
            // No pool: the handler runs the reverse engines on this thread, in this request context.
            handler.executeReveral(ids, getOperationResult(), recordType, option, null);
        } catch (Exception e) {
            logger.error(String.format("[%1$s]%2$s反归档异常{%3$s}", getEntityName(), pkIds, ExceptionUtils.getExceptionStackTraceMessage(e)));
            addError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Marks the selected tasks that are running (status "1") stopped (status "2"), with end time
     * and time spent. A selected task in any other status is reported and left as it is.
     */
    private void stop(List<Object> pkIds) {
        String taskEntityName = getEntityName();
        DynamicObjectCollection rows = QueryServiceHelper.query(taskEntityName, "id,taskno,taskstatus,begintime",
                new QFilter[]{new QFilter("id", QCP.in, pkIds)});
        Date now = new Date();
        List<Object[]> params = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            if (TaskStatus.DOING.equals(row.getString("taskstatus"))) {
                Date begin = row.getDate("begintime");
                long timespent = begin == null ? 0L : now.getTime() - begin.getTime();
                params.add(new Object[]{TaskStatus.STOPPED, now, timespent, row.getLong("id")});
                getOperationResult().getSuccessPkIds().add(row.getLong("id"));
            } else {
                addError(String.format(ResManager.loadKDString("任务%s不在执行中，无需终止。", "ArchiveOpService_24", FI_AEF_OPPLUGIN), row.getString("taskno")));
            }
        }
        TaskDao.stopTask(params, taskEntityName);
    }

    private void copySysParams(OperateOption option) {
        for (String key : OPTION_SYS_PARAMS) {
            String value = SysParamConfig.get(key);
            if (value != null) {
                option.setVariableValue(key, value);
            }
        }
    }

    private void setTraceId(OperateOption option) {
        String traceId = TraceIdUtil.getCurrentTraceIdString();
        option.setVariableValue("traceId", traceId);
        option.setVariableValue("traceid", traceId);
    }

    private void addError(String message) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setMessage(message);
        getOperationResult().setSuccess(false);
        getOperationResult().addErrorInfo(errorInfo);
    }
}
