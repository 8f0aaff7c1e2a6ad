/*
 * Runs one archive job for a single scheme entry as a Callable, so it can be handed to an executor
 * and yield an ArchiveResult. The constructor copies operation variables from the OperateOption
 * into a fresh ArchiveContext. call then picks a logic unit from the upload way, archive type and
 * bill type, runs it on that context, writes archive status back for bills and records the
 * successful primary keys. The context is the state shared by the constructor, getLogicUnit and
 * the logic unit, which fills the ids to archive. Exceptions raised while the job runs are caught,
 * logged and returned as a failed result.
 */
package kd.fi.aef.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.ArchiveResult;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logicunit.dowjones.ArchiveBillByDowJonesLogicUnit;
import kd.fi.aef.logicunit.dowjones.ArchiveReportFormByDowJonesLogicUnit;
import kd.fi.aef.logicunit.dowjones.ArchiveRptByDowJonesLogicUnit;
import kd.fi.aef.logic.unit.ArchiveCasReportLogicUnit;
import kd.fi.aef.logic.unit.ArchiveCommonBillLogicUnit;
import kd.fi.aef.logic.unit.ElecstatementWithVATinvoice;
import kd.fi.aef.logic.unit.ArchiveFaRptCardReportLogicUnit;
import kd.fi.aef.logic.unit.ArchiveFacardfinLogicUnit;
import kd.fi.aef.logic.unit.ArchiveGeneralledgerLogicUnit;
import kd.fi.aef.logic.unit.ArchiveGeneralledgerLogicUnitNew;
import kd.fi.aef.logic.unit.ArchiveVoucherLogicUnit;
import kd.fi.aef.logic.unit.ArchiveReportFormLogicUnit;
import kd.fi.aef.logic.unit.ArchiveSubledgerLogicUnit;
import kd.fi.aef.logic.unit.ArchiveTaxBillLogicUnit;
import kd.fi.aef.logicunit.ftp.ArchiveBillByFtpLogicUnit;
import kd.fi.aef.logicunit.ftp.ArchiveReportFormByFtpLogicUnit;
import kd.fi.aef.logicunit.ftp.ArchiveRptByFtpLogicUnit;
import kd.fi.aef.logicunit.out.OutElecstatementWithVATinvoice;
import kd.fi.aef.logicunit.out.OutGlvoucherWithVATinvoice;

/**
 * An instance is built for one scheme entry, and call fills the single result object it owns, so
 * each instance serves one run.
 */
public class ArchivePageEngin implements Callable<ArchiveResult> {

    private final static Log logger = LogFactory.getLog(ArchivePageEngin.class);
    private SchemeEntry scheme;
    private OperateOption option;
    /**
     * Created once per instance; call mutates and returns this same object rather than building a
     * new one.
     */
    private ArchiveResult archiveResult = new ArchiveResult();
    /**
     * Filled entirely in the constructor, then passed to the logic unit, whose doAction populates
     * the need-archive ids that call reads afterwards.
     */
    protected ArchiveContext context;

    public ArchivePageEngin(SchemeEntry schemeEntry, OperateOption option) {
        this.scheme = schemeEntry;
        this.option = option;
        this.context = new ArchiveContext(schemeEntry);

        // A missing variable leaves the context default untouched; Boolean.parseBoolean turns any
        // value other than "true" (ignoring case) into false.
        if (option.containsVariable("isMergeRptArchiveCheckAuth")){
            String isMerge = option.getVariableValue("isMergeRptArchiveCheckAuth");
            context.setMergeRptArchiveCheckAuth(Boolean.parseBoolean(isMerge));
        }
        // 归档类型存于option中
        context.setArchieveType(option.containsVariable("archivetype") ? option.getVariableValue("archivetype") : null);
        // 服务器ip
        if (option.containsVariable("serviceip")) {
            context.setServiceIp(option.getVariableValue("serviceip"));
        }
        if (option.containsVariable("serviceport")) {
            context.setPort(option.getVariableValue("serviceport"));
        }
        // 分账簿
        if (option.containsVariable("issplitbook")) {
            context.setSplitBook(Boolean.parseBoolean(option.getVariableValue("issplitbook")));
        }
        // 新总账
        if (option.containsVariable("support_gl_rpt_generalledger_new")) {
            context.setSupportGeneralledgerNew(Boolean.parseBoolean(option.getVariableValue("support_gl_rpt_generalledger_new")));
        }
        // 是否需要再次查找脏数据单据
        if (option.containsVariable("findDirtSourceBills")) {
            context.setFindDirtSourceBills(Boolean.parseBoolean(option.getVariableValue("findDirtSourceBills")));
        }
        // Read without a containsVariable check, so it may be null. getLogicUnit branches on it:
        // "1", "2", and "3"/"5"/"6" choose unit families, "4" throws, and anything else yields no
        // unit.
        context.setUploadWay(option.getVariableValue("uploadway"));

        // 第三方归档配置参数
        if (!SysParamConfig.getBoolean("archivetoxinghan", false) && "3".equals(option.getVariableValue("uploadway"))){
            context.setAws(Boolean.TRUE);
        }

        // Runs only for a reportform archive with isReverse "1". Long.parseLong throws if bcmscene
        // or bcmfy is missing or non-numeric, and nothing here catches it, so construction fails.
        if (option.containsVariable("archivetype") && "reportform".equals(option.getVariableValue("archivetype")) && "1".equals(option.getVariableValue("isReverse"))) {
            // BCM反写参数
            context.setBcmscene(Long.parseLong(option.getVariableValue("bcmscene")));
            context.setBcmfy(Long.parseLong(option.getVariableValue("bcmfy")));
            context.setBcmperiodJson(option.getVariableValue("bcmperiod"));
            context.setBcmsceneType(option.getVariableValue("bcmsceneType"));
            context.setBcmfyName(option.getVariableValue("bcmfyName"));
            context.setClientFullContextPath(RequestContext.get().getClientFullContextPath());
        }
        // Stored as the raw string; call also reads isReverse directly from the option.
        context.setIsReverse(option.getVariableValue("isReverse"));
        // Upload ways "3", "5" and "6" share the same URL, archive code and batch code settings.
        if ("3".equals(context.getUploadWay()) || "5".equals(context.getUploadWay()) ||"6".equals(context.getUploadWay() )) {
            // FPY参数配置
            context.setFpyUploadUrl(option.getVariableValue("fpyUploadUrl"));
            context.setFpyNoticeUrl(option.getVariableValue("fpyNoticeUrl"));
            context.setFpyDeleteUrl(option.getVariableValue("fpyDeleteUrl"));
            // AEF调用FPY提供批次号
            context.setArchivesCode(option.getVariableValue("archivesCode"));
            context.setBatchcode(schemeEntry.getBatchcode());
            // isReverse为2时传递原因
            if ("2".equals(option.getVariableValue("isReverse"))) {
                if (option.containsVariable("reason")) {
                    context.setReverseReason(option.getVariableValue("reason"));
                }
            }
            // 总账凭证
            if ("gl_voucher".equals(scheme.getBillType())) {
                context.setRefBillTempInfo(scheme.getRefBillTempInfo());
                context.setRefBillAllInfo(scheme.getRefBillAllInfo());
            }
        }
        // 账簿类型优先从option取值
        if (JudgeBillType.isFinaceRpt(scheme.getBillType())) {
            // An explicit booktype variable overrides the scheme's book type id; a non-numeric
            // value makes parseLong throw.
            if (option.containsVariable("booktype")) {
                context.setBooktypeId(Long.parseLong(option.getVariableValue("booktype")));
            } else {
                context.setBooktypeId(scheme.getBookTypeId());
            }
        }
        // xbrl试点
        if (option.containsVariable("isxbrlpilot") || "true".equals(scheme.getIsxbrlpilot())) {
            context.setIsxbrlpilot(true);
        } else {
            context.setIsxbrlpilot(false);
        }
    }

    @Override
    public ArchiveResult call() throws Exception {
        // isReverse为1时是归档
        boolean archieve = "1".equals(option.getVariableValue("isReverse"));
        try {
            // Chosen inside the try, so the KDBizException for upload way "4" becomes a failed
            // result instead of escaping call.
            AbstractArchiveLogicUnit logicUnit = getLogicUnit();
            // The trace id is set before doAction, so it also covers the write-back and any error
            // logging.
            if (option.containsVariable("traceId")) {
                TraceIdUtil.setCurrentTraceId(option.getVariableValue("traceId"));
            }
            // 设置子线程归档的单据类型
            ArrayList<String> list = new ArrayList<>(1);
            list.add(context.getBillType());
            archiveResult.setBillTypes(list);
            // A null unit, for an unrecognised upload way, skips archiving, yet the result is
            // still marked successful with whatever ids the context holds.
            if (logicUnit != null) {
                logicUnit.doAction(context);
            }
            // 单据需要回写
            if (JudgeBillType.isBill(scheme.getBillType())) {
                // Write-back happens only for bill types that have a non-empty id collection.
                if (null != context.getNeedArchiveIds() && !context.getNeedArchiveIds().isEmpty()) {
                    ElecreceiptUtils.callBillWriteBack(archieve ? "1" : "0", context.getBillType(), context.getNeedArchiveIds());
                }
            }
            archiveResult.setIsSuccess(Boolean.TRUE);
            // The ids are copied into a new list, so the result does not share the context's
            // collection.
            archiveResult.setSuccessPkIds(context.getNeedArchiveIds() != null ?
                    new ArrayList<>(context.getNeedArchiveIds()) :
                    new ArrayList<>());
        } catch (Exception e) {
            // Only a KDBizException carrying args is treated as per-record failures. Each arg is
            // expected to be a Map with errorId and errorMessage entries.
            if ((e instanceof KDBizException && ((KDBizException) e).getArgs().length > 0)) {
                Object[] errorMaps = ((KDBizException) e).getArgs();
                // 如果执行失败，根据错误信息错误id删除成功id
                Set<Long> errorIds = Arrays.stream(errorMaps)
                        .map(errorMap -> Long.valueOf(((Map) errorMap).get("errorId").toString()))
                        .collect(Collectors.toSet());
                List<String> errorMessages = Arrays.stream(errorMaps)
                        .map(errorMap -> ((Map) errorMap).get("errorMessage").toString())
                        .collect(Collectors.toList());
                Set<Long> ids = context.getNeedArchiveIds() != null ? 
                        new HashSet<>(context.getNeedArchiveIds()) :
                        new HashSet<>();
                // Example: need-archive ids {1, 2, 3} and error ids {2} give success ids [1, 3].
                // List order follows the HashSet and is unspecified.
                ids.removeAll(errorIds);
                archiveResult.setSuccessPkIds(new ArrayList<>(ids));
                archiveResult.setErrorMessages(errorMessages);
            }
            // For other exceptions the success ids are never set here, so the result carries only
            // the failure flag.
            archiveResult.setIsSuccess(Boolean.FALSE);
            String errorMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("执行逻辑单元失败:" + errorMsg);
        }
        return archiveResult;
    }

    /**
     * Checked in a fixed order. The exportvat system parameter overrides everything, then upload
     * way "4" is rejected, then reportform archives are handled, then upload way and bill type
     * decide.
     */
    private AbstractArchiveLogicUnit getLogicUnit() {
        // 导出时带出关联附件
        if (SysParamConfig.getBoolean("exportvat", false)) {
            // With exportvat on, gl_voucher uses the voucher export unit, and every other bill
            // type uses the statement export unit.
            if ("gl_voucher".equals(context.getBillType())) {
                return new OutGlvoucherWithVATinvoice();

            }else {
               return new OutElecstatementWithVATinvoice();

            }
        }
        String uploadWay = context.getUploadWay();
        // 第三方归档必须开启新打印逻辑参数
        if ("4".equals(uploadWay)) {
            throw new KDBizException(ResManager.loadKDString("请开启新打印逻辑参数来支持第三方归档。","ArchivePageEngin_1","fi-aef-common",new Object[0]));
        }
        String archieveType = option.containsVariable("archivetype") ? option.getVariableValue("archivetype") : null;
        // A reportform archive whose upload way is not one of the listed values falls through to
        // the general rules below.
        if ("reportform".equals(archieveType)) {
            // 自定义报表
            if ("1".equals(uploadWay)) {
                return new ArchiveReportFormByDowJonesLogicUnit();
            } else if ("2".equals(uploadWay)) {
                return new ArchiveReportFormByFtpLogicUnit();
            } else if ("3".equals(uploadWay) || "5".equals(uploadWay) || "6".equals(uploadWay)) {
                return new ArchiveReportFormLogicUnit();
            }
        }

        // For upload ways "1" and "2", this flag alone chooses between the report and bill
        // variants.
        boolean isRpt = JudgeBillType.isFinaceRpt(context.getBillType());
        if ("1".equals(uploadWay)) {
            return (isRpt) ? new ArchiveRptByDowJonesLogicUnit() : new ArchiveBillByDowJonesLogicUnit();
        } else if ("2".equals(uploadWay)) {
            return (isRpt) ? new ArchiveRptByFtpLogicUnit() : new ArchiveBillByFtpLogicUnit();
        } else if ("3".equals(uploadWay) || "5".equals(uploadWay) || "6".equals(uploadWay)){
            // 税单归档
            if ("tax".equals(archieveType)) {
                return new ArchiveTaxBillLogicUnit();
            }
            // 总账凭证
            if ("gl_voucher".equals(context.getBillType())) {
                return new ArchiveVoucherLogicUnit();
            }
            // 总账
            if ("gl_rpt_generalledger".equals(context.getBillType())) {
                // Follows the support_gl_rpt_generalledger_new variable copied in the constructor,
                // which defaults to the context's initial value when absent.
                if (context.isSupportGeneralledgerNew()) {
                    return new ArchiveGeneralledgerLogicUnitNew();
                } else {
                    return new ArchiveGeneralledgerLogicUnit();
                }
            }
            // 明细账
            if ("gl_rpt_subledger".equals(context.getBillType())) {
                return new ArchiveSubledgerLogicUnit();
            }
            // 固定资产卡片
            if ("fa_card_fin".equals(context.getBillType())) {
                return new ArchiveFacardfinLogicUnit();
            }
            // 报表
            if ("aef_rpt".equals(context.getBillType())) {
                return new ArchiveReportFormLogicUnit();
            }
            // 现金（银行）日记账
            if ("cas_bankjournalformrpt".equals(context.getBillType())
                    || "cas_cashjournalformrpt".equals(context.getBillType())) {
                return new ArchiveCasReportLogicUnit();
            }
            // 固定资产-折旧卡片统计报表
            if ("fa_rpt_card".equals(context.getBillType())) {
                return new ArchiveFaRptCardReportLogicUnit();
            }
            // 电子对账单
            if ("bei_elecstatement".equals(context.getBillType())) {
                // Uses the same condition that set the context's xbrl flag in the constructor.
                if (option.containsVariable("isxbrlpilot") || "true".equals(scheme.getIsxbrlpilot())) {
                    return new ElecstatementWithVATinvoice();
                }
                return new ArchiveCommonBillLogicUnit();
            }
            // 常规单据
            return new ArchiveCommonBillLogicUnit();

        }
        // Reached when the upload way is null or outside "1", "2", "3", "5" and "6"; call then
        // skips doAction.
        return null;
    }
}
