/*
 * Runs one archive or reverse-archive job for a single scheme entry as a Callable that produces an
 * ArchiveResult. The constructor copies OperateOption variables into a fresh ArchiveContext.
 * call() then picks a logic unit by archive type and bill type, runs it against that context, and
 * fills the result from the ids and bill numbers the unit left there. When isReverse is "1" the
 * job is also tracked as a task entry through TaskDao. The final task update is serialized per
 * task id by a lock shared by all instances.
 */
package kd.fi.aef.logic.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ConcurrentReferenceHashMap;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.ArchiveResult;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.unit.ArchiveCasReportLogicUnit;
import kd.fi.aef.logic.unit.ArchiveCommonBillLogicUnit;
import kd.fi.aef.logic.unit.ArchiveFaRptCardReportLogicUnit;
import kd.fi.aef.logic.unit.ArchiveFacardfinLogicUnit;
import kd.fi.aef.logic.unit.ArchiveGeneralledgerLogicUnit;
import kd.fi.aef.logic.unit.ArchiveGeneralledgerLogicUnitNew;
import kd.fi.aef.logic.unit.ArchiveReportFormLogicUnit;
import kd.fi.aef.logic.unit.ArchiveSubledgerLogicUnit;
import kd.fi.aef.logic.unit.ArchiveTaxBillLogicUnit;
import kd.fi.aef.logic.unit.ArchiveVoucherLogicUnit;
import kd.fi.aef.logic.unit.ElecstatementWithVATinvoice;
import kd.fi.aef.task.TaskDao;

public class ArchiveEngineImpl implements Callable<ArchiveResult> {

    private static final Log logger = LogFactory.getLog(ArchiveEngineImpl.class);
    private SchemeEntry scheme;
    private OperateOption option;
    private ArchiveResult archiveResult = new ArchiveResult();
    protected ArchiveContext context;
    /**
     * One lock per task id, static so every engine in the JVM shares it; engines working on the
     * same task take it before TaskDao.updateTask, so their updates run one at a time.
     */
    private static final Map<Long, ReentrantLock> LOCK_MAP = new ConcurrentReferenceHashMap<>(16);

    /**
     * All settings arrive as option string variables. Flags go through Boolean.parseBoolean, so
     * any value other than "true" (case-insensitive) reads as false. Numbers go through
     * Long.parseLong or Integer.parseInt, which throw NumberFormatException on a missing or
     * non-numeric value and abort construction.
     */
    public ArchiveEngineImpl(SchemeEntry scheme, OperateOption option) {
        this.scheme = scheme;
        this.option = option;
        context = new ArchiveContext(scheme);
        if (option.containsVariable("isMergeRptArchiveCheckAuth")) {
            context.setMergeRptArchiveCheckAuth(Boolean.parseBoolean(option.getVariableValue("isMergeRptArchiveCheckAuth")));
        }
        if (option.containsVariable("serviceip")) {
            context.setServiceIp(option.getVariableValue("serviceip"));
        }
        if (option.containsVariable("serviceport")) {
            context.setPort(option.getVariableValue("serviceport"));
        }
        if (option.containsVariable("issplitbook")) {
            context.setSplitBook(Boolean.parseBoolean(option.getVariableValue("issplitbook")));
        }
        if (option.containsVariable("support_gl_rpt_generalledger_new")) {
            context.setSupportGeneralledgerNew(Boolean.parseBoolean(option.getVariableValue("support_gl_rpt_generalledger_new")));
        }
        if (option.containsVariable("findDirtSourceBills")) {
            context.setFindDirtSourceBills(Boolean.parseBoolean(option.getVariableValue("findDirtSourceBills")));
        }
        context.setUploadWay(option.getVariableValue("uploadway"));
        // The aws flag is raised only when the archivetoxinghan system parameter is off (default
        // false) and uploadway is "3"; otherwise the context keeps its default.
        if (!SysParamConfig.getBoolean("archivetoxinghan", false) && "3".equals(option.getVariableValue("uploadway"))) {
            context.setAws(Boolean.TRUE);
        }
        if (option.containsVariable("archivetype") && "reportform".equals(option.getVariableValue("archivetype"))) {
            // Report-form archiving requires bcmscene and bcmfy to be present and numeric, and the
            // client context path is read from RequestContext.get() at construction time.
            context.setBcmscene(Long.parseLong(option.getVariableValue("bcmscene")));
            context.setBcmfy(Long.parseLong(option.getVariableValue("bcmfy")));
            context.setBcmperiodJson(option.getVariableValue("bcmperiod"));
            context.setBcmsceneType(option.getVariableValue("bcmsceneType"));
            context.setBcmfyName(option.getVariableValue("bcmfyName"));
            context.setClientFullContextPath(RequestContext.get().getClientFullContextPath());
        }
        context.setArchivesCode(option.getVariableValue("archivesCode"));
        context.setPassword(option.getVariableValue("password"));
        context.setServiceIp(option.getVariableValue("serviceip"));
        context.setPort(option.getVariableValue("serviceport"));
        context.setIsReverse(option.getVariableValue("isReverse"));
        // Each engine draws its own random batch code, so two runs of the same scheme never share
        // one.
        context.setBatchcode(UUID.randomUUID().toString());

        // 反归档原因
        if ("2".equals(option.getVariableValue("isReverse")) && option.containsVariable("reason")) {
            context.setReverseReason(option.getVariableValue("reason"));
        }
        // 凭证需要处理影响单据本身的唯一属性
        if ("gl_voucher".equals(scheme.getBillType())) {
            context.setRefBillTempInfo(scheme.getRefBillTempInfo());
            context.setRefBillAllInfo(scheme.getRefBillAllInfo());
        }
        // Finance reports, fixed-asset cards and vouchers take book type and fadepreuse from the
        // option when given, falling back to the scheme's own values; other bill types leave both
        // unset.
        if (JudgeBillType.isFinaceRpt(scheme.getBillType()) || "fa_card_fin".equals(scheme.getBillType())
                // 凭证也需设置
                || "gl_voucher".equals(scheme.getBillType())) {
            if (option.containsVariable("booktype")) {
                context.setBooktypeId(Long.parseLong(option.getVariableValue("booktype")));
            } else {
                context.setBooktypeId(scheme.getBookTypeId());
            }

            if (option.containsVariable("fadepreuse")) {
                context.setFadepreuse(Long.parseLong(option.getVariableValue("fadepreuse")));
            } else {
                context.setFadepreuse(scheme.getFadepreuse());
            }
        }
        if (option.containsVariable("taskId")) {
            context.setTaskId(Long.valueOf(option.getVariableValue("taskId")));
        }

        if (option.containsVariable("taskEntityName")) {
            context.setTaskEntityName(option.getVariableValue("taskEntityName"));
        }

        if (option.containsVariable("batchcount")) {
            context.setBatchcount(Integer.parseInt(option.getVariableValue("batchcount", "1")));
        }
        if (option.containsVariable("traceid")) {
            RequestContext.getOrCreate().setTraceId(option.getVariableValue("traceid"));
        }
    }

    /**
     * The result's billTypes always holds exactly the context's bill type; the success flag and
     * success id lists are derived from what the logic unit left in the context.
     */
    @Override
    public ArchiveResult call() throws Exception {
        AbstractArchiveLogicUnit logicUnit = getLogicUnit();
        // Only isReverse "1" counts as archiving; any other value, including "2" or an absent one,
        // takes the reverse branches below.
        boolean archieve = "1".equals(option.getVariableValue("isReverse"));
        TraceIdUtil.setCurrentTraceId(option.getVariableValue("traceid"));
        List<String> list = new ArrayList<>(1);
        list.add(context.getBillType());
        logger.info("billType : {}", context.getBillType());
        archiveResult.setBillTypes(list);
        // For archiving, the task entry is built before the logic unit runs. If the task is
        // already stopped, the entry is marked stopped and a failed result returns early. That
        // return happens before the try block, so the finally-block task update does not run.
        if (archieve) {
            TaskDao.buildTaskEntry(context);
            if (TaskDao.isStopped(context)) {
                TaskDao.stopTaskEntry(context);
                archiveResult.setIsSuccess(false);
                return archiveResult;
            }
        }
        try {
            if (logicUnit != null) {
                logicUnit.doAction(context);
            }
            // Write-back runs only for plain bill types that produced ids to archive, passing "1"
            // for archive and "0" for reverse.
            if (JudgeBillType.isBill(scheme.getBillType()) && null != context.getNeedArchiveIds() && !context.getNeedArchiveIds().isEmpty()) {
                ElecreceiptUtils.callBillWriteBack(archieve ? "1" : "0", context.getBillType(), context.getNeedArchiveIds());
            }
            archiveResult.setIsSuccess(Boolean.TRUE);
            archiveResult.setBillNos(context.getBillNos());
            // Archiving reports the ids the unit queued in needArchiveIds. Reversing reports the
            // values of reverseBillidOrUniquekeys, a map keyed by bill id or unique key.
            if (archieve) {
                archiveResult.setSuccessPkIds(context.getNeedArchiveIds() != null ? new ArrayList<>(
                        context.getNeedArchiveIds()) : new ArrayList<>());
            } else {
                archiveResult.setSuccessPkIds(new ArrayList<>(context.getReverseBillidOrUniquekeys().values()));
            }

            if (archieve) {
                TaskDao.finishTaskEntry(context);
            }
        } catch (Exception e) {
            // 批量归档失败,需重新获取success_pkIds,只有单笔成功才置为成功
            if (e instanceof KDBizException && ((KDBizException) e).getArgs().length > 0) {
                // A KDBizException with args carries one map per failed bill, and only then is the
                // success list recomputed; any other exception leaves successPkIds as it was.
                Object[] errorMaps = ((KDBizException) e).getArgs();
                if (archieve) {
                    // Example: needArchiveIds {101, 102, 103} with one error map whose errorId is
                    // "102" gives successPkIds [101, 103]. Each map must hold errorId and
                    // errorMessage; otherwise toString on a null value throws from inside this
                    // handler.
                    Set<Long> errorIds = Arrays.stream(errorMaps)
                            .map(errorMap -> Long.valueOf(((Map<?, ?>) errorMap).get("errorId").toString()))
                            .collect(Collectors.toSet());
                    List<String> errorMessages =
                            Arrays.stream(errorMaps).map(errorMap -> ((Map<?, ?>) errorMap).get("errorMessage").toString())
                                    .collect(Collectors.toList());

                    Set<Long> ids = context.getNeedArchiveIds() != null ? new HashSet<>(
                            context.getNeedArchiveIds()) : new HashSet<>();
                    ids.removeAll(errorIds);
                    archiveResult.setSuccessPkIds(new ArrayList<>(ids));
                    archiveResult.setErrorMessages(errorMessages);
                } else {
                    // Example: reverseBillidOrUniquekeys {"a"=1, "b"=2} with error key "b" leaves
                    // successPkIds [1]. Each failure also adds a tuple of its errorPkValue, the
                    // fixed value 2 and its message, so those entries must be a Long and a String.
                    Set<String> errorBillidOrUniquekeys = Arrays.stream(errorMaps)
                            .map(errorMap -> ((Map<?, ?>) errorMap).get("errorBillidOrUniquekey").toString())
                            .collect(Collectors.toSet());
                    Map<String, Long> billidOrUniquekeys = context.getReverseBillidOrUniquekeys().entrySet().stream()
                            .filter(entry -> !errorBillidOrUniquekeys.contains(entry.getKey()))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                    archiveResult.setSuccessPkIds(new ArrayList<>(billidOrUniquekeys.values()));
                    Arrays.stream(errorMaps).forEach(errorMap -> {
                        Long errorPkValue = (Long) ((Map<?, ?>) errorMap).get("errorPkValue");
                        String errorMessage = (String) ((Map<?, ?>) errorMap).get("errorMessage");
                        archiveResult.getErrorMessageInfos()
                                .add(new ThreeTuple<>(errorPkValue, Integer.valueOf(2), errorMessage));
                    });
                }
            }
            // Any exception marks the whole result failed, even when some ids were recovered as
            // successes above.
            archiveResult.setIsSuccess(Boolean.FALSE);
            archiveResult.setBillNos(context.getBillNos());

            String errorMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
            // The task entry gets the plain message for business exceptions and the full stack
            // trace for anything else.
            if (archieve) {
                if (e instanceof KDBizException) {
                    TaskDao.failTaskEntry(context, e.getMessage());
                } else {
                    TaskDao.failTaskEntry(context, errorMsg);
                }
            }
            logger.error("执行逻辑单元失败:" + errorMsg);
        } finally {
            if (archieve) {
                updateTask();
            }
        }
        return archiveResult;
    }

    /**
     * Errors from TaskDao.updateTask are logged and swallowed so they cannot replace the result
     * call() returns, and the lock is released in finally either way.
     */
    private void updateTask() {
        ReentrantLock lock = LOCK_MAP.computeIfAbsent(context.getTaskId(), key -> new ReentrantLock());
        lock.lock();
        try {
            TaskDao.updateTask(context);
        } catch (Exception e) {
            logger.error("更新任务状态失败:", e);
        } finally {
            lock.unlock();
        }
    }

    private AbstractArchiveLogicUnit getLogicUnit() {
        // Order matters: archivetype "tax" wins over any bill type, then bill types are matched in
        // turn. Anything unmatched falls back to ArchiveCommonBillLogicUnit, so this never returns
        // null.
        String archieveType = option.containsVariable("archivetype") ? option.getVariableValue("archivetype") : null;

        if ("tax".equals(archieveType)) {
            return new ArchiveTaxBillLogicUnit();
        }
        // 凭证
        if ("gl_voucher".equals(context.getBillType())) {
            return new ArchiveVoucherLogicUnit();
        }
        // 总账,子账
        if ("gl_rpt_generalledger".equals(context.getBillType())) {
            // The new general-ledger unit is chosen only when support_gl_rpt_generalledger_new was
            // "true" in the option.
            if (context.isSupportGeneralledgerNew()) {
                return new ArchiveGeneralledgerLogicUnitNew();
            }
            return new ArchiveGeneralledgerLogicUnit();
        }
        if ("gl_rpt_subledger".equals(context.getBillType())) {
            return new ArchiveSubledgerLogicUnit();
        }
        // 固定资产归档处理
        if ("fa_card_fin".equals(context.getBillType())) {
            return new ArchiveFacardfinLogicUnit();
        }
        // 合并报表财务报告归档
        if ("aef_rpt".equals(context.getBillType())) {
            return new ArchiveReportFormLogicUnit();
        }
        // 现金银行日记账
        if ("cas_bankjournalformrpt".equals(context.getBillType()) || "cas_cashjournalformrpt".equals(context.getBillType())) {
            return new ArchiveCasReportLogicUnit();
        }
        // 资产即时报表归档
        if ("fa_rpt_card".equals(context.getBillType())) {
            return new ArchiveFaRptCardReportLogicUnit();
        }

        // 电子回单带着增值税发票附件
        if ("bei_elecstatement".equals(context.getBillType())) {
            return new ElecstatementWithVATinvoice();
        }
        return new ArchiveCommonBillLogicUnit();
    }


}
