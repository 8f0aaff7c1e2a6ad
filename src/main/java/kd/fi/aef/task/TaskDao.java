/*
 * Creates archive task records and keeps their progress, status and per-batch entry rows current.
 * The buildTasks overloads read an operation's variables, or a per-organisation setup map, and
 * return unsaved task objects of one of three task entities, with ready-made failed tasks where
 * there is nothing to archive. While a task runs, callers fill the current entry and sub-entry
 * maps on an ArchiveContext through buildTaskEntry, addSubTaskEntry and the finish, fail or stop
 * helpers. They may park these maps per batch code with the complete…Map methods, then call
 * updateTask to append them as rows and recompute progress. startTask, finishTask, failTask,
 * stopTask and the batch-count update write the task header with direct SQL, each in its own new
 * transaction.
 */
package kd.fi.aef.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.DateUtil;

/**
 * Holds only static helpers. The one piece of shared state is the random generator, so every
 * method works from its arguments and the ArchiveContext it is given.
 */
public class TaskDao {
    private static final Log logger = LogFactory.getLog(TaskDao.class);

    /**
     * Shared by every task builder for the four-digit suffix of task numbers. java.util.Random is
     * thread-safe, so concurrent builders can draw from the same instance.
     */
    public static final Random random = new Random();

    /**
     * Reads the current user, one timestamp and this instance's id once, so every task built in
     * this call shares the same creator, createtime and suppinst values.
     */
    public static List<DynamicObject> buildTasks(OperateOption option) {
        final long currUserId = RequestContext.get().getCurrUserId();
        final Date now = new Date();
        final String instanceNumber = Instance.getInstanceId();
        return buildTasks(option, currUserId, now, instanceNumber);
    }

    /**
     * Returns unsaved task objects and persists nothing. The report-merge page flag takes priority
     * over archivetype. Otherwise archivetype selects the finance, bill, tax or reportform branch,
     * and any other value yields an empty list. Variables parsed with Long.valueOf or
     * Long.parseLong must be present and numeric, or a NumberFormatException escapes to the
     * caller.
     */
    private static List<DynamicObject> buildTasks(OperateOption option, final long currUserId, final Date now, final String instanceNumber) {
        final List<DynamicObject> tasks = new ArrayList<>(16);
        // The report-merge page path uses scheme id 0 and passes the same archive range and
        // attachment flag to every task. It builds one task per key of the deserialized period map
        // and never reads the map's string values.
        if (option.containsVariable("mergeRptArchivePage")) {
            final Long bcmSceneId = Long.valueOf(option.getVariableValue("bcmscene"));
            final Long bcmfyId = Long.valueOf(option.getVariableValue("bcmfy"));
            final String bcmperiodJson = option.getVariableValue("bcmperiod");
            // The period map arrives Base64-serialized, and its keys are taken to be Long period
            // ids.
            final Map<Long, String> bcmPeriodMap = SerializationUtils.deSerializeFromBase64(bcmperiodJson);
            final MainEntityType taskMetaType = EntityMetadataCache.getDataEntityType("aef_task_rpt");
            for (final Map.Entry<Long, String> bcmPeriod : bcmPeriodMap.entrySet()) {
                final String archiverange = option.getVariableValue("mergeRptArchiveRangeJsonInfo");
                // Defaults to "0" when the page did not pass the attachment flag.
                final String isneedattachfile = option.getVariableValue("isneedattachfile", "0");
                tasks.add(buildTask(0L, bcmSceneId, bcmfyId, bcmPeriod.getKey(), archiverange, isneedattachfile, taskMetaType, currUserId, now, instanceNumber));
            }
            return tasks;
        }
        final Long schemeId = Long.valueOf(option.getVariableValue("archiveplan"));
        final String archivetype = option.getVariableValue("archivetype");
        if ("finance".equals(archivetype)) {// 财务
            final String orgIdsStr = option.getVariableValue("orgs");
            final Set<Long> orgIds = SerializationUtils.deSerializeFromBase64(orgIdsStr);
            final String appId = option.getVariableValue("app_id");
            // Only gl and fa carry a books-type dimension. For any other app id, the tasks keep an
            // empty dimension name and books-type id 0.
            String bookstypeDim = "";
            long bookstypeId = 0L;
            if ("gl".equals(appId)) {
                bookstypeDim = "bd_accountbookstype";
                bookstypeId = Long.parseLong(option.getVariableValue("booktype"));
            }
            else if ("fa".equals(appId)) {
                bookstypeDim = "fa_depreuse";
                bookstypeId = Long.parseLong(option.getVariableValue("fadepreuse"));
            }
            final long periodtypeId = Long.parseLong(option.getVariableValue("periodtype"));
            final MainEntityType taskMetaType = EntityMetadataCache.getDataEntityType("aef_task");
            // TaskPeriodUtils supplies two things: the full list of periods to iterate, and for
            // each organisation the periods that qualify. The second decides below whether a pair
            // gets a normal task or a failed one.
            final Tuple<List<Long>, Map<Long, List<Long>>> periodIdsTuple = TaskPeriodUtils.getPeriodIds(option);
            final List<Long> periodIds = periodIdsTuple.item1;
            final Map<Long, List<Long>> periodIdsMap = periodIdsTuple.item2;
            // Makes one task for every organisation and period pair, so 3 orgs and 2 periods give
            // 6 tasks, in the set's iteration order.
            for (final Long orgId : orgIds) {
                for (final Long periodId : periodIds) {
                    // A pair counts as archivable only when the org has an entry in the map and
                    // that entry lists the period. An org missing from the map turns every one of
                    // its periods into a failed task.
                    if (periodIdsMap.containsKey(orgId) && periodIdsMap.get(orgId).contains(periodId)) {
                        tasks.add(buildTask(schemeId, orgId, periodId, bookstypeDim, bookstypeId, periodtypeId, taskMetaType, currUserId, now, instanceNumber, false));
                    }
                    else {
                        // The failure message depends on the app id. For an app other than gl, fa
                        // or cas it stays empty, so the failed task carries a blank error.
                        String errorTag = "";
                        if ("gl".equals(appId)) {
                            errorTag += ResManager.loadKDString("该账簿暂无需要归档的数据。", "ArchiveEdit_32", "fi-aef-formplugin", new Object[0]);
                        }
                        else if ("fa".equals(appId)) {
                            errorTag += ResManager.loadKDString("该组织资产账簿暂无需要归档的数据。", "ArchiveOpService_15", "fi-aef-opplugin", new Object[0]);
                        }
                        else if ("cas".equals(appId)) {
                            errorTag += ResManager.loadKDString("该组织暂无需要归档的数据。", "ArchiveEdit_39", "fi-aef-formplugin", new Object[0]);
                        }
                        tasks.add(buildFailTask(schemeId, orgId, periodId, bookstypeDim, bookstypeId, periodtypeId, errorTag, taskMetaType, currUserId, now, instanceNumber, false));
                    }
                }
            }
        }
        else if ("bill".equals(archivetype)) {// 单据
            final String orgIdsStr = option.getVariableValue("orgs");
            final Set<Long> orgIds = SerializationUtils.deSerializeFromBase64(orgIdsStr);
            final Date startDate = DateUtil.stringToDate(option.getVariableValue("startdate"), "yyyy-MM-dd");
            final Date endDate = DateUtil.stringToDate(option.getVariableValue("enddate"), "yyyy-MM-dd");
            final MainEntityType taskMetaType = EntityMetadataCache.getDataEntityType("aef_task");
            for (final Long orgId : orgIds) {
                tasks.add(buildTask(schemeId, orgId, startDate, endDate, taskMetaType, currUserId, now, instanceNumber, false));
            }
        }
        else if ("tax".equals(archivetype)) {// 税务
            final String orgIdsStr = option.getVariableValue("orgs");
            final Set<Long> orgIds = SerializationUtils.deSerializeFromBase64(orgIdsStr);
            final String startDateString = option.getVariableValue("startdate");
            final String endDateString = option.getVariableValue("enddate");
            final Date startDate = DateUtil.stringToDate(startDateString, "yyyy-MM-dd");
            final Date endDate = DateUtil.stringToDate(endDateString, "yyyy-MM-dd");
            final MainEntityType taskMetaTypeTax = EntityMetadataCache.getDataEntityType("aef_task_tax");
            for (final Long orgId : orgIds) {
                tasks.add(buildTask(schemeId, orgId, startDate, endDate, taskMetaTypeTax, currUserId, now, instanceNumber, false));
            }
        }
        else if ("reportform".equals(archivetype)) {// 财务报表
            final Long bcmSceneId = Long.valueOf(option.getVariableValue("bcmscene"));
            final Long bcmfyId = Long.valueOf(option.getVariableValue("bcmfy"));
            final String bcmperiodJson = option.getVariableValue("bcmperiod");
            final Map<Long, String> bcmPeriodMap = SerializationUtils.deSerializeFromBase64(bcmperiodJson);
            final MainEntityType taskMetaTypeRpt = EntityMetadataCache.getDataEntityType("aef_task_rpt");
            // The scheme must exist. A missing scheme makes the getDynamicObjectCollection call on
            // the next line throw.
            final DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "aef_archivescheme");
            final DynamicObjectCollection schemeEntries = scheme.getDynamicObjectCollection("entryentity");
            for (final Map.Entry<Long, String> bcmPeriod : bcmPeriodMap.entrySet()) {
                for (final DynamicObject schemeEntry : schemeEntries) {
                    final String archiverange = schemeEntry.getString("largesamplejson_tag");
                    tasks.add(buildTask(schemeId, bcmSceneId, bcmfyId, bcmPeriod.getKey(), archiverange, "0", taskMetaTypeRpt, currUserId, now, instanceNumber));
                }
            }
        }
        return tasks;
    }

    /**
     * Builds a task that is already terminal. It has status "4" (the same value failTask writes),
     * begin and end both at the shared timestamp, and percent 100, so it shows as done with an
     * error without ever running. aiexecute true gives tasktype "0"; otherwise tasktype is "1".
     */
    private static DynamicObject buildFailTask(final Long schemeId, final Long orgId, final Long periodId, final String bookstypeDim, final Long bookstypeId, final Long periodtypeId, final String errorTag, final MainEntityType taskMetaType, final long currUserId, final Date now, final String instanceNumber, boolean aiexecute) {
        final DynamicObject task = (DynamicObject)taskMetaType.createInstance();
        // The task number is the current time to the millisecond, a hyphen, and a zero-padded
        // random value from 0 to 9999; a draw of 42 becomes the suffix "0042". The time is read
        // for each task, whereas createtime uses the shared now.
        task.set("taskno", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "-" + String.format("%04d", random.nextInt(10000)));
        task.set("creator_id", currUserId);
        task.set("createtime", now);
        task.set("taskstatus", TaskStatus.ERROR);
        task.set("tasktype", aiexecute ? TaskType.ARCHIEVEFROMAIEXECUTE : TaskType.ARCHIEVEFROMARCHIEVEPAGE);
        task.set("suppinst", instanceNumber);
        task.set("wayid_id", schemeId);
        task.set("org_id", orgId);
        task.set("filingperiod_id", periodId);
        task.set("filingid_id", currUserId);
        task.set("bookstypedim", bookstypeDim);
        task.set("bookstype_id", bookstypeId);
        task.set("periodtype_id", periodtypeId);
        task.set("startdate", null);
        task.set("enddate", null);
        task.set("begintime", now);
        task.set("endtime", now);
        task.set("percent", 100);
        // error holds at most the first 255 characters, so a 300-character message is cut to 255,
        // while error_tag keeps the full text.
        task.set("error", (errorTag.length() > 255) ? errorTag.substring(0, 255) : errorTag);
        task.set("error_tag", errorTag);
        return task;
    }

    /**
     * Creates a period-scoped task in the initial status "0" with no begin time. The start and end
     * dates are set to null because this variant scopes the task by period, books type and period
     * type.
     */
    private static DynamicObject buildTask(final Long schemeId, final Long orgId, final Long periodId, final String bookstypeDim, final Long bookstypeId, final Long periodtypeId, final MainEntityType taskMetaType, final long currUserId, final Date now, final String instanceNumber, boolean aiexecute) {
        final DynamicObject task = (DynamicObject)taskMetaType.createInstance();
        task.set("taskno", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "-" + String.format("%04d", random.nextInt(10000)));
        task.set("creator_id", currUserId);
        task.set("createtime", now);
        task.set("taskstatus", TaskStatus.NOT_START);
        task.set("tasktype", aiexecute ? TaskType.ARCHIEVEFROMAIEXECUTE : TaskType.ARCHIEVEFROMARCHIEVEPAGE);
        task.set("suppinst", instanceNumber);
        task.set("wayid_id", schemeId);
        task.set("org_id", orgId);
        task.set("filingperiod_id", periodId);
        task.set("filingid_id", currUserId);
        task.set("bookstypedim", bookstypeDim);
        task.set("bookstype_id", bookstypeId);
        task.set("periodtype_id", periodtypeId);
        task.set("startdate", null);
        task.set("enddate", null);
        return task;
    }

    /**
     * Creates a date-range task for bill and tax archiving. It sets no period, books-type or
     * period-type fields, so they keep the entity's defaults, and it starts in status "0".
     */
    private static DynamicObject buildTask(final Long schemeId, final Long orgId, final Date startDate, final Date endDate, final MainEntityType taskMetaType, final long currUserId, final Date now, final String instanceNumber, boolean aiexecute) {
        final DynamicObject task = (DynamicObject)taskMetaType.createInstance();
        task.set("taskno", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "-" + String.format("%04d", random.nextInt(10000)));
        task.set("creator_id", currUserId);
        task.set("createtime", now);
        task.set("taskstatus", TaskStatus.NOT_START);
        task.set("tasktype", aiexecute ? TaskType.ARCHIEVEFROMAIEXECUTE : TaskType.ARCHIEVEFROMARCHIEVEPAGE);
        task.set("suppinst", instanceNumber);
        task.set("wayid_id", schemeId);
        task.set("org_id", orgId);
        task.set("filingid_id", currUserId);
        task.set("startdate", startDate);
        task.set("enddate", endDate);
        return task;
    }

    /**
     * Creates a report task scoped by scene, fiscal-year and period ids instead of an
     * organisation. tasktype is always "1" here, whoever calls. The archive range is stored twice:
     * cut to 255 characters in archiverange and in full in archiverange_tag.
     */
    private static DynamicObject buildTask(final Long schemeId, final Long bcmsceneId, final Long bcmfyId, final Long bcmPeriodId, final String archiverange, final String isneedattachfile, final MainEntityType taskMetaType, final long currUserId, final Date now, final String instanceNumber) {
        final DynamicObject task = (DynamicObject)taskMetaType.createInstance();
        task.set("taskno", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "-" + String.format("%04d", random.nextInt(10000)));
        task.set("creator_id", currUserId);
        task.set("createtime", now);
        task.set("taskstatus", TaskStatus.NOT_START);
        task.set("tasktype", TaskType.ARCHIEVEFROMARCHIEVEPAGE);
        task.set("suppinst", instanceNumber);
        task.set("wayid_id", schemeId);
        task.set("bcmscene_id", bcmsceneId);
        task.set("bcmfy_id", bcmfyId);
        task.set("bcmperiod_id", bcmPeriodId);
        task.set("filingid_id", currUserId);
        task.set("archiverange", (archiverange.length() > 255) ? archiverange.substring(0, 255) : archiverange);
        task.set("archiverange_tag", archiverange);
        task.set("isneedattachfile", isneedattachfile);
        return task;
    }

    /**
     * Appends the context's current batch as an entry row and recomputes progress. When batches
     * were parked by completeTaskEntryMap, it hands all the work to updateTaskMap instead, so the
     * parked map and the single current entry are never written in the same call.
     */
    public static void updateTask(final ArchiveContext context) {
        if (context.getTaskentryMap().size() > 0) {
            updateTaskMap(context);
            return;
        }
        // requiresNew runs the update in its own transaction, so this work is committed or rolled
        // back independently of any transaction the caller holds. The catch and finally blocks
        // below close the handle and attach a close failure as a suppressed exception of the
        // original one.
        final TXHandle tx = TX.requiresNew();
        Throwable t = null;
        try {
            final Long taskId = context.getTaskId();
            final String taskEntityName = context.getTaskEntityName();
            final int batchcount = context.getBatchcount();
            try {
                // A task that no longer exists is skipped silently. The early return still passes
                // through finally, which closes the transaction handle.
                final DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, taskEntityName);
                if (task == null) {
                    return;
                }
                // batchokcount counts reported batches, this one included. percent is the reported
                // share by integer division: 2 stored plus 1 against a batchcount of 4 gives 75. A
                // batchcount of 0 makes the division throw, which rolls the transaction back.
                final int batchokcount = task.getInt("batchokcount") + 1;
                final int percent = batchokcount * 100 / batchcount;
                task.set("batchokcount", batchokcount);
                task.set("batchcount", batchcount);
                if ("aef_rpt".equals(context.getBillType())) {
                    task.set("isneedattachfile", context.getIsArchieveAttach());
                }
                // An error exists if the current entry carries status "4" (as set by
                // failTaskEntry), or if any sub-entry classified "main" reports failed records.
                boolean hasError = TaskStatus.ERROR.equals(context.getTaskentry().getOrDefault("entrystatus", ""));
                final boolean hasSubEntryError = context.getSubtaskentries().stream().anyMatch(map -> {
                    final String classifier = (String)map.getOrDefault("classifier", "");
                    final int failcount = (int)map.getOrDefault("failcount", "0");
                    return "main".equals(classifier) && failcount > 0;
                });
                hasError = (hasError || hasSubEntryError);
                // This list is copied before the new row is added. The counts below therefore
                // cover only rows stored earlier, and the current entry is added to them by hand.
                final List<DynamicObject> taskentryList = new ArrayList<DynamicObject>(task.getDynamicObjectCollection("taskentry"));
                if (!hasError) {
                    // The stored percent counts finished entries, not reported batches: rows
                    // already at "3", plus one if the current entry is "3". For example, 1 stored
                    // finished row plus a finished current entry against batchcount 4 gives 50.
                    // When there is an error, the stored percent is left unchanged.
                    final int finishedCount = (int)taskentryList.stream().filter(dyn -> TaskStatus.FINISHED.equals(dyn.get("entrystatus"))).count() + (TaskStatus.FINISHED.equals(context.getTaskentry().getOrDefault("entrystatus", "")) ? 1 : 0);
                    final int finishedPercent = finishedCount * 100 / batchcount;
                    logger.info("taskId :{}, percent :{}/{}={}", taskId, finishedCount, batchcount, finishedPercent);
                    task.set("percent", finishedPercent);
                }
                final DynamicObjectCollection taskentry = task.getDynamicObjectCollection("taskentry");
                final DynamicObject row = taskentry.addNew();
                // Entry ids come from the id sequence of the entry table that matches the task
                // entity, so report and tax tasks draw ids from their own tables.
                row.set("id", DB.genLongId(getTaskEntryTableName(taskEntityName)));
                // Every key in the current entry map is copied as a field of the new row, so the
                // map must hold only names that exist on the entry entity.
                for (final Map.Entry<String, Object> entry : context.getTaskentry().entrySet()) {
                    row.set(entry.getKey(), entry.getValue());
                }
                // A failing main sub-entry overrides whatever status the entry map carried, even a
                // finished "3".
                if (hasSubEntryError) {
                    row.set("entrystatus", TaskStatus.ERROR);
                }
                if (context.getSubtaskentries().size() > 0) {
                    final DynamicObjectCollection subtaskentry = row.getDynamicObjectCollection("subtaskentry");
                    // Ids are allocated up front for every sub-entry and used by index. Empty maps
                    // are skipped, so their ids are never used.
                    final long[] subtaskentryIds = DB.genLongIds(getSubTaskEntryTableName(taskEntityName), context.getSubtaskentries().size());
                    for (int index = 0; index < context.getSubtaskentries().size(); ++index) {
                        final Map<String, Object> subtaskentryMap = context.getSubtaskentries().get(index);
                        if (subtaskentryMap.size() != 0) {
                            final DynamicObject subrow = subtaskentry.addNew();
                            subrow.set("id", subtaskentryIds[index]);
                            for (final Map.Entry<String, Object> subentry : subtaskentryMap.entrySet()) {
                                subrow.set(subentry.getKey(), subentry.getValue());
                            }
                        }
                    }
                }
                // Widens the error check to rows stored earlier, so one failed batch anywhere
                // keeps the task failing.
                hasError = (hasError || taskentryList.stream().anyMatch(dyn -> TaskStatus.ERROR.equals(dyn.get("entrystatus"))));
                final boolean isStop = TaskStatus.STOPPED.equals(task.get("taskstatus"));
                // The header turns to "4" only once every batch has reported (percent 100). It
                // never overrides the status "2" that isStopped checks for. In all other cases the
                // header status is left for finishTask to settle.
                if (percent == 100 && hasError && !isStop) {
                    task.set("taskstatus", TaskStatus.ERROR);
                }
                // Saving the task also saves the new entry row and its sub-entries in the same
                // operation.
                SaveServiceHelper.save(new DynamicObject[] { task });
            }
            catch (Exception e) {
                // Marks the transaction for rollback, logs the stack trace with entity name and
                // task id, and rethrows so the caller sees the failure.
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档任务更新发生异常{%3$s}", taskEntityName, taskId, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw e;
            }
        }
        catch (Throwable exception) {
            t = exception;
            throw exception;
        }
        finally {
            if (tx != null) {
                if (t != null) {
                    try {
                        tx.close();
                    }
                    catch (Throwable closeException) {
                        t.addSuppressed(closeException);
                    }
                }
                else {
                    tx.close();
                }
            }
        }
    }

    /**
     * Batch form of updateTask for entries parked by batch code. It appends one row per parked
     * batch and saves them all at once. It also grows batchcount by the number of parked batches
     * and derives the stored percent from every row.
     */
    private static void updateTaskMap(final ArchiveContext context) {
        final TXHandle tx = TX.requiresNew();
        Throwable t = null;
        try {
            final Long taskId = context.getTaskId();
            final String taskEntityName = context.getTaskEntityName();
            if (context.getTaskentryMap().size() == 0) {
                return;
            }
            // Parked batches are added to the context's count, so 5 plus 2 parked gives 7.
            final int batchcount = context.getBatchcount() + context.getTaskentryMap().size();
            try {
                final DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, taskEntityName);
                if (task == null) {
                    return;
                }
                // Counts this call and every parked batch as reported: 3 stored plus 1 plus 2
                // parked gives 6, so percent is 6 * 100 / 7 = 85 with integer division.
                final int batchokcount = task.getInt("batchokcount") + 1 + context.getTaskentryMap().size();
                final int percent = batchokcount * 100 / batchcount;
                task.set("batchokcount", batchokcount);
                task.set("batchcount", batchcount);
                if ("aef_rpt".equals(context.getBillType())) {
                    task.set("isneedattachfile", context.getIsArchieveAttach());
                }
                final List<DynamicObject> taskentryList = new ArrayList<DynamicObject>(task.getDynamicObjectCollection("taskentry"));
                // The finished count and finishedError start from rows stored before this call.
                // finishedError decides the header status before any parked entry is looked at.
                int finishedCount = (int)taskentryList.stream().filter(dyn -> TaskStatus.FINISHED.equals(dyn.get("entrystatus"))).count();
                final boolean finishedError = taskentryList.stream().anyMatch(dyn -> TaskStatus.ERROR.equals(dyn.get("entrystatus")));
                final boolean isStop = TaskStatus.STOPPED.equals(task.get("taskstatus"));
                if (percent == 100 && finishedError && !isStop) {
                    task.set("taskstatus", TaskStatus.ERROR);
                }
                // Each parked entry is handled like the single entry in updateTask. Its
                // sub-entries are looked up under the same batch code, and a batch code with no
                // parked sub-entries gets an empty list.
                for (final Map.Entry<String, Map<String, Object>> taskentrymap : context.getTaskentryMap().entrySet()) {
                    boolean hasError = TaskStatus.ERROR.equals(taskentrymap.getValue().getOrDefault("entrystatus", ""));
                    final List<Map<String, Object>> subtaskentries = context.getSubtaskentriesMap().getOrDefault(taskentrymap.getKey(), Collections.emptyList());
                    final boolean hasSubEntryError = subtaskentries.stream().anyMatch(map -> {
                        final String classifier = (String)map.getOrDefault("classifier", "");
                        final int failcount = (int)map.getOrDefault("failcount", "0");
                        return "main".equals(classifier) && failcount > 0;
                    });
                    hasError = (hasError || hasSubEntryError);
                    if (!hasError) {
                        // A parked entry counts as finished only when it has no error and its
                        // status is "3".
                        finishedCount += (TaskStatus.FINISHED.equals(taskentrymap.getValue().getOrDefault("entrystatus", "")) ? 1 : 0);
                    }
                    final DynamicObjectCollection taskentry = task.getDynamicObjectCollection("taskentry");
                    final DynamicObject row = taskentry.addNew();
                    row.set("id", DB.genLongId(getTaskEntryTableName(taskEntityName)));
                    for (final Map.Entry<String, Object> entry : taskentrymap.getValue().entrySet()) {
                        row.set(entry.getKey(), entry.getValue());
                    }
                    if (hasSubEntryError) {
                        row.set("entrystatus", TaskStatus.ERROR);
                    }
                    if (subtaskentries.size() > 0) {
                        final DynamicObjectCollection subtaskentry = row.getDynamicObjectCollection("subtaskentry");
                        final long[] subtaskentryIds = DB.genLongIds(getSubTaskEntryTableName(taskEntityName), subtaskentries.size());
                        for (int index = 0; index < subtaskentries.size(); ++index) {
                            final Map<String, Object> subtaskentryMap = subtaskentries.get(index);
                            if (subtaskentryMap.size() != 0) {
                                final DynamicObject subrow = subtaskentry.addNew();
                                subrow.set("id", subtaskentryIds[index]);
                                for (final Map.Entry<String, Object> subentry : subtaskentryMap.entrySet()) {
                                    subrow.set(subentry.getKey(), subentry.getValue());
                                }
                            }
                        }
                    }
                    // When every batch has reported, a new failing batch can also turn the task to
                    // "4". This does not apply if earlier rows already did so above, or if the
                    // task was stopped.
                    if (percent == 100 && hasError && !finishedError && !isStop) {
                        task.set("taskstatus", TaskStatus.ERROR);
                    }
                }
                // The denominator is parked entries plus stored rows, not batchcount. For example,
                // 3 stored rows with 2 finished plus 2 parked entries with 1 finished gives 3 *
                // 100 / 5 = 60.
                final int finishedPercent = finishedCount * 100 / (context.getTaskentryMap().size() + taskentryList.size());
                logger.info("taskId :{}, percent :{}/{}={}", taskId, finishedCount, context.getTaskentryMap().size() + taskentryList.size(), finishedPercent);
                task.set("percent", finishedPercent);
                SaveServiceHelper.save(new DynamicObject[] { task });
            }
            catch (Exception e) {
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档任务更新发生异常{%3$s}", taskEntityName, taskId, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw e;
            }
        }
        catch (Throwable exception) {
            t = exception;
            throw exception;
        }
        finally {
            if (tx != null) {
                if (t != null) {
                    try {
                        tx.close();
                    }
                    catch (Throwable closeException) {
                        t.addSuppressed(closeException);
                    }
                }
                else {
                    tx.close();
                }
            }
        }
    }

    /**
     * Maps a task entity to its entry table for id generation. Any entity other than the report
     * and tax ones falls back to the general entry table.
     */
    private static String getTaskEntryTableName(final String taskEntityName) {
        return taskEntityName.equals("aef_task_rpt") ? "t_aef_task_rpt_entry" : (taskEntityName.equals("aef_task_tax") ? "t_aef_task_tax_entry" : "t_aef_task_entry");
    }

    /**
     * Applies the same mapping to the sub-entry tables, used when allocating sub-entry ids in
     * bulk.
     */
    private static String getSubTaskEntryTableName(final String taskEntityName) {
        return taskEntityName.equals("aef_task_rpt") ? "t_aef_task_rpt_subentry" : (taskEntityName.equals("aef_task_tax") ? "t_aef_task_tax_subentry" : "t_aef_task_subentry");
    }

    /**
     * Starts the current batch's entry in the context with its batch code, status "0" and a begin
     * time. The finish, fail and stop helpers later use that begin time to compute elapsed time.
     * Report batches ("aef_rpt") do not record bill type or application.
     */
    public static void buildTaskEntry(final ArchiveContext context) {
        context.getTaskentry().put("batchcode", context.getBatchcode());
        context.getTaskentry().put("entrystatus", TaskStatus.NOT_START);
        context.getTaskentry().put("entrybegin", new Date());
        if (!"aef_rpt".equals(context.getBillType())) {
            context.getTaskentry().put("billtype", context.getBillType());
            context.getTaskentry().put("application", context.getApplicationId());
        }
    }

    /**
     * Marks the current entry failed with status "4", an end time and the elapsed milliseconds.
     * Without a stored begin time it uses now, so the elapsed time is about 0. The message is kept
     * in full in entryerror_tag and cut to 255 characters in entryerror.
     */
    public static void failTaskEntry(final ArchiveContext context, final String errorMsg) {
        context.getTaskentry().put("entrystatus", TaskStatus.ERROR);
        Date entrybegin = new Date();
        if (context.getTaskentry().containsKey("entrybegin")) {
            entrybegin = (Date)context.getTaskentry().get("entrybegin");
        }
        final Date entryend = new Date();
        context.getTaskentry().put("entryend", entryend);
        context.getTaskentry().put("entrytime", entryend.getTime() - entrybegin.getTime());
        final String error = (errorMsg.length() > 255) ? errorMsg.substring(0, 255) : errorMsg;
        context.getTaskentry().put("entryerror", error);
        context.getTaskentry().put("entryerror_tag", errorMsg);
    }

    /**
     * A batch with no sub-entries recorded no counts at all, so it is failed with a no-data
     * message instead of finished. Only a batch with sub-entries gets status "3" with end and
     * elapsed time.
     */
    public static void finishTaskEntry(final ArchiveContext context) {
        if (context.getSubtaskentries().size() == 0) {
            failTaskEntry(context, ResManager.loadKDString("暂无需要归档的数据。", "ArchiveOpService_22", "fi-aef-opplugin", new Object[0]));
            return;
        }
        context.getTaskentry().put("entrystatus", TaskStatus.FINISHED);
        Date entrybegin = new Date();
        if (context.getTaskentry().containsKey("entrybegin")) {
            entrybegin = (Date)context.getTaskentry().get("entrybegin");
        }
        final Date entryend = new Date();
        context.getTaskentry().put("entryend", entryend);
        context.getTaskentry().put("entrytime", entryend.getTime() - entrybegin.getTime());
    }

    /**
     * Records the current entry as stopped with status "2", the same value isStopped reads on the
     * task header. It fills end and elapsed time as finishTaskEntry does.
     */
    public static void stopTaskEntry(final ArchiveContext context) {
        context.getTaskentry().put("entrystatus", TaskStatus.STOPPED);
        Date entrybegin = new Date();
        if (context.getTaskentry().containsKey("entrybegin")) {
            entrybegin = (Date)context.getTaskentry().get("entrybegin");
        }
        final Date entryend = new Date();
        context.getTaskentry().put("entryend", entryend);
        context.getTaskentry().put("entrytime", entryend.getTime() - entrybegin.getTime());
    }

    /**
     * Adds up record counts per classifier for the current batch. A count of 0 or less drops the
     * whole call, ok and fail counts included. For an existing classifier all three counts are
     * added, so main at 10/8/2 plus 5/5/0 becomes 15/13/2. A new classifier is appended as its own
     * map.
     */
    public static void addSubTaskEntry(final String classifier, final int count, final int okcount, final int failcount, final ArchiveContext context) {
        if (count > 0) {
            for (final Map<String, Object> subtaskentry : context.getSubtaskentries()) {
                // Matching assumes every stored map has a classifier, which holds for maps created
                // by this method and by failSubTaskEntry.
                if (subtaskentry.get("classifier").equals(classifier)) {
                    subtaskentry.put("count", (Integer)subtaskentry.get("count") + count);
                    subtaskentry.put("okcount", (Integer)subtaskentry.get("okcount") + okcount);
                    subtaskentry.put("failcount", (Integer)subtaskentry.get("failcount") + failcount);
                    return;
                }
            }
            final Map<String, Object> map = new HashMap<String, Object>(4);
            map.put("classifier", classifier);
            map.put("count", count);
            map.put("okcount", okcount);
            map.put("failcount", failcount);
            context.getSubtaskentries().add(map);
        }
    }

    /**
     * Turns every recorded sub-entry into a total failure, with okcount 0 and failcount equal to
     * count, so 10/8/2 becomes 10/0/10. Keys other than classifier and count are dropped. An empty
     * list is left as it is.
     */
    public static void failSubTaskEntry(final ArchiveContext context) {
        if (context.getSubtaskentries().size() == 0) {
            return;
        }
        final List<Map<String, Object>> subtaskentries = new ArrayList<Map<String, Object>>(context.getSubtaskentries().size());
        for (final Map<String, Object> subtaskentry : context.getSubtaskentries()) {
            final Map<String, Object> map = new HashMap<String, Object>(4);
            final String classifier = (String)subtaskentry.get("classifier");
            final int count = (int)subtaskentry.get("count");
            map.put("classifier", classifier);
            map.put("count", count);
            map.put("okcount", 0);
            map.put("failcount", count);
            subtaskentries.add(map);
        }
        // Rewrites the contents of the list returned by getSubtaskentries rather than setting a
        // new list on the context.
        context.getSubtaskentries().clear();
        context.getSubtaskentries().addAll(subtaskentries);
    }

    /**
     * Parks a copy of the current entry under its batch code and empties the current entry, so the
     * next batch can start again with buildTaskEntry. A repeated batch code overwrites the earlier
     * entry. Once anything is parked, updateTask routes to updateTaskMap.
     */
    public static void completeTaskEntryMap(final ArchiveContext context) {
        context.getTaskentryMap().put(context.getBatchcode(), new HashMap<String, Object>(context.getTaskentry()));
        context.getTaskentry().clear();
    }

    /**
     * Parks the current sub-entries under the batch code in a new list and clears the working
     * list. The maps themselves move into the new list uncopied, and clearing the working list
     * removes them from it without changing them.
     */
    public static void completeSubTaskEntryMap(final ArchiveContext context) {
        context.getSubtaskentriesMap().put(context.getBatchcode(), new ArrayList<>(context.getSubtaskentries()));
        context.getSubtaskentries().clear();
    }

    /**
     * Sets the planned batch count on the task header with a direct SQL update. An entity name
     * other than the three known ones runs no statement and returns normally.
     */
    public static void updateTask(final Long taskId, final String taskEntityName, final int batchcount) {
        final TXHandle tx = TX.requiresNew();
        Throwable t = null;
        try {
            try {
                String sql = null;
                if ("aef_task_rpt".equals(taskEntityName)) {
                    sql = "update t_aef_task_rpt set fbatchcount=? where fid=?";
                    DB.execute(DBRoute.of("fi"), sql, new Object[] { batchcount, taskId });
                }
                else if ("aef_task_tax".equals(taskEntityName)) {
                    sql = "update t_aef_task_tax set fbatchcount=? where fid=?";
                    DB.execute(DBRoute.of("fi"), sql, new Object[] { batchcount, taskId });
                }
                else if ("aef_task".equals(taskEntityName)) {
                    sql = "update t_aef_task set fbatchcount=? where fid=?";
                    DB.execute(DBRoute.of("fi"), sql, new Object[] { batchcount, taskId });
                }
            }
            catch (Exception e) {
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档任务更新发生异常{%3$s}", taskEntityName, taskId, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw e;
            }
        }
        catch (Throwable exception) {
            t = exception;
            throw exception;
        }
        finally {
            if (tx != null) {
                if (t != null) {
                    try {
                        tx.close();
                    }
                    catch (Throwable closeException) {
                        t.addSuppressed(closeException);
                    }
                }
                else {
                    tx.close();
                }
            }
        }
    }

    /**
     * Marks the task as running with status "1", records the executing instance in fconsinst and
     * stores the begin time, all committed in its own transaction.
     */
    public static void startTask(final Long taskId, final String taskEntityName, final Date beginTime) {
        final TXHandle tx = TX.requiresNew();
        Throwable t = null;
        try {
            try {
                String sql = null;
                if ("aef_task_rpt".equals(taskEntityName)) {
                    sql = "update t_aef_task_rpt set ftaskstatus=?, fconsinst=?, fbegintime=? where fid=?";
                    // The instance id is read at run time, so fconsinst names the instance running
                    // the task, while suppinst, set at build time, names the one that created it.
                    DB.execute(DBRoute.of("fi"), sql, new Object[] { TaskStatus.DOING, Instance.getInstanceId(), beginTime, taskId });
                }
                else if ("aef_task_tax".equals(taskEntityName)) {
                    sql = "update t_aef_task_tax set ftaskstatus=?, fconsinst=?, fbegintime=? where fid=?";
                    DB.execute(DBRoute.of("fi"), sql, new Object[] { TaskStatus.DOING, Instance.getInstanceId(), beginTime, taskId });
                }
                else if ("aef_task".equals(taskEntityName)) {
                    sql = "update t_aef_task set ftaskstatus=?, fconsinst=?, fbegintime=? where fid=?";
                    DB.execute(DBRoute.of("fi"), sql, new Object[] { TaskStatus.DOING, Instance.getInstanceId(), beginTime, taskId });
                }
            }
            catch (Exception e) {
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档任务开始发生异常{%3$s}", taskEntityName, taskId, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw e;
            }
        }
        catch (Throwable exception) {
            t = exception;
            throw exception;
        }
        finally {
            if (tx != null) {
                if (t != null) {
                    try {
                        tx.close();
                    }
                    catch (Throwable closeException) {
                        t.addSuppressed(closeException);
                    }
                }
                else {
                    tx.close();
                }
            }
        }
    }

    /**
     * Sets status "4" with the error text: cut to 255 characters in ferror and in full in
     * ferror_tag. With a begin time it also writes the end time and elapsed milliseconds; with
     * null it leaves those columns untouched.
     */
    public static void failTask(final Long taskId, final String taskEntityName, final String errorTag, final Date beginTime) {
        final TXHandle tx = TX.requiresNew();
        Throwable t = null;
        try {
            try {
                final String error = (errorTag.length() > 255) ? errorTag.substring(0, 255) : errorTag;
                String sql = null;
                if (beginTime == null) {
                    if ("aef_task_rpt".equals(taskEntityName)) {
                        sql = "update t_aef_task_rpt set ftaskstatus=?, ferror=?,ferror_tag=? where fid=?";
                        DB.execute(DBRoute.of("fi"), sql, new Object[] { TaskStatus.ERROR, error, errorTag, taskId });
                    }
                    else if ("aef_task_tax".equals(taskEntityName)) {
                        sql = "update t_aef_task_tax set ftaskstatus=?, ferror=?,ferror_tag=? where fid=?";
                        DB.execute(DBRoute.of("fi"), sql, new Object[] { TaskStatus.ERROR, error, errorTag, taskId });
                    }
                    else if ("aef_task".equals(taskEntityName)) {
                        sql = "update t_aef_task set ftaskstatus=?, ferror=?,ferror_tag=? where fid=?";
                        DB.execute(DBRoute.of("fi"), sql, new Object[] { TaskStatus.ERROR, error, errorTag, taskId });
                    }
                }
                else {
                    final Date endTime = new Date();
                    if ("aef_task_rpt".equals(taskEntityName)) {
                        sql = "update t_aef_task_rpt set ftaskstatus=?, ferror=?,ferror_tag=?,fendtime=?,ftimespent=? where fid=?";
                        DB.execute(DBRoute.of("fi"), sql, new Object[] { TaskStatus.ERROR, error, errorTag, endTime, endTime.getTime() - beginTime.getTime(), taskId });
                    }
                    else if ("aef_task_tax".equals(taskEntityName)) {
                        sql = "update t_aef_task_tax set ftaskstatus=?, ferror=?,ferror_tag=?,fendtime=?,ftimespent=? where fid=?";
                        DB.execute(DBRoute.of("fi"), sql, new Object[] { TaskStatus.ERROR, error, errorTag, endTime, endTime.getTime() - beginTime.getTime(), taskId });
                    }
                    else if ("aef_task".equals(taskEntityName)) {
                        sql = "update t_aef_task set ftaskstatus=?, ferror=?,ferror_tag=?,fendtime=?,ftimespent=? where fid=?";
                        DB.execute(DBRoute.of("fi"), sql, new Object[] { TaskStatus.ERROR, error, errorTag, endTime, endTime.getTime() - beginTime.getTime(), taskId });
                    }
                }
            }
            catch (Exception e) {
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档任务失败发生异常{%3$s}", taskEntityName, taskId, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw e;
            }
        }
        catch (Throwable exception) {
            t = exception;
            throw exception;
        }
        finally {
            if (tx != null) {
                if (t != null) {
                    try {
                        tx.close();
                    }
                    catch (Throwable closeException) {
                        t.addSuppressed(closeException);
                    }
                }
                else {
                    tx.close();
                }
            }
        }
    }

    /**
     * Stamps the end time and elapsed milliseconds on the task header. beginTime must be non-null,
     * because elapsed time is computed from it.
     */
    public static void finishTask(final Long taskId, final String taskEntityName, final Date beginTime) {
        final TXHandle tx = TX.requiresNew();
        Throwable t = null;
        try {
            try {
                final Date endTime = new Date();
                String sql = null;
                if ("aef_task_rpt".equals(taskEntityName)) {
                    // The where clause leaves tasks already at "2" or "3" untouched. Among the
                    // remaining rows, the case expression changes only status "1" to "3", so a
                    // task already marked "4" keeps that status but still gets its end time.
                    sql = "update t_aef_task_rpt set ftaskstatus=(case ftaskstatus when '1' then '3' else ftaskstatus end), fendtime=?, ftimespent=? where fid=? and ftaskstatus not in (?,?)";
                    DB.execute(DBRoute.of("fi"), sql, new Object[] { endTime, endTime.getTime() - beginTime.getTime(), taskId, TaskStatus.STOPPED, TaskStatus.FINISHED });
                }
                else if ("aef_task_tax".equals(taskEntityName)) {
                    sql = "update t_aef_task_tax set ftaskstatus=(case ftaskstatus when '1' then '3' else ftaskstatus end), fendtime=?, ftimespent=? where fid=? and ftaskstatus not in (?,?)";
                    DB.execute(DBRoute.of("fi"), sql, new Object[] { endTime, endTime.getTime() - beginTime.getTime(), taskId, TaskStatus.STOPPED, TaskStatus.FINISHED });
                }
                else if ("aef_task".equals(taskEntityName)) {
                    sql = "update t_aef_task set ftaskstatus=(case ftaskstatus when '1' then '3' else ftaskstatus end), fendtime=?, ftimespent=? where fid=? and ftaskstatus not in (?,?)";
                    DB.execute(DBRoute.of("fi"), sql, new Object[] { endTime, endTime.getTime() - beginTime.getTime(), taskId, TaskStatus.STOPPED, TaskStatus.FINISHED });
                }
            }
            catch (Exception e) {
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档任务停止发生异常{%3$s}", taskEntityName, taskId, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw e;
            }
        }
        catch (Throwable exception) {
            t = exception;
            throw exception;
        }
        finally {
            if (tx != null) {
                if (t != null) {
                    try {
                        tx.close();
                    }
                    catch (Throwable closeException) {
                        t.addSuppressed(closeException);
                    }
                }
                else {
                    tx.close();
                }
            }
        }
    }

    /**
     * Updates several tasks of one entity in one batch. Each params array must hold status, end
     * time, elapsed time and task id, in that order, to match the placeholders. An empty list
     * returns before any transaction is opened.
     */
    public static void stopTask(final List<Object[]> params, final String taskEntityName) {
        if (params.size() == 0) {
            return;
        }
        final TXHandle tx = TX.requiresNew();
        Throwable t = null;
        try {
            try {
                String sql = null;
                if ("aef_task_rpt".equals(taskEntityName)) {
                    sql = "update t_aef_task_rpt set ftaskstatus=?,fendtime=?,ftimespent=? where fid=?";
                    // executeBatch runs the statement once per array inside this single
                    // transaction, so one failure rolls back the whole list.
                    DB.executeBatch(DBRoute.of("fi"), sql, params);
                }
                else if ("aef_task_tax".equals(taskEntityName)) {
                    sql = "update t_aef_task_tax set ftaskstatus=?,fendtime=?,ftimespent=? where fid=?";
                    DB.executeBatch(DBRoute.of("fi"), sql, params);
                }
                else if ("aef_task".equals(taskEntityName)) {
                    sql = "update t_aef_task set ftaskstatus=?,fendtime=?,ftimespent=? where fid=?";
                    DB.executeBatch(DBRoute.of("fi"), sql, params);
                }
            }
            catch (Exception e) {
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档任务停止发生异常{%3$s}", taskEntityName, params, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw e;
            }
        }
        catch (Throwable exception) {
            t = exception;
            throw exception;
        }
        finally {
            if (tx != null) {
                if (t != null) {
                    try {
                        tx.close();
                    }
                    catch (Throwable closeException) {
                        t.addSuppressed(closeException);
                    }
                }
                else {
                    tx.close();
                }
            }
        }
    }

    /**
     * Reads the header status fresh from the database, fetching only id and taskstatus. A missing
     * task counts as stopped, so callers polling this method treat a deleted task like a stopped
     * one.
     */
    public static boolean isStopped(final ArchiveContext context) {
        final Long taskId = context.getTaskId();
        final String taskEntityName = context.getTaskEntityName();
        final DynamicObject task = QueryServiceHelper.queryOne(taskEntityName, "id,taskstatus", new QFilter[] { new QFilter("id", "=", taskId) });
        if (task != null) {
            return TaskStatus.STOPPED.equals(task.getString("taskstatus"));
        }
        return true;
    }

    /**
     * Builds tasks from a per-organisation setup map and a set of range codes. All tasks are built
     * with aiexecute set, so they get tasktype "0". Each task is returned paired with the range
     * code it was made for.
     */
    public static List<Tuple<DynamicObject, String>> buildTasks(final OperateOption option, final Map<Long, FourTuple<String, Long, Long, ThreeTuple<Long, Long, Long>>> orgIdsFourTuple, final Set<String> aiRanges) {
        final long currUserId = RequestContext.get().getCurrUserId();
        final Date now = new Date();
        final String instanceNumber = Instance.getInstanceId();
        return buildTasks(option, currUserId, now, instanceNumber, orgIdsFourTuple, aiRanges);
    }

    /**
     * Finance tasks use the map values: books-type dimension, books-type id, period-type id and
     * three period ids. Bill and tax tasks use only the map keys. Any other archivetype returns an
     * empty list.
     */
    private static List<Tuple<DynamicObject, String>> buildTasks(final OperateOption option, final long currUserId, final Date now, final String instanceNumber, final Map<Long, FourTuple<String, Long, Long, ThreeTuple<Long, Long, Long>>> orgIdsFourTuple, final Set<String> aiRanges) {
        final List<Tuple<DynamicObject, String>> tasks = new ArrayList<Tuple<DynamicObject, String>>(16);
        final Long schemeId = Long.valueOf(option.getVariableValue("archiveplan"));
        final String archivetype = option.getVariableValue("archivetype");
        final String appId = option.getVariableValue("app_id");
        if ("finance".equals(archivetype)) {
            final MainEntityType taskMetaType = EntityMetadataCache.getDataEntityType("aef_task");
            for (final Map.Entry<Long, FourTuple<String, Long, Long, ThreeTuple<Long, Long, Long>>> entry : orgIdsFourTuple.entrySet()) {
                final Long orgId = entry.getKey();
                final FourTuple<String, Long, Long, ThreeTuple<Long, Long, Long>> orgIdFourTuple = entry.getValue();
                final String bookstypeDim = orgIdFourTuple.item1;
                final Long bookstypeId = orgIdFourTuple.item2;
                final Long periodtypeId = orgIdFourTuple.item3;
                final ThreeTuple<Long, Long, Long> periodIdThreeTuple = orgIdFourTuple.item4;
                String errorTag = "";
                if ("gl".equals(appId)) {
                    errorTag += ResManager.loadKDString("该账簿暂无需要归档的数据。", "ArchiveEdit_32", "fi-aef-formplugin", new Object[0]);
                }
                else if ("fa".equals(appId)) {
                    errorTag += ResManager.loadKDString("该组织资产账簿暂无需要归档的数据。", "ArchiveOpService_15", "fi-aef-opplugin", new Object[0]);
                }
                else if ("cas".equals(appId)) {
                    errorTag += ResManager.loadKDString("该组织暂无需要归档的数据。", "ArchiveEdit_39", "fi-aef-formplugin", new Object[0]);
                }
                // Incomplete setup produces a single failed task for the org, paired with a null
                // range, whatever ranges were requested. With no dimension every id is 0; with no
                // period type the books type is kept.
                if (bookstypeDim == null) {
                    tasks.add(new Tuple<DynamicObject, String>(buildFailTask(schemeId, orgId, 0L, "", 0L, 0L, errorTag, taskMetaType, currUserId, now, instanceNumber, true), null));
                }
                else if (periodtypeId == null) {
                    tasks.add(new Tuple<DynamicObject, String>(buildFailTask(schemeId, orgId, 0L, bookstypeDim, bookstypeId, 0L, errorTag, taskMetaType, currUserId, now, instanceNumber, true), null));
                }
                else {
                    // Each range code picks one of the three period ids: "1" takes item2, "2"
                    // takes item3 and "3" takes item1. An unknown code, or a null or 0 period,
                    // yields a failed task with period 0 for that range.
                    for (final String aiRange : aiRanges) {
                        Long periodId = 0L;
                        if ("1".equals(aiRange)) {
                            periodId = periodIdThreeTuple.item2;
                        }
                        else if ("2".equals(aiRange)) {
                            periodId = periodIdThreeTuple.item3;
                        }
                        else if ("3".equals(aiRange)) {
                            periodId = periodIdThreeTuple.item1;
                        }
                        if (periodId != null && periodId != 0L) {
                            tasks.add(new Tuple<DynamicObject, String>(buildTask(schemeId, orgId, periodId, bookstypeDim, bookstypeId, periodtypeId, taskMetaType, currUserId, now, instanceNumber, true), aiRange));
                        }
                        else {
                            tasks.add(new Tuple<DynamicObject, String>(buildFailTask(schemeId, orgId, 0L, bookstypeDim, bookstypeId, periodtypeId, errorTag, taskMetaType, currUserId, now, instanceNumber, true), aiRange));
                        }
                    }
                }
            }
        }
        else if ("bill".equals(archivetype) || "tax".equals(archivetype)) {
            // The archive type picks the task entity, and one task is then made for each org and
            // range code pair.
            final MainEntityType taskMetaType = "bill".equals(archivetype) ? EntityMetadataCache.getDataEntityType("aef_task") : EntityMetadataCache.getDataEntityType("aef_task_tax");
            for (final Long orgId : orgIdsFourTuple.keySet()) {
                for (final String aiRange : aiRanges) {
                    String startDateStr = "";
                    String endDateStr = "";
                    // Each range code maps to a start and end date string from DateUtil, parsed as
                    // yyyy-MM-dd. An unrecognised code leaves both strings blank and is skipped
                    // with no task. The finance branch, by contrast, records a failure.
                    if ("3".equals(aiRange)) {
                        startDateStr = DateUtil.getFirstMonthdate();
                        endDateStr = DateUtil.getLastMonthdate();
                    }
                    else if ("2".equals(aiRange)) {
                        startDateStr = DateUtil.getBBeforeFirstMonthdate();
                        endDateStr = DateUtil.getBBeforeLastMonthdate();
                    }
                    else if ("1".equals(aiRange)) {
                        startDateStr = DateUtil.getBeforeFirstMonthdate();
                        endDateStr = DateUtil.getBeforeLastMonthdate();
                    }
                    if (!StringUtils.isBlank(startDateStr)) {
                        if (!StringUtils.isBlank(endDateStr)) {
                            final Date startDate = DateUtil.stringToDate(startDateStr, "yyyy-MM-dd");
                            final Date endDate = DateUtil.stringToDate(endDateStr, "yyyy-MM-dd");
                            tasks.add(new Tuple<DynamicObject, String>(buildTask(schemeId, orgId, startDate, endDate, taskMetaType, currUserId, now, instanceNumber, true), aiRange));
                        }
                    }
                }
            }
        }
        return tasks;
    }
}
