/*
 * Archives the general ledger report one account at a time for the context's organization, book
 * type and period. getArchiveBillIdList picks the account ids and stores their names and numbers
 * in the fin-report output data. Each account id then becomes a report query filtered to that
 * account, is printed to PDF URLs, and is keyed by org, book type, period and account.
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
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.helper.ReportPrintUtil;

/**
 * 总账当前期间单科目归档逻辑处理类
 *
 */
public class ArchiveGeneralledgerLogicUnitNew extends ArchiveCommonFinReportLogicUnit {

	private static final String CLASS_NAME = "ArchiveGeneralledgerLogicUnitNew";
	private static final Log logger = LogFactory.getLog(ArchiveGeneralledgerLogicUnitNew.class);

	@Override
	protected List<Long> getArchiveBillIdList() {
		Long periodId = context.getPeriodId();
		Set<Long> accountIdList;
		// An archive range, when present, is a Base64-serialized list of id strings parsed to
		// longs. Otherwise the system parameter generalledger_account_level (default 1) chooses
		// first-level accounts when 1 and detail accounts for any other value.
		if (StringUtils.isNotEmpty(context.getArchiverange())) {
			List<String> accountIdStrs = SerializationUtils.deSerializeFromBase64(context.getArchiverange());
			accountIdList = accountIdStrs.stream().map(Long::parseLong).collect(Collectors.toSet());
		} else {
			Map<String, Object> paramMap = new HashMap<String, Object>(5);
			paramMap.put("org", context.getOrgId());
			paramMap.put("startperiod", periodId);
			paramMap.put("endperiod", periodId);
			paramMap.put("bookType", context.getBooktypeId());
			paramMap.put("currency", "allcurrency");
			int accountLevel = SysParamConfig.getInt("generalledger_account_level", 1);
			if (accountLevel == 1) {
				accountIdList = SingleArchiveUtil.getAllFirstLevelAccountId(paramMap);
			} else {
				accountIdList = SingleArchiveUtil.getAllDetailAccountId(paramMap);
			}
		}
		//获取是否以科目全名作为归档名称的系统参数
		boolean useFullName = SysParamConfig.getBoolean("isarchivebyacctfullname", false);
		// BillIdAndName always stores the short name, while BillIdAndFullName stores the full name
		// only when isarchivebyacctfullname is true, and the short name otherwise.
		String acctNameField = useFullName ? "fullname" : "name";
		DynamicObjectCollection dyns = QueryServiceHelper.query("bd_accountview", "id,name,fullname,number", new QFilter("id", "in", accountIdList).toArray(), "number");

		// The set is emptied and refilled from the query, so any id missing from bd_accountview is
		// dropped before archiving.
		accountIdList.clear();
		for (DynamicObject dyn : dyns){
		    accountIdList.add(dyn.getLong("id"));
			contextData.getFinRptOutputData().getBillIdAndName().put(dyn.getLong("id"), dyn.getString("name"));
			contextData.getFinRptOutputData().getBillIdAndFullName().put(dyn.getLong("id"), dyn.getString(acctNameField));
			contextData.getFinRptOutputData().getBillIdAndNumber().put(dyn.getLong("id"), dyn.getString("number"));
		}
		logger.info("accountIdList :{}", accountIdList);
		// The returned order follows the set's iteration, not the query's sort by number.
		return new ArrayList<>(accountIdList);
	}

	@Override
	protected Map<String, Object> getRequestRptParamMap(Object billId) {
		Map<String, Object> requestRptParamMap = new HashMap<>(16);
		requestRptParamMap.put("isAsynQuery", false);
		requestRptParamMap.put("org", context.getOrgId());
		requestRptParamMap.put("startperiod", context.getPeriodId());
		requestRptParamMap.put("endperiod", context.getPeriodId());
        requestRptParamMap.put("bookType", context.getBooktypeId());
        requestRptParamMap.put("currency", "allcurrency");
        // Filters the report to this single account, so billId must be a Long.
        requestRptParamMap.put("account", new Long[] { (Long) billId });
        requestRptParamMap.put("balancezero", true);
        requestRptParamMap.put("nodisplayforzero", true);
        return requestRptParamMap;
    }

    @Override
    protected List<String> getRptDataFileUrls(Map<String, Object> requestRptParamMap) {
    	// 套打生成的pdf路径集合
        List<String> rptDataFileUrls = new ArrayList<>(10);
        try (ReportPrintUtil reportUtil = new ReportPrintUtil()) {
        	// 处理报表的数据
            try (AlgoContext algoContext = Algo.newContext()) {
                String billType = context.getBillType();
                String pageId = reportUtil.simulateReportSearch(billType, requestRptParamMap);
                // 获取生成的file网址
                logger.info("pageId :{} , account :{}", pageId, billId);
                // A null pageId returns the empty list.
                if (pageId != null) {
                    // Without a scheme printId, the first template in the JSON tag list is used,
                    // so that list must not be empty.
                    if(StringUtils.isNotBlank(printId)) {
                        rptDataFileUrls = FileUtils.getPrintUrls(pageId, billType, printId, null, "report", context.getPrintType());
                    }else {
                        // 报表整理方案，关联的模板数量处理
                        List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(context.getPrintTemplatetag(), PrintTemplate.class);
                        String templateId = ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(), templateList.get(0).getPrintType());
                        rptDataFileUrls = FileUtils.getPrintUrls(pageId, billType, templateId, null, "report", templateList.get(0).getPrintType());
                    }
                }
            }
        }
        return rptDataFileUrls;
    }

    @Override
    protected String getBillidOrUniquekey(Object accountId) {
        // The key adds the account to org, book type and period, for example "1-2-3-4", so each
        // account in a period gets its own record.
        return context.getOrgId() + "-" + context.getBooktypeId() + "-" + context.getPeriodId() + "-" + accountId;
    }

}
