/*
 * Stand-in of the consolidated-report application's print service (cloud fi, app bcm,
 * ReportPrintMsService.getPrintUrls): one PDF per report of the asked templates for each asked org,
 * kept in the temp-file cache. The reports are standin_bcmreport rows {model, template, org,
 * scenario, fy, period, currency, title, datelabel} with the entries rows {item, value}
 * (the printed lines) and attachments {type, name, url} (file-service paths).
 * Answer keys: "orgId_templateId_reportId" → the relative temp-file URL; type_0 "pdf"; date_0 the
 * first non-blank datelabel; attach_0 (only when needAttach) {reportKey: [{type, name, url}]};
 * msg_0 alone when an asked org and template has no report of the asked model, scenario, year and
 * period, or a report has no rows (the message names each by org and template number). No null values.
 */
package standin.apps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ReportPrintService {

    private static final String ENTITY = "standin_bcmreport";
    private static final int[] WIDTHS = {40, 20};

    private ReportPrintService() {
    }

    /**
     * Reads modelId, orgs (org id → scope), templateIds, currencyId, dataUnit, scenarioId, fyId,
     * periodId and needAttach. A report row whose currency is set must match currencyId. The
     * permission check and the org scope are not applied.
     */
    public static Map<String, String> getPrintUrls(Map<String, Object> param) {
        Set<Long> orgIds = AppSupport.longs(((Map<?, ?>) param.get("orgs")).keySet());
        Set<Long> templateIds = AppSupport.longs((Collection<?>) param.get("templateIds"));
        Long currencyId = AppSupport.toLong(param.get("currencyId"));
        boolean needAttach = Boolean.TRUE.equals(param.get("needAttach"));
        QFilter[] filters = {new QFilter("model", "=", AppSupport.toLong(param.get("modelId"))),
            new QFilter("org", "in", orgIds), new QFilter("template", "in", templateIds),
            new QFilter("scenario", "=", AppSupport.toLong(param.get("scenarioId"))),
            new QFilter("fy", "=", AppSupport.toLong(param.get("fyId"))),
            new QFilter("period", "=", AppSupport.toLong(param.get("periodId")))};
        List<DynamicObject> reports = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,org,org.number orgnumber,org.name orgname,template,"
                + "template.name templatename,scenario.name scenarioname,fy.name fyname,period.name periodname,currency,"
                + "currency.number currencynumber,title,datelabel", filters, "id")) {
            long currency = row.getLong("currency");
            if (currency == 0 || currencyId == null || currency == currencyId) {
                reports.add(row);
            }
        }

        Map<String, String> result = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        for (Long org : orgIds) {
            for (Long template : templateIds) {
                if (reports.stream().noneMatch(r -> r.getLong("org") == org && r.getLong("template") == template)) {
                    errors.add("no report of " + name(org, template) + " for the asked scenario, year and period");
                }
            }
        }
        for (DynamicObject report : reports) {
            if (rows(report.getLong("id")).isEmpty()) {
                errors.add("the report of " + name(report.getLong("org"), report.getLong("template")) + " has no rows");
            }
        }
        if (!errors.isEmpty()) {
            result.put("msg_0", "Cannot print: " + String.join("; ", errors) + ".");
            return result;
        }
        if (reports.isEmpty()) {
            return result;
        }

        Map<String, List<Map<String, String>>> attachments = new LinkedHashMap<>();
        for (DynamicObject report : reports) {
            long id = report.getLong("id");
            String key = report.getLong("org") + "_" + report.getLong("template") + "_" + id;
            byte[] pdf = AppSupport.pdf(lines(report, param.get("dataUnit")));
            result.put(key, AppSupport.relativeUrl(AppSupport.saveTemp(key + ".pdf", pdf)));
            if (!result.containsKey("date_0") && !AppSupport.isBlank(report.getString("datelabel"))) {
                result.put("date_0", report.getString("datelabel"));
            }
            if (needAttach) {
                List<Map<String, String>> files = attachments(id);
                if (!files.isEmpty()) {
                    attachments.put(key, files);
                }
            }
        }
        result.put("type_0", "pdf");
        if (!attachments.isEmpty()) {
            result.put("attach_0", JSON.toJSONString(attachments));
        }
        return result;
    }

    private static List<String> lines(DynamicObject report, Object dataUnit) {
        List<String> lines = new ArrayList<>();
        String title = report.getString("title");
        lines.add(AppSupport.isBlank(title) ? AppSupport.text(report.get("templatename")) : title);
        lines.add("Org: " + AppSupport.text(report.get("orgnumber")) + " " + AppSupport.text(report.get("orgname")));
        lines.add("Scenario: " + AppSupport.text(report.get("scenarioname")) + "  Year: " + AppSupport.text(report.get("fyname"))
            + "  Period: " + AppSupport.text(report.get("periodname")));
        lines.add("Currency: " + AppSupport.text(report.get("currencynumber")) + "  Unit: " + AppSupport.text(dataUnit));
        lines.add("");
        lines.addAll(rows(report.getLong("id")));
        return lines;
    }

    /** The report's rows that hold an item or a value, as printed lines. */
    private static List<String> rows(long reportId) {
        List<String> lines = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,rows.item item,rows.value value",
                new QFilter[] {new QFilter("id", "=", reportId)}, "id,rows.seq")) {
            if (row.get("item") != null || row.get("value") != null) {
                lines.add(AppSupport.columns(WIDTHS, row.get("item"), row.get("value")));
            }
        }
        return lines;
    }

    /** "org <number>, template <number>" (an id when the row has no number). */
    private static String name(long org, long template) {
        return "org " + number("bcm_entitymembertree", org) + ", template " + number("bcm_templateentity", template);
    }

    private static String number(String entity, long id) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "number", new QFilter[] {new QFilter("id", "=", id)});
        return row == null || AppSupport.isBlank(row.get("number")) ? String.valueOf(id) : row.getString("number");
    }

    private static List<Map<String, String>> attachments(long reportId) {
        List<Map<String, String>> files = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,attachments.type type,attachments.name name,attachments.url url",
                new QFilter[] {new QFilter("id", "=", reportId)}, "id,attachments.seq")) {
            if (!AppSupport.isBlank(row.getString("url"))) {
                Map<String, String> file = new LinkedHashMap<>();
                file.put("type", AppSupport.text(row.get("type")));
                file.put("name", AppSupport.text(row.get("name")));
                file.put("url", row.getString("url"));
                files.add(file);
            }
        }
        return files;
    }
}
