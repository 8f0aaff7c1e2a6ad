/*
 * Archives subledger reports one account per period for an organization and book type. The account
 * ids come from a serialized range or from the account balance, and their names and numbers are
 * cached in the shared report output data. For each account, a single-period query map is built
 * and the report search is simulated. The result is then turned into print file URLs. After
 * records are saved, ledger entries of this report type for the org, book and period are deleted.
 */
package kd.fi.aef.logic.unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.helper.ReportPrintUtil;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;

/**
 * 明细账归档处理
 */
public class ArchiveSubledgerLogicUnit extends ArchiveCommonFinReportLogicUnit {

    private static final String CLASS_NAME = "ArchiveSubledgerLogicUnit";

    /**
     * Log entries from this class appear under the AbstractArchiveLogicUnit logger name.
     */
    private static final Log logger = LogFactory.getLog(AbstractArchiveLogicUnit.class);


    /**
     * 获取待归档单据id集合
     * 如果外部没有传入条件，则根据组织、帐簿、期间获取科目余额表的科目数据
     * 根据科目id，生成条件数据收集
     *
     * @return 科目id
     */
    @Override
    protected List<Long> getArchiveBillIdList() {
        Long periodId = context.getPeriodId();

        Set<Long> accountIdList;
        // A non-empty archive range is a Base64-serialized list of account id strings, and an id
        // that is not numeric throws NumberFormatException from parseLong.
        if (StringUtils.isNotEmpty(context.getArchiverange())) {
            List<String> accountIdStrs = SerializationUtils.deSerializeFromBase64(context.getArchiverange());
            //转换
            accountIdList = accountIdStrs.stream().map(Long::parseLong).collect(Collectors.toSet());
        } else {
            // 获取归档范围，按科目余额表进行归档
            accountIdList = SingleArchiveUtil.getAccountIdsByBalance(context.getOrgId(), context.getBooktypeId(),
                    periodId, true, true, null);
        }

        // 根据全局参数指定 是否按科目全称归档
        boolean useFullName = SysParamConfig.getBoolean("isarchivebyacctfullname", false);
        // Only the full-name map follows this parameter; the name map always stores the short
        // name.
        String acctNameField = useFullName ? "fullname" : "name";

        //按科目代码排序
        DynamicObjectCollection dyns = QueryServiceHelper.query("bd_accountview", "id,name,fullname,number", new QFilter("id", "in", accountIdList).toArray(), "number");
        // The set is refilled from the query result, so ids that have no bd_accountview row are
        // dropped and get no entries in the three maps.
        accountIdList.clear();
        for (DynamicObject dyn : dyns) {
            accountIdList.add(dyn.getLong("id"));
            contextData.getFinRptOutputData().getBillIdAndName().put(dyn.getLong("id"), dyn.getString("name"));
            contextData.getFinRptOutputData().getBillIdAndFullName().put(dyn.getLong("id"), dyn.getString(acctNameField));
            contextData.getFinRptOutputData().getBillIdAndNumber().put(dyn.getLong("id"), dyn.getString("number"));
        }

        logger.info("accountIdList :{}", accountIdList);
        return new ArrayList<>(accountIdList);
    }

    /**
     * 按 科目+期间 维度归档；
     * 构造明细账查询参数
     *
     * @param billId 科目
     * @return 查询参数
     */
    @Override
    protected Map<String, Object> getRequestRptParamMap(Object billId) {
        // Start and end period are both the context period, and the account array holds only this
        // one id, so each query covers one account for one period.
        Map<String, Object> requestRptParamMap = new HashMap<>(16);
        requestRptParamMap.put("isAsynQuery", Boolean.FALSE);
        requestRptParamMap.put("org", context.getOrgId());
        requestRptParamMap.put("startperiod", context.getPeriodId());
        requestRptParamMap.put("endperiod", context.getPeriodId());
        requestRptParamMap.put("bookType", context.getBooktypeId());
        requestRptParamMap.put("currency", "allcurrency");
        // billId must be a Long, or the cast throws ClassCastException.
        requestRptParamMap.put("account", new Long[]{(Long) billId});
        //可修改
        requestRptParamMap.put("showleafaccount", Boolean.TRUE);
        requestRptParamMap.put("balancezero", Boolean.TRUE);
        requestRptParamMap.put("nodisplayforzero", Boolean.TRUE);
        return requestRptParamMap;
    }

    @Override
    protected List<String> getRptDataFileUrls(Map<String, Object> requestRptParamMap) {
        List<String> rptDataFileUrls = new ArrayList<>(10);
        // Both resources are closed when the block exits, even if the search or URL lookup throws.
        try (ReportPrintUtil reportUtil = new ReportPrintUtil(); AlgoContext algoContext = Algo.newContext()) {
            String billType = context.getBillType();

            String pageId = reportUtil.simulateReportSearch(billType, requestRptParamMap);
            logger.info("pageId :{} , account :{}", pageId, billId);
            // If the simulated search gives no page id, the empty list is returned and no print
            // URLs are requested.
            if (pageId != null) {
                // A non-blank print id from the parent is used with the context print type.
                // Otherwise only the first template in the JSON tag is used, and an empty template
                // list throws IndexOutOfBoundsException.
                if (StringUtils.isNotBlank(printId)) {
                    rptDataFileUrls = FileUtils.getPrintUrls(pageId, billType, printId, null, "report", context.getPrintType());
                } else {
                    List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(context.getPrintTemplatetag(), PrintTemplate.class);
                    //根据打印方案获取打印模板，然后查找打印模板获取打印id
                    String templateId = ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(), templateList.get(0).getPrintType());
                    rptDataFileUrls = FileUtils.getPrintUrls(pageId, billType, templateId, null, "report", templateList.get(0).getPrintType());
                }
            }
        }
        return rptDataFileUrls;
    }

    /**
     * 归档后，删除对应的 aef_acelre 记录
     */
    @Override
    protected void afterSaveArchiveRecords(ArchiveContext context) {
        // Uses the ArchiveContext passed in, not the field. For org 100, book type 2 and period 5,
        // the key is "100-2-5".
        String uniqueKey = context.getOrgId() + "-" + context.getBooktypeId() + "-" + context.getPeriodId();
        QFilter idFilter = new QFilter("billtype.id", "=", "gl_rpt_subledger");
        QFilter keyFilter = new QFilter("uniqueKey", "=", uniqueKey);
        DeleteServiceHelper.delete("aef_acelre", new QFilter[]{idFilter, keyFilter});
    }

    @Override
    protected String getBillidOrUniquekey(Object accountId) {
        // Adds the account to the period key, so org 100, book type 2, period 5 and account 3001
        // give "100-2-5-3001". This never equals the three-part key deleted after saving.
        return context.getOrgId() + "-" + context.getBooktypeId() + "-" + context.getPeriodId() + "-" + accountId;
    }

}
