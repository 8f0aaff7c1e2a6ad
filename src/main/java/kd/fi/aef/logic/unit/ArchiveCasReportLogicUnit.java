/*
 * Builds the cash journal report request for one organization and one period, fetches the
 * generated report file URLs through a remote cash business service, and keys each archived period
 * by organization and period.
 */
package kd.fi.aef.logic.unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 出纳日记账报表归档
 */
public class ArchiveCasReportLogicUnit extends ArchiveCommonFinReportLogicUnit {

    @Override
    protected Map<String, Object> getRequestRptParamMap(Object billId) {
        // 报表请求参数构造
        Map<String, Object> paramMap = super.getRequestRptParamMap(billId);
        // 元数据 formid
        paramMap.put("formid", context.getBillType());
        // 查询类型，org 表示组织
        paramMap.put("queryorgtype", "org");
        // 组织ID
        List<Long> orgIdList = new ArrayList<>(1);
        // The request takes a list of organizations, but here it always holds only the context's
        // single organization.
        orgIdList.add(Long.valueOf(context.getOrgId()));
        paramMap.put("org", orgIdList);
        paramMap.put("iscontainclosed", Boolean.TRUE);
        // 期间类型
        paramMap.put("datetype", "1");
        // 会计期间
        paramMap.put("beginperiod", billId);
        paramMap.put("endperiod", billId);
        paramMap.put("radiogroup", "1");
        return paramMap;
    }

    @Override
    protected List<String> getRptDataFileUrls(Map<String, Object> requestRptParamMap) {
        // The service answers with a set of URLs, which is copied into a list in the set's
        // iteration order.
        Set<String> rptDataFileUrlSet =
                (Set<String>)DispatchServiceHelper.invokeBizService("fi", "cas",
                        "JournalRptDataService", "getJournalRptDataFileUrl", new Object[] {requestRptParamMap});
        return new ArrayList<>(rptDataFileUrlSet);
    }

    @Override
    protected String getBillidOrUniquekey(Object periodId) {
        // For organization 100 and period 7 the key is "100-7", so the same period archived for
        // different organizations stays distinct.
        return context.getOrgId() + "-" + periodId;
    }

}
