/*
 * Archives the general ledger report of one organization, book type and period.
 * getRequestRptParamMap builds the report query, getRptDataFileUrls runs it through a simulated
 * report search and prints the resulting page to PDF URLs, and getBillidOrUniquekey gives the
 * period's record key.
 */
package kd.fi.aef.logic.unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.helper.ReportPrintUtil;

/**
 * 总账当前期间总账归档逻辑处理类
 *
 */
public class ArchiveGeneralledgerLogicUnit extends ArchiveCommonFinReportLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveGeneralledgerLogicUnit.class);

    @Override
    protected Map<String, Object> getRequestRptParamMap(Object billId) {
        // billId is ignored: start and end are both the context period, across all currencies,
        // with the same flags on every call.
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("org", context.getOrgId());
        paramMap.put("startperiod", context.getPeriodId());
        paramMap.put("endperiod", context.getPeriodId());
        paramMap.put("bookType", context.getBooktypeId());
        paramMap.put("currency", "allcurrency");
        paramMap.put("balancezero", true);
        paramMap.put("nodisplayforzero", true);
        paramMap.put("isAsynQuery", false);
        return paramMap;
    }

    @Override
    protected List<String> getRptDataFileUrls(Map<String, Object> requestRptParamMap) {
        // 套打生成的pdf路径集合
        List<String> rptDataFileUrls = new ArrayList<>(10);
        // try-with-resources closes both the report helper and the algo context, even when
        // printing throws.
        try (ReportPrintUtil reportUtil = new ReportPrintUtil()) {
            // 处理报表的数据
            try (AlgoContext algoContext = Algo.newContext()) {
                String billType = context.getBillType();
                String pageId = reportUtil.simulateReportSearch(billType, requestRptParamMap);
                // 获取生成的file网址
                logger.info("pageId :{} , period :{}", pageId, context.getPeriodId());
                // A null pageId leaves the list empty, so no file is produced.
                if (pageId != null) {
                    // The scheme printId wins; otherwise only the first template in the JSON tag
                    // list is used, so that list must hold at least one entry.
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
    protected String getBillidOrUniquekey(Object periodId) {
        // The key is org, book type and period joined by "-", for example 1, 2, 3 gives "1-2-3".
        return context.getOrgId() + "-" + context.getBooktypeId() + "-" + periodId;
    }

}
