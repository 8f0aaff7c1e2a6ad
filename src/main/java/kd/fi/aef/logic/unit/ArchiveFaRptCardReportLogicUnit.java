/*
 * Archives the fixed asset card list for one organisation, one depreciation use and one period. It
 * fills in the print parameters and calls the fa AssetListPrintService to produce the report
 * files, which the inherited row handling uploads.
 */
package kd.fi.aef.logic.unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.aef.common.util.SysParamConfig;

/**
 * 业务描述: 固定资产卡片报表归档，按期间、折旧方案单表
 */
public class ArchiveFaRptCardReportLogicUnit extends ArchiveCommonFinReportLogicUnit {
    private static final Log logger = LogFactory.getLog(ArchiveFaRptCardReportLogicUnit.class);

    @Override
    protected Map<String, Object> getRequestRptParamMap(Object billId) {
        Map<String, Object> paramMap = super.getRequestRptParamMap(billId);
        List<Long> orgIdList = new ArrayList<>(1);
        orgIdList.add(context.getOrgId());
        paramMap.put("org", orgIdList);

        paramMap.put("depreuseId", context.getFadepreuse());

        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(billId, "bd_period");
        Object periodtypeid = currPeriod.get("periodtype_id");
        paramMap.put("periodTypeId", periodtypeid);
        paramMap.put("periodId", billId);
        paramMap.put("endperiod", billId);

        boolean isIncludeClearCard = SysParamConfig.getBoolean("fi.aef.archive.farptcard.isIncludeClearCard", false);
        paramMap.put("includeClearCard", isIncludeClearCard);

        boolean isIncludeUnAudit = SysParamConfig.getBoolean("fi.aef.archive.farptcard.isIncludeUnAudit", false);
        paramMap.put("includeUnAudit", isIncludeUnAudit);
        return paramMap;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<String> getRptDataFileUrls(Map<String, Object> requestRptParamMap) {
        Set<String> rptDataFileUrlSet = (Set<String>) DispatchServiceHelper.invokeBizService("fi", "fa", "AssetListPrintService",
                "printCardListRpt", new Object[]{requestRptParamMap});
        logger.info("billName: {}, printCardListRptFileUrl: {}", billName, rptDataFileUrlSet);
        return new ArrayList<>(rptDataFileUrlSet);
    }

    @Override
    protected String getBillidOrUniquekey(Object periodId) {
        return context.getOrgId() + "-" + context.getFadepreuse() + "-" + periodId;
    }
}
