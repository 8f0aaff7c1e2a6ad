/*
 * Stand-in of the cash-management application's journal report service (cloud fi, app cas,
 * JournalRptDataService.getJournalRptDataFileUrl): a PDF of the journal rows of each asked org for
 * the period range, kept in the temp-file cache; the answer is the set of "configKey=..." URLs (empty
 * when there are no rows). The report formid names the journal: cas_bankjournalformrpt reads
 * cas_bankjournal rows, cas_cashjournalformrpt reads cas_cashjournal rows, each with org, bizdate,
 * billno, description, debitamount and creditamount; the period range is the bd_period dates.
 */
package standin.apps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class JournalReportService {

    private static final int[] WIDTHS = {10, 16, 34, 14, 14};

    private JournalReportService() {
    }

    /**
     * Reads formid, org (list of org ids), beginperiod and endperiod (period ids); the print
     * template, the language and the other query options are not used.
     */
    public static Set<String> getJournalRptDataFileUrl(Map<String, Object> param) {
        String formId = (String) param.get("formid");
        String entity = formId != null && formId.endsWith("formrpt") ? formId.substring(0, formId.length() - "formrpt".length()) : formId;
        DynamicObject begin = period(param.get("beginperiod"));
        DynamicObject end = period(param.get("endperiod"));
        Date from = begin.getDate("begindate");
        Date to = end.getDate("enddate");
        if (from == null || to == null) {
            throw new KDBizException("bd_period " + begin.getLong("id") + "/" + end.getLong("id") + " has no begindate or enddate");
        }
        Calendar dayAfter = Calendar.getInstance();
        dayAfter.setTime(to);
        dayAfter.add(Calendar.DAY_OF_MONTH, 1);

        Set<String> urls = new LinkedHashSet<>();
        for (Long orgId : AppSupport.longs((Collection<?>) param.get("org"))) {
            QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("bizdate", ">=", from),
                new QFilter("bizdate", "<", dayAfter.getTime())};
            List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(entity,
                    "id,billno,bizdate,description,debitamount,creditamount", filters, "id"));
            if (rows.isEmpty()) {
                continue;
            }
            rows.sort(Comparator.comparing((DynamicObject r) -> r.getDate("bizdate")).thenComparing(r -> r.getLong("id")));
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number,name", new QFilter[] {new QFilter("id", "=", orgId)});
            String orgNumber = org == null ? String.valueOf(orgId) : org.getString("number");
            List<String> lines = new ArrayList<>();
            lines.add("Journal report " + formId);
            lines.add("Org: " + orgNumber + (org == null ? "" : " " + org.getString("name")));
            lines.add("Period: " + begin.getString("number") + " - " + end.getString("number")
                + " (" + AppSupport.text(from) + " - " + AppSupport.text(to) + ")");
            lines.add("");
            lines.add(AppSupport.columns(WIDTHS, "Date", "Bill no", "Description", "Debit", "Credit"));
            for (DynamicObject row : rows) {
                lines.add(AppSupport.columns(WIDTHS, row.getDate("bizdate"), row.get("billno"), row.get("description"),
                        row.get("debitamount"), row.get("creditamount")));
            }
            String fileName = formId + "_" + orgNumber + "_" + end.getString("number") + ".pdf";
            urls.add(AppSupport.configKeyPart(AppSupport.saveTemp(fileName, AppSupport.pdf(lines))));
        }
        return urls;
    }

    private static DynamicObject period(Object id) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,number,begindate,enddate",
                new QFilter[] {new QFilter("id", "=", AppSupport.toLong(id))});
        if (period == null) {
            throw new KDBizException("No bd_period row " + id);
        }
        return period;
    }
}
