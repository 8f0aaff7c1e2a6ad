/*
 * Sets up a report page for printing without a user interface. simulateReportSearch opens a page
 * under a new page id in the current thread's cache, holding the report form id under "formId"
 * and the query's filter values under their own keys; the platform's report print, run in the same
 * thread with that page id and print type "report", queries and prints from it. close drops the
 * page, so it must come after the printing and needs no open data set.
 */
package kd.fi.aef.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 报表模拟查询打印工具类
 */
public class ReportPrintUtil implements AutoCloseable {

    private String pageId;

    /**
     * 模拟报表查询，返回可打印的报表页面ID；无法建立页面时为null
     */
    public String simulateReportSearch(String reportFormId, Map<String, Object> params) {
        if (StringUtils.isBlank(reportFormId)) {
            return null;
        }
        close();
        Map<String, Object> page = new HashMap<>(params);
        page.put("formId", reportFormId);
        pageId = DBServiceHelper.genStringId();
        ThreadCache.put(pageId, page);
        return pageId;
    }

    @Override
    public void close() {
        if (pageId != null) {
            ThreadCache.remove(pageId);
            pageId = null;
        }
    }
}
