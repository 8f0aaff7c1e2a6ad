/*
 * Runs an accounting archive job for a single task record: it reads that record, turns its fields
 * into variables on an OperateOption, and runs the "fi_archive" operation on a new empty
 * "aef_archive" object. dispatch queues a business job for this class, passing taskId,
 * taskEntityName and pageId. execute receives those three values, and getOperateOption picks one
 * of three builders by entity name. Each builder either fills the option and returns, or sets the
 * "msg" variable and returns early. execute treats any msg other than "noneedtostart" as a failure
 * and reports it through TaskDao instead of running the operation.
 */
package kd.fi.aef.task;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.StopTask;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.RptArchiveUtil;
import kd.fi.aef.entity.ArchiveRangeInfo;

public class ArchiveExceTask extends AbstractTask implements StopTask {
    private static final Log LOGGER = LogFactory.getLog(ArchiveExceTask.class);

    /**
     * Variable key that every builder uses to hand a validation message back to execute; when it
     * is present, the option did not pass all checks.
     */
    private static final String MSG = "msg";
    /**
     * Marker a builder sets when the task status is not "0". execute does not count it as a
     * failure, so the operation still runs with msg holding this value.
     */
    private static final String NONEEDTOSTART = "noneedtostart";
    /**
     * Resource project names passed to ResManager.loadKDString with each message key.
     */
    private static final String FI_AEF_FORMPLUGIN = "fi-aef-formplugin";
    private static final String FI_AEF_COMMON = "fi-aef-common";

    /**
     * Job entry point. It reads the three parameters written by dispatch, builds the option, and
     * either fails the task or runs the archive operation.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        LOGGER.info(" ArchiveExceTask execute param: {}", SerializationUtils.toJsonString(paramMap));
        // Missing or empty parameters end the job silently; no task record is marked failed,
        // because there is no taskId to mark.
        if (paramMap == null || paramMap.isEmpty()) {
            return;
        }

        // taskId stays an Object here, but the failure path casts it to Long, so callers of
        // dispatch must pass a Long.
        Object taskId = paramMap.get("taskId");
        String taskEntityName = (String) paramMap.get("taskEntityName");
        String pageId = (String) paramMap.get("pageId");

        OperateOption option = getOperateOption(taskId, taskEntityName, pageId);
        // A real validation message marks the task failed with that text and stops. If msg is
        // absent or equals NONEEDTOSTART, execution goes on to the operation.
        if (option.containsVariable(MSG) && !NONEEDTOSTART.equals(option.getVariableValue(MSG))) {
            LOGGER.error(option.getVariableValue(MSG));
            TaskDao.failTask((Long) taskId, taskEntityName, option.getVariableValue(MSG), null);
            return;
        }
        // pageId is added only after validation passes, so the operation can read it together with
        // the variables the builder set.
        option.setVariableValue("pageId", pageId);

        // The object is created blank; everything the operation needs comes from the option
        // variables, not from this data object.
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("aef_archive");
        OperationServiceHelper.executeOperate("fi_archive", "aef_archive",
                new DynamicObject[]{data}, option);
        return;
    }

    /**
     * Chooses the builder by exact entity name. Any other name, including null, yields an option
     * whose only content is the "choose archive type" message, which execute then reports as a
     * failure.
     */
    private OperateOption getOperateOption(Object taskId, String taskEntityName, String pageId) {
        if ("aef_task_rpt".equals(taskEntityName)) {
            return getOperateOptionFromTaskRpt(taskId, taskEntityName);
        }
        if ("aef_task_tax".equals(taskEntityName)) {
            return getOperateOptionFromTaskTax(taskId, taskEntityName);
        }
        if ("aef_task".equals(taskEntityName)) {
            return getOperateOptionFromTask(taskId, taskEntityName, pageId);
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue(MSG, ResManager.loadKDString("请先选择“归档类型”。", "ArchiveSchemeEdit_3", FI_AEF_FORMPLUGIN));
        return option;
    }

    /**
     * Builds variables for a report-form archive from one "aef_task_rpt" row. The checks run in a
     * fixed order (status, then range JSON, then scene, fiscal year, period), and the first
     * missing item sets msg and returns.
     */
    private OperateOption getOperateOptionFromTaskRpt(Object taskId, String taskEntityName) {
        OperateOption option = OperateOption.create();
        String selectFields = "wayid.id schemeid,bcmscene.id bcmsceneid,bcmscene.number bcmsceneType,bcmfy.id bcmfyid,bcmfy.name bcmfyName,bcmperiod.id bcmperiodid,bcmperiod.name bcmperiodname," +
                "archiverange,archiverange_tag,taskstatus,isneedattachfile";
        QFilter idfilter = new QFilter("id", "=", taskId);
        // Queries by id and reads only the first row. An empty result falls through to the "task
        // deleted" message at the end of the method.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.aef.task.ArchiveExceTask.getOperateOptionRpt", "aef_task_rpt",
                selectFields, new QFilter[]{idfilter}, null)) {
            // 校验参数完整性
            if (dataSet.iterator().hasNext()) {
                Row row = dataSet.iterator().next();
                // 状态
                String taskStatus = row.getString("taskstatus");
                // Only status "0" proceeds. Any other status, including null, returns
                // NONEEDTOSTART with no further variables set.
                if (!TaskStatus.NOT_START.equals(taskStatus)) {
                    option.setVariableValue(MSG, NONEEDTOSTART);
                    return option;
                }

                long schemeId = row.getLong("schemeid");
                option.setVariableValue("archiveplan", Long.toString(schemeId));

                //归档范围
                String archiverange = row.getString("archiverange_tag");
                if (StringUtils.isEmpty(archiverange)) {
                    archiverange = row.getString("archiverange");
                }
                // 归档范围不为空
                if (StringUtils.isNotEmpty(archiverange)) {
                    ArchiveRangeInfo info = SerializationUtils.fromJsonString(archiverange, ArchiveRangeInfo.class);
                    // 校验归档范围参数完整性
                    // 体系
                    Long modelId = info.getModelId();
                    // Range checks go model, organisation JSON, report list, currency. A null
                    // value or 0 counts as missing for the ids, and an empty list counts as
                    // missing for the reports.
                    if (Objects.isNull(modelId) || modelId == 0) {
                        option.setVariableValue(MSG, ResManager.loadKDString("请先选择“体系”。", "ArchiveRangeReportFormPlugin_11", FI_AEF_FORMPLUGIN));
                        return option;
                    }
                    // 归档组织
                    String orgJson = info.getOrgJson();
                    if (StringUtils.isEmpty(orgJson)) {
                        option.setVariableValue(MSG, ResManager.loadKDString("请选择“归档组织”。", "ArchiveEdit_1", FI_AEF_FORMPLUGIN));
                        return option;
                    }
                    // 报表
                    List<Long> reportEntityIds = info.getReportEntityIds();
                    if (Objects.isNull(reportEntityIds) || reportEntityIds.size() == 0) {
                        option.setVariableValue(MSG, ResManager.loadKDString("请选择报表。", "ArchiveEdit_3", FI_AEF_FORMPLUGIN));
                        return option;
                    }
                    // 币种
                    Long currencyId = info.getCurrencyId();
                    if (Objects.isNull(currencyId) || currencyId == 0) {
                        option.setVariableValue(MSG, ResManager.loadKDString("请选择“币种”。", "ArchiveEdit_37", FI_AEF_FORMPLUGIN));
                        return option;
                    }

                    // 归档范围
                    option.setVariableValue("mergeRptArchiveRangeJsonInfo", archiverange);
                    // 界面跳转 1-归档范围界面
                    option.setVariableValue("mergeRptArchivePage", "1");

                    // 情景
                    long bcmsceneId = row.getLong("bcmsceneid");
                    if (bcmsceneId == 0) {
                        option.setVariableValue(MSG, ResManager.loadKDString("请选择“情景”。", "ArchiveEdit_26", FI_AEF_FORMPLUGIN));
                        return option;
                    } else {
                        String bcmsceneType = row.getString("bcmsceneType");
                        // Replaces the scene number with its mapped value from the
                        // system-parameter config when a mapping exists; otherwise the scene
                        // number itself is sent as bcmsceneType.
                        Map<String, String> bcmsceneTypes = RptArchiveUtil.getSysParamConfigBcmsceneType();
                        if (bcmsceneTypes.containsKey(bcmsceneType)) {
                            bcmsceneType = bcmsceneTypes.get(bcmsceneType);
                        }
                        option.setVariableValue("bcmsceneType", bcmsceneType);
                        option.setVariableValue("bcmscene", Long.toString(bcmsceneId));
                    }

                    // 财年
                    long bcmfyId = row.getLong("bcmfyid");
                    if (bcmfyId == 0) {
                        option.setVariableValue(MSG, ResManager.loadKDString("请选择“财年”。", "ArchiveEdit_27", FI_AEF_FORMPLUGIN));
                        return option;
                    } else {
                        option.setVariableValue("bcmfyName", row.getString("bcmfyName"));
                        option.setVariableValue("bcmfy" , Long.toString(bcmfyId));
                    }

                    // 期间
                    long bcmperiod = row.getLong("bcmperiodid");
                    if (bcmperiod == 0) {
                        option.setVariableValue(MSG, ResManager.loadKDString("请选择“期间”。", "ArchiveEdit_28", FI_AEF_FORMPLUGIN));
                        return option;
                    } else {
                        String bcmperiodName = row.getString("bcmperiodname");
                        // The period goes out as a one-entry map from period id to period name,
                        // Base64-serialized, for example {id → name}, rather than as a plain id.
                        Map<Long, String> bcmPeriodMap = Collections.singletonMap(bcmperiod, bcmperiodName);
                        option.setVariableValue("bcmperiod", SerializationUtils.serializeToBase64(bcmPeriodMap));
                    }

                    // 是否归档附件
                    String isneedattachfile = row.getString("isneedattachfile");
                    option.setVariableValue("isneedattachfile", isneedattachfile);

                    option.setVariableValue("taskId", taskId.toString());
                    option.setVariableValue("taskEntityName", taskEntityName);

                    option.setVariableValue("archivetype", "reportform");
                    return option;
                }
                // Reached only when a row exists with status "0" but both range columns are empty.
                option.setVariableValue(MSG, ResManager.loadKDString("请选择“归档方案”。", "ArchiveEdit_2", FI_AEF_FORMPLUGIN));
                return option;
            }
        }

        // Reached when no row matches taskId, which the message treats as the task having been
        // deleted.
        option.setVariableValue(MSG, ResManager.loadKDString("归档任务已被删除，无需进行归档。", "ArchiveEdit_38", FI_AEF_FORMPLUGIN));
        return option;
    }

    /**
     * Builds variables for a tax archive from one "aef_task_tax" row. Scheme, organisation and a
     * valid whole-month date range are all required, and the first failure sets msg and returns.
     */
    private OperateOption getOperateOptionFromTaskTax(Object taskId, String taskEntityName) {
        OperateOption option = OperateOption.create();
        String selectFields = "wayid.id schemeid,org.id orgid,startdate,enddate,taskstatus";
        QFilter idfilter = new QFilter("id", "=", taskId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.aef.task.ArchiveExceTask.getOperateOptionTax", "aef_task_tax",
        		selectFields, new QFilter[]{idfilter}, null)) {
            // 校验参数完整性
            if (dataSet.iterator().hasNext()) {
                Row row = dataSet.iterator().next();
                // 状态
                String taskStatus = row.getString("taskstatus");
                if (!TaskStatus.NOT_START.equals(taskStatus)) {
                    option.setVariableValue(MSG, NONEEDTOSTART);
                    return option;
                }

                long schemeId = row.getLong("schemeid");
                if (schemeId == 0) {
                    option.setVariableValue(MSG, ResManager.loadKDString("请选择“归档方案”。", "ArchiveEdit_2", FI_AEF_FORMPLUGIN));
                    return option;
                }
                option.setVariableValue("archiveplan", Long.toString(schemeId));

                long orgId = row.getLong("orgid");
                if (orgId == 0) {
                    option.setVariableValue(MSG, ResManager.loadKDString("请选择“归档组织”。", "ArchiveEdit_1", FI_AEF_FORMPLUGIN));
                    return option;
                }
                // Organisation, task id and entity name are each sent both as a single value and
                // as a Base64 collection keyed by orgId, so the operation can handle them in a
                // per-organisation form.
                option.setVariableValue("orgs", SerializationUtils.serializeToBase64(Collections.singleton(orgId)));
                option.setVariableValue("org", Long.toString(orgId));

                option.setVariableValue("taskIds", SerializationUtils.serializeToBase64(Collections.singletonMap(orgId, taskId)));
                option.setVariableValue("taskId", taskId.toString());

                option.setVariableValue("taskEntityNames", SerializationUtils.serializeToBase64(Collections.singletonMap(orgId, taskEntityName)));
                option.setVariableValue("taskEntityName", taskEntityName);
                Date sDate = row.getDate("startdate");
                Date eDate = row.getDate("enddate");
                // Dates are checked only after the org and task variables are set, so a failed
                // option still carries them alongside msg.
                String validateMsg = taxDateValidator(sDate, eDate);
                if (StringUtils.isNotBlank(validateMsg)) {
                    option.setVariableValue(MSG, validateMsg);
                    return option;
                }
                // The per-org period map holds null because a tax archive is bounded by dates, not
                // by period ids.
                option.setVariableValue("periods", SerializationUtils.serializeToBase64(Collections.singletonMap(orgId, null)));
                option.setVariableValue("startdate", DateUtil.format(sDate, "yyyy-MM-dd"));
                option.setVariableValue("enddate", DateUtil.format(eDate, "yyyy-MM-dd"));
                // The key is spelled "archievePage" in this builder and the task builder, unlike
                // the report builder's "mergeRptArchivePage"; the operation must read it with this
                // exact spelling.
                option.setVariableValue("archievePage", "1");
                option.setVariableValue("archivetype", "tax");
                return option;
            }
        }

        option.setVariableValue(MSG, ResManager.loadKDString("归档任务已被删除，无需进行归档。", "ArchiveEdit_38", FI_AEF_FORMPLUGIN));
        return option;
    }

    /**
     * Builds variables for an "aef_task" row. If both dates are present it produces a "bill"
     * archive by date range; otherwise it produces a "finance" archive by book type and a single
     * period.
     */
    private OperateOption getOperateOptionFromTask(Object taskId, String taskEntityName, String pageId) {
        OperateOption option = OperateOption.create();
        String selectFields = "wayid.id schemeid,org.id orgid,org.number orgnumber,org.uniformsocialcreditcode uniformsocialcreditcode,bookstypedim,bookstype.id bookstypeid,periodtype.id periodtypeid,filingperiod.id periodid,startdate,enddate," +
                "taskstatus";
        QFilter idfilter = new QFilter("id", "=", taskId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.aef.task.ArchiveExceTask.getOperateOption", "aef_task",
        		selectFields, new QFilter[]{idfilter}, null)) {
            // 校验参数完整性
            if (dataSet.iterator().hasNext()) {
                Row row = dataSet.iterator().next();
                // 状态
                String taskStatus = row.getString("taskstatus");
                if (!TaskStatus.NOT_START.equals(taskStatus)) {
                    option.setVariableValue(MSG, NONEEDTOSTART);
                    return option;
                }

                long schemeId = row.getLong("schemeid");
                if (schemeId == 0) {
                    option.setVariableValue(MSG, ResManager.loadKDString("请选择“归档方案”。", "ArchiveEdit_2", FI_AEF_FORMPLUGIN));
                    return option;
                }
                option.setVariableValue("archiveplan", Long.toString(schemeId));

                long orgId = row.getLong("orgid");
                if (orgId == 0) {
                    option.setVariableValue(MSG, ResManager.loadKDString("请选择“归档组织”。", "ArchiveEdit_1", FI_AEF_FORMPLUGIN));
                    return option;
                }
                option.setVariableValue("orgs", SerializationUtils.serializeToBase64(Collections.singleton(orgId)));
                option.setVariableValue("org", Long.toString(orgId));

                option.setVariableValue("taskIds", SerializationUtils.serializeToBase64(Collections.singletonMap(orgId, taskId)));
                option.setVariableValue("taskId", taskId.toString());

                option.setVariableValue("taskEntityNames", SerializationUtils.serializeToBase64(Collections.singletonMap(orgId, taskEntityName)));
                option.setVariableValue("taskEntityName", taskEntityName);

                // Stores the organisation's social credit code under a pageId-prefixed key,
                // falling back to the organisation number when the code is blank. A null pageId
                // gives the key "nullorgUnionCode" through string concatenation.
                if (StringUtils.isNotBlank(row.getString("uniformsocialcreditcode"))) {
                    option.setVariableValue(pageId + "orgUnionCode", row.getString("uniformsocialcreditcode"));
                } else {
                    option.setVariableValue(pageId + "orgUnionCode", row.getString("orgnumber"));
                }

                Date sDate = row.getDate("startdate");
                Date eDate = row.getDate("enddate");
                // With only one date set, or none, this branch is skipped and the period-based
                // checks below decide the result.
                if (sDate != null && eDate != null) {
                    String validateMsg = yearDateDiff(sDate, eDate);
                    if (StringUtils.isNotBlank(validateMsg)) {
                        option.setVariableValue(MSG, validateMsg);
                        return option;
                    }
                    option.setVariableValue("periods", SerializationUtils.serializeToBase64(Collections.singletonMap(orgId, null)));
                    option.setVariableValue("startdate", DateUtil.format(sDate, "yyyy-MM-dd"));
                    option.setVariableValue("enddate", DateUtil.format(eDate, "yyyy-MM-dd"));
                    option.setVariableValue("archievePage", "1");
                    option.setVariableValue("archivetype", "bill");
                    return option;
                }

                String bookstypedim = row.getString("bookstypedim");
                // Maps the book-type dimension to an app id: "bd_accountbookstype" gives "gl",
                // "fa_depreuse" gives "fa", and anything else gives an empty string, in which case
                // neither book check below runs.
                String appId = "bd_accountbookstype".equals(bookstypedim) ? "gl" : ("fa_depreuse".equals(bookstypedim) ? "fa" : "");
                boolean isFa = "fa".equals(appId);
                // isFa is sent as the text "true" or "false" through string concatenation.
                option.setVariableValue("isFa", isFa + "");
                option.setVariableValue("app_id", appId);
                if (isFa) {
                    // For "fa" the same bookstypeid column holds the depreciation-use id, so the
                    // selected column means different things depending on the dimension.
                    long fadepreuseId = row.getLong("bookstypeid");
                    if (fadepreuseId == 0) {
                        option.setVariableValue(MSG, ResManager.loadKDString("请选择“折旧用途”。", "ArchiveEdit_22", FI_AEF_FORMPLUGIN));
                        return option;
                    }
                    option.setVariableValue("fadepreuse" , Long.toString(fadepreuseId));
                } else if ("gl".equals(appId)) {
                    long bookTypeId = row.getLong("bookstypeid");
                    if (bookTypeId == 0) {
                        option.setVariableValue(MSG, ResManager.loadKDString("请选择“账簿类型”。", "ArchiveEdit_23", FI_AEF_FORMPLUGIN));
                        return option;
                    }
                    option.setVariableValue("booktype" , Long.toString(bookTypeId));
                }

                long periodtypeId = row.getLong("periodtypeid");
                if (periodtypeId == 0) {
                    option.setVariableValue(MSG, ResManager.loadKDString("请选择“期间类型”。", "ArchiveEdit_44", FI_AEF_FORMPLUGIN));
                    return option;
                }
                option.setVariableValue("periodtype" , Long.toString(periodtypeId));

                long periodId = row.getLong("periodid");
                if (periodId == 0) {
                    option.setVariableValue(MSG, ResManager.loadKDString("请选择“期间”。", "ArchiveEdit_28", FI_AEF_FORMPLUGIN));
                    return option;
                }
                // One period is sent several ways: as a set, as a single id, in the per-org map,
                // and as both start and end period, so the archive covers exactly that period.
                option.setVariableValue("periodIds", SerializationUtils.serializeToBase64(Collections.singleton(periodId)));
                option.setVariableValue("periodId" , Long.toString(periodId));

                option.setVariableValue("periods", SerializationUtils.serializeToBase64(Collections.singletonMap(orgId, periodId)));
                option.setVariableValue("startperiod", Long.toString(periodId));
                option.setVariableValue("endperiod", Long.toString(periodId));
                option.setVariableValue("archievePage", "1");
                option.setVariableValue("archivetype", "finance");
                return option;
            }
        }

        option.setVariableValue(MSG, ResManager.loadKDString("归档任务已被删除，无需进行归档。", "ArchiveEdit_38", FI_AEF_FORMPLUGIN));
        return option;
    }

    /**
     * 税务任务 开始日期和结束日期不是整个月，也不是正好季度
     */
    private String taxDateValidator(Date start, Date end) {
        if (null != start && null != end) {
            long time1 = start.getTime();
            long time2 = end.getTime();
            long time = time2 - time1;
            // Order is checked before the year, so a reversed range across years reports the order
            // message first.
            if (time < 0) {
                return ResManager.loadKDString("开始日期不能大于结束日期。", "ArchiveEdit_20", FI_AEF_FORMPLUGIN);
            }
            // Years are compared as "yyyy" text in the default time zone and locale of the JVM.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
            if (!simpleDateFormat.format(start).equals(simpleDateFormat.format(end))) {
                return ResManager.loadKDString("日期范围不能跨年。", "ArchiveEdit_19", FI_AEF_FORMPLUGIN);
            }
            //结束月有多少天，对结束日期开始计算 选完结束日期 最后一天的后一天就是第一天
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            c1.setTime(start);
            c2.setTime(end);
            //结束日期加一天，应为下月第一天
            c2.set(Calendar.DATE, c2.get(Calendar.DATE) + 1);
            if (!(c2.get(Calendar.DATE) == 1 && c1.get(Calendar.DATE) == 1)) {
                return ResManager.loadKDString("归档类型为税务时，日期范围必须选择是整月或者整季，请检查日期范围的配置。", "ArchiveEdit_35", FI_AEF_FORMPLUGIN);
            }
        } else {
            return ResManager.loadKDString("请填写“日期范围”。", "ArchiveEdit_34", FI_AEF_FORMPLUGIN);
        }
        return null;
    }

    /**
     * 核算任务 只支持同一年之内的日期
     */
    private String yearDateDiff(Date start, Date end) {
        if (null != start && null != end) {
            long time1 = start.getTime();
            long time2 = end.getTime();
            long time = time2 - time1;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
            // The year is checked before the order here, the reverse of taxDateValidator, so a
            // reversed cross-year range reports the year message.
            if (!simpleDateFormat.format(start).equals(simpleDateFormat.format(end))) {
                return ResManager.loadKDString("日期范围不能跨年。", "ArchiveEdit_19", FI_AEF_FORMPLUGIN);
            }
            if (time < 0) {
                return ResManager.loadKDString("开始日期不能大于结束日期。", "ArchiveEdit_20", FI_AEF_FORMPLUGIN);
            }
        } else {
            return ResManager.loadKDString("请填写“日期范围”。", "ArchiveEdit_34", FI_AEF_FORMPLUGIN);
        }
        return null;
    }


    /**
     * Queues this class as a business job for one task. The params map keys must match exactly
     * what execute reads.
     */
    public static void dispatch(Object taskId, String taskEntityName, String taskNo, String pageId) {
        JobInfo job = new JobInfo();
        // Reads language and user from the current RequestContext, so dispatch must be called
        // while a request context is active, and the job runs as that user.
        job.setRunByLang(RequestContext.get().getLang());
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        job.setJobType(JobType.BIZ);
        // The localized job name embeds taskNo through %s formatting.
        job.setlName(new LocaleString(String.format(ResManager.loadKDString("会计电子归档任务（编号：%s）", "ArchiveExceTask_0", FI_AEF_COMMON, new Object[0]), taskNo)));
        // A fresh random id is used for each dispatch, so calling twice queues two separate jobs.
        job.setId(Uuid16.create().toString());
        job.setTaskClassname("kd.fi.aef.task.ArchiveExceTask");
        // The class name must match this class's fully qualified name for the scheduler to load
        // it; the define id is a fixed value used as given.
        job.setTaskDefineId("4YYG=LB017JW");

        Map<String, Object> params = new HashMap<>();
        params.put("taskId", taskId);
        params.put("taskEntityName", taskEntityName);
        params.put("pageId", pageId);
        job.setParams(params);

        job.setAppId("aef");
        // Disallows concurrent runs of the job.
        job.setRunConcurrently(false);
        JobClient.dispatch(job);
    }
}
